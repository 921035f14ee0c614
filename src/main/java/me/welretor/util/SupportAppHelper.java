/*
 * Builds a plain-text summary of the app, the device, the selected event and the user, and stores
 * it in private shared preferences, where getSupportInfo reads it back. Each construction rebuilds
 * the whole text from the current state and overwrites the previous text.
 */
package me.welretor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import me.welretor.EventConfigManager;
import me.welretor.StateManager;
import me.welretor.model.Admin;

/**
 * Records what support needs to identify this install (app version, event, user, device) once the
 * user is linked to an event. Constructing it does the work; it reads the stored state, so it may
 * run off the main thread.
 */
public class SupportAppHelper {
    private static final String PREFS = "support_info";
    private static final String KEY_INFO = "info";

    public SupportAppHelper(Context context) {
        Admin event = EventConfigManager.getInstance(context).getEventConfig();
        StringBuilder info = new StringBuilder()
                .append("App: ").append(context.getPackageName()).append(' ').append(getVersionName(context))
                .append("\nDevice: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE);
        // With no event selected, or no user id, those lines are left out rather than printed as
        // null.
        if (event != null) {
            info.append("\nEvent: ").append(event.getName()).append(" (").append(event.getId()).append(')');
        }
        String userId = StateManager.getUserId(context);
        if (userId != null) {
            info.append("\nUser: ").append(userId);
        }
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // getSupportInfo right after sees the new text.
        prefs(context).edit().putString(KEY_INFO, info.toString()).apply();
        DDLog.d("Support info updated");
    }

    /** The text last recorded, for a support e-mail or screen. */
    public static String getSupportInfo(Context context) {
        // Empty until a helper has been constructed at least once.
        return prefs(context).getString(KEY_INFO, "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The version name followed by the version code in brackets.
            return packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package leaves the version blank after the package name.
            return "";
        }
    }
}
