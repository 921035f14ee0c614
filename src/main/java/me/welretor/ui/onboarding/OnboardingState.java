package me.welretor.ui.onboarding;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import me.welretor.EventConfigManager;
import me.welretor.LoginFlowMetricsTracker;
import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.network.auth.IdentityCredential;
import me.welretor.api.network.auth.SharedPrefIdentityCrendentialStore;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.model.GlobalUser;

/**
 * Where the user stands in onboarding: signed in or not, and whether an event has been picked and
 * downloaded. Signed in means the identity token and the global account (or an event user) are
 * stored.
 */
public class OnboardingState {
    private static final String PREFS = "onboarding";
    private static final String KEY_INSTALL_ID = "install_id";

    private final Context mContext;

    public OnboardingState(Context context) {
        mContext = context.getApplicationContext();
    }

    public boolean isSignedIn() {
        return StateManager.getGlobalUser(mContext) != null || StateManager.isLoggedIn(mContext);
    }

    /** An event is picked, its user linked and its configuration downloaded. */
    public boolean hasDownloadedEvent() {
        return EventConfigManager.getInstance(mContext).getEventConfig() != null
                && StateManager.isConfigDownloaded(mContext)
                && StateManager.isLoggedIn(mContext);
    }

    /** Keeps what a successful sign-in returned and starts a login flow for the metrics. */
    public void onSignedIn(IdentityCredential credential, GlobalUser globalUser) {
        new SharedPrefIdentityCrendentialStore(mContext).save(credential);
        StateManager.setGlobalUser(mContext, globalUser);
        LoginFlowMetricsTracker.onSignedIn(mContext);
    }

    /**
     * Forgets the signed-in account and the picked event, so onboarding starts again at sign-in.
     * With clearEventData the event's downloaded data is wiped too; otherwise it stays cached and
     * is only marked as no longer downloaded.
     */
    public void clearUserAndEvent(boolean clearEventData) {
        new SharedPrefIdentityCrendentialStore(mContext).clear();
        StateManager.setGlobalUser(mContext, null);
        StateManager.setCurrentEvent(mContext, null);
        // The download flags go with the event: update mode needs a current event.
        StateManager.setConfigDownloaded(mContext, false);
        StateManager.setAssetsDownloaded(mContext, false, "");
        UserContextCacheImpl.getInstance().clear();
        if (clearEventData) {
            WelreTorApplication.getInstance().clearEventData(true);
        }
    }

    /** A random id of this installation, sent with the sign-in. */
    public String getInstallId() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String installId = prefs.getString(KEY_INSTALL_ID, null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALL_ID, installId).apply();
        }
        return installId;
    }
}
