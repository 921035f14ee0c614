/*
 * Gson fills the private fields straight from the OAuth JSON keys named in the annotations, which
 * lets the field names differ from the keys.
 */
package me.welretor.api.network.auth;

import com.google.gson.annotations.SerializedName;

/**
 * The token answer of the identity service (OAuth keys). An instance without an access token stands
 * for "not signed in".
 */
public class IdentityCredential {

    @SerializedName("access_token")
    private String mAccessToken;

    @SerializedName("refresh_token")
    private String mRefreshToken;

    @SerializedName("token_type")
    private String mTokenType;

    /**
     * When the key is absent from the answer the value stays 0.
     */
    @SerializedName("expires_in")
    private long mExpiresIn;

    /**
     * Used by Gson and as the empty credential the stores return; all its fields stay null or 0.
     */
    public IdentityCredential() {
    }

    public IdentityCredential(String accessToken, String refreshToken, String tokenType, long expiresIn) {
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
        mTokenType = tokenType;
        mExpiresIn = expiresIn;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public String getTokenType() {
        return mTokenType;
    }

    /**
     * Lifetime in seconds from the moment the token was issued.
     */
    public long getExpiresIn() {
        return mExpiresIn;
    }
}
