package com.gartebex.bsi.rest;

/**
 * The authentication data posted to the demo service as JSON.
 */
public class Form {
    private String username;
    private String password;
    private String ipAddress;
    private String referrer;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getReferrer() {
        return referrer;
    }
}
