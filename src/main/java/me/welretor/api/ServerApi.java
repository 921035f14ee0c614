package me.welretor.api;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.AsyncTask;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.api.impl.base.ApiRequest;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.model.v2.services.EngagementService;
import me.welretor.api.model.v2.services.LeadCaptureService;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.db.dao.DDProvider;
import me.welretor.db.tables.UserTable;
import me.welretor.model.Lead;
import me.welretor.model.Leaderboard;
import me.welretor.model.User;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Static entry point of the network layer: each call hands its request to the service that builds
 * it; the callback hears the outcome on the main thread.
 */
public final class ServerApi {

    private static final String TAG = "ServerApi";
    private static boolean sStatusCheckRunning;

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

    /**
     * Fetches the service status file after a timeout, server error or 404, and tells the user
     * when it reports an outage. One check at a time.
     */
    public static synchronized void getOhShitFile() {
        final Context context = WelreTorApplication.getInstance();
        if (context == null || sStatusCheckRunning) {
            return;
        }
        sStatusCheckRunning = true;
        String url = new ServiceInfo(context).getStatusFileUrl();
        StringRequest request = new StringRequest(url, body -> {
            finishStatusCheck();
            String message = outageMessage(body);
            if (message != null) {
                DDLog.w(TAG, "Service outage: " + message);
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }, error -> {
            finishStatusCheck();
            DDLog.w(TAG, "Status file unavailable: " + error);
        });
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
            if (!root.isJsonObject()) {
                return null;
            }
            JsonObject status = root.getAsJsonObject();
            boolean outage = status.has("Outage") && status.get("Outage").getAsBoolean();
            if (!outage) {
                return null;
            }
            String message = status.has("Message") && !status.get("Message").isJsonNull()
                    ? status.get("Message").getAsString() : null;
            return StringUtils.isBlank(message) ? "The service is currently unavailable" : message;
        } catch (JsonSyntaxException | IllegalStateException | UnsupportedOperationException e) {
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
        new EngagementService().getLeaderboard(new StoringCallBack<Leaderboard>(null) {
            @Override
            ArrayList<ContentProviderOperation> operations(Leaderboard value) {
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
                batch.add(ContentProviderOperation.newInsert(UserTable.CONTENT_URI)
                        .withValues(User.getContentValuesForUser(value, false)).build());
                return batch;
            }
        });
    }

    /** Writes an answer into the provider off the main thread and reports to the receiver. */
    private abstract static class StoringCallBack<T> extends NetworkRequestCallBack<T> {
        private final ResultReceiver mReceiver;

        StoringCallBack(ResultReceiver receiver) {
            mReceiver = receiver;
        }

        abstract ArrayList<ContentProviderOperation> operations(T value);

        @Override
        protected void handleResponse(final ApiResponse<T> response) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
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
                send(code);
            });
        }

        @Override
        protected void handleServerError(ResponseException e) {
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
