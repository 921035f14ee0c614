package me.welretor.api;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.api.impl.base.ApiRequest;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.model.v2.services.LeadCaptureService;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.model.Lead;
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
}
