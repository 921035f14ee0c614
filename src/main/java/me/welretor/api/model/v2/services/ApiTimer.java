/*
 * Throttles periodic sync calls: mark stores the current sync time for a TimedApi through
 * StateManager, and shouldUpdate reports whether that api's interval has passed since the stored
 * time. Both key the time by timedApi.name(), so renaming a constant loses its stored history.
 */
package me.welretor.api.model.v2.services;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;

public class ApiTimer {
  public enum TimedApi {
    DATA_DUMP,
    EXHIBITOR_DATA_DUMP,
    USER_LIST,
    USER_DUMP,
    UPDATE_CURRENT_USER
  }
  /**
   * Intervals are in milliseconds, since they are subtracted from System.currentTimeMillis():
   * 1800000 is 30 minutes, 1200000 is 20 minutes and 300000 is 5 minutes.
   */
  private static final long UPDATE_CURRENT_USER = 1800000L;
  private static final long DATA_DUMP_INTERVAL = 1200000L;
  private static final long EXHIBITOR_DATA_DUMP_INTERVAL = 1200000L;
  private static final long USERS_LIST_INTERVAL = 1200000L;
  private static final long USER_DUMP = 300000L;
  private static final long DEBUG_INTERVAL = 10000L;

  public static void mark(TimedApi timedApi) {
    StateManager.setSyncTime(WelreTorApplication.getInstance(), timedApi.name());
  }

  public static boolean shouldUpdate(TimedApi timedApi) {
    boolean shouldUpdate = true;
    long lastSyncTime = StateManager.getSyncTime(WelreTorApplication.getInstance(), timedApi.name());
    long someTimeInPast;
    switch (timedApi) {
      case DATA_DUMP:
        someTimeInPast = System.currentTimeMillis() - DATA_DUMP_INTERVAL;
        break;
      case EXHIBITOR_DATA_DUMP:
        someTimeInPast = System.currentTimeMillis() - EXHIBITOR_DATA_DUMP_INTERVAL;
        break;
      case USER_LIST:
        someTimeInPast = System.currentTimeMillis() - USERS_LIST_INTERVAL;
        break;
      case USER_DUMP:
        someTimeInPast = System.currentTimeMillis() - USER_DUMP;
        break;
      case UPDATE_CURRENT_USER:
        someTimeInPast = System.currentTimeMillis() - UPDATE_CURRENT_USER;
        break;
      default:
        // Every current constant has a case, so this only matters for constants added later, which
        // would always update.
        return shouldUpdate;
    }
    // Skips while the last sync lies inside the window: for USER_DUMP, a sync 2 minutes ago gives
    // now−5min ≤ now−2min, so false; one 6 minutes ago gives true.
    if (someTimeInPast <= lastSyncTime) {
      shouldUpdate = false;
    }
    return shouldUpdate;
  }
}
