/*
 * Holds the access and refresh tokens that Jackson fills from the "access_token" and
 * "refresh_token" fields of a JSON token response.
 */
package com.aldevex.apis.spark;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.aldevex.apis.spark.core.AuthSession;

public class SparkAuthTokens extends AuthSession {
    @JsonProperty("access_token")
    private String accessToken;
    @JsonProperty("refresh_token")
    private String refreshToken;
    
    public String getAccessToken() {
        return accessToken;
    }
    
    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Treats the session as expired whenever either token is missing; no time is checked.
     */
    @Override
    public boolean isExpired() {
        return accessToken == null || refreshToken == null;
    }
}
