/*
 * Exposes app state and actions to the React layer. It reads the signed-in user and current event
 * from app singletons and turns them into JSON through Gson, hands out and refreshes the stored
 * access token, records metrics, and opens in-app routes. It also starts a data sync and runs
 * paged queries against the app's own content provider. Every method relies on the application
 * context and the injected service info, which the constructor sets up, so the constructor must
 * finish before any bridge call.
 */
package me.welretor.external;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.WorkerThread;
import android.util.Base64;

import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;

import java.util.HashMap;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.api.model.v2.services.DataDumpFetcher;
import me.welretor.api.network.LogoutProgressRequestDialogCallback;
import me.welretor.api.network.auth.IdentityCredentialStore;
import me.welretor.api.network.auth.IdentityTokenRefresher;
import me.welretor.api.network.auth.SharedPrefIdentityCrendentialStore;
import me.welretor.events.DismissLandingPageEvent;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.model.Route;
import me.welretor.model.User;
import me.welretor.reactsdk.ReactSDK;
import me.welretor.reactsdk.ReactUtils;
import me.welretor.reactsdk.model.ReactCurrentEvent;
import me.welretor.ui.SyncStatusUpdaterFragment;
import me.welretor.ui.onboarding.OnboardingFlowActivity;
import me.welretor.util.DDLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the bridge methods for React and performs the functions that React can't do for itself.
 *
 */
public class ReactSDKImpl implements ReactSDK {
    /**
     * Always the application context, taken in the constructor. Activities started from it need
     * FLAG_ACTIVITY_NEW_TASK, which startOnBoarding and most openURL routes add.
     */
    private Context mContext;
    private Gson mGson;
    private final Uri contentUri;

    // cursor field type values, as returned by Cursor.getType
    private static final int NULL_TYPE = 0;
    private static final int INT_TYPE = 1;
    private static final int FLOAT_TYPE = 2;
    private static final int STRING_TYPE = 3;
    private static final int BLOB_TYPE = 4;

    /**
     * Filled by the injection call in the constructor. getApiRootUrl and refreshAccessToken read
     * it, so it is null until that call has run.
     */
    @Inject
    ServiceInfo serviceInfo;

