/*
 * The constructor sets the partner's access token and its lifetime, and Gson writes them as
 * AccessToken and ExpiresIn; no setters exist.
 */
package me.welretor.api.model.v2.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Body that hands a partner's (e.g. LinkedIn's) OAuth token to the server for the current user.
 */
public class OAuthTokenRequest {
    @SerializedName("AccessToken")
    private String accessToken;
    /** Seconds until the partner token expires; 0 when unknown. */
    @SerializedName("ExpiresIn")
    private long expiresIn;

    /**
     * Neither argument is checked, so a null token or a negative lifetime is passed on as given.
     */
    public OAuthTokenRequest(String accessToken, long expiresIn) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }
}
