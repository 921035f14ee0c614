/*
 * Builds the button's background as a state list of three rounded fills made from one colour:
 * light grey when disabled, the colour blended a quarter toward black while pressed, and the
 * colour itself otherwise. setData sets the text, colour and click listener in one call. Calling
 * setColor again replaces the whole background.
 */
package me.welretor.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorInt;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * A flat button filled with a given colour (usually the event's primary colour); darker while
 * pressed, grey when disabled, with black or white text, whichever reads better on the fill.
 */
public class ColoredButton extends AppCompatButton {

    private static final float CORNER_DP = 4f;

    public ColoredButton(Context context) {
        super(context);
    }

    public ColoredButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColoredButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(String text, @ColorInt int color, OnClickListener listener) {
        setText(text);
        setColor(color);
        setOnClickListener(listener);
    }

    public void setColor(@ColorInt int color) {
        StateListDrawable background = new StateListDrawable();
        // A state list uses the first entry that matches, so disabled must come before pressed and
        // the empty catch-all must come last. In another order, a disabled button could show the
        // pressed fill, or the catch-all could hide both.
        background.addState(new int[]{-android.R.attr.state_enabled}, fill(Color.LTGRAY));
        background.addState(new int[]{android.R.attr.state_pressed}, fill(ColorUtils.blendARGB(color, Color.BLACK, 0.25f)));
        background.addState(new int[]{}, fill(color));
        setBackground(background);
        // Light fills get black text, dark fills white text.
        setTextColor(ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE);
    }

    private GradientDrawable fill(@ColorInt int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // Corners are 4 dp, for example 12 px at density 3.
        drawable.setCornerRadius(CORNER_DP * getResources().getDisplayMetrics().density);
        return drawable;
    }
}
