/*
 * Gson model for one live channel entry, mapping snake_case JSON keys onto a stream id, name,
 * logo, category and guide link.
 */
package com.evralio.play.models;

import com.google.gson.annotations.SerializedName;

/**
 * Live TV channel.
 */
public class LiveStream {

    /**
     * Primitive int, so a missing stream_id reads as 0; the String getters return null when their
     * key is absent.
     */
    @SerializedName("stream_id")
    private int streamId;

    @SerializedName("name")
    private String name;

    @SerializedName("stream_icon")
    private String streamIcon; // Channel Logo

    @SerializedName("category_id")
    private String categoryId;

    @SerializedName("epg_channel_id")
    private String epgChannelId; // Link for upcoming programs

    public int getStreamId() {
        return streamId;
    }

    public String getName() {
        return name;
    }

    public String getStreamIcon() {
        return streamIcon;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getEpgChannelId() {
        return epgChannelId;
    }
}
