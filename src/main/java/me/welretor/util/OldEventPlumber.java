/*
 * Runs the database helper's clearDatabase on its writable database and then clears the
 * user-context cache, both on a new thread, and calls the listener once at the end. Work that must
 * follow the wipe belongs in onCleaningComplete.
 */
package me.welretor.util;

import android.content.Context;

import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.dao.DataBaseHelper;

/**
 * Wipes the previous event's local data before another event is downloaded: every cached table
 * except the leads (which may still wait to be synced) and the user's context. The work runs on a
 * background thread; the listener is called from that thread when it is done.
 */
public class OldEventPlumber {
    private final Context mContext;
    private final EventCleanerListener mListener;

    public OldEventPlumber(Context context, EventCleanerListener listener) {
        // The application context is kept because the thread may still run after the caller's
        // component is gone.
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    public void clean() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DataBaseHelper helper = DataBaseHelper.getInstance(mContext);
                    helper.clearDatabase(helper.getWritableDatabase());
                    UserContextCacheImpl.getInstance().clear();
                } catch (RuntimeException e) {
                    DDLog.e("Cleaning the old event's data failed", e);
                }
                // Reached after a failure too, since the catch only logs, so the listener cannot
                // tell a failed wipe from a finished one.
                if (mListener != null) {
                    mListener.onCleaningComplete();
                }
            }
        }, "OldEventPlumber").start();
    }

    public interface EventCleanerListener {
        void onCleaningComplete();
    }
}
