/*
 * Wraps one Gson-parsed branding colour, a name and its text value, and recognises the primary one
 * by name.
 */
package me.welretor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One named colour of the event's branding, e.g. Name "Primary", Value "#1E88E5".
 */
public class Colors implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String PRIMARY = "Primary";

    @SerializedName("Name")
    private String mName;
    @SerializedName("Value")
    private String mValue;

    public String getName() {
        return mName;
    }

    /** The colour as "#RRGGBB" (or "#AARRGGBB"). */
    public String getValue() {
        return mValue;
    }

    public boolean isPrimary() {
        // The match ignores case, so "primary" also counts, and a null name gives false rather
        // than an exception.
        return PRIMARY.equalsIgnoreCase(mName);
    }
}
