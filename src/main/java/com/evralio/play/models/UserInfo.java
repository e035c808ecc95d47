/*
 * Gson fills these four fields from the login reply, and only getters are offered, so the values
 * stay as received.
 */
package com.evralio.play.models;

import com.google.gson.annotations.SerializedName;

/**
 * The user_info object of the login reply. exp_date is kept as the server sends it.
 */
public class UserInfo {

    @SerializedName("username")
    private String username;

    @SerializedName("password")
    private String password;

    @SerializedName("status")
    private String status;

    /**
     * The expiry is not parsed here; any conversion is up to the caller.
     */
    @SerializedName("exp_date")
    private String expDate;

    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public String getStatus() { return status; }
    public String getExpDate() { return expDate; }
}
