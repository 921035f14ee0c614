/*
 * Builder for the logout confirmation dialog. On confirm it ends the metric session, calls the
 * logout API with a progress callback that finishes the activity with RESULT_OK, and starts a new
 * session. The negative button just closes the dialog.
 */
package me.welretor.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricSessionHandler;
import me.welretor.api.network.LogoutProgressRequestDialogCallback;

public class LogoutAlertDialog extends AlertDialog.Builder {

  private MetricSessionHandler mMetricSessionHandler;

  public LogoutAlertDialog(Activity activity) {
    super(activity);
    mMetricSessionHandler = MetricSessionHandler.getInstance(activity.getApplicationContext());
    setTitle(R.string.settings_logout);
    setMessage(R.string.settings_logout_confirm_message);
    setPositiveButton(R.string.settings_logout_confirm_yes, (dialog, which) -> {
      mMetricSessionHandler.endSession(true);
      WelreTorApplication.callLogoutApi(activity,
          new LogoutProgressRequestDialogCallback(getContext(), () -> finishActivity(activity)));
      // Runs as soon as callLogoutApi returns, not from the completion callback.
      mMetricSessionHandler.startSession();
    })
        .setNegativeButton(R.string.settings_logout_confirm_no, null);
  }

  private void finishActivity(Activity activity) {
    activity.setResult(Activity.RESULT_OK);
    activity.finish();
  }
}
