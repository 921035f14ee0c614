/*
 * Static facade over the API v2 calls. Most calls go through send, which builds an ApiRequest for
 * an admin path, serializes the body with AdminV2Service's serializer and reads the answer as
 * ApiResponse of the requested value type. The rest delegate to LeadCaptureService, AdminV2Service
 * or EngagementService. Answers that get cached arrive on the main thread, are written to the
 * content provider on AsyncTask's thread pool, and may be reported to a ResultReceiver.
 * getOhShitFile works apart from all this, through a plain Volley string request.
 */
package me.welretor.api;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.AsyncTask;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.impl.ServiceProvider;
import me.welretor.api.impl.base.ApiRequest;
import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.model.v2.requests.CheckinPost;
import me.welretor.api.model.v2.requests.Device;
import me.welretor.api.model.v2.requests.OAuthTokenRequest;
import me.welretor.api.model.v2.services.AdminV2Service;
import me.welretor.api.model.v2.services.ApiTimer;
import me.welretor.api.model.v2.services.LeadCaptureService;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.db.tables.UserTable;
import me.welretor.model.Admin;
import me.welretor.model.BaseModel;
import me.welretor.model.CurrentUserSettings;
import me.welretor.model.Lead;
import me.welretor.model.OAuthPartner;
import me.welretor.api.model.v2.services.EngagementService;
import me.welretor.db.dao.DDProvider;
import me.welretor.model.Leaderboard;
import me.welretor.model.User;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Static entry point of the network layer: each call hands its request to the service that builds
 * it; the callback hears the outcome on the main thread.
 */
public final class ServerApi {

    private static final String TAG = "ServerApi";
    /**
     * Guarded by the class lock: getOhShitFile sets it and finishStatusCheck clears it, and both
     * are static synchronized.
     */
    private static boolean sStatusCheckRunning;

    /**
     * Static methods only; no instance is ever made.
     */
    private ServerApi() {
    }

    /**
     * Uploads one captured lead; the answer's value holds the lead as the server stored it.
     */
    public static void addLead(Lead lead, NetworkRequestCallBack<List<Lead>> networkRequestCallBack) {
        new LeadCaptureService().addLead(lead, networkRequestCallBack);
    }

    /**
     * The signed-in user's leads of the current event (changed since the last download).
     */
    public static void getLeads(NetworkRequestCallBack<List<Lead>> networkRequestCallBack) {
        new LeadCaptureService().getLeads(networkRequestCallBack);
    }

    /** The signed-in account's events (current and past), without their configuration. */
    public static void listApplicationsV2(NetworkRequestCallBack<List<Admin>> callBack) {
        new AdminV2Service().listApplications(callBack);
    }

    /** Element 0 is the event with its full configuration. */
    public static void getAppConfigV2(String appId, NetworkRequestCallBack<List<Admin>> callBack) {
        new AdminV2Service().getConfig(appId, callBack);
    }

    /** Element 0 is the account's user in the event, with the password token that signs its calls. */
    public static void linkUser(String appId, NetworkRequestCallBack<List<User>> callBack) {
        new AdminV2Service().linkUser(appId, callBack);
    }

    public static void getCurrentUserSettings(NetworkRequestCallBack<CurrentUserSettings> callBack) {
        send(Request.Method.GET, "admin/users/current/settings", null, CurrentUserSettings.class, callBack);
    }

    /**
     * Fetches the app bundle the event belongs to and keeps whether it bundles events; ends with
     * result code 3 (done) or 2 (failed) to the receiver. An event outside a bundle is done at once.
     */
    public static void getAppInfoV2(String bundleId, final ResultReceiver receiver) {
        // No request is sent, and the stored bundled flag keeps its old value.
        if (StringUtils.isBlank(bundleId)) {
            receiver.send(3, null);
            return;
        }
        send(Request.Method.GET, "admin/bundles/" + bundleId, null, JsonObject.class, new NetworkRequestCallBack<JsonObject>() {
            @Override
            protected void handleResponse(ApiResponse<JsonObject> response) {
                JsonObject bundle = response.getValue();
                // Bundled only when Applications is present and non-empty; {"Applications": []} or
                // a missing value stores false.
                boolean bundled = bundle != null && bundle.has("Applications") && bundle.getAsJsonArray("Applications").size() > 0;
                StateManager.setBundledApp(WelreTorApplication.getInstance(), bundled);
                receiver.send(3, null);
            }

            @Override
            protected void handleNoNetwork(ResponseException e) {
                // Offline and server errors both report 2 and leave the bundled flag unchanged.
                receiver.send(2, null);
            }

            @Override
            protected void handleServerError(ResponseException e) {
                receiver.send(2, null);
            }
        });
    }

