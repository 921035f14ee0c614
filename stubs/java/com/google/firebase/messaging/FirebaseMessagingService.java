// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (push service, not usable here): whoever plays the push service starts it with an intent.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Like the real service, hands each delivered intent to the callbacks on a worker thread: the
 * NEW_TOKEN action (extra "token") to onNewToken, any other intent to onMessageReceived with the
 * intent's string extras as the message data.
 */
public class FirebaseMessagingService extends Service {
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "FirebaseMessagingService");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        mWorker.execute(() -> {
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra(EXTRA_TOKEN));
            } else {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    /** Does nothing unless overridden, as in the library. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Does nothing unless overridden, as in the library. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