    /**
     * Injection needs the application object to be a WelreTorApplication, otherwise the cast
     * throws ClassCastException.
     */
    public ReactSDKImpl(Context context) {
        mContext = context.getApplicationContext();
        ((WelreTorApplication) mContext).appComponent().inject(this);

        mGson = Utils.createGsonParser();
        String contentAuthority = mContext.getResources().getString(R.string.provider_authority);
        contentUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + contentAuthority)
                .buildUpon().appendPath("react_query_local").build();
    }

    /**
     * Returns a JSON object representing the user.
     */
    public JSONObject getCurrentUser() throws JSONException {
        User currentUser = StateManager.getUser(mContext);
        WebUser webUser = new WebUser(currentUser);
        // WebUser swaps null text fields for empty strings, so none of the user's text fields
        // reach the JSON as null.
        return new JSONObject(mGson.toJson(webUser, WebUser.class));
    }

    /**
     * Returns a JSON object representing the current event.
     */
    public JSONObject getCurrentEvent() throws JSONException {
        Admin eventAdmin = EventConfigManager.getInstance(mContext).getEventConfig();

        // Only the id, bundle id, name, description, and start and end dates of the event config
        // are passed on, through toReactCurrentEvent.
        return new JSONObject(mGson.toJson(toReactCurrentEvent(eventAdmin)));
    }

    /**
     * Returns the URI of the proper API root, given the current environment.
     */
    public String getApiRootUrl() {
        return serviceInfo.getApiV2Url();
    }

    /**
     * Gets the JSON config settings saved from the admin.
     */
    public String getConfigSetting() {
        // Serializes only the configuration part of the event config, and returns it as a JSON
        // string rather than a JSONObject.
        return mGson.toJson(EventConfigManager.getInstance(mContext)
                .getEventConfig().getConfiguration());
    }

    /**
     * Gets the primary color for the API to use.
     */
    public String getPrimaryColor() {
        return StateManager.getPrimaryColor(mContext);
    }

    /**
     * Gets the stored API token from storage.
     */
    public String requestAccessToken() {
        // A fresh store is built on each call and the saved token is returned as-is, with no
        // refresh.
        IdentityCredentialStore store = new SharedPrefIdentityCrendentialStore(mContext);
        DDLog.d("DD", "returning access token");
        return store.get().getAccessToken();
    }

    public String refreshAccessToken() {
        IdentityCredentialStore store = new SharedPrefIdentityCrendentialStore(mContext);
        IdentityTokenRefresher refresher = new IdentityTokenRefresher(store, serviceInfo);
        // The token is read back from the store after refreshToken returns, so the result is
        // whatever the store holds at that point.
        refresher.refreshToken();
        return store.get().getAccessToken();
    }

    public String getClientVersion() {
        return "8.2.2.0";
    }

    /**
     * Logs out the user and returns to onboarding.
     */
    public void logOut() {
        // Logout goes through the API with a progress-dialog callback, and startOnBoarding is
        // handed to that callback to run.
        WelreTorApplication.callLogoutApi(mContext, new LogoutProgressRequestDialogCallback(mContext, this::startOnBoarding));
    }

    private void startOnBoarding() {
        Intent intent = new Intent(mContext, OnboardingFlowActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // CLEAR_TASK together with NEW_TASK removes every activity in the existing task, so
        // onboarding becomes the only screen in it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
    }


    /**
     * Dismisses the landing page, if present.
     */
    public void dismissLandingPage(boolean isPermanent) {
        DismissLandingPageEvent.Companion.post(isPermanent);
    }

    public void logMetric(String type, String metricName, ReadableMap metadata) {
        MetricBuilder metricBuilder = MetricBuilder.create();
        metricBuilder.setMetricType(type);
        // Every metadata entry is copied unchanged onto the metric, and an empty map gives a
        // metric with no metadata. The metadata argument must not be null, since toHashMap is
        // called on it directly.
        HashMap<String, Object> metadataMap = metadata.toHashMap();

        for (HashMap.Entry<String, Object> metaDataEntry : metadataMap.entrySet()) {
            metricBuilder.addMetadata(metaDataEntry.getKey(), metaDataEntry.getValue());
        }

        // The name becomes the metric identifier and the wrappers below fix the type. For example,
        // logPageView("home", m) tracks type "view" with identifier "home".
        metricBuilder.setIdentifier(metricName);
        metricBuilder.track();
    }

    /**
     * Saves an action clicked by the user as a metric.
     */
    public void logUserAction(String actionName, ReadableMap metadata) {
        logMetric("action", actionName, metadata);
    }

    /**
     * Saves a checkpoint as a metric.
     */
    public void logCheckpoint(String checkpointName, ReadableMap metadata) {
        logMetric("checkpoint", checkpointName, metadata);
    }

    /**
     * Saves a state as a metric.
     */
    public void logState(String stateName, ReadableMap metadata) {
        logMetric("state", stateName, metadata);
    }

    /**
     * Saves a page view as a metric.
     */
    public void logPageView(String pageName, ReadableMap metadata) {
        logMetric("view", pageName, metadata);
    }

    /**
     * Saves a card view impression as a metric.
     */
    public void logCardView(String cardName, ReadableMap metadata) {
        logMetric("impression", cardName, metadata);
    }

    /**
     * Converts the Admin representation of an App to a ReactCurrentEvent
     */
    private ReactCurrentEvent toReactCurrentEvent(Admin admin) {
        ReactCurrentEvent reactCurrentEvent = new ReactCurrentEvent();
        reactCurrentEvent.setBundleId(admin.getBundleId());
        reactCurrentEvent.setEventId(admin.getId());
        reactCurrentEvent.setDescription(admin.getDescription());
        reactCurrentEvent.setName(admin.getName());
        reactCurrentEvent.setStartDate(admin.getStartDate());
        reactCurrentEvent.setEndDate(admin.getEndDate());

        return reactCurrentEvent;
    }

    public boolean canOpenURL(String url) throws Exception {
        // Any route type other than ERROR counts as openable. Parsing the URL may throw, and that
        // exception passes to the caller.
        return canOpenURL(RouteHelper.getRouteModelFromRoute(url).getType());
    }

    private boolean canOpenURL(Route.RouteType type) {
        return type != Route.RouteType.ERROR;
    }

    @Override
    public void openURL(String url) throws Exception {
        // An ERROR route is silently ignored: nothing starts and no exception is raised for it.
        Route.RouteType type = RouteHelper.getRouteModelFromRoute(url).getType();
        if (canOpenURL(type)) {
            Intent intent = RouteHelper.getIntentFromRoute(url, mContext, null);
            // setFlags replaces any flags the route's intent already had. LEAVE_EVENT intents keep
            // their own flags, while every other route opens in a new task and stays out of
            // recents.
            if (type != Route.RouteType.LEAVE_EVENT) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            }
            mContext.startActivity(intent);
        }
    }


    @WorkerThread
    @Override
    public JSONArray queryLocal(String table, String[] columns, String selection,
                                String[] selectionArgs, String orderBy, int pageNumber,
                                int resultsPerPage) throws Exception {
        Uri uri = contentUri.buildUpon().appendQueryParameter("Table", table).build();

        // Paging is appended to orderBy as SQL, with pageNumber zero-based. For example,
        // pageNumber 2 with resultsPerPage 20 gives "LIMIT 20 OFFSET 40".
        Cursor cursor = mContext.getContentResolver().query(uri,
                columns, selection, selectionArgs, orderBy + " LIMIT " + resultsPerPage + " OFFSET " + pageNumber * resultsPerPage);
        // Stays null when the provider returns no cursor, so callers get null instead of an empty
        // array.
        JSONArray jsonResults = null;
        if (cursor != null) {
            jsonResults = new JSONArray();
            try {
                while (cursor.moveToNext()) {
                    jsonResults.put(getJsonObjectFromCursor(cursor));
                }

            } finally {
                // Closed in finally so that a JSON error while reading rows does not leave the
                // cursor open.
                cursor.close();
            }
        }
        return jsonResults;
    }


    public void triggerDataSync(ReactUtils.DataSyncCallback syncCallback) {
        // Only success and error reach the callback. The bundles are dropped and onRunning
        // progress is ignored.
        DataDumpFetcher.fetchDump(new SyncStatusUpdaterFragment.OnFinishedCallback() {
            @Override
            public void onSuccess(Bundle bundle) {
                syncCallback.onFinished();
            }

            @Override
            public void onError(Bundle bundle) {
                syncCallback.onError();
            }

            @Override
            public void onRunning() {

            }
        });
    }

    /**
     * Builds one JSON object for the cursor's current row, keyed by column name, with each value
     * read according to its Cursor.getType code.
     */
    private JSONObject getJsonObjectFromCursor(Cursor cursor) throws JSONException {
        JSONObject row = new JSONObject();
        int colCount = cursor.getColumnCount();
        String[] colNames = cursor.getColumnNames();

        //iterate over columns in the cursor
        for (int idx = 0; idx < colCount; idx++) {
            switch (cursor.getType(idx)) {
                case NULL_TYPE:
                    // JSONObject.put with a null value removes the key, so NULL columns are left
                    // out of the row.
                    row.put(colNames[idx], null);
                    break;
                case INT_TYPE:
                    // Integers are read as long and floats as double, which keeps SQLite's full
                    // 64-bit range.
                    row.put(colNames[idx], cursor.getLong(idx));
                    break;
                case FLOAT_TYPE:
                    row.put(colNames[idx], cursor.getDouble(idx));
                    break;
                case STRING_TYPE:
                    row.put(colNames[idx], cursor.getString(idx));
                    break;
                case BLOB_TYPE:
                    // Blobs become Base64 text with NO_WRAP, so the string contains no line
                    // breaks.
                    row.put(colNames[idx], Base64.encodeToString(cursor.getBlob(idx), Base64.NO_WRAP));
                    break;
                // Type codes outside 0 to 4 are skipped, leaving no key for that column.
                default:
                    break;
            }
        }
        return row;
    }


}
