// Stand-in for Firebase's FirebaseInstanceId (push service, not usable here): hands out one push token per install.
package com.google.firebase.iid;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId sInstance;

    /**
     * A new token each time the process starts; the library keeps the token across restarts.
     */
    private final String mToken = "push-" + UUID.randomUUID();

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    /** Completes on the main thread, like the real service, with this install's token. */
    public Task<InstanceIdResult> getInstanceId() {
        final Task<InstanceIdResult> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                task.complete(new InstanceIdResult(mToken));
            }
        });
        return task;
    }
}
