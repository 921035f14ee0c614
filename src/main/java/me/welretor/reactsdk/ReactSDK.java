/*
 * Declares the calls that JavaScript can make into the app. They are context getters returning
 * JSON or strings, access-token calls, log-out and landing-page control, logging calls whose
 * metadata arrives as a ReadableMap, URL checks and opening, a paged local query returning a
 * JSONArray, and a data sync reported through a callback.
 */
package me.welretor.reactsdk;

import com.facebook.react.bridge.ReadableMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The bridge methods a React extension calls on the app (registered with the React engine). */
public interface ReactSDK {
    JSONObject getCurrentUser() throws JSONException;

    JSONObject getCurrentEvent() throws JSONException;

    String getApiRootUrl();

    String getConfigSetting();

    String getPrimaryColor();

    /**
     * requestAccessToken and refreshAccessToken both return the token as a plain string.
     */
    String requestAccessToken();

    String refreshAccessToken();

    String getClientVersion();

    void logOut();

    void dismissLandingPage(boolean isPermanent);

    /**
     * Every logging call takes the caller's metadata as a ReadableMap, passed as is from the
     * JavaScript side.
     */
    void logMetric(String type, String metricName, ReadableMap metadata);

    void logUserAction(String actionName, ReadableMap metadata);

    void logCheckpoint(String checkpointName, ReadableMap metadata);

    void logState(String stateName, ReadableMap metadata);

    void logPageView(String pageName, ReadableMap metadata);

    void logCardView(String cardName, ReadableMap metadata);

    boolean canOpenURL(String url) throws Exception;

    void openURL(String url) throws Exception;

    /**
     * Takes a table, a column list, a selection with its arguments and an order, plus a page
     * number and page size, and returns the rows as a JSONArray.
     */
    JSONArray queryLocal(String table, String[] columns, String selection, String[] selectionArgs, String orderBy,
            int pageNumber, int resultsPerPage) throws Exception;

    /**
     * The outcome reaches the caller only through the callback's onFinished or onError.
     */
    void triggerDataSync(ReactUtils.DataSyncCallback syncCallback);
}
