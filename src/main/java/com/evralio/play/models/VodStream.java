/*
 * Gson model for one video-on-demand entry with its id, title, artwork, category and descriptive
 * metadata. Most String getters turn a missing key into an empty string, but getName,
 * getStreamIcon, getRating and getAdded pass null through, so callers must check those four.
 */
package com.evralio.play.models;

import com.google.gson.annotations.SerializedName;

/**
 * VOD item.
 */
public class VodStream {

    /**
     * Primitive int, so an absent stream_id becomes 0 rather than failing parsing.
     */
    @SerializedName("stream_id")
    private int streamId;

    @SerializedName("name")
    private String name;

    @SerializedName("stream_icon")
    private String streamIcon;

    @SerializedName("category_id")
    private String categoryId;

    @SerializedName("category_name")
    private String categoryName;

    @SerializedName("rating")
    private String rating;

    @SerializedName("plot")
    private String plot;

    @SerializedName("cast")
    private String cast;

    @SerializedName("director")
    private String director;

    /**
     * release_date and year are kept as separate strings with no date parsing; either may be empty
     * while the other is set.
     */
    @SerializedName("release_date")
    private String releaseDate;

    @SerializedName("year")
    private String year;

    /**
     * Returned as an empty string when absent, so concatenating it into a file name yields no
     * "null" text.
     */
    @SerializedName("container_extension")
    private String containerExtension;

    @SerializedName("added")
    private String added;

    public int getStreamId() { return streamId; }
    public String getName() { return name; }
    public String getStreamIcon() { return streamIcon; }
    public String getCategoryId() { return categoryId != null ? categoryId : ""; }
    public String getCategoryName() { return categoryName != null ? categoryName : ""; }
    public String getRating() { return rating; }
    public String getPlot() { return plot != null ? plot : ""; }
    public String getCast() { return cast != null ? cast : ""; }
    public String getDirector() { return director != null ? director : ""; }
    public String getReleaseDate() { return releaseDate != null ? releaseDate : ""; }
    public String getYear() { return year != null ? year : ""; }
    public String getContainerExtension() { return containerExtension != null ? containerExtension : ""; }
    public String getAdded() { return added; }
}
