package me.welretor.ui.onboarding;

import android.support.annotation.DrawableRes;

import me.welretor.R;

/**
 * Marks of the event download on the progress indicator (0-100), in the order they are reached.
 * Config and asset progress fills the range between LINK_USER_COMPLETE and ASSET_DOWNLOAD_COMPLETE.
 */
public enum ProgressStep {
    START(0, R.drawable.progress_step_start),
    OLD_CLEANUP_COMPLETE(10, R.drawable.progress_step_cleanup),
    LINK_USER_COMPLETE(20, R.drawable.progress_step_link_user),
    ASSET_DOWNLOAD_COMPLETE(75, R.drawable.progress_step_assets),
    COMPLETE(100, R.drawable.progress_step_complete);

    private final int mProgress;
    private final int mProgressIcon;

    ProgressStep(int progress, @DrawableRes int progressIcon) {
        mProgress = progress;
        mProgressIcon = progressIcon;
    }

    public int getProgress() {
        return mProgress;
    }

    @DrawableRes
    public int getProgressIcon() {
        return mProgressIcon;
    }
}
