package me.welretor.ui.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

public class UIUtils {

    private UIUtils() {
    }

    /**
     * The event's primary colour as stored from its configuration; the app colour when the event
     * gives none or an unreadable one.
     */
    @ColorInt
    public static int getPrimaryColor(Context context) {
        String color = StateManager.getPrimaryColor(context);
        if (StringUtils.isNotBlank(color)) {
            String hex = color.trim();
            try {
                return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
            } catch (IllegalArgumentException e) {
                DDLog.e("Unreadable primary color " + color, e);
            }
        }
        return ContextCompat.getColor(context, R.color.material_color_primary);
    }

    public static void showSnackBar(String message, Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        View root = activity.findViewById(android.R.id.content);
        if (root != null) {
            Snackbar.make(root, message, Snackbar.LENGTH_LONG).show();
        }
    }

    /** True while the activity can still show a dialog: neither finishing nor destroyed. */
    public static boolean isActivityInValidState(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
