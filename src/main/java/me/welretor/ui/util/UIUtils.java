package me.welretor.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.design.widget.Snackbar;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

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

    public static int getDarkerPrimaryColor(Context context) {
        return getDarkerPrimaryColorWithHSB(context, 0.8f);
    }

    /** The primary colour with its brightness scaled by factor (0.9 gives 90%). */
    public static int getDarkerPrimaryColorWithHSB(Context context, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(getPrimaryColor(context), hsv);
        hsv[2] *= factor;
        return Color.HSVToColor(hsv);
    }

    /** A pale tone of the primary colour (CIE lightness 92), for label backgrounds. */
    public static int getLighterPrimaryColorWithLAB(Context context) {
        double[] lab = new double[3];
        ColorUtils.colorToLAB(getPrimaryColor(context), lab);
        return ColorUtils.LABToColor(92, lab[1] * 0.3, lab[2] * 0.3);
    }

    /** The primary colour at half opacity. */
    public static int getMediumOpacityPrimaryColor(Context context) {
        return ColorUtils.setAlphaComponent(getPrimaryColor(context), 0x80);
    }

    /** A tinted copy of the drawable; the shared drawable state is left untouched. */
    public static Drawable colorImageDrawablesAndMutate(@DrawableRes int drawableId, Context context, @ColorInt int color) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableId).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    public static int convertDPtoPX(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Added to a running activity, so its views and resources may be used. */
    public static boolean isFragmentInValidState(Fragment fragment) {
        return fragment != null && fragment.isAdded() && fragment.getActivity() != null
                && !fragment.getActivity().isFinishing();
    }

    public static Animation getNormalToInvertedRotationAnimation() {
        return rotation(0, 180);
    }

    public static Animation getInvertedToNormalRotationAnimation() {
        return rotation(180, 360);
    }

    private static Animation rotation(float from, float to) {
        Animation animation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        return animation;
    }

    /** Focuses the field and shows the soft keyboard for it. */
    public static void showKeyboard(Activity activity, View view) {
        if (activity != null && view != null) {
            view.requestFocus();
            ((android.view.inputmethod.InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(view, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity == null ? null : activity.getCurrentFocus();
        if (focus != null) {
            ((android.view.inputmethod.InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** An e-mail to compose in the user's mail app. */
    public static Intent newEmailIntent(String to, String subject, String body, String cc) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, new String[] {to})
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body)
                .putExtra(Intent.EXTRA_CC, new String[] {cc});
    }
}
