/*
 * Gson model for one programme entry in a guide listing; every field stays the raw JSON string,
 * with no time or number parsing.
 */
package com.evralio.play.models;

import com.google.gson.annotations.SerializedName;

public class EpgListing {
    @SerializedName("id") private String id;
    @SerializedName("epg_id") private String epgId;
    @SerializedName("title") private String title;
    @SerializedName("lang") private String lang;
    @SerializedName("start") private String start;
    @SerializedName("end") private String end;
    @SerializedName("description") private String description;

    /**
     * These getters pass null through for any key absent from the JSON.
     */
    public String getId() { return id; }
    public String getEpgId() { return epgId; }
    public String getTitle() { return title; }
    public String getLang() { return lang; }
    public String getStart() { return start; }
    public String getEnd() { return end; }
    public String getDescription() { return description; }
}
