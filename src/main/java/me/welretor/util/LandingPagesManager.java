package me.welretor.util;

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
}
