/*
 * Runs the user dump sync: it checks the USER_DUMP throttle, requires a stored user id, reports
 * running, then asks AdminV2Service for this user's dump. On success DataDumpFetcher caches it,
 * turning showups, rooms, messages and blocked users into one batch of ContentProviderOperation
 * that is applied at once.
 */
package me.welretor.api.model.v2.services;

import android.content.ContentProviderOperation;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.service.RemoteContentHandler;
import me.welretor.model.UserDump;
import me.welretor.ui.SyncStatusUpdaterFragment;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Fetches the signed-in user's dump for the current event and caches it; same contract as
 * DataDumpFetcher, with the USER_DUMP throttle.
 */
public final class UserDumpFetcher {

    private static final String TAG = LogUtils.getTag(UserDumpFetcher.class);

    private UserDumpFetcher() { }

    public static void fetchDump(final SyncStatusUpdaterFragment.OnFinishedCallback callback) {
        if (!ApiTimer.shouldUpdate(ApiTimer.TimedApi.USER_DUMP)) {
            DDLog.d(TAG, "skipping the user dump for now");
            // A throttled skip still counts as success with an empty bundle, so a caller waiting
            // on the callback always finishes.
            callback.onSuccess(new Bundle());
            return;
        }
        final String appUserId = StateManager.getUserId(WelreTorApplication.getInstance());
        // Blank covers both null and whitespace-only ids; onRunning is never called in this case,
        // and the error goes through DataDumpFetcher like any other dump failure.
        if (StringUtils.isBlank(appUserId)) {
            DataDumpFetcher.reportError(callback, new ResponseException("No user is linked to the event"));
            return;
        }
        callback.onRunning();
        // The cache key is the dump URL formatted with this user's id, so the cached entry belongs
        // to this user.
        final String key = String.format(AdminV2Service.USER_DUMP_URL, appUserId);
        new AdminV2Service().getUserDump(appUserId, new DataDumpFetcher.DumpCallback<UserDump>(callback) {
            @Override
            protected void handleResponse(ApiResponse<UserDump> response) {
                final UserDump dump = response.getValue();
                DataDumpFetcher.cacheInBackground(callback, ApiTimer.TimedApi.USER_DUMP, key, dump, context -> {
                    RemoteContentHandler handler = new RemoteContentHandler();
                    // All four parts go into one list so applyBatch writes them together; their
                    // order in the batch is showups, rooms, messages, then blocked users.
                    List<ContentProviderOperation> batch = new ArrayList<>();
                    batch.addAll(handler.parseShowups(dump.getShowups()));
                    batch.addAll(handler.parseRooms(dump.getRooms()));
                    batch.addAll(handler.parseMessages(dump.getMessages()));
                    batch.addAll(handler.parseBlockedUsers(dump.getBlockedUsers()));
                    DataDumpFetcher.applyBatch(context, batch);
                });
            }
        });
    }
}
