package me.welretor;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.util.List;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.db.dao.LeadDAO;
import me.welretor.model.Lead;
import me.welretor.util.DDLog;
import me.welretor.util.offline.LeadTaskQueueHelper;
import me.welretor.util.offline.NetworkConnectivityManager;

/**
 * The application object; owns the app-wide singletons.
 */
public class WelreTorApplication extends Application {

    private static final String TAG = "WelreTorApplication";

    private static WelreTorApplication sInstance;

    private LeadTaskQueueHelper mLeadTaskQueue;
    private NetworkConnectivityManager mConnectivityManager;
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
        sInstance = this;
    }

    public synchronized LeadTaskQueueHelper provideLeadTaskQueue() {
        if (mLeadTaskQueue == null) {
            mLeadTaskQueue = LeadTaskQueueHelper.create(this, new Gson());
        }
        return mLeadTaskQueue;
    }

    /** The injector; its singletons (e.g. the API job queue) live as long as the application. */
    public synchronized AppComponent appComponent() {
        if (mAppComponent == null) {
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
        if (!StateManager.isLoggedIn(this)) {
            return;
        }
        provideLeadTaskQueue();
        ServerApi.getLeads(new NetworkRequestCallBack<List<Lead>>() {
            @Override
            protected void handleResponse(ApiResponse<List<Lead>> response) {
                final List<Lead> leads = response.getValue();
                if (leads != null && !leads.isEmpty()) {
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
            new LeadDAO().cacheAll(this, leads);
        } catch (Exception e) {
            DDLog.e(TAG, "Caching the downloaded leads failed", e);
        }
    }
}
