/*
 * Gives process-wide access to the selected event, reading it back from StateManager on every call
 * rather than holding a copy, so it always reflects the last stored selection.
 */
package me.welretor;

import android.content.Context;

import me.welretor.model.Admin;

/**
 * The currently selected event, as StateManager.setCurrentEvent last stored it (with its
 * configuration once downloaded).
 */
public final class EventConfigManager {
    private static EventConfigManager sInstance;

    private final Context mContext;

    private EventConfigManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized EventConfigManager getInstance(Context context) {
        // A new instance is built whenever the caller's application context differs from the held
        // one, so the singleton never keeps an old application context.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new EventConfigManager(context);
        }
        return sInstance;
    }

    /** Null when no event is selected. */
    public Admin getEventConfig() {
        return StateManager.getCurrentEvent(mContext);
    }
}
