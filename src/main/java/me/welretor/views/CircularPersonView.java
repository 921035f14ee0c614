/*
 * Draws a white ring with the person's picture inside it, cropped to a centred square and clipped
 * to a circle, or else their initials on a primary-colour disc. setUserData resets everything for
 * a new person, cancels any load still aimed at this view and starts a new one through the app's
 * Picasso, with the view itself as Target. onBitmapLoaded stores the bitmap and redraws, and a
 * failed load leaves the initials. A tap opens the profile only when clicks are enabled and the
 * user has an id, a rule that both setters recompute.
 */
package me.welretor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import me.welretor.analytics.MetricBuilder;
import me.welretor.model.User;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.PicassoHelper;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Round avatar showing a person's picture (once loaded), otherwise their initials on the primary
 * colour. A person with an id opens their profile on a tap and sends the custom metric, or an
 * "action" metric for the view it sits in.
 */
public class CircularPersonView extends View implements Target {

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private User mUser;
    private String mInitials = "";
    private int mRingWidthDp;
    private String mViewTrackerConstant;
    private MetricBuilder mCustomMetric;
    private boolean mHandleClicks = true;
    /**
     * Null until the current person's picture arrives; setUserData clears it so a previous
     * person's picture is not drawn.
     */
    private Bitmap mPicture;

    public CircularPersonView(Context context) {
        this(context, null);
    }

    public CircularPersonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int color = UIUtils.getPrimaryColor(context);
        mCirclePaint.setColor(color);
        mRingPaint.setColor(Color.WHITE);
        mTextPaint.setColor(ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setFakeBoldText(true);
        // setOnClickListener also makes a view clickable, so clickability is turned off right
        // after and is only set again by setUserData for a person with an id.
        setOnClickListener(v -> openProfile());
        setClickable(false);
    }

    /**
     * @param ringWidthDp width of the white ring around the circle
     * @param viewTrackerConstant the screen the view sits in, for its tap metric
     */
    public void setUserData(User user, int ringWidthDp, String viewTrackerConstant) {
        mUser = user;
        mRingWidthDp = ringWidthDp;
        mViewTrackerConstant = viewTrackerConstant;
        // For example "jane" and " smith" give "JS"; a blank name adds nothing, so a user with no
        // names shows an empty disc.
        mInitials = user == null ? "" : (initial(user.getFirstName()) + initial(user.getLastName())).toUpperCase();
        // The names are joined with a space and trimmed, so one missing name leaves no stray
        // space.
        setContentDescription(user == null ? null : (nonNull(user.getFirstName()) + " " + nonNull(user.getLastName())).trim());
        setClickable(mHandleClicks && user != null && StringUtils.isNotBlank(user.getId()));
        mPicture = null;
        // A reused row must not get the previous person's picture late.
        PicassoHelper.with(getContext()).cancelRequest(this);
        // Without a URL, mPicture stays null and the initials are drawn.
        if (user != null && StringUtils.isNotBlank(user.getImageUrl())) {
            PicassoHelper.with(getContext()).load(user.getImageUrl()).into(this);
        }
        invalidate();
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        mPicture = bitmap;
        invalidate();
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // The initials stay.
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        // The initials show while the picture loads.
    }

    /** False: a tap does not open the profile (the view is not clickable). */
    public void shouldHandleClicks(boolean handleClicks) {
        mHandleClicks = handleClicks;
        // Same rule as in setUserData, so the two calls can come in either order.
        setClickable(handleClicks && mUser != null && StringUtils.isNotBlank(mUser.getId()));
    }

    public void setCustomMetric(MetricBuilder metricBuilder) {
        mCustomMetric = metricBuilder;
    }

    public String getInitials() {
        return mInitials;
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }

    private static String initial(String name) {
        return StringUtils.isBlank(name) ? "" : name.trim().substring(0, 1);
    }

    private void openProfile() {
        if (mUser == null || StringUtils.isBlank(mUser.getId())) {
            return;
        }
        // A custom metric is tracked as given in place of the default one, so it gets no user id
        // or view added.
        MetricBuilder metric = mCustomMetric;
        if (metric == null) {
            metric = MetricBuilder.create()
                    .setMetricType("action")
                    .setIdentifier("profilePicture")
                    .addMetadata("UserId", mUser.getId())
                    .addMetadata("View", mViewTrackerConstant);
        }
        metric.track();
        getContext().startActivity(ProfileDisplayFragmentActivity.createProfileActivityIntent(mUser.getId(), getContext()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        // The ring width is converted from dp by screen density; for example, 2 dp at density 3 is
        // 6 px.
        float ring = mRingWidthDp * getResources().getDisplayMetrics().density;
        // The white circle fills the whole radius, and the disc or picture drawn over it leaves
        // only the ring showing.
        canvas.drawCircle(cx, cy, radius, mRingPaint);
        float inner = radius - ring;
        if (mPicture != null) {
            // The picture's centre square, clipped to the circle inside the ring.
            int side = Math.min(mPicture.getWidth(), mPicture.getHeight());
            // For a 300 by 200 bitmap, side is 200, left is 50 and top is 0, so the middle square
            // is scaled into the inner circle's bounding square.
            int left = (mPicture.getWidth() - side) / 2;
            int top = (mPicture.getHeight() - side) / 2;
            Path circle = new Path();
            circle.addCircle(cx, cy, inner, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(circle);
            canvas.drawBitmap(mPicture, new Rect(left, top, left + side, top + side),
                    new RectF(cx - inner, cy - inner, cx + inner, cy + inner), mRingPaint);
            canvas.restore();
            return;
        }
        canvas.drawCircle(cx, cy, inner, mCirclePaint);
        // Text size is 0.8 of the outer radius. Moving the baseline by half of ascent plus
        // descent, with ascent being negative, centres the glyphs on cy.
        mTextPaint.setTextSize(radius * 0.8f);
        canvas.drawText(mInitials, cx, cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2f, mTextPaint);
    }
}
