/*
 * Gson fills status and message from the reset answer; isSent compares the status ignoring case.
 */
package me.welretor.api.network.auth;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the identity service's password reset (access/resets).
 */
public class ResetPasswordISResponse {
    /** "sent" when a reset e-mail went out. */
    @SerializedName("status")
    private String mStatus;
    @SerializedName("message")
    private String mMessage;

    public String getStatus() {
        return mStatus;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSent() {
        // The constant comes first, so a missing status gives false instead of a
        // NullPointerException.
        return "sent".equalsIgnoreCase(mStatus);
    }
}
