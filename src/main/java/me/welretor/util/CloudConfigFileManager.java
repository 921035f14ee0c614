package me.welretor.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import me.welretor.cloudconfig.CloudConfigSetting;

/**
 * Store of the current event's configuration settings, saved when the event's configuration is
 * downloaded and read by the screens.
 */
public class CloudConfigFileManager {

    private static final String PREFS_SETTINGS = "cloud_config_settings";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
    }

    /** The setting's value, or "" when the event does not set it. */
    public static String getSetting(Context context, CloudConfigSetting setting) {
        return prefs(context).getString(setting.getKey(), "");
    }

    /**
     * Replaces the stored settings with the event's settings (name to value); a null value is
     * treated as absent.
     */
    public static void saveConfigSettings(Context context, Map<String, String> settings) {
        SharedPreferences.Editor editor = prefs(context).edit().clear();
        if (settings != null) {
            for (Map.Entry<String, String> entry : settings.entrySet()) {
                if (entry.getValue() != null) {
                    editor.putString(entry.getKey(), entry.getValue());
                }
            }
        }
        editor.apply();
    }

    /** True when the event sets the setting to "true" (any case) or "1"; false when it is not set. */
    public static boolean isSettingEnabled(Context context, CloudConfigSetting setting) {
        return isSettingEnabled(context, setting, false);
    }

    /** As above, with the answer for a setting the event does not set. */
    public static boolean isSettingEnabled(Context context, CloudConfigSetting setting, boolean defaultValue) {
        String value = getSetting(context, setting).trim();
        return value.isEmpty() ? defaultValue : "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
