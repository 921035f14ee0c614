package me.welretor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The event's app configuration: branding colours and the home grid entries.
 */
public class Configuration implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("Colors")
    private ArrayList<Colors> mColors;
    @SerializedName("Grid")
    private ArrayList<Grid> mGrid;

    /** Never null. */
    public List<Colors> getColors() {
        if (mColors == null) {
            mColors = new ArrayList<>();
        }
        return mColors;
    }

    /** The live list: callers rearrange it in place before the event is saved. Never null. */
    public List<Grid> getGrid() {
        if (mGrid == null) {
            mGrid = new ArrayList<>();
        }
        return mGrid;
    }
}