    /** The provider of the current endpoints, or null before the application exists. */
    public static ServiceProvider getProvider() {
        Context context = WelreTorApplication.getInstance();
        // Builds a new provider, with a new ServiceInfo, on every call.
        return context == null ? null : new ServiceProvider(context);
    }

    /** Drops the device's push registration (a null id: nothing was registered). */
    public static void unregisterPush(String registrationId, NetworkRequestCallBack<Boolean> callBack) {
        send(Request.Method.POST, "admin/push/unregister", device(registrationId), Boolean.class, callBack);
    }

    public static void pushRegistration(String token, NetworkRequestCallBack<Boolean> callBack) {
        send(Request.Method.POST, "admin/push/register", device(token), Boolean.class, callBack);
    }

    /**
     * Caches the event's users (all, or those changed since the last fetch) and marks the
     * USER_LIST timer; a full fetch clears the fetch-all flag.
     */
    public static void getUsersInApplication(final boolean fetchAll) {
        new AdminV2Service().getUsersInApplication(fetchAll, new NetworkRequestCallBack<List<User>>() {
            @Override
            protected void handleResponse(ApiResponse<List<User>> response) {
                final List<User> users = response.getValue();
                final Context context = WelreTorApplication.getInstance();
                // The answer arrives on the main thread; the batch insert runs on the pool to keep
                // disk work off it.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    try {
                        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
                        for (User user : users) {
                            batch.add(ContentProviderOperation.newInsert(UserTable.CONTENT_URI)
                                    .withValues(User.getContentValuesForUser(user)).build());
                        }
                        // If applyBatch throws, the max date, the fetch-all flag and the timer
                        // below are all skipped. A null user list fails in the loop and ends in
                        // the same catch.
                        context.getContentResolver().applyBatch(context.getString(R.string.provider_authority), batch);
                        BaseModel.getAndStoreMaxDate(users, AdminV2Service.USERS_IN_APPLICATION_URL);
                        // The flag is cleared only after a full fetch was stored, so it stays set
                        // when a full fetch fails.
                        if (fetchAll) {
                            StateManager.setFetchAllUsers(context, false);
                        }
                        // Marked only after the batch and the max date were both stored.
                        ApiTimer.mark(ApiTimer.TimedApi.USER_LIST);
                    } catch (Exception e) {
                        DDLog.e(TAG, "Caching the event's users failed", e);
                    }
                });
            }
        });
    }

    /** Refreshes the stored current user and marks the UPDATE_CURRENT_USER timer. */
    public static void updateCurrentUser() {
        getUserById(StateManager.getUserId(WelreTorApplication.getInstance()), new NetworkRequestCallBack<User>() {
            @Override
            protected void handleResponse(ApiResponse<User> response) {
                WelreTorApplication.getInstance().updateUser(response.getValue());
                ApiTimer.mark(ApiTimer.TimedApi.UPDATE_CURRENT_USER);
            }
        });
    }

    public static void getUserById(String userId, NetworkRequestCallBack<User> callBack) {
        send(Request.Method.GET, "admin/users/" + userId, null, User.class, callBack);
    }

    /** Changes the given fields of the current user; the value is the updated user. */
    public static void updateUser(HashMap<String, String> deltaFields, NetworkRequestCallBack<User> callBack) {
        // Only the fields in the map are sent, as a JSON object of strings.
        send(Request.Method.POST, "admin/users/current", deltaFields, User.class, callBack);
    }

    /** Saves the current user's profile; error 316: its e-mail or user name belongs to another account. */
    public static void updateUser(User user, NetworkRequestCallBack<User> callBack) {
        // Same path as the field-map overload; here the whole user is serialized.
        send(Request.Method.POST, "admin/users/current", user, User.class, callBack);
    }

    /** Posts a status update; the value is the created check-in, the answer also carries its confirmation. */
    public static void checkin(CheckinPost post, NetworkRequestCallBack<ActivityFeedItem> callBack) {
        send(Request.Method.POST, "checkins", post, ActivityFeedItem.class, callBack);
    }

    public static void deleteUserOAuthToken(OAuthPartner partner, NetworkRequestCallBack<Boolean> callBack) {
        send(Request.Method.DELETE, oauthPath(partner), null, Boolean.class, callBack);
    }

    public static void updateUserOAuthToken(OAuthPartner partner, OAuthTokenRequest body, NetworkRequestCallBack<Boolean> callBack) {
        send(Request.Method.POST, oauthPath(partner), body, Boolean.class, callBack);
    }

    private static String oauthPath(OAuthPartner partner) {
        return "admin/users/current/oauth/" + partner.name().toLowerCase(Locale.US);
    }

    private static Device device(String id) {
        Device device = new Device();
        device.setDeviceId(id);
        return device;
    }

    /** One API v2 call signed with the event user's token; the envelope's Value is read as valueType. */
    private static <T> void send(int method, String path, Object body, Type valueType, NetworkRequestCallBack<T> callBack) {
        // A new AdminV2Service for each call supplies both the v2 URL for the path and the JSON
        // serializer.
        AdminV2Service service = new AdminV2Service();
        // Builds the generic type ApiResponse<valueType>, e.g. ApiResponse<User> for User.class,
        // so the parser reads Value as that class.
        final Type type = TypeToken.getParameterized(ApiResponse.class, valueType).getType();
        // A null body means none is sent. The parser is an anonymous subclass so it can use the
        // type built above.
        new ApiRequestBuilder<T>()
                .setUrl(service.createApiV2Url(path))
                .setMethod(method)
                .setBody(body == null ? null : service.getV2JsonSerializer().toJson(body))
                .setNetworkRequestCallBack(callBack)
                .setParser(new BaseJsonParser<T>() {
                    @Override
                    public ApiResponse<T> parse(java.io.InputStream inputStream) throws ResponseException {
                        // Runs on Volley's network thread, inside ApiRequest.parseNetworkResponse.
                        return parseJSONv2(inputStream, type);
                    }
                })
                .build()
                .execute();
    }

    /**
     * Fetches the service status file after a timeout, server error or 404, and tells the user
     * when it reports an outage. One check at a time.
     */
    public static synchronized void getOhShitFile() {
        final Context context = WelreTorApplication.getInstance();
        // Returns silently when there is no application or a check is already running, so a burst
        // of failing calls fetches the file only once.
        if (context == null || sStatusCheckRunning) {
            return;
        }
        sStatusCheckRunning = true;
        String url = new ServiceInfo(context).getStatusFileUrl();
        StringRequest request = new StringRequest(url, body -> {
            // Both listeners clear the flag first; Volley calls them on the main thread, so the
            // next failure can start a new check even if the rest throws.
            finishStatusCheck();
            String message = outageMessage(body);
            if (message != null) {
                DDLog.w(TAG, "Service outage: " + message);
                // The toast uses the application context, so it shows over whatever screen is up.
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }, error -> {
            finishStatusCheck();
            DDLog.w(TAG, "Status file unavailable: " + error);
        });
        // Never cached, so every check reads the file's current content.
        request.setShouldCache(false);
        ApiRequest.getRequestQueue(context).add(request);
    }

    private static synchronized void finishStatusCheck() {
        sStatusCheckRunning = false;
    }

    /**
     * The message of a status file {"Outage": true, "Message": "..."}, or null when all is well.
     */
    static String outageMessage(String body) {
        try {
            JsonElement root = JsonParser.parseString(body);
            // Anything but a JSON object, such as an array or a bare value, means no outage.
            if (!root.isJsonObject()) {
                return null;
            }
            JsonObject status = root.getAsJsonObject();
            // A missing Outage counts as false. {"Outage": true} with no Message or a blank one
            // gives the default text, and {"Outage": false, "Message": "x"} gives null.
            boolean outage = status.has("Outage") && status.get("Outage").getAsBoolean();
            if (!outage) {
                return null;
            }
            String message = status.has("Message") && !status.get("Message").isJsonNull()
                    ? status.get("Message").getAsString() : null;
            return StringUtils.isBlank(message) ? "The service is currently unavailable" : message;
        } catch (JsonSyntaxException | IllegalStateException | UnsupportedOperationException e) {
            // Malformed JSON or a field of the wrong shape, e.g. Outage as an object, is logged
            // and read as no outage.
            DDLog.w(TAG, "Unreadable status file: " + e.getMessage());
            return null;
        }
    }

    /** Sends the user's bookmark of the item (true adds it, false removes it). */
    public static void bookmarkItem(String itemId, boolean bookmarked, NetworkRequestCallBack<Boolean> callBack) {
        new EngagementService().bookmark(itemId, bookmarked, callBack);
    }

    /** Fetches the scores and user groups and stores them, which reloads the leaderboard. */
    public static void getLeaderboard() {
        // With a null receiver nobody hears the outcome.
        new EngagementService().getLeaderboard(new StoringCallBack<Leaderboard>(null) {
            @Override
            ArrayList<ContentProviderOperation> operations(Leaderboard value) {
                // The Leaderboard builds its own operations; StoringCallBack applies them.
                return value.getContentProviderOperations();
            }
        });
    }

    /** Fetches the user and stores it; the receiver (may be null) then hears 3, or 2 on failure. */
    public static void getUserById(String userId, ResultReceiver resultReceiver) {
        new EngagementService().getUser(userId, new StoringCallBack<User>(resultReceiver) {
            @Override
            ArrayList<ContentProviderOperation> operations(User value) {
                ArrayList<ContentProviderOperation> batch = new ArrayList<>();
                // One insert for the fetched user. Unlike the users-list cache, this passes false
                // to getContentValuesForUser.
                batch.add(ContentProviderOperation.newInsert(UserTable.CONTENT_URI)
                        .withValues(User.getContentValuesForUser(value, false)).build());
                return batch;
            }
        });
    }

    /** Writes an answer into the provider off the main thread and reports to the receiver. */
    private abstract static class StoringCallBack<T> extends NetworkRequestCallBack<T> {
        /**
         * May be null; send then does nothing.
         */
        private final ResultReceiver mReceiver;

        StoringCallBack(ResultReceiver receiver) {
            mReceiver = receiver;
        }

        /**
         * Called on the pool thread, and only with a non-null value. Subclasses build the
         * operations but never apply them.
         */
        abstract ArrayList<ContentProviderOperation> operations(T value);

        @Override
        protected void handleResponse(final ApiResponse<T> response) {
            // ResultReceiver runs onReceiveResult on the pool thread here, unless the receiver was
            // made with a Handler.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                // The code stays 3 when the write succeeds or when there was no value to write;
                // any exception turns it into 2.
                int code = 3;
                try {
                    if (response.getValue() != null) {
                        WelreTorApplication.getInstance().getContentResolver()
                                .applyBatch(DDProvider.AUTHORITY, operations(response.getValue()));
                    }
                } catch (Exception e) {
                    DDLog.e(TAG, "Storing the answer failed", e);
                    code = 2;
                }
                // This is the callback's own send(int), not ServerApi.send.
                send(code);
            });
        }

        @Override
        protected void handleServerError(ResponseException e) {
            // Server errors are logged with their message before reporting 2; offline failures
            // report 2 without a log.
            DDLog.w(TAG, "Request failed: " + e.getMessage());
            send(2);
        }

        @Override
        protected void handleNoNetwork(ResponseException e) {
            send(2);
        }

        private void send(int code) {
            if (mReceiver != null) {
                mReceiver.send(code, null);
            }
        }
    }
}
