/*
 * Gson reads only the "Android" key; routes for other platforms are dropped, and getAndroid
 * returns null when the key is absent.
 */
package me.welretor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Per-platform route of a grid entry, e.g. "dd://activityfeed/" or a web address.
 */
public class Url implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("Android")
    private String mAndroid;

    public String getAndroid() {
        return mAndroid;
    }

    public void setAndroid(String android) {
        mAndroid = android;
    }
}
