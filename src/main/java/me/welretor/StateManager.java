/*
 * Static wrapper over four private SharedPreferences files: per-event state (user JSON, ids,
 * tokens, flags, config dates and the selected event), an account file holding the global user and
 * the app version, a file of per-list "modified since" dates, and a file of last-sync times. Plain
 * values go through typed getters and setters. Objects go through read and write, which serialize
 * with the V2 Gson builder and route the global user to the account file. clearSharedPref wipes
 * the per-event file and both date files together, so a logout or an event switch restarts every
 * list from a full fetch.
 */
package me.welretor;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Date;
import java.util.List;

import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.model.Admin;
import me.welretor.model.Colors;
import me.welretor.model.CurrentUserSettings;
import me.welretor.model.GlobalUser;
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
    /** The signed-in account (and the app version seen) outlive a switch of event; the rest is per event. */
    private static final String PREFS_ACCOUNT = "account_state";
    private static final String KEY_GLOBAL_USER = "global_user";
    private static final String KEY_EVENT = "current_event";
    private static final String KEY_CONFIG_DOWNLOADED = "config_downloaded";
    private static final String KEY_ASSETS_DOWNLOADED = "assets_downloaded";
    private static final String KEY_ASSETS_URL = "assets_url";
    private static final String KEY_CONFIG_DATE = "updated_config_date";
    /**
     * This is a prefix: the event id is appended to it, so each event keeps its own download time
     * inside the per-event file.
     */
    private static final String KEY_CONFIG_AT = "config_downloaded_at_";
    private static final String KEY_APP_VERSION = "app_version";
    private static final String KEY_LINKEDIN_TOKEN = "linkedin_token";
    private static final String KEY_USER_SETTINGS = "user_settings";
    private static final String KEY_PROFILE_SETUP = "profile_setup";
    private static final String KEY_PUSH_ID = "registration_id";
    private static final String KEY_HIDE_BY_WELRETOR = "hide_by_welretor";
    private static final String KEY_FETCH_ALL_USERS = "fetch_all_users";
    private static final String KEY_BUNDLED_APP = "bundled_app";
    private static final String KEY_IMPORT_FROM_LINKEDIN = "import_from_linkedin";
    private static final String KEY_PUSH_TO_TWITTER = "push_to_twitter";
    private static final String KEY_PUSH_TO_LINKEDIN = "push_to_linkedin";

    /**
     * Plain Gson is used for KEY_USER only; objects handled by read and write use the V2 builder
     * instead, so a value must be read back by the same path that wrote it.
     */
    private static final Gson sGson = new Gson();

    private StateManager() {
    }

    private static SharedPreferences prefs(Context context, String name) {
        // Uses the passed context as given; preferences are looked up by file name, so an activity
        // and the application reach the same file.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static boolean isLoggedIn(Context context) {
        // Logged in means a non-empty user id; an id that was never set, was cleared, or is empty
        // all count as logged out.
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
        // All three values go in one editor, so a reader never sees a user id without its JSON;
        // user.getId() becomes the marker that isLoggedIn checks.
        prefs(context, PREFS_STATE).edit()
                .putString(KEY_USER, sGson.toJson(user))
                .putString(KEY_USER_ID, user.getId())
                .putString(KEY_PASSWORD_TOKEN, passwordToken)
                .apply();
    }

    /**
     * Forgets the event's state (its user, selection, config and asset flags, push id, sync dates);
     * with keepAccount the signed-in account stays.
     */
    public static void clearSharedPref(Context context, boolean keepAccount) {
        // Clearing the whole per-event file also drops the selected event, the config and asset
        // flags, the colour and the share toggles. The account file keeps the app version even
        // when keepAccount is false, because only the global user key is removed.
        prefs(context, PREFS_STATE).edit().clear().apply();
        clearAPISharedPref(context);
        clearSyncTime(context);
        if (!keepAccount) {
            prefs(context, PREFS_ACCOUNT).edit().remove(KEY_GLOBAL_USER).apply();
        }
    }

    /** The e-mail address the user signed in with. */
    public static String getUsername(Context context) {
        GlobalUser globalUser = getGlobalUser(context);
        // Gives empty text rather than null when no global user is stored.
        return globalUser == null ? "" : globalUser.getEmailAddress();
    }

    /** Signed in without an account of one's own (client credentials only). */
    public static boolean isGuestMode(Context context) {
        // Example: after WelreTorApplication.setLoggedOut both the global user and the event user
        // id are gone, so this returns true.
        return getGlobalUser(context) == null && !isLoggedIn(context);
    }

    public static GlobalUser getGlobalUser(Context context) {
        // read routes this key to the account file, so it survives clearSharedPref(context, true).
        return read(context, KEY_GLOBAL_USER, GlobalUser.class);
    }

    public static void setGlobalUser(Context context, GlobalUser globalUser) {
        write(context, KEY_GLOBAL_USER, globalUser);
    }

    /** The selected event as last stored (EventConfigManager reads it), or null. */
    public static Admin getCurrentEvent(Context context) {
        // Kept in the per-event file, so clearSharedPref removes it just as setCurrentEvent(null)
        // does.
        return read(context, KEY_EVENT, Admin.class);
    }

    public static void setCurrentEvent(Context context, Admin event) {
        write(context, KEY_EVENT, event);
    }

    public static String getBundleId(Context context) {
        Admin event = getCurrentEvent(context);
        return event == null ? null : event.getBundleId();
    }

    public static boolean isBundledApp(Context context) {
        return prefs(context, PREFS_STATE).getBoolean(KEY_BUNDLED_APP, false);
    }

    public static void setBundledApp(Context context, boolean bundled) {
        prefs(context, PREFS_STATE).edit().putBoolean(KEY_BUNDLED_APP, bundled).apply();
    }

    public static boolean isConfigDownloaded(Context context) {
        return prefs(context, PREFS_STATE).getBoolean(KEY_CONFIG_DOWNLOADED, false);
    }

    public static void setConfigDownloaded(Context context, boolean downloaded) {
        prefs(context, PREFS_STATE).edit().putBoolean(KEY_CONFIG_DOWNLOADED, downloaded).apply();
    }

    public static boolean isAssetsDownloaded(Context context) {
        return prefs(context, PREFS_STATE).getBoolean(KEY_ASSETS_DOWNLOADED, false);
    }

    /** Never null: "" when no package was downloaded. */
    public static String getAssetsUrl(Context context) {
        return prefs(context, PREFS_STATE).getString(KEY_ASSETS_URL, "");
    }

    public static void setAssetsDownloaded(Context context, boolean downloaded, String assetsUrl) {
        // A null URL is stored as empty text, which keeps the never-null rule of getAssetsUrl.
        prefs(context, PREFS_STATE).edit().putBoolean(KEY_ASSETS_DOWNLOADED, downloaded)
                .putString(KEY_ASSETS_URL, StringUtils.defaultString(assetsUrl)).apply();
    }

    /** The Updated date of the stored config; never null (epoch when none). */
    public static Date getUpdatedConfigDate(Context context) {
        // A missing value reads as 0, so callers compare against the epoch instead of checking for
        // null; setUpdatedConfigDate(null) stores the same 0.
        return new Date(prefs(context, PREFS_STATE).getLong(KEY_CONFIG_DATE, 0));
    }

    public static void setUpdatedConfigDate(Context context, Date date) {
        prefs(context, PREFS_STATE).edit().putLong(KEY_CONFIG_DATE, date == null ? 0 : date.getTime()).apply();
    }

    public static void setConfigDownloadedAt(Context context, Admin event) {
        // Stamps the current wall-clock time; event must not be null, because its id builds the
        // key.
        prefs(context, PREFS_STATE).edit().putLong(KEY_CONFIG_AT + event.getId(), System.currentTimeMillis()).apply();
    }

    public static long getConfigDownloadedAt(Context context, Admin event) {
        // Returns 0 when this event's config was never downloaded or the per-event file has been
        // cleared since.
        return prefs(context, PREFS_STATE).getLong(KEY_CONFIG_AT + event.getId(), 0);
    }

    public static int getAppVersion(Context context) {
        // Kept in the account file, so every clearSharedPref leaves it alone; 0 means no version
        // has been recorded yet.
        return prefs(context, PREFS_ACCOUNT).getInt(KEY_APP_VERSION, 0);
    }

    public static void updateAppVersion(Context context, int version) {
        prefs(context, PREFS_ACCOUNT).edit().putInt(KEY_APP_VERSION, version).apply();
    }

    public static String getLinkedInAccessToken(Context context) {
        return prefs(context, PREFS_STATE).getString(KEY_LINKEDIN_TOKEN, null);
    }

    public static void saveLinkedInAccessToken(Context context, String token) {
        prefs(context, PREFS_STATE).edit().putString(KEY_LINKEDIN_TOKEN, token).apply();
    }

    public static CurrentUserSettings getUserSettings(Context context) {
        return read(context, KEY_USER_SETTINGS, CurrentUserSettings.class);
    }

    public static void keepUserSettings(Context context, CurrentUserSettings settings) {
        write(context, KEY_USER_SETTINGS, settings);
    }

    public static void setUserProfileSetup(Context context, boolean profileSetup) {
        prefs(context, PREFS_STATE).edit().putBoolean(KEY_PROFILE_SETUP, profileSetup).apply();
    }

    public static String getPushRegistrationId(Context context) {
        return prefs(context, PREFS_STATE).getString(KEY_PUSH_ID, null);
    }

    public static void storePushRegistrationId(Context context, String registrationId) {
        prefs(context, PREFS_STATE).edit().putString(KEY_PUSH_ID, registrationId).apply();
    }

    public static void setHideByWelretorSection(Context context, boolean hide) {
        prefs(context, PREFS_STATE).edit().putBoolean(KEY_HIDE_BY_WELRETOR, hide).apply();
    }

    /** True until the whole user list of the event has been fetched once. */
    public static boolean getFetchAllUsers(Context context) {
        // Defaults to true, so a new or cleared state file starts with a full fetch.
        return prefs(context, PREFS_STATE).getBoolean(KEY_FETCH_ALL_USERS, true);
    }

    /** The next user list fetch gets the whole list. */
    public static void setFetchAllUsers(Context context) {
        setFetchAllUsers(context, true);
    }

    public static void setFetchAllUsers(Context context, boolean fetchAll) {
        prefs(context, PREFS_STATE).edit().putBoolean(KEY_FETCH_ALL_USERS, fetchAll).apply();
    }

    /** Objects are kept as V2 JSON (dates survive as ISO text); null removes. */
    private static <T> T read(Context context, String key, Class<T> type) {
        // Only KEY_GLOBAL_USER goes to the account file; every other key lands in the per-event
        // file. A new Gson is built on each call.
        String json = prefs(context, key.equals(KEY_GLOBAL_USER) ? PREFS_ACCOUNT : PREFS_STATE).getString(key, null);
        return json == null ? null : BaseJsonParser.createV2GsonBuilder().create().fromJson(json, type);
    }

    private static void write(Context context, String key, Object value) {
        String json = value == null ? null : BaseJsonParser.createV2GsonBuilder().create().toJson(value);
        // read and write choose the file by the same key test, so moving a key to another file
        // means changing both methods.
        prefs(context, key.equals(KEY_GLOBAL_USER) ? PREFS_ACCOUNT : PREFS_STATE).edit().putString(key, json).apply();
    }

    public static void keepPasswordToken(Context context, String passwordToken) {
        prefs(context, PREFS_STATE).edit().putString(KEY_PASSWORD_TOKEN, passwordToken).apply();
    }

    public static String getPasswordToken(Context context) {
        return prefs(context, PREFS_STATE).getString(KEY_PASSWORD_TOKEN, null);
    }

    /** Keeps the event's branding colours; the primary one is what getPrimaryColor returns. */
    public static void setColors(List<Colors> colors, Context context) {
        // When several colours are marked primary, the last one wins; when none is (or the list is
        // null), null is stored and clears any earlier colour. Example: [A primary, B, C primary]
        // stores C.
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
        // 0 also stands for "absent", so a date of exactly the epoch would read back as null.
        return time == 0 ? null : new Date(time);
    }

    public static void setModifiedSince(Context context, String key, Date date) {
        // date must not be null; it is kept as epoch milliseconds.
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

    /** Keeps an updated copy of the signed-in user with its password token. */
    public static void updateUser(Context context, User user, String passwordToken) {
        // Same as setLoggedIn: the user JSON, the id and the token are all overwritten.
        setLoggedIn(context, user, passwordToken);
    }

    public static boolean isUserProfileSetup(Context context) {
        // Defaults to true, so the profile counts as set up until setUserProfileSetup(false) has
        // been stored.
        return prefs(context, PREFS_STATE).getBoolean(KEY_PROFILE_SETUP, true);
    }

    /** True once a saved profile was filled from LinkedIn. */
    public static boolean isImportFromLinkedin(Context context) {
        return prefs(context, PREFS_STATE).getBoolean(KEY_IMPORT_FROM_LINKEDIN, false);
    }

    public static void setImportFromLinkedin(Context context, boolean imported) {
        prefs(context, PREFS_STATE).edit().putBoolean(KEY_IMPORT_FROM_LINKEDIN, imported).apply();
    }

    /** The share toggles of the status update screen (WelreTorApplication reads them back). */
    public static boolean isPushToTwitter(Context context) {
        return prefs(context, PREFS_STATE).getBoolean(KEY_PUSH_TO_TWITTER, false);
    }

    public static void setPushToTwitter(Context context, boolean push) {
        prefs(context, PREFS_STATE).edit().putBoolean(KEY_PUSH_TO_TWITTER, push).apply();
    }

    public static boolean isPushToLinkedIn(Context context) {
        return prefs(context, PREFS_STATE).getBoolean(KEY_PUSH_TO_LINKEDIN, false);
    }

    public static void setPushToLinkedIn(Context context, boolean push) {
        prefs(context, PREFS_STATE).edit().putBoolean(KEY_PUSH_TO_LINKEDIN, push).apply();
    }
}
