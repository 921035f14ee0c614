/*
 * The Application subclass. It exposes itself through a static getter and lazily builds its
 * app-wide helpers (the lead task queue, the Dagger component and the connectivity manager) under
 * the instance lock. It also drives the session through StateManager: it stores and updates the
 * logged-in user, sets up the user context, clears event data, logs out locally and ends the
 * server session with two chained calls. Lead sync uploads through the queue and caches downloaded
 * leads on a background pool.
 */
package me.welretor;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.util.List;

import me.welretor.R;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.services.AdminV2Service;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.network.auth.IdentityRequestCallback;
import me.welretor.api.network.auth.SharedPrefIdentityCrendentialStore;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.crashmanager.CrashManager;
import me.welretor.db.dao.DataBaseHelper;
import me.welretor.db.dao.LeadDAO;
import me.welretor.model.Lead;
import me.welretor.model.User;
import me.welretor.util.AppUpgradeHelper;
import me.welretor.util.DDLog;
import me.welretor.util.offline.LeadTaskQueueHelper;
import me.welretor.util.offline.NetworkConnectivityManager;

/**
 * The application object; owns the app-wide singletons.
 */
public class WelreTorApplication extends Application {

    private static final String TAG = "WelreTorApplication";
    private static final String REACT_DATABASE = "RKStorage";

    private static WelreTorApplication sInstance;

    private LeadTaskQueueHelper mLeadTaskQueue;
    private NetworkConnectivityManager mConnectivityManager;
    private boolean mEventChanged;
    private AppComponent mAppComponent;

    public WelreTorApplication() {
        // Set at construction: content providers are created, and may open the database, before
        // onCreate runs.
        sInstance = this;
    }

    /** The application, or null before it has been constructed. */
    public static WelreTorApplication getInstance() {
        return sInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Assigned again once the base context is attached; both assignments store this same
        // instance.
        sInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new CrashManager().init(this, CrashManager.CRASH_SYSTEM.SENTRY);
        AppUpgradeHelper.performUpgrade(this);
    }

    /** The crash-report service's DSN (setting sentry_dsn); empty leaves crash reports off. */
    public String getSentryDSN() {
        return getString(R.string.sentry_dsn);
    }

    /**
     * synchronized so that two threads asking at once still get one queue, since creating it
     * restarts pending uploads.
     */
    public synchronized LeadTaskQueueHelper provideLeadTaskQueue() {
        if (mLeadTaskQueue == null) {
            mLeadTaskQueue = LeadTaskQueueHelper.create(this, new Gson());
        }
        return mLeadTaskQueue;
    }

    /** The injector; its singletons (e.g. the API job queue) live as long as the application. */
    public synchronized AppComponent appComponent() {
        if (mAppComponent == null) {
            // DaggerAppComponent is the generated implementation of AppComponent; keeping one
            // instance per process keeps its @Singleton bindings single.
            mAppComponent = DaggerAppComponent.create();
        }
        return mAppComponent;
    }

    public synchronized NetworkConnectivityManager getConnectivityManager() {
        if (mConnectivityManager == null) {
            mConnectivityManager = new NetworkConnectivityManager(this);
        }
        return mConnectivityManager;
    }

    /**
     * Syncs the signed-in user's leads: pending leads are uploaded by the queue (creating it
     * restarts the upload of rows left from an earlier run) and the user's leads are downloaded
     * and cached.
     */
    public void syncLeads() {
        // Without a user id there is nothing to sync, so neither the queue nor the download
        // starts.
        if (!StateManager.isLoggedIn(this)) {
            return;
        }
        // Called only for its side effect: the first call creates the queue and so restarts
        // uploads, while later calls just return it.
        provideLeadTaskQueue();
        ServerApi.getLeads(new NetworkRequestCallBack<List<Lead>>() {
            @Override
            protected void handleResponse(ApiResponse<List<Lead>> response) {
                final List<Lead> leads = response.getValue();
                // A null or empty list leaves the cache untouched, so leads already cached are
                // kept.
                if (leads != null && !leads.isEmpty()) {
                    // Caching runs on the shared AsyncTask pool, which keeps the database work off
                    // the callback's thread.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> cacheLeads(leads));
                }
            }

            @Override
            protected void handleNoNetwork(ResponseException e) {
                DDLog.d(TAG, "Leads not downloaded: no network");
            }

            @Override
            protected void handleServerError(ResponseException e) {
                DDLog.e(TAG, "Leads not downloaded", e);
            }
        });
    }

    private void cacheLeads(List<Lead> leads) {
        try {
            // Any failure is logged and swallowed here, so it does not propagate to the pool
            // thread.
            new LeadDAO().cacheAll(this, leads);
        } catch (Exception e) {
            DDLog.e(TAG, "Caching the downloaded leads failed", e);
        }
    }

    /** True when a network connection is up. */
    public boolean checkNetworkService() {
        // Any other state, including one not yet known, counts as offline.
        return getConnectivityManager().getNetworkState() == NetworkConnectivityManager.State.CONNECTED;
    }

