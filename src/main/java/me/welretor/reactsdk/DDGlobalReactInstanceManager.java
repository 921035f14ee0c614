/*
 * Holds one Closeable in a static field under class-wide synchronization. set swaps in a new one,
 * closing a different previous one first, and release closes it and clears the field.
 */
package me.welretor.reactsdk;

import java.io.Closeable;
import java.io.IOException;

import me.welretor.util.DDLog;

/**
 * Keeps the one React instance that the app's React screens share. It belongs to the current
 * event, so it is released before another event is picked.
 */
public final class DDGlobalReactInstanceManager {
    private static Closeable sInstance;

    private DDGlobalReactInstanceManager() {
    }

    /** Called by the React host once it has started the shared instance. */
    public static synchronized void set(Closeable instance) {
        // Setting the same instance again keeps it open; a close failure is only logged, and the
        // field is cleared either way.
        if (sInstance != null && sInstance != instance) {
            release();
        }
        sInstance = instance;
    }

    public static synchronized void release() {
        if (sInstance != null) {
            try {
                sInstance.close();
            } catch (IOException e) {
                DDLog.e("Releasing the React instance failed", e);
            }
            sInstance = null;
        }
    }
}
