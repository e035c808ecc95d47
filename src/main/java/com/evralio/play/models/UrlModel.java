/*
 * Gson fills the single url field from the panel reply, and it is read only through its getter.
 */
package com.evralio.play.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One server URL handed out by the panel.
 */
public class UrlModel implements Serializable {

    @SerializedName("url")
    private String url;

    public String getUrl() { return url; }
}