    /** Keeps the user that linked to the event and the password token that signs its calls. */
    public void setLoggedIn(User user, String passwordToken) {
        StateManager.setLoggedIn(this, user, passwordToken);
    }

    /** Keeps an updated copy of the current user (its password token stays). */
    public void updateUser(User user) {
        if (user != null && StateManager.isLoggedIn(this)) {
            // Reuses the stored password token so that an update cannot drop it; the call is
            // ignored when the user is null or nobody is logged in, so it never creates a login.
            StateManager.setLoggedIn(this, user, StateManager.getPasswordToken(this));
        }
    }

    public void setEventChanged(boolean eventChanged) {
        mEventChanged = eventChanged;
    }

    /** Sets the app up for the linked user: its context (bookmarks dropped when the event changed) and lead queue. */
    public void initialize() {
        String userId = StateManager.getUserId(this);
        if (userId != null) {
            UserContextCacheImpl cache = UserContextCacheImpl.getInstance();
            // When the event changed, the favourites are passed as null; otherwise the current ids
            // are read before initialize runs and are carried over.
            cache.initialize(userId, mEventChanged ? null : cache.getFavoriteItemIds());
            provideLeadTaskQueue();
        }
    }

    /**
     * Forgets the selected event so onboarding shows the picker again; wipeDatabase also drops its
     * cached tables (the leads stay).
     */
    public void clearEventData(boolean wipeDatabase) {
        // These three reset what onboarding checks; passing empty text for the assets URL matches
        // what getAssetsUrl returns when nothing is stored.
        StateManager.setCurrentEvent(this, null);
        StateManager.setConfigDownloaded(this, false);
        StateManager.setAssetsDownloaded(this, false, "");
        UserContextCacheImpl.getInstance().clear();
        if (wipeDatabase) {
            DataBaseHelper helper = DataBaseHelper.getInstance(this);
            helper.clearDatabase(helper.getWritableDatabase());
        }
    }

    /** The local logout: account, event user, tokens and event selection are forgotten. */
    public void setLoggedOut(boolean wipeDatabase) {
        // clearEventData runs first; clearSharedPref(false) then wipes the rest of the per-event
        // file, both date files and the global user, and the identity credentials are cleared
        // last.
        clearEventData(wipeDatabase);
        StateManager.clearSharedPref(this, false);
        new SharedPrefIdentityCrendentialStore(this).clear();
    }

    /** The React screens' storage belongs to one event. */
    public void deleteReactDatabase() {
        deleteDatabase(REACT_DATABASE);
    }

    /**
     * Ends the session on the server (the device's push registration, then the identity token);
     * the callback hears the outcome of the first call, after the second has been tried.
     */
    public static void callLogoutApi(Context context, final NetworkRequestCallBack<Boolean> callBack) {
        final AdminV2Service service = new AdminV2Service();
        // Both the success path and the error path end the identity session before reporting, so
        // callBack fires once, and always after the second call.
        service.logout(StateManager.getPushRegistrationId(context), new NetworkRequestCallBack<Boolean>() {
            @Override
            public void onResponse(final ApiResponse<Boolean> response) {
                endIdentitySession(service, () -> callBack.onResponse(response));
            }

            @Override
            public void onErrorResponse(final com.android.volley.VolleyError error) {
                endIdentitySession(service, () -> callBack.onErrorResponse(error));
            }

            // Left empty because onResponse is overridden above and forwards the response itself.
            @Override
            protected void handleResponse(ApiResponse<Boolean> response) {
            }
        });
    }

    private static void endIdentitySession(AdminV2Service service, final Runnable then) {
        // The outcome is only logged; either way then runs, so a failed identity logout never
        // holds back the caller's callback.
        service.logoutIdentityService(new IdentityRequestCallback<String>() {
            @Override
            public void onResult(String result) {
                then.run();
            }

            @Override
            public void onError(ResponseException error) {
                DDLog.w(TAG, "Identity logout failed: " + error.getMessage());
                then.run();
            }
        });
    }

    public boolean isToPushToTwitter() {
        return StateManager.isPushToTwitter(this);
    }

    public boolean isPushToLinkedIn() {
        return StateManager.isPushToLinkedIn(this);
    }

    /** The OAuth redirect URI registered for the LinkedIn app (never loaded: the OAuth screen catches it). */
    public String getLinkedInCallbackUrl() {
        return getString(R.string.linkedin_callback_url);
    }

    /** A format with four %s: code, encoded redirect uri, app id, secret. */
    public String getLinkedInAccessTokenUrl() {
        // A new ServiceInfo is built on each call; the format itself comes from ServiceInfo.
        return new me.welretor.api.impl.base.ServiceInfo(this).getLinkedInAccessTokenUrl();
    }

    public String getLinkedInAppId() {
        return getString(R.string.linkedin_app_id);
    }

    public String getLinkedInSecret() {
        return getString(R.string.linkedin_secret);
    }
}
