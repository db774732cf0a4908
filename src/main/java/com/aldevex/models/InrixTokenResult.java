package com.aldevex.models;

/**
 * Model to store a token result from the INRIX API.
 *
 */
public class InrixTokenResult extends BaseModel {

    private String mAuthToken;

    /**
     * Stored as given; nothing here checks the expiry against the clock.
     */
    private long mExpiry;

    public void setAuthToken(String token) {
        this.mAuthToken = token;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public void setExpiry(long expiry) {
        this.mExpiry = expiry;
    }

    public long getExpiry() {
        return mExpiry;
    }
}
