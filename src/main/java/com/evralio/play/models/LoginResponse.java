/*
 * Gson model splitting a login reply into its user_info and server_info objects; either getter
 * returns null when that object is absent.
 */
package com.evralio.play.models;

import com.google.gson.annotations.SerializedName;

/**
 * Represents the JSON login response from the backend.
 */
public class LoginResponse {

    @SerializedName("user_info")
    private UserInfo userInfo;

    @SerializedName("server_info")
    private ServerInfo serverInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }
}
