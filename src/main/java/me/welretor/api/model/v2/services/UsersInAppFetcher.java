/*
 * Fetches the application's user list at most once per 20-minute ApiTimer window, and does nothing
 * while the application instance is null.
 */
package me.welretor.api.model.v2.services;

import android.content.Context;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

public class UsersInAppFetcher {
  public static void fetchDump() {
    Context context = WelreTorApplication.getInstance();
    if (context != null) {
      if (ApiTimer.shouldUpdate(ApiTimer.TimedApi.USER_LIST)) {
        // The stored fetch-all flag picks between the full list and a modified-since request.
        ServerApi.getUsersInApplication(StateManager.getFetchAllUsers(context));
      } else {
        DDLog.d(LogUtils.getTag(UsersInAppFetcher.class), "skipping for now");
      }
    }
  }
}
