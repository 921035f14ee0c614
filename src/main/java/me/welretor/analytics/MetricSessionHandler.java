/*
 * One process-wide instance holds the session id and the time the app went to the background;
 * every method synchronizes on it. trackMetric opens a session when there is none.
 * onAppReturnedToForeground replaces a session left in the background too long. Each metric
 * becomes one JSON log line tagged with the current session and user.
 */
package me.welretor.analytics;

import android.content.Context;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import me.welretor.StateManager;
import me.welretor.util.DDLog;

/**
 * Keeps the analytics session and writes each tracked metric to the log. A session ends on logout
 * or event switch, and after the app has been in the background for longer than the timeout.
 */
public class MetricSessionHandler {

    private static final String TAG = "Metrics";
    private static final long BACKGROUND_SESSION_TIMEOUT = 30 * 60 * 1000L;

    /**
     * Made by the first getInstance call; later calls ignore their context.
     */
    private static MetricSessionHandler sInstance;

    private final Context mContext;
    private final Gson mGson = new Gson();
    private String mSessionId;
    /**
     * 0 while in the foreground. onAppInBackGround sets it, and both a return to the foreground
     * and startSession clear it.
     */
    private long mBackgroundSince;

    private MetricSessionHandler(Context context) {
        // Only the application context is kept, so the singleton never holds on to an activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized MetricSessionHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MetricSessionHandler(context);
        }
        return sInstance;
    }

    public synchronized void startSession() {
        mSessionId = UUID.randomUUID().toString();
        mBackgroundSince = 0;
        DDLog.i(TAG, "session started " + mSessionId);
    }

    /** Closes the current session; loggedOut tells whether a logout ended it. */
    public synchronized void endSession(boolean loggedOut) {
        if (mSessionId != null) {
            DDLog.i(TAG, "session ended " + mSessionId + (loggedOut ? " (logout)" : ""));
            mSessionId = null;
        }
    }

    public synchronized void onAppInBackGround() {
        mBackgroundSince = System.currentTimeMillis();
    }

    public synchronized void onAppReturnedToForeground() {
        // Background at 10:00 and back at 10:31 is over 30 minutes, so a new session starts; back
        // at 10:29 keeps the old one. With no recorded background time nothing changes.
        if (mBackgroundSince > 0 && System.currentTimeMillis() - mBackgroundSince > BACKGROUND_SESSION_TIMEOUT) {
            endSession(false);
            startSession();
        }
        mBackgroundSince = 0;
    }

    public synchronized String getSessionId() {
        return mSessionId;
    }

    /** Writes the metric, with its session, user and time, as one JSON log line. */
    public synchronized void trackMetric(MetricBuilder metric) {
        if (mSessionId == null) {
            // A metric never goes out without a session: the first one after startup or logout
            // opens it.
            startSession();
        }
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("SessionId", mSessionId);
        record.put("UserId", StateManager.getUserId(mContext));
        record.put("Timestamp", System.currentTimeMillis());
        record.put("MetricType", metric.getMetricType());
        record.put("Identifier", metric.getIdentifier());
        record.put("Metadata", metric.getMetadata());
        String line;
        try {
            line = mGson.toJson(record);
        } catch (RuntimeException e) {
            // Metadata from React may hold values Gson cannot write.
            record.put("Metadata", String.valueOf(metric.getMetadata()));
            line = mGson.toJson(record);
        }
        DDLog.i(TAG, line);
    }
}
