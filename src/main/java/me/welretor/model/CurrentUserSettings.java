/*
 * Holds one Gson-parsed flag of the user's event settings, readable and changeable in place.
 */
package me.welretor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The signed-in user's settings for the current event.
 */
public class CurrentUserSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Whether the user's posts notify the people following them. */
    @SerializedName("SendToFollowers")
    private boolean mSendToFollowers;

    public boolean isSendToFollowers() {
        // False when the JSON lacks the key, since a boolean field defaults to false.
        return mSendToFollowers;
    }

    public void setSendToFollowers(boolean sendToFollowers) {
        mSendToFollowers = sendToFollowers;
    }
}
