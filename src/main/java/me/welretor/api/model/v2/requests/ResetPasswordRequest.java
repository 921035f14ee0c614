/*
 * Carries only the account's e-mail address, which Gson writes as EmailAddress; the getter and
 * setter do nothing more.
 */
package me.welretor.api.model.v2.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Body of admin/auth/resetpassword.
 */
public class ResetPasswordRequest {
    @SerializedName("EmailAddress")
    private String emailAddress;

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
