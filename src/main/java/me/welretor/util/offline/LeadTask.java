/*
 * Wraps ServerApi.addLead for one cached lead and reports to a TaskCallback, passing the lead back
 * as cacheObj so the caller knows which cached lead finished. Success needs a non-empty list from
 * the server. An empty or null list, no network or a server error all go to onTaskFailed.
 */
package me.welretor.util.offline;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.model.Lead;

/**
 * Sends one pending lead to the lead-capture API. The callback always runs on the main thread and
 * every failure arrives as a ResponseException (code 1000 when there is no network).
 */
public class LeadTask {

    private final Lead mLead;

    public LeadTask(Lead lead) {
        mLead = lead;
    }

    public void execute(final TaskCallback callback) {
        try {
            ServerApi.addLead(mLead, new NetworkRequestCallBack<List<Lead>>() {
                @Override
                protected void handleResponse(ApiResponse<List<Lead>> response) {
                    List<Lead> serverLeads = response.getValue();
                    // The service reads element 0, so an empty answer counts as a failed upload.
                    if (serverLeads == null || serverLeads.isEmpty()) {
                        callback.onTaskFailed(new ResponseException("The server returned no lead"), mLead);
                    } else {
                        callback.onSuccess(serverLeads, mLead);
                    }
                }

                @Override
                protected void handleNoNetwork(ResponseException e) {
                    callback.onTaskFailed(e, mLead);
                }

                @Override
                protected void handleServerError(ResponseException e) {
                    callback.onTaskFailed(e, mLead);
                }
            });
        } catch (final RuntimeException e) {
            // A throw from addLead itself is posted to the main looper instead of being reported
            // in place. Even this failure therefore reaches the callback on the main thread, after
            // execute has returned.
            new Handler(Looper.getMainLooper()).post(
                    () -> callback.onTaskFailed(new ResponseException(e.getMessage()), mLead));
        }
    }
}
