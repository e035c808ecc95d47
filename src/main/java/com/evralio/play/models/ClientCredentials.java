/*
 * All three values are fixed at construction and there are no setters, so a resolved set of
 * credentials cannot be changed while it is passed around.
 */
package com.evralio.play.models;

/**
 * Server and account that an activation code resolves to.
 */
public class ClientCredentials {
    private final String serverUrl;
    private final String username;
    private final String password;

    public ClientCredentials(String serverUrl, String username, String password) {
        this.serverUrl = serverUrl;
        this.username = username;
        this.password = password;
    }

    public String getServerUrl() { return serverUrl; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
}
