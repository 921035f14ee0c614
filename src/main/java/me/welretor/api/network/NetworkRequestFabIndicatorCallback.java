/*
 * Limits failure toasts to an activity that is not finishing; all routing of results and errors
 * stays in the parent class.
 */
package me.welretor.api.network;

import android.support.v7.app.AppCompatActivity;

/**
 * Callback for requests whose progress the activity shows itself (on its progress fab). Failures
 * are shown only while the activity is still on screen; results and errors are always delivered,
 * so a paused download step can resume.
 */
public abstract class NetworkRequestFabIndicatorCallback<T> extends NetworkRequestErrorHandlerCallback<T> {

    private final AppCompatActivity mActivity;

    public NetworkRequestFabIndicatorCallback(AppCompatActivity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    protected boolean canShowMessage() {
        // isFinishing is true once the activity is closing, so a late failure shows no toast while
        // onError still runs.
        return mActivity != null && !mActivity.isFinishing();
    }
}
