/*
 * Gson model for the server's url and port.
 */
package com.evralio.play.models;

import com.google.gson.annotations.SerializedName;

/**
 * Nested object containing core backend info.
 */
public class ServerInfo {

    @SerializedName("url")
    private String url;

    /**
     * Gson accepts a JSON number here too, so 8080 reads as "8080".
     */
    @SerializedName("port")
    private String port;

    public String getUrl() {
        return url;
    }

    public String getPort() {
        return port;
    }
}
