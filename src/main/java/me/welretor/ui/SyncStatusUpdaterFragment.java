/*
 * Declares the callback through which a sync reports that it is running, has succeeded or has
 * failed; the fragment itself adds nothing to Fragment.
 */
package me.welretor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Home of the sync-status callback that the data fetchers report to.
 */
public class SyncStatusUpdaterFragment extends Fragment {

    /**
     * Exactly one of onSuccess or onError ends a sync; onRunning may come first.
     */
    public interface OnFinishedCallback {
        void onSuccess(Bundle resultData);

        void onRunning();

        void onError(Bundle resultData);
    }
}
