/*
 * Opens an intent without crashing when nothing can handle it, and shows a short toast from a
 * string resource instead.
 */
package me.welretor.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.StringRes;
import android.widget.Toast;

public final class UrlUtil {

    private UrlUtil() {
    }

    /** Starts the intent, or shows the message when no app can handle it; true when started. */
    public static boolean safelyOpenIntentOrShowToast(Context context, Intent intent, @StringRes int messageResId) {
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
            }
        }
        Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
        return false;
    }
}
