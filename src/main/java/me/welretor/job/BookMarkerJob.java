/*
 * Each job fixes at construction whether it adds or removes the bookmark, based on the current
 * favorite state. onAdded writes the new state to the cache at once, and onRun calls
 * ServerApi.bookmarkItem and blocks until a callback arrives or 30 seconds pass. Any failure is
 * thrown so the queue retries with backoff, and onCancel restores the old state.
 */
package me.welretor.job;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.util.DDLog;

/**
 * Toggles the bookmark of one item: the favourites cache changes as soon as the job is added, the
 * server hears of it when the network allows, and the cache is set back if the server never takes it.
 */
public class BookMarkerJob extends Job {
    private static final String TAG = "BookMarkerJob";
    private static final long TIMEOUT_SECONDS = 30;

    private final String mItemId;
    private final boolean mBookmark;

    public BookMarkerJob(String itemId) {
        // Priority 1, network required; the shared "bookmarks" group makes bookmark jobs run one
        // at a time.
        super(new Params(1).requireNetwork().groupBy("bookmarks"));
        mItemId = itemId;
        // An item not yet favorite gives true (add); one already favorite gives false (remove).
        mBookmark = !UserContextCacheImpl.getInstance().isFavorite(itemId);
    }

    @Override
    public void onAdded() {
        UserContextCacheImpl.getInstance().setFavorite(mItemId, mBookmark);
    }

    @Override
    public void onRun() throws Throwable {
        final CountDownLatch done = new CountDownLatch(1);
        // A one-slot array because the anonymous callback can only reach effectively final locals;
        // null after the wait means handleResponse ran, whatever its Boolean said.
        final ResponseException[] failure = new ResponseException[1];
        ServerApi.bookmarkItem(mItemId, mBookmark, new NetworkRequestCallBack<Boolean>() {
            @Override
            protected void handleResponse(ApiResponse<Boolean> response) {
                done.countDown();
            }

            @Override
            protected void handleNoNetwork(ResponseException e) {
                failure[0] = e;
                done.countDown();
            }

            @Override
            protected void handleServerError(ResponseException e) {
                failure[0] = e;
                done.countDown();
            }
        });
        // await returns false after 30 seconds with no callback, and the thrown exception is
        // retried like a server error.
        if (!done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw new ResponseException("No answer to the bookmark of " + mItemId);
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        DDLog.w(TAG, "Bookmark of " + mItemId + " not sent (" + cancelReason + ")");
        UserContextCacheImpl.getInstance().setFavorite(mItemId, !mBookmark);
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // The next run waits 1000 ms doubled per earlier run: 1 s, 2 s, 4 s, 8 s.
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }

    @Override
    protected int getRetryLimit() {
        // After five runs the queue gives up and onCancel undoes the cache change.
        return 5;
    }
}
