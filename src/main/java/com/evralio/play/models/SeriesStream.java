/*
 * Gson fills the four fields from each series entry; with no accessors, the parsed objects are
 * only held and stored whole.
 */
package com.evralio.play.models;

import com.google.gson.annotations.SerializedName;

/**
 * Series list item, kept as the server sends it.
 */
public class SeriesStream {

    @SerializedName("series_id")
    private int seriesId;

    @SerializedName("name")
    private String name;

    @SerializedName("cover")
    private String cover;

    @SerializedName("category_id")
    private String categoryId;
}
