package me.welretor;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Date;
import java.util.List;

import me.welretor.model.Colors;
import me.welretor.model.User;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * App state kept in SharedPreferences: the signed-in user and the sync timestamps.
 */
public final class StateManager {

    /** Not "STATE": that is the old storage AppUpgradeHelper reads. */
    private static final String PREFS_STATE = "app_state";
    /** "Modified since" dates of the API lists, per endpoint key. */
    private static final String PREFS_API = "API";
    /** When each throttled API was last synced, per key. */
    private static final String PREFS_SYNC_TIME = "SYNC_TIME";

    private static final String KEY_USER = "user";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_PASSWORD_TOKEN = "password_token";
    private static final String KEY_PRIMARY_COLOR = "primary_color";

    private static final Gson sGson = new Gson();

    private StateManager() {
    }

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static boolean isLoggedIn(Context context) {
        return StringUtils.isNotEmpty(getUserId(context));
    }

    /** The signed-in user's id (numeric text), or null when logged out. */
    public static String getUserId(Context context) {
        return prefs(context, PREFS_STATE).getString(KEY_USER_ID, null);
    }

    public static User getUser(Context context) {
        String json = prefs(context, PREFS_STATE).getString(KEY_USER, null);
        return json == null ? null : sGson.fromJson(json, User.class);
    }

    public static void setLoggedIn(Context context, User user, String passwordToken) {
        prefs(context, PREFS_STATE).edit()
                .putString(KEY_USER, sGson.toJson(user))
                .putString(KEY_USER_ID, user.getId())
                .putString(KEY_PASSWORD_TOKEN, passwordToken)
                .apply();
    }

    public static void keepPasswordToken(Context context, String passwordToken) {
        prefs(context, PREFS_STATE).edit().putString(KEY_PASSWORD_TOKEN, passwordToken).apply();
    }

    public static String getPasswordToken(Context context) {
        return prefs(context, PREFS_STATE).getString(KEY_PASSWORD_TOKEN, null);
    }

    /** Keeps the event's branding colours; the primary one is what getPrimaryColor returns. */
    public static void setColors(List<Colors> colors, Context context) {
        String primary = null;
        if (colors != null) {
            for (Colors color : colors) {
                if (color != null && color.isPrimary()) {
                    primary = color.getValue();
                }
            }
        }
        prefs(context, PREFS_STATE).edit().putString(KEY_PRIMARY_COLOR, primary).apply();
    }

    /** The event's primary colour as text ("#RRGGBB"), or null when the event gives none. */
    public static String getPrimaryColor(Context context) {
        return prefs(context, PREFS_STATE).getString(KEY_PRIMARY_COLOR, null);
    }

    /** The newest server date cached for the list under key (see BaseModel.getAndStoreMaxDate), or null. */
    public static Date getModifiedSince(Context context, String key) {
        long time = prefs(context, PREFS_API).getLong(key, 0);
        return time == 0 ? null : new Date(time);
    }

    public static void setModifiedSince(Context context, String key, Date date) {
        prefs(context, PREFS_API).edit().putLong(key, date.getTime()).apply();
    }

    /** Forgets every "modified since" date, so the next sync fetches whole lists. */
    public static void clearAPISharedPref(Context context) {
        prefs(context, PREFS_API).edit().clear().apply();
    }

    /** Stores now as the last sync time of key. */
    public static void setSyncTime(Context context, String key) {
        prefs(context, PREFS_SYNC_TIME).edit().putLong(key, System.currentTimeMillis()).apply();
    }

    /** Last sync time of key in epoch ms; 0 when never synced, so an unseen key is due. */
    public static long getSyncTime(Context context, String key) {
        return prefs(context, PREFS_SYNC_TIME).getLong(key, 0);
    }

    public static void clearSyncTime(Context context) {
        prefs(context, PREFS_SYNC_TIME).edit().clear().apply();
    }

    /** The stored LinkedIn access token, or null when the user has not connected LinkedIn. */
    public static String getLinkedInAccessToken(Context context) {
        return prefs(context, PREFS_STATE).getString("linkedin_access_token", null);
    }
}
