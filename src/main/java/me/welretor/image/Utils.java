package me.welretor.image;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.google.gson.Gson;

import org.apache.commons.lang3.repacked.StringUtils;

import me.welretor.StateManager;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.ui.phone.UrlFragmentActivity;
import me.welretor.ui.util.WebMicroAppHelper;

/**
 * App-wide helpers for images, assets and the app's state.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * The asset package variant this device should get, by screen density: "mdpi", "hdpi",
     * "xhdpi", "xxhdpi" or "xxxhdpi".
     */
    public static String getAssetsPackageType(Context context) {
        int density = context.getResources().getDisplayMetrics().densityDpi;
        if (density <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (density <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (density <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (density <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    /**
     * True when no screen of the app is visible any more, false while only moving between the
     * app's own screens.
     */
    public static boolean isApplicationBroughtToBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /** True when a LinkedIn access token is stored for the user. */
    public static boolean isUserConnectedToLinkedIn(Context context) {
        return StringUtils.isNotBlank(StateManager.getLinkedInAccessToken(context));
    }

    /** Up to two initials, from the first and last words of a name ("Ann van Dyke" gives "AD"); "" for null. */
    public static String parseInitials(String name) {
        String[] words = StringUtils.split(StringUtils.defaultString(name));
        if (words.length == 0) {
            return "";
        }
        String initials = words[0].substring(0, 1);
        if (words.length > 1) {
            initials += words[words.length - 1].substring(0, 1);
        }
        return initials.toUpperCase();
    }

    /** The app-wide Gson: the API's V2 naming (UpperCamelCase) and date format. */
    public static Gson createGsonParser() {
        return BaseJsonParser.createV2GsonBuilder().create();
    }

    /** How to open a web address: its own flags (externalBrowser, useNativeApp, ddusebrowser) decide. */
    public static Intent getIntentTypeForUrl(Context context, String url) {
        return getIntentTypeForWebProperty(context, new WebMicroAppHelper.WebProperty(url));
    }

    /** The browser or the app that handles the address when asked for, else the in-app web screen. */
    public static Intent getIntentTypeForWebProperty(Context context, WebMicroAppHelper.WebProperty webProperty) {
        if (webProperty.useExternalBrowser || webProperty.openWithNativeApp) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(webProperty.url));
        }
        return UrlFragmentActivity.createIntent(context, webProperty.url)
                .putExtra(UrlFragmentActivity.EXTRA_JS_SDK, webProperty.isJsSdk);
    }
}
