/*
 * Carries the event configuration parsed by Gson. The list getters create and keep an empty list
 * when the JSON lacked one, so whatever a caller adds or reorders stays in this object. The
 * settings map is handed back as parsed and may be missing.
 */
package me.welretor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The event's app configuration: branding colours and the home grid entries.
 */
public class Configuration implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("Colors")
    private ArrayList<Colors> mColors;
    @SerializedName("Grid")
    private ArrayList<Grid> mGrid;
    /** Named settings of the event (see CloudConfigSetting), values as text. */
    @SerializedName("Settings")
    private HashMap<String, String> mSettings;
    /** The "I'm at ..." buttons of the status update screen. */
    @SerializedName("UpdateObjects")
    private ArrayList<UpdateObjects> mUpdateObjects;

    /** Never null. */
    public List<Colors> getColors() {
        if (mColors == null) {
            // The new list is assigned back to the field, not just returned, so later additions to
            // the returned list become part of the configuration.
            mColors = new ArrayList<>();
        }
        return mColors;
    }

    /** May be null. */
    public Map<String, String> getSettings() {
        // Unlike the lists, nothing is created here, so callers must check for null before reading
        // a setting.
        return mSettings;
    }

    /** The live list: callers rearrange it in place before the event is saved. Never null. */
    public List<Grid> getGrid() {
        if (mGrid == null) {
            mGrid = new ArrayList<>();
        }
        return mGrid;
    }

    /** Never null. */
    public List<UpdateObjects> getUpdateObjects() {
        if (mUpdateObjects == null) {
            mUpdateObjects = new ArrayList<>();
        }
        return mUpdateObjects;
    }
}
