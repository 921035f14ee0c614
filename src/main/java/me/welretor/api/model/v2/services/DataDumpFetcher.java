package me.welretor.api.model.v2.services;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import me.welretor.R;
import me.welretor.WelreTorApplication;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.service.RemoteContentHandler;
import me.welretor.db.dao.BaseDao;
import me.welretor.model.BaseModel;
import me.welretor.model.BeaconMessage;
import me.welretor.model.DataDump;
import me.welretor.model.Item;
import me.welretor.ui.SyncStatusUpdaterFragment;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

/**
 * Fetches the event's data dump and caches it in the database. Ends with exactly one of
 * onSuccess/onError on the main thread, also when the fetch is skipped by the ApiTimer throttle.
 */
public final class DataDumpFetcher {

    public static final String EXTRA_ERROR_MESSAGE = "errorMessage";
    public static final String EXTRA_ERROR_CODE = "errorCode";
    private static final String TAG = LogUtils.getTag(DataDumpFetcher.class);

    private DataDumpFetcher() { }

    public static void fetchDump(final SyncStatusUpdaterFragment.OnFinishedCallback callback) {
        if (!ApiTimer.shouldUpdate(ApiTimer.TimedApi.DATA_DUMP)) {
            DDLog.d(TAG, "skipping the data dump for now");
            callback.onSuccess(new Bundle());
            return;
        }
        callback.onRunning();
        new AdminV2Service().getDataDump(new DumpCallback<DataDump>(callback) {
            @Override
            protected void handleResponse(ApiResponse<DataDump> response) {
                final DataDump dump = response.getValue();
                cacheInBackground(callback, ApiTimer.TimedApi.DATA_DUMP, AdminV2Service.DATA_DUMP_URL, dump, context -> {
                    RemoteContentHandler handler = new RemoteContentHandler();
                    List<ContentProviderOperation> batch = new ArrayList<>();
                    batch.addAll(handler.parseBooths(dump.getBooths()));
                    batch.addAll(handler.parsePolls(dump.getPolls()));
                    for (BeaconMessage message : dump.getBeaconMessages()) {
                        batch.addAll(handler.parseSingleBeaconMessage(message));
                    }
                    for (Item item : dump.getItems()) {
                        batch.addAll(item.getContentProviderOperations());
                    }
                    applyBatch(context, batch);
                    BaseDao dao = new BaseDao() {
                        @Override
                        public String type() {
                            return "DataDump";
                        }
                    };
                    for (Map.Entry<Uri, List<? extends BaseModel>> rows : dump.getTableRows().entrySet()) {
                        dao.cacheAll(context, rows.getValue(), rows.getKey());
                    }
                });
            }
        });
    }

    /** The caching work of one dump; runs off the main thread. */
    interface CacheWork {
        void cache(Context context) throws Exception;
    }

    /**
     * Reports a failed request as onError with the message and code in the Bundle.
     */
    abstract static class DumpCallback<T> extends NetworkRequestCallBack<T> {
        private final SyncStatusUpdaterFragment.OnFinishedCallback mCallback;

        DumpCallback(SyncStatusUpdaterFragment.OnFinishedCallback callback) {
            mCallback = callback;
        }

        @Override
        protected void handleNoNetwork(ResponseException e) {
            reportError(mCallback, e);
        }

        @Override
        protected void handleServerError(ResponseException e) {
            reportError(mCallback, e);
        }
    }

    /**
     * Caches a dump (a null dump caches nothing), then stores its Updated date as the
     * modified-since value under key and marks the timer; the callback hears of it on the main thread.
     */
    static void cacheInBackground(final SyncStatusUpdaterFragment.OnFinishedCallback callback, final ApiTimer.TimedApi timedApi,
                                  final String key, final BaseModel dump, final CacheWork work) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final Context context = WelreTorApplication.getInstance();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                if (dump != null) {
                    work.cache(context);
                    BaseModel.getAndStoreMaxDate(Collections.singletonList(dump), key);
                }
                ApiTimer.mark(timedApi);
                if (callback != null) {
                    mainHandler.post(() -> callback.onSuccess(new Bundle()));
                }
            } catch (Exception e) {
                DDLog.e(TAG, "Caching " + key + " failed", e);
                mainHandler.post(() -> reportError(callback, e));
            }
        });
    }

    static void applyBatch(Context context, List<ContentProviderOperation> batch) throws Exception {
        if (!batch.isEmpty()) {
            context.getContentResolver().applyBatch(context.getString(R.string.provider_authority), new ArrayList<>(batch));
        }
    }

    static void reportError(SyncStatusUpdaterFragment.OnFinishedCallback callback, Exception e) {
        DDLog.e(TAG, "Dump failed", e);
        if (callback != null) {
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_ERROR_MESSAGE, e == null ? null : e.getMessage());
            if (e instanceof ResponseException) {
                bundle.putInt(EXTRA_ERROR_CODE, ((ResponseException) e).getErrorCode());
            }
            callback.onError(bundle);
        }
    }
}
