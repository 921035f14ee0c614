/*
 * Sends the app's debug, info, warning and error lines to the platform log, and every overload of
 * a level funnels into one call for that level. The shorter overloads fill in DEFAULT_TAG and a
 * null throwable, and any tag passes through the private tag helper first.
 */
package me.welretor.util;

import android.util.Log;

/**
 * The app's logging facade over android.util.Log. Null messages are logged as "null", because
 * Log rejects a null message.
 */
public final class DDLog {

    public static final String DEFAULT_TAG = "WelreTor";

    private DDLog() {
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag(tag), String.valueOf(msg));
    }

    public static void d(String tag, String msg, Throwable t) {
        Log.d(tag(tag), String.valueOf(msg), t);
    }

    public static void i(String tag, String msg) {
        Log.i(tag(tag), String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag(tag), String.valueOf(msg));
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg, null);
    }

    public static void e(String msg, Throwable t) {
        e(DEFAULT_TAG, msg, t);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag(tag), String.valueOf(msg), t);
    }

    /**
     * Any null tag becomes DEFAULT_TAG, so every overload accepts a null tag.
     */
    private static String tag(String tag) {
        return tag == null ? DEFAULT_TAG : tag;
    }
}
