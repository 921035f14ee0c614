// Stand-in for the Sentry crash-report client (com.joshdholtz.sentry): sends nothing; keeps each event it is given once initialized.
package com.joshdholtz.sentry;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Sentry {
    private static String sDsn;
    private static SentryEventCaptureListener sListener;
    private static final List<SentryEventBuilder> sEvents = new ArrayList<>();

    private Sentry() {
    }

    public static void init(Context context, String dsn) {
        sDsn = dsn;
    }

    public static void setCaptureListener(SentryEventCaptureListener listener) {
        sListener = listener;
    }

    public static synchronized void captureException(Throwable t, SentryEventBuilder.SentryEventLevel level) {
        if (sDsn != null) {
            SentryEventBuilder builder = new SentryEventBuilder(t, level);
            sEvents.add(sListener == null ? builder : sListener.beforeCapture(builder));
        }
    }

    public static synchronized List<SentryEventBuilder> getEvents() {
        return new ArrayList<>(sEvents);
    }

    public interface SentryEventCaptureListener {
        SentryEventBuilder beforeCapture(SentryEventBuilder builder);
    }

    public static class SentryEventBuilder {
        public enum SentryEventLevel { FATAL, ERROR, WARNING, INFO, DEBUG }

        public final Throwable mException;
        public final SentryEventLevel mLevel;
        public Map<String, String> mTags;
        public String mRelease;
        public Map<String, String> mUser;

        SentryEventBuilder(Throwable exception, SentryEventLevel level) {
            mException = exception;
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
