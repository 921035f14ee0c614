/*
 * Builds the bundle URL for React plugins and declares the data-sync callback type.
 * configurePluginUrl accepts only http or https URLs, and adds the platform and base-version query
 * parameters when they are missing.
 */
package me.welretor.reactsdk;

import android.content.res.Resources;
import android.net.Uri;

import org.apache.commons.lang3.repacked.StringUtils;

import me.welretor.R;

/**
 * Helpers for the React plugins.
 */
public final class ReactUtils {
    static final String PARAM_PLATFORM = "platform";
    static final String PARAM_BASE_VERSION = "baseVersion";

    private ReactUtils() {
    }

    /**
     * The URL of the bundle to load for this app: the plugin URL with the platform and the app's
     * React base version added (values already in the URL are kept). Blank when the URL is blank
     * or not http(s), which means "do not download".
     */
    public static String configurePluginUrl(Resources resources, String url) {
        // Null, empty and whitespace-only URLs all give "".
        if (StringUtils.isBlank(url)) {
            return "";
        }
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return "";
        }
        Uri.Builder builder = uri.buildUpon();
        if (uri.getQueryParameter(PARAM_PLATFORM) == null) {
            builder.appendQueryParameter(PARAM_PLATFORM, "android");
        }
        if (uri.getQueryParameter(PARAM_BASE_VERSION) == null) {
            builder.appendQueryParameter(PARAM_BASE_VERSION, resources.getString(R.string.react_plugin_base_bundle_version));
        }
        return builder.build().toString();
    }

    /** Told when a data sync asked for by a React extension ends. */
    public interface DataSyncCallback {
        void onFinished();

        void onError();
    }
}
