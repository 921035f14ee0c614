// Stand-in for android-maps-utils' IconGenerator (not served): draws the text on a white label bitmap.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class IconGenerator {
    private final float mDensity;

    public IconGenerator(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public Bitmap makeIcon(CharSequence text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(14 * mDensity);
        int padding = Math.round(6 * mDensity);
        String label = String.valueOf(text);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = Math.max(1, Math.round(paint.measureText(label)) + 2 * padding);
        int height = Math.max(1, Math.round(metrics.descent - metrics.ascent) + 2 * padding);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A plain white box here; the library draws the text inside a speech-bubble background by
        // default.
        canvas.drawColor(Color.WHITE);
        paint.setColor(Color.BLACK);
        canvas.drawText(label, padding, padding - metrics.ascent, paint);
        return bitmap;
    }
}
