/*
 * Keeps login-flow flags for metrics in a private preferences file. onSignedIn writes all three
 * flags at sign-in, getLoginFlowMetricsTracker takes an in-memory snapshot of two of them, and
 * saveLoginFlowMetricsTracker writes back only the in-progress flag. A change made with
 * setLoginFlowProgress stays in the snapshot until it is saved.
 */
package me.welretor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Login-flow state for the metrics, kept per device: whether the current login flow is the
 * user's first on this device ("InitialLogin" of the sign-in metrics).
 */
public class LoginFlowMetricsTracker {
    private static final String PREFS = "login_flow_metrics";
    private static final String KEY_INITIAL_LOGIN = "initial_login";
    private static final String KEY_EVER_SIGNED_IN = "ever_signed_in";
    private static final String KEY_IN_PROGRESS = "in_progress";

    private boolean mInitialLogin;
    private boolean mLoginFlowProgress;

    public static LoginFlowMetricsTracker getLoginFlowMetricsTracker(Context context) {
        // The snapshot is read once, so a later onSignedIn does not reach an existing tracker;
        // fetch a new tracker after signing in.
        LoginFlowMetricsTracker tracker = new LoginFlowMetricsTracker();
        tracker.mInitialLogin = prefs(context).getBoolean(KEY_INITIAL_LOGIN, false);
        tracker.mLoginFlowProgress = prefs(context).getBoolean(KEY_IN_PROGRESS, false);
        return tracker;
    }

    /**
     * Starts a login flow after a successful sign-in; it is the initial login when nobody had
     * signed in on this device before.
     */
    public static void onSignedIn(Context context) {
        SharedPreferences prefs = prefs(context);
        // Example: the first sign-in finds ever_signed_in absent (false), so initialLogin is true;
        // every later sign-in finds it true and stores false.
        boolean initialLogin = !prefs.getBoolean(KEY_EVER_SIGNED_IN, false);
        prefs.edit().putBoolean(KEY_EVER_SIGNED_IN, true).putBoolean(KEY_INITIAL_LOGIN, initialLogin)
                .putBoolean(KEY_IN_PROGRESS, true).apply();
    }

    public boolean getInitialLogin() {
        return mInitialLogin;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** True from sign-in until the profile checkpoint of that login flow has been sent. */
    public boolean getLoginFlowProgess() {
        return mLoginFlowProgress;
    }

    public void setLoginFlowProgress(boolean inProgress) {
        mLoginFlowProgress = inProgress;
    }

    public static void saveLoginFlowMetricsTracker(Context context, LoginFlowMetricsTracker tracker) {
        // Only the in-progress flag is written; the initial-login value belongs to onSignedIn and
        // is never changed here.
        prefs(context).edit().putBoolean(KEY_IN_PROGRESS, tracker.mLoginFlowProgress).apply();
    }
}
