/*
 * Draws a round progress control and animates it. Each progress call clamps the value to 0–100,
 * then either applies it at once or tweens mProgress toward it over 400 ms, redrawing at every
 * step. When a move settles on a target of 100, a 500 ms completion tween swells the disc and
 * fades the ring. It then marks the view completed and notifies the listener at most once. A
 * separate, endlessly repeating dot animator runs from startAnimation until progress reaches the
 * dot threshold; onDraw only reads the fields that the animators write.
 */
package me.welretor.progressindicatorfab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round, FAB-like progress indicator (0-100): a brand-coloured disc with the current step's icon,
 * a progress ring, and orbiting dots while the progress is below the dot threshold. Once the
 * progress reaches 100 and the final animation has played, the completion listener fires (once).
 */
public class FabProgressIndicatorView extends View {
    public static final float MAX_PROGRESS = 100f;
    private static final long PROGRESS_DURATION_MS = 400;
    private static final long COMPLETION_DURATION_MS = 500;
    private static final long DOT_PERIOD_MS = 1200;
    private static final int DOT_COUNT = 3;

    private final Paint mDiscPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRingBounds = new RectF();

    private float mProgress;
    /**
     * The clamped value last asked for; onProgressSettled checks this rather than mProgress, so
     * completion depends on where a move was headed.
     */
    private float mTargetProgress;
    /**
     * Fraction of one orbit, 0 to 1, written by the dot animator and read by onDraw.
     */
    private float mDotPhase;
    /**
     * Stays 0 until the completion tween starts, then runs to 1; onDraw uses it to grow the disc
     * and fade the ring.
     */
    private float mCompletion;
    /**
     * The default of 100 keeps the dots running over the whole range unless a lower threshold is
     * set.
     */
    private int mDotThreshold = (int) MAX_PROGRESS;
    private Drawable mIcon;
    private ValueAnimator mProgressAnimator;
    private ValueAnimator mDotAnimator;
    private ValueAnimator mCompletionAnimator;
    private AnimationCompleteListener mListener;
    /**
     * Set only when the completion tween ends and never cleared, so a view completes once.
     */
    private boolean mCompleted;
    /**
     * Guards the listener call so it happens once, even if completion is reached and a listener is
     * set again later.
     */
    private boolean mListenerFired;

    public FabProgressIndicatorView(Context context) {
        this(context, null);
    }

