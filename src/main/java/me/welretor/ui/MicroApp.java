/*
 * Describes which fragment a grid entry opens and with which arguments. Callers set the class and
 * add arguments, and createFragment instantiates that class with a copy of the collected
 * arguments. The title comes from the grid entry.
 */
package me.welretor.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.Serializable;

import me.welretor.model.Grid;

/** A grid entry's screen: the fragment class to show and the arguments it gets. */
public class MicroApp {
    private final Grid mGrid;
    /**
     * A template bundle; each created fragment gets its own copy of it.
     */
    private final Bundle mArguments = new Bundle();
    private Class<? extends Fragment> mMicroAppClass;

    public MicroApp(Grid grid) {
        mGrid = grid;
    }

    public Grid getGrid() {
        return mGrid;
    }

    public String getTitle() {
        return mGrid.getTitle();
    }

    public void setMicroAppClass(Class<? extends Fragment> microAppClass) {
        mMicroAppClass = microAppClass;
    }

    public void addArgument(String key, Serializable value) {
        mArguments.putSerializable(key, value);
    }

    public Fragment createFragment(Context context) {
        // The class must be set first; copying the bundle keeps changes made by one fragment out
        // of the template and out of later fragments.
        return Fragment.instantiate(context, mMicroAppClass.getName(), new Bundle(mArguments));
    }
}
