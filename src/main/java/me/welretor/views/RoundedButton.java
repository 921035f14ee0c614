/*
 * Draws a rounded, outlined choice button whose background and text colour follow its selected
 * state. The constructor reads the primary colour, marks the view ready, then sets centring,
 * clickability and padding before the first updateLook. From then on, every setSelected call
 * rebuilds the background drawable from scratch. That includes the setSelected() and
 * setUnselected() shortcuts.
 */
package me.welretor.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

import me.welretor.ui.util.UIUtils;

/**
 * A pill-shaped choice button in the primary colour: outlined with coloured text when unselected,
 * filled with contrasting text when selected.
 */
public class RoundedButton extends AppCompatTextView {

    private int mColor;
    /**
     * Stays false while the superclass constructor runs, because it is only set in this class's
     * constructor body.
     */
    private boolean mReady;

    public RoundedButton(Context context) {
        this(context, null);
    }

    public RoundedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mColor = UIUtils.getPrimaryColor(context);
        mReady = true;
        setGravity(Gravity.CENTER);
        setClickable(true);
        // 8 dp vertically and 16 dp horizontally; at density 2.0 that is 16 and 32 pixels.
        int padding = dp(8);
        setPadding(padding * 2, padding, padding * 2, padding);
        updateLook();
    }

    public void setSelected() {
        setSelected(true);
    }

    public void setUnselected() {
        setSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        updateLook();
    }

    public void handleClick(OnClickListener listener) {
        setOnClickListener(listener);
    }

    private void updateLook() {
        // setSelected may run from the View constructor before mColor is known.
        if (!mReady) {
            return;
        }
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(24));
        background.setStroke(dp(2), mColor);
        if (isSelected()) {
            background.setColor(mColor);
            // A luminance above 0.5 means a light fill, so the text is black. A white fill gives
            // 1.0 and black text, while a dark fill stays well below 0.5 and gets white text.
            setTextColor(ColorUtils.calculateLuminance(mColor) > 0.5 ? Color.BLACK : Color.WHITE);
        } else {
            background.setColor(Color.WHITE);
            setTextColor(mColor);
        }
        setBackground(background);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: dp(24) at density 1.5 gives 36, and dp(2) at density 0.75
        // gives 1.5, which rounds to 2.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
