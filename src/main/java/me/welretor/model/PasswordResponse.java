/*
 * Gson fills both flags from the register answer; a flag the server omits reads false, since the
 * fields are primitive booleans.
 */
package me.welretor.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of admin/register: whether the e-mail already had an account, and whether a password
 * was sent to it.
 */
public class PasswordResponse {
    @SerializedName("ExistingUser")
    private boolean mExistingUser;
    @SerializedName("PasswordSent")
    private boolean mPasswordSent;

    public boolean isExistingUser() {
        return mExistingUser;
    }

    public boolean isPasswordSent() {
        return mPasswordSent;
    }
}
