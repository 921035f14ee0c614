/*
 * Gson fills what a grid entry opens and its string settings. The settings map is created on first
 * read and then kept, so entries a caller puts into it stay on this object.
 */
package me.welretor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import me.welretor.api.MicroApps;

/**
 * What a grid entry opens, and its settings (for a web entry: url, jssdk, useNativeApp,
 * externalBrowser).
 */
public class MicroAppsProperty implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("MicroApps")
    private MicroApps mMicroApps;
    @SerializedName("QueryParameters")
    private HashMap<String, String> mQueryParameters;

    public MicroApps getMicroApps() {
        return mMicroApps;
    }

    public void setMicroApps(MicroApps microApps) {
        mMicroApps = microApps;
    }

    /** Never null; empty when the entry has no settings. */
    public Map<String, String> getQueryParamaters() {
        // Stored, not just returned, so later calls and callers' additions share one map.
        if (mQueryParameters == null) {
            mQueryParameters = new HashMap<>();
        }
        return mQueryParameters;
    }
}
