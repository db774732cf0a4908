/*
 * Session data bound from JSON: an auth token, an expiry time and a list of roles.
 */
package com.aldevex.apis.spark.core;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AuthSession {
    @JsonProperty("AuthToken")
    private String authToken;

    @JsonProperty("Expires")
    private Date expires;

    @JsonProperty("Roles")
    private List<String> roles;

    public AuthSession() {
        this.roles = new ArrayList<String>();
    }

    public String getAuthToken() {
        return this.authToken;
    }

    /**
     * Compares against the current clock; expires must have been set, otherwise this throws
     * NullPointerException.
     */
    public boolean isExpired() {
        return this.expires.before(new Date());
    }
}
