/*
 * Holds one process-wide flag in the single enum constant. Screens set it once the landing pages
 * have been shown, and shouldShowLandingPages combines it with whether an event config exists. The
 * field is volatile so a write from any thread is seen by others, and it is never stored, so a new
 * process starts at false.
 */
package me.welretor.util;

import android.content.Context;

import me.welretor.EventConfigManager;

/**
 * Remembers, for this run of the app, whether the event's landing pages have been shown to the
 * user. Picking an event resets it, so the new event's landing pages are shown.
 */
public enum LandingPagesManager {
    INST;

    private volatile boolean mHaveLandingPagesBeenPresentedToUser;

    public void setHaveLandingPagesBeenPresentedToUser(boolean presented) {
        mHaveLandingPagesBeenPresentedToUser = presented;
    }

    public boolean haveLandingPagesBeenPresentedToUser() {
        return mHaveLandingPagesBeenPresentedToUser;
    }

    /** True while an event is selected whose landing pages have not been shown in this run. */
    public boolean shouldShowLandingPages(Context context) {
        return !mHaveLandingPagesBeenPresentedToUser && EventConfigManager.getInstance(context).getEventConfig() != null;
    }
}
