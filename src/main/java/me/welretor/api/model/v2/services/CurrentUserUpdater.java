/*
 * Calls ServerApi.updateCurrentUser at most once per 30-minute ApiTimer window, and does nothing
 * while the application instance is null.
 */
package me.welretor.api.model.v2.services;

import android.content.Context;

import me.welretor.WelreTorApplication;
import me.welretor.api.ServerApi;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

public final class CurrentUserUpdater {

  private CurrentUserUpdater() { }

  public static void update() {
    Context context = WelreTorApplication.getInstance();
    if (context != null) {
      // Only checks the timer; ApiTimer.mark is not called here.
      if (ApiTimer.shouldUpdate(ApiTimer.TimedApi.UPDATE_CURRENT_USER)) {
        ServerApi.updateCurrentUser();
      } else {
        DDLog.d(LogUtils.getTag(CurrentUserUpdater.class), "skipping updating the current user for now");
      }
    }
  }
}
