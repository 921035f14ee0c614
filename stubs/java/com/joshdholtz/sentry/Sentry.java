// Stand-in for Sentry-Android (com.joshdholtz.sentry, crash-report service): keeps the DSN and every captured event in memory, sends nothing.
package com.joshdholtz.sentry;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Sentry {
    private static String sDsn;
    private static SentryEventCaptureListener sCaptureListener;
    private static final List<SentryEventBuilder> sCaptured = new ArrayList<>();

    private Sentry() {
    }

    /**
     * Only stores the DSN; the library also installs an uncaught-exception handler that reports
     * crashes.
     */
    public static synchronized void init(Context context, String dsn) {
        sDsn = dsn;
    }

    public static synchronized void setCaptureListener(SentryEventCaptureListener listener) {
        sCaptureListener = listener;
    }

    /** Builds the event, lets the capture listener complete it and keeps it; nothing is kept before init. */
    public static synchronized void captureException(Throwable t, SentryEventBuilder.SentryEventLevel level) {
        if (sDsn == null) {
            return;
        }
        SentryEventBuilder builder = new SentryEventBuilder(t, level);
        sCaptured.add(sCaptureListener == null ? builder : sCaptureListener.beforeCapture(builder));
    }

    public static synchronized String getDsn() {
        return sDsn;
    }

    /** What the service would have sent, oldest first. */
    public static synchronized List<SentryEventBuilder> getCapturedEvents() {
        return new ArrayList<>(sCaptured);
    }

    public interface SentryEventCaptureListener {
        SentryEventBuilder beforeCapture(SentryEventBuilder builder);
    }

    public static class SentryEventBuilder {
        public enum SentryEventLevel { FATAL, ERROR, WARNING, INFO, DEBUG }

        public final Throwable mThrowable;
        public final SentryEventLevel mLevel;
        public Map<String, String> mTags;
        public String mRelease;
        public Map<String, String> mUser;

        SentryEventBuilder(Throwable throwable, SentryEventLevel level) {
            mThrowable = throwable;
            mLevel = level;
        }

        public SentryEventBuilder setTags(Map<String, String> tags) {
            mTags = tags;
            return this;
        }

        public SentryEventBuilder setRelease(String release) {
            mRelease = release;
            return this;
        }

        public SentryEventBuilder setUser(Map<String, String> user) {
            mUser = user;
            return this;
        }
    }
}
