/*
 * Builds per-event folder names for offline downloads from the selected event's id.
 */
package me.welretor.cache.offlinefile;

import android.content.Context;

import me.welretor.EventConfigManager;

/** Where offline files are saved: <external files dir>/<folder>/<file id>. */
public final class DownloadFileUtils {

    private DownloadFileUtils() {
    }

    /** The selected event's folder, so that files of different events never mix. */
    public static String getDownloadFolderName(Context context) {
        // Example: event id 42 gives offline_files_42.
        return "offline_files_" + EventConfigManager.getInstance(context).getEventConfig().getId();
    }
}
