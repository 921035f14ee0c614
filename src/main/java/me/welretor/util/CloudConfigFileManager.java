package me.welretor.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.model.Admin;
import me.welretor.model.Grid;

/**
 * Store of the current event's configuration settings, saved when the event's configuration is
 * downloaded and read by the screens. As a service it downloads the event's asset package (a zip)
 * and unpacks it into getAssetsDir: result code 1 with "progress" (0-100) while downloading, then
 * 3 when done or 2 on any failure.
 */
public class CloudConfigFileManager extends JobIntentService {

    private static final String PREFS_SETTINGS = "cloud_config_settings";
    private static final String ASSETS_DIR = "event_assets";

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

    /** Keeps the downloaded event's settings; false when the event came without a configuration. */
    public static boolean saveConfigSettingsAndSetFlags(Admin config, Context context) {
        boolean hasConfiguration = config.getConfiguration() != null;
        saveConfigSettings(context, hasConfiguration ? config.getConfiguration().getSettings() : null);
        return hasConfiguration;
    }

    /** The current event with its configuration, or null when none is selected. */
    public static Admin getEventConfig(Context context) {
        return EventConfigManager.getInstance(context).getEventConfig();
    }

    /** The current event's grid entries, or null without an event or configuration. */
    public static List<Grid> getGridList(Context context) {
        Admin event = getEventConfig(context);
        return event == null || event.getConfiguration() == null ? null : event.getConfiguration().getGrid();
    }

    /** Forgets the saved settings of the event being left. */
    public static void deleteConfigPrefs(Context context) {
        prefs(context).edit().clear().apply();
    }

    public static File getAssetsDir(Context context) {
        return new File(context.getFilesDir(), ASSETS_DIR);
    }

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, CloudConfigFileManager.class, R.id.job_id_cloud_config_file_manager, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("CloudConfigReceiver");
        File zip = new File(getCacheDir(), "assets.zip");
        try {
            download(intent.getStringExtra("ZIPURL"), intent.getStringExtra("Authorization"), zip, receiver);
            unzip(zip, getAssetsDir(this));
            receiver.send(3, null);
        } catch (IOException | RuntimeException e) {
            DDLog.e("Asset package download failed", e);
            receiver.send(2, null);
        } finally {
            zip.delete();
        }
    }

    private static void download(String url, String authorization, File target, ResultReceiver receiver) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            long length = connection.getContentLength();
            long done = 0;
            int lastProgress = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    int progress = length > 0 ? (int) (100 * done / length) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        Bundle bundle = new Bundle();
                        bundle.putInt("progress", progress);
                        receiver.send(1, bundle);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Replaces the folder's content with the zip's; an entry whose path leaves the folder is refused. */
    static void unzip(File zip, File dir) throws IOException {
        deleteTree(dir);
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Zip entry outside the assets folder: " + entry.getName());
                }
                File folder = entry.isDirectory() ? file : file.getParentFile();
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new IOException("Cannot create " + folder);
                }
                if (!entry.isDirectory()) {
                    try (OutputStream out = new FileOutputStream(file)) {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                }
            }
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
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
