/*
 * Holds the address of an uploaded photo as Gson reads it from the server's answer.
 */
package me.welretor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** An uploaded photo as the server keeps it. */
public class Image implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("Url")
    private String mUrl;

    public String getUrl() {
        return mUrl;
    }
}
