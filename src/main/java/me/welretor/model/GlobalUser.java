/*
 * Holds the account fields Gson reads from the authentication answer and exposes them read-only;
 * nothing in this class sets them after parsing.
 */
package me.welretor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The cross-event account returned by admin/auth/authenticatebundle. Its password token signs the
 * requests made before an event is linked (SigningMethod.GLOBAL_USER_PASSWORD_TOKEN).
 */
public class GlobalUser implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("Id")
    private String mId;
    @SerializedName("EmailAddress")
    private String mEmailAddress;
    @SerializedName("FirstName")
    private String mFirstName;
    @SerializedName("LastName")
    private String mLastName;
    @SerializedName("PasswordToken")
    private String mPasswordToken;

    public String getId() {
        return mId;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    /**
     * Null when the answer lacks PasswordToken; this class does not check for that.
     */
    public String getPasswordToken() {
        return mPasswordToken;
    }
}
