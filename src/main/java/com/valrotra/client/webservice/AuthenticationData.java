package com.valrotra.client.webservice;

/**
 * User name and credentials (a password or a token) handed to the login.
 */
public class AuthenticationData {

    private final String username;
    /**
     * Either a password or a token; nothing here tells them apart.
     */
    private final String credentials;

    public AuthenticationData(String username, String credentials) {
        this.username = username;
        this.credentials = credentials;
    }

    public String getUsername() {
        return username;
    }

    public String getCredentials() {
        return credentials;
    }
}
