/*
 * Static helpers shared across the app. They pick an asset density bucket, read app state, build
 * initials and localized strings, and choose the intent for a web address. They also turn picked
 * images into plain file paths through a cache copy, which DownloadImageTask reuses through
 * saveToCache.
 */
package me.welretor.image;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.google.gson.Gson;

import org.apache.commons.lang3.repacked.StringUtils;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.ui.onboarding.OnboardingFlowActivity;
import me.welretor.util.DDLog;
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
        // The bounds are the platform constants 160, 240, 320 and 480 dpi, each inclusive: 213 dpi
        // gives "hdpi", 420 gives "xxhdpi", and anything above 480 gives "xxxhdpi".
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
        // Fills info with this process's own importance; a screen in front or one that is only
        // visible both count as not in the background.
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
        // split drops runs of whitespace, so null, "" and "   " all give no words and return "",
        // and "ann" gives "A".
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

    /** True (after telling the user to sign in) when a guest tries what needs an account. */
    public static boolean checkAndHandleGuestMode(Context context) {
        if (!StateManager.isGuestMode(context)) {
            return false;
        }
        // A true result means the toast is already shown and the guarded action should not go on.
        Toast.makeText(context, R.string.sign_in_to_use_this, Toast.LENGTH_SHORT).show();
        return true;
    }

    /** Logs out on this device and shows onboarding (the sign-in form). */
    public static void logout(Activity activity) {
        ((WelreTorApplication) activity.getApplication()).setLoggedOut(false);
        activity.startActivity(OnboardingFlowActivity.createIntent(activity));
        activity.finish();
    }

    /** The app's translation of a configured text ("Where are you" is the string where_are_you), else the text. */
    public static String getLocalizeString(Context context, String key) {
        // Each run of characters outside a-z and 0-9 becomes a single underscore, so "Sign-in!"
        // gives "sign_in_".
        String name = StringUtils.defaultString(key).trim().toLowerCase().replaceAll("[^a-z0-9]+", "_");
        // getIdentifier returns 0 when no such string resource exists; a blank key skips the
        // lookup, and both cases return the key unchanged, null included.
        int id = name.isEmpty() ? 0 : context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? key : context.getString(id);
    }

    /**
     * A Uri whose text is a plain file path for the picked image: a file Uri's own path, or a copy
     * of a content Uri's data in the cache; null when it cannot be read.
     */
    public static Uri getRealPathFromURI(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A Uri with no scheme is also treated as a bare path.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri.getPath() == null ? null : Uri.parse(uri.getPath());
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // openInputStream may return null; the try closes the stream even when the copy fails,
            // and each call makes a new cache file.
            return in == null ? null : Uri.parse(saveToCache(context, in).getAbsolutePath());
        } catch (IOException | SecurityException e) {
            DDLog.w("Utils", "Image not readable: " + uri);
            return null;
        }
    }

    /** Copies the stream into a new file of the cache directory. */
    static File saveToCache(Context context, InputStream in) throws IOException {
        // createTempFile adds a unique part to the "image" prefix on each call, and nothing here
        // deletes the files.
        File file = File.createTempFile("image", ".jpg", context.getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1; the caller keeps ownership of in and
            // closes it.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /** The app-wide Gson: the API's V2 naming (UpperCamelCase) and date format. */
    public static Gson createGsonParser() {
        // Builds a new Gson on every call.
        return BaseJsonParser.createV2GsonBuilder().create();
    }

    /** How to open a web address: its own flags (externalBrowser, useNativeApp, ddusebrowser) decide. */
    public static Intent getIntentTypeForUrl(Context context, String url) {
        return getIntentTypeForWebProperty(context, new WebMicroAppHelper.WebProperty(url));
    }

    /** The browser or the app that handles the address when asked for, else the in-app web screen. */
    public static Intent getIntentTypeForWebProperty(Context context, WebMicroAppHelper.WebProperty webProperty) {
        // Either flag gives a plain ACTION_VIEW intent and leaves the choice of handler to the
        // system; otherwise the in-app screen gets the URL and the isJsSdk flag.
        if (webProperty.useExternalBrowser || webProperty.openWithNativeApp) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(webProperty.url));
        }
        return UrlFragmentActivity.createIntent(context, webProperty.url)
                .putExtra(UrlFragmentActivity.EXTRA_JS_SDK, webProperty.isJsSdk);
    }
}
