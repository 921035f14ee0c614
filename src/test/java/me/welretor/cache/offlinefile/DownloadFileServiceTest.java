/*
 * Tests DownloadFileService, which reads files still to download from the local file table and
 * queues each one on the Android DownloadManager, writing the download id back into the file row.
 * Files arrive either through a real data dump from the local server or through cache, which
 * inserts rows directly. run starts a fresh service and calls onHandleWork on the test thread.
 * Requests are inspected through Robolectric's ShadowDownloadManager and found by the download_id
 * each file row holds. setUp makes 2001 the current event because the destination folder is named
 * after it.
 */
package me.welretor.cache.offlinefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import me.welretor.AppTestHelper;
import me.welretor.StateManager;
import me.welretor.TestKit;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.model.v2.services.DataDumpFetcher;
import me.welretor.db.dao.DDProvider;
import me.welretor.events.EventSelectedEvent;
import me.welretor.model.User;
import me.welretor.ui.SyncStatusUpdaterFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

import stubserver.StubServer;

/** Job 5: the data dump's files are queued with the DownloadManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestHelper.Jobs.class)
public class DownloadFileServiceTest {
    private final Context mContext = TestKit.app();
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AppTestHelper.startServer(null);
        TestKit.reset();
        StateManager.setCurrentEvent(mContext, AppTestHelper.event("2001"));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void dumpedFilesAreQueuedIntoTheEventsFolder() throws Exception {
        AppTestHelper.signInOnServer("ann@example.com", "ann-pass");
        linkToEvent();
        // The callback is empty; the test detects completion by polling the download count
        // instead.
        DataDumpFetcher.fetchDump(new SyncStatusUpdaterFragment.OnFinishedCallback() {
            public void onSuccess(Bundle resultData) { }
            public void onRunning() { }
            public void onError(Bundle resultData) { }
        });
        // The dump holds two files, f1 and f2, and the test waits until both are queued.
        AppTestHelper.waitFor(() -> downloads().getRequestCount() == 2);

        DownloadManager.Request catalogue = downloads().getRequest(downloadId("f2"));
        // Each request takes the file's URL, uses its name as the title, allows Wi-Fi only, stays
        // hidden from the downloads UI and saves to offline_files_ plus the event id, then the
        // file id.
        assertEquals("http://127.0.0.1:38080/files/f2", shadowOf(catalogue).getUri().toString());
        assertEquals("Booth catalogue", shadowOf(catalogue).getTitle());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(catalogue).getAllowedNetworkTypes());
        assertFalse(shadowOf(catalogue).getVisibleInDownloadsUi());
        assertTrue(shadowOf(catalogue).getDestination().getPath().endsWith("/offline_files_2001/f2"));
        // f2 carries a bearer Authorization header while f1 carries no headers at all, so the
        // header is decided per file rather than added to every request.
        Pair<String, String> auth = shadowOf(catalogue).getRequestHeaders().get(0);
        assertEquals("Authorization", auth.first);
        assertTrue(auth.second.startsWith("Bearer "));
        assertEquals(0, shadowOf(downloads().getRequest(downloadId("f1"))).getRequestHeaders().size());
    }

    @Test
    public void onlyFilesStillToDownloadWithAWebUrlAreQueued() {
        // Five files: two to be marked in the DAO, one ftp URL, one URL with a leading space and
        // one plain https URL.
        cache("done", "http://a/1", "queued", "http://a/2", "ftp", "ftp://a/3", "spaced", " http://a/4", "new", "https://a/5");
        FileDownloadDAO dao = new FileDownloadDAO(mContext);
        // These two rows are given a download state before the run, and neither is queued again.
        dao.updateFileDBState("done", 7, null, true);
        dao.updateFileDBState("queued", 8, null, false);
        run();
        // Only the https file is queued. The ftp and space-prefixed URLs are skipped, yet
        // fetchFileToDownload still lists them, so skipping leaves them pending.
        assertEquals(1, downloads().getRequestCount());
        assertEquals("https://a/5", shadowOf(downloads().getRequest(downloadId("new"))).getUri().toString());
        assertEquals("[ftp, spaced]", ids(dao.fetchFileToDownload()));
    }

    @Test
    public void eventChangeOrLogoutEndsTheLoop() {
        cache("f", "https://a/1");
        DownloadFileService service = Robolectric.buildService(DownloadFileService.class).create().get();
        // With the event unchanged, the service queues f as usual.
        EventSelectedEvent.Companion.post("2001", false);
        service.onHandleWork(new Intent());
        assertEquals(1, downloads().getRequestCount());

        cache("g", "https://a/2");
        // After a change to 2002 the loop ends, so g is not queued; even after shared preferences
        // are cleared and event 2001 is set again, a new service run queues nothing.
        EventSelectedEvent.Companion.post("2002", true);
        service.onHandleWork(new Intent());
        StateManager.clearSharedPref(mContext, true);
        StateManager.setCurrentEvent(mContext, AppTestHelper.event("2001"));
        run();
        assertEquals(1, downloads().getRequestCount());
    }

    private void linkToEvent() {
        // The callback sets a flag and waitFor polls it, so linking completes before the dump
        // starts.
        AtomicBoolean linked = new AtomicBoolean();
        ServerApi.linkUser("2001", new NetworkRequestCallBack<List<User>>() {
            @Override
            protected void handleResponse(ApiResponse<List<User>> response) {
                linked.set(true);
            }
        });
        AppTestHelper.waitFor(linked::get);
    }

    /** Stores files as the data dump does, from (id, url) pairs. */
    private void cache(String... idsAndUrls) {
        // Arguments come in id and url pairs; an odd count fails with an index error on the
        // missing url.
        for (int i = 0; i < idsAndUrls.length; i += 2) {
            ContentValues file = new ContentValues();
            file.put("file_id", idsAndUrls[i]);
            file.put("name", "File " + idsAndUrls[i]);
            file.put("url", idsAndUrls[i + 1]);
            mContext.getContentResolver().insert(DDProvider.contentUri("file"), file);
        }
    }

    private void run() {
        Robolectric.buildService(DownloadFileService.class).create().get().onHandleWork(new Intent());
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private long downloadId(String fileId) {
        // Looks up the file's row by id; if no row matches, moveToFirst returns false and getLong
        // throws.
        try (Cursor c = mContext.getContentResolver().query(DDProvider.contentUri("file"), new String[] {"download_id"},
                "file_id = ?", new String[] {fileId}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private static String ids(List<FileDownloadDTO> files) {
        List<String> ids = new ArrayList<>();
        for (FileDownloadDTO file : files) {
            // Keeps the DAO's order so the result can be compared as a list string.
            ids.add(file.id);
        }
        return ids.toString();
    }
}
