/*
 * Plain holder whose two fields Gson writes as EmailAddress and Password; the getters and setters
 * only read and assign them, with no checks.
 */
package me.welretor.api.model.v2.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Body of admin/auth/authenticatebundle: the global account's credentials.
 */
public class AuthenticateBundle {
    @SerializedName("EmailAddress")
    private String emailAddress;
    /**
     * Held as given until the body is serialized.
     */
    @SerializedName("Password")
    private String password;

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
