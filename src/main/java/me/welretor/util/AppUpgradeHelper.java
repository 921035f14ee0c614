package me.welretor.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.image.Utils;
import me.welretor.model.Admin;

/**
 * Handles upgrading actions
 */
public final class AppUpgradeHelper {

    private AppUpgradeHelper() {
        // static only
    }

    /**
     * Checks last install version and performs appropriate upgrade actions
     */
    @SuppressLint("ApplySharedPref")
    public static void performUpgrade(Context context) {
        int previousVersion = StateManager.getAppVersion(context);
        // A stored version of 0 means a fresh install, so none of the steps below run.
        if (previousVersion > 0) {  // Only for upgrades, not for fresh installs

            if (previousVersion < 71800) {

                // Get selected event id from the old state preferences
                SharedPreferences old_state = context.getSharedPreferences("STATE", Context.MODE_PRIVATE);
                // An empty or unparseable saved event throws inside this block, and the catch
                // skips the cleanup without stopping the upgrade.
                try {
                    Gson gson = Utils.createGsonParser();
                    Type type = new TypeToken<Admin>(){}.getType();
                    Admin savedEvent = gson.fromJson(old_state.getString("Event_Config", ""), type);

                    // Clear saved attendees from that event's private preference
                    SharedPreferences savedEventPrefs = context.getSharedPreferences(savedEvent.getId(), Context.MODE_PRIVATE);
                    // commit() writes synchronously, so the clear is finished before the upgrade
                    // goes on.
                    savedEventPrefs.edit().clear().commit();
                }
                catch (Exception e) {}
            }
            else if (previousVersion/10 == 8021) {  // Force log out
                WelreTorApplication.getInstance().setLoggedOut(true);
                return;
            }

            if (previousVersion >= 80200) {  // Allow conditional download of all users
                StateManager.setFetchAllUsers(context);
            }
        }
    }
}