    public FabProgressIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        // 4 dp; the same width is the inset that onDraw subtracts for the ring radius and the
        // radius of each dot.
        mRingPaint.setStrokeWidth(4 * density);
        mRingPaint.setStrokeCap(Paint.Cap.ROUND);
        mRingPaint.setColor(Color.WHITE);
        mDotPaint.setColor(Color.WHITE);
        mDiscPaint.setColor(Color.DKGRAY);
    }

    public interface AnimationCompleteListener {
        void onAnimationCompleted();
    }

    public void setProgress(float progress, @DrawableRes int icon, boolean animate) {
        // An icon id of 0 removes the current icon.
        mIcon = icon == 0 ? null : ContextCompat.getDrawable(getContext(), icon);
        if (mIcon != null) {
            // mutate gives this view its own drawable state, so the white tint does not change
            // other drawables loaded from the same resource.
            mIcon = mIcon.mutate();
            mIcon.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        moveTo(progress, animate);
    }

    /**
     * Keeps the current icon and always animates.
     */
    public void setProgress(float progress) {
        moveTo(progress, true);
    }

    public void setBrandColor(int color) {
        mDiscPaint.setColor(color);
        invalidate();
    }

    /** May be null. A listener set after completion is told at once. */
    public void setAllAnimationCompletedListerner(AnimationCompleteListener listener) {
        // Replaces any earlier listener; once one listener has been told, later listeners are not
        // called because mListenerFired stays true.
        mListener = listener;
        if (mCompleted) {
            fireCompleted();
        }
    }

    public void setDotAnimationThreshold(int threshold) {
        mDotThreshold = threshold;
    }

    /** Starts the orbiting dots; they stop once the progress reaches the dot threshold. */
    public void startAnimation() {
        // No-op while dots already run or once progress is at or past the threshold, so repeated
        // calls never stack animators.
        if (mDotAnimator != null || mProgress >= mDotThreshold) {
            return;
        }
        mDotAnimator = ValueAnimator.ofFloat(0f, 1f);
        mDotAnimator.setDuration(DOT_PERIOD_MS);
        // Repeats until applyProgress crosses the threshold or the view is detached; both cancel
        // it and null the field.
        mDotAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mDotAnimator.addUpdateListener(animation -> {
            mDotPhase = (float) animation.getAnimatedValue();
            invalidate();
        });
        mDotAnimator.start();
    }

    public float getProgress() {
        return mProgress;
    }

    private void moveTo(float progress, boolean animate) {
        // Clamps the target, e.g. 150 becomes 100 and -5 becomes 0.
        mTargetProgress = Math.max(0f, Math.min(MAX_PROGRESS, progress));
        if (mProgressAnimator != null) {
            // A running move is dropped first; its cancelled flag keeps it from reporting a settle
            // at a value that is no longer the target.
            mProgressAnimator.cancel();
            mProgressAnimator = null;
        }
        if (!animate) {
            // Without animation the value lands at once and the settle check runs straight away,
            // so 100 starts the completion tween immediately.
            applyProgress(mTargetProgress);
            onProgressSettled();
            return;
        }
        // Starts from the on-screen mProgress, so an interrupted move continues smoothly; e.g. a
        // move from 40 to 80 stopped at 60 and then set to 20 animates from 60 down to 20.
        mProgressAnimator = ValueAnimator.ofFloat(mProgress, mTargetProgress);
        mProgressAnimator.setDuration(PROGRESS_DURATION_MS);
        mProgressAnimator.addUpdateListener(animation -> applyProgress((float) animation.getAnimatedValue()));
        mProgressAnimator.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator also calls onAnimationEnd after a cancel, so this flag is what tells a
            // finished move from a dropped one.
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled) {
                    onProgressSettled();
                }
            }
        });
        mProgressAnimator.start();
    }

    private void applyProgress(float progress) {
        mProgress = progress;
        // Stops the dots as soon as progress crosses the threshold, even in the middle of a move.
        if (mProgress >= mDotThreshold && mDotAnimator != null) {
            mDotAnimator.cancel();
            mDotAnimator = null;
        }
        invalidate();
    }

    private void onProgressSettled() {
        // Completion starts only for a target of 100, and only if no completion tween is running
        // and the view has not completed yet.
        if (mTargetProgress < MAX_PROGRESS || mCompletionAnimator != null || mCompleted) {
            return;
        }
        mCompletionAnimator = ValueAnimator.ofFloat(0f, 1f);
        mCompletionAnimator.setDuration(COMPLETION_DURATION_MS);
        mCompletionAnimator.addUpdateListener(animation -> {
            mCompletion = (float) animation.getAnimatedValue();
            invalidate();
        });
        mCompletionAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Completion is recorded before the listener call, so a listener set later still
                // gets told through setAllAnimationCompletedListerner.
                mCompleted = true;
                fireCompleted();
            }
        });
        mCompletionAnimator.start();
    }

    private void fireCompleted() {
        if (mListener != null && !mListenerFired) {
            mListenerFired = true;
            mListener.onAnimationCompleted();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Preferred size is 72 dp, e.g. 144 px at density 2; resolveSize lets exact or smaller
        // parent limits win.
        int size = (int) (72 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only the endless dot loop is stopped here, since it would otherwise keep repeating after
        // detach.
        if (mDotAnimator != null) {
            mDotAnimator.cancel();
            mDotAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // E.g. a 144 px square view gives cx = cy = 72 and, with an 8 px stroke, radius 64, so the
        // ring's stroke stays inside the bounds.
        float radius = Math.min(cx, cy) - mRingPaint.getStrokeWidth();
        // The completion animation swells the disc a little and fades the ring out.
        float discRadius = radius * (0.8f + 0.2f * mCompletion);
        // With radius 64 the disc is 51.2 px before completion and 64 px when mCompletion reaches
        // 1.
        canvas.drawCircle(cx, cy, discRadius, mDiscPaint);

        mRingBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Alpha goes from 255 to 0 as mCompletion goes from 0 to 1.
        mRingPaint.setAlpha((int) (255 * (1f - mCompletion)));
        // Starts at the top (-90°) and sweeps clockwise; progress 25 sweeps 90°, progress 100 a
        // full circle.
        canvas.drawArc(mRingBounds, -90f, 360f * mProgress / MAX_PROGRESS, false, mRingPaint);

        if (mDotAnimator != null) {
            float dotRadius = mRingPaint.getStrokeWidth();
            for (int i = 0; i < DOT_COUNT; i++) {
                // Each dot is offset by i/12 of a turn, so the three dots sit 0°, 30° and 60°
                // apart; subtracting π/2 puts phase 0 at the top.
                double angle = 2 * Math.PI * (mDotPhase + i / (float) (DOT_COUNT * 4)) - Math.PI / 2;
                canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)),
                        dotRadius, mDotPaint);
            }
        }

        if (mIcon != null) {
            // The icon is a square of side about radius, centred on the disc.
            int half = (int) (radius / 2);
            mIcon.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
            mIcon.draw(canvas);
        }
    }
}
