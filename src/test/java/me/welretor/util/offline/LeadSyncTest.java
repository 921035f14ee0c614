/*
 * Robolectric tests of offline lead capture: pending leads in the content provider are queued,
 * uploaded to the stub server and stored back with the server's id, retried with growing delays
 * when refused, held while there is no network, and downloaded into the local cache without losing
 * offline edits. Each test resets app state, starts the server while keeping that state and signs
 * Ann in, then registers on the default EventBus so that onEvent records every sync status in
 * mEvents; tearDown undoes both. Leads are written and read back through the TestKit helpers
 * insert, lead and stored, and runEnqueuedSync is expected to return true when a queued sync job
 * ran and false when none was queued.
 */
package me.welretor.util.offline;

import static me.welretor.AppTestHelper.waitFor;
import static me.welretor.TestKit.*;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonObject;
import de.greenrobot.event.EventBus;
import me.welretor.StateManager;
import me.welretor.AppTestHelper;
import me.welretor.TestKit;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.model.v2.services.LeadCaptureService;
import me.welretor.api.services.ResponseException;
import me.welretor.db.dao.LeadDAO;
import me.welretor.db.tables.LeadsTable;
import me.welretor.db.tables.UserTable;
import me.welretor.events.ApiSyncEvent;
import me.welretor.events.ApiSyncStatus;
import me.welretor.model.Lead;
import me.welretor.model.User;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LeadSyncTest {

    /**
     * One minute in milliseconds, because the back-off expectations below are given in minutes.
     */
    private static final long MIN = 60_000L;
    private StubServer mServer;
    /**
     * Sync statuses in the order they were posted. The first test reads the last one as the final
     * state.
     */
    private final List<ApiSyncStatus> mEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestKit.reset();
        mServer = AppTestHelper.startServerKeepingAppState(null);
        AppTestHelper.signInOnServer("ann@example.com", "ann-pass");
        // greenrobot EventBus 2 finds subscriber methods by their onEvent name, so registering is
        // enough for onEvent to receive ApiSyncEvent posts.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        mServer.stop();
    }

    public void onEvent(ApiSyncEvent event) {
        mEvents.add(event.getStatus());
    }

    @Test
    public void pendingLead_uploadedStoredWithServerIdAndSynced() throws Exception {
        insert(lead("tmp1", ME, "B-102", false), "lead_notes", "Met at booth");
        app().provideLeadTaskQueue();
        assertTrue(runEnqueuedSync());
        waitFor(() -> stored("tmp1").isSynced());
        Lead lead = stored("tmp1");
        // Index 0 holds the lead the server was seeded with, so the upload is at index 1. The
        // stored lead must now carry the server's Id in place of its temp id.
        JsonObject sent = mServer.getLeadsOf(ME).get(1);
        assertEquals(sent.get("Id").getAsString(), lead.getId());
        assertEquals("Met at booth", sent.get("Notes").getAsString());
        // The server linked the badge to its user.
        assertEquals("Bob", lead.getLeadUser().getFirstName());
        assertFalse(lead.isSyncing());
        assertTrue(mEvents.contains(ApiSyncStatus.SYNCING));

        // Run any remaining queued syncs. The lead must not go up a second time, which the count
        // of 2 below confirms.
        while (runEnqueuedSync()) {
            waitFor(() -> true);
        }
        assertEquals(ApiSyncStatus.NOTHING_TO_SYNC, mEvents.get(mEvents.size() - 1));
        assertEquals(2, mServer.getLeadsOf(ME).size());
    }

    @Test
    public void refusedUpload_backsOffDoublingUpToFiveRetriesThenThirtyMinutes() throws Exception {
        Lead bad = lead("r0", ME, "", false);
        bad.setScannedData("");
        insert(bad);
        app().provideLeadTaskQueue();
        CacheBoundService service = Robolectric.setupService(CacheBoundService.class);
        // Each row pairs the retry count before the failure with the expected wait in minutes.
        // Below five retries the wait is 2^(n+1) minutes, so 2 retries give 8 and 4 give 32; from
        // five retries on it stays at 30.
        for (int[] row : new int[][] {{0, 2}, {2, 8}, {4, 32}, {5, 30}, {9, 30}}) {
            String tempId = "r" + row[0];
            long before = System.currentTimeMillis();
            // Only the first row goes through a real refused upload. The others preset the retry
            // count and report the failure straight to the service.
            if (row[0] == 0) {
                runEnqueuedSync(); // the server refuses a lead without badge or scanned data
            } else {
                Lead lead = insert(lead(tempId, ME, "B-102", false));
                lead.setNumberOFRetries(row[0]);
                service.onTaskFailed(new ResponseException("refused", 500), lead);
            }
            waitFor(() -> stored(tempId).getNumberOFRetries() == row[0] + 1);
            long wait = stored(tempId).getTryNextStamp() - before;
            // Five seconds of slack cover the time between reading before and the service stamping
            // the next try.
            assertTrue(row[0] + " retries waited " + wait, wait >= row[1] * MIN && wait < row[1] * MIN + 5000);
            assertFalse(stored(tempId).isSynced() || stored(tempId).isSyncing());
        }
        // A failure without a server response, or without an exception, backs off the same way.
        for (Exception failure : new Exception[] {new IllegalStateException("no JSON"), null}) {
            // The lead is marked as syncing first, so the assertion below shows that onTaskFailed
            // clears the flag.
            Lead lead = insert(lead("f" + (failure == null), ME, "B-102", false), "lead_is_syncing", 1);
            service.onTaskFailed(failure, lead);
            waitFor(() -> stored(lead.getTempId()).getNumberOFRetries() == 1);
            assertFalse(stored(lead.getTempId()).isSyncing());
        }
    }

    @Test
    public void noNetwork_stickyEventThenResumesWhenNetworkReturns() throws Exception {
        insert(lead("tmp3", ME, "B-103", false));
        app().provideLeadTaskQueue();
        // The server stops after the queue exists, so the queued upload cannot connect.
        mServer.stop();
        runEnqueuedSync();
        waitFor(() -> EventBus.getDefault().getStickyEvent(ApiSyncEvent.class) != null);
        assertEquals(ApiSyncStatus.NO_NETWORK, EventBus.getDefault().getStickyEvent(ApiSyncEvent.class).getStatus());
        waitFor(() -> !stored("tmp3").isSyncing());
        // A lost connection is not counted as a failed try, so the retry count stays at 0 and no
        // back-off starts.
        assertEquals(0, stored("tmp3").getNumberOFRetries());
        assertFalse(runEnqueuedSync());

        // The new server replaces mServer so that tearDown stops this one.
        mServer = AppTestHelper.startServerKeepingAppState(null);
        AppTestHelper.signInOnServer("ann@example.com", "ann-pass");
        // The connectivity broadcast is what queues the sync again. Once the lead is synced, the
        // sticky NO_NETWORK event must be removed.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> true);
        assertTrue(runEnqueuedSync());
        waitFor(() -> stored("tmp3").isSynced());
        assertNull(EventBus.getDefault().getStickyEvent(ApiSyncEvent.class));
    }

    @Test
    public void usersLeads_downloadedAndCachedWithTheirUser_dateKept() throws Exception {
        for (String[] user : new String[][] {{"102", "Robert"}, {"103", "Cleo"}}) {
            ContentValues cv = new ContentValues();
            cv.put("user_id", user[0]);
            cv.put("user_first_name", user[1]);
            app().getContentResolver().insert(UserTable.CONTENT_URI, cv);
        }
        app().syncLeads();
        // The date is stored after the batch.
        waitFor(() -> StateManager.getModifiedSince(app(), LeadCaptureService.LEADS_URL) != null);
        Lead lead = stored("seed-4001");
        assertEquals("4001", lead.getId());
        assertTrue(lead.isSynced());
        assertEquals("Wants a demo next week", lead.getNotes());
        // The downloaded qualification answers are stored and read back as an int array.
        assertArrayEquals(new int[] {3}, lead.getQualificationValues());
        assertEquals("Bob", lead.getLeadUser().getFirstName());
        assertEquals(lead.getUpdated(), StateManager.getModifiedSince(app(), LeadCaptureService.LEADS_URL));
        // The linked user's row is updated, and only that row.
        try (Cursor c = app().getContentResolver().query(UserTable.CONTENT_URI,
                new String[] {"user_first_name || user_identifier_id"}, null, null, "user_id")) {
            assertTrue(c.moveToFirst() && c.getString(0).equals("BobB-102") && c.moveToNext() && c.isNull(0));
        }

        // An offline edit survives caching the server's copy again.
        ContentValues edit = new ContentValues();
        edit.put("lead_notes", "edited offline");
        // lead_synced 0 marks the row as a pending local change. cacheAll must then keep the local
        // notes instead of the server's copy.
        edit.put("lead_synced", 0);
        app().getContentResolver().update(LeadsTable.buildLeadForId("4001"), edit, null, null);
        Lead fromServer = BaseJsonParser.createV2GsonBuilder().create().fromJson(mServer.getLeadsOf(ME).get(0), Lead.class);
        new LeadDAO().cacheAll(app(), Collections.singletonList(fromServer));
        assertEquals("edited offline", stored("seed-4001").getNotes());
    }

    @Test
    public void queue_peeksOwnDueUnsyncedLeadsEarliestFirst() {
        // Try-next times of a few thousand milliseconds since 1970 are long past, so every lead is
        // already due.
        insert(lead("a", ME, "B-1", false), "lead_try_next_time", 3000);
        insert(lead("b", ME, "B-2", false), "lead_try_next_time", 1000, "lead_is_syncing", 1);
        insert(lead("c", ME, "B-3", true), "lead_try_next_time", 100);
        insert(lead("d", "102", "B-4", false), "lead_try_next_time", 500);
        insert(lead("e", ME, "B-5", false), "lead_try_next_time", 2000, "lead_qualification", "3");
        LeadTaskQueueHelper queue = app().provideLeadTaskQueue();
        // Peek skips b, which is syncing, c, which is synced, and d, another user's lead. Of a at
        // 3000 and e at 2000 the earlier wins.
        assertEquals("e", queue.peek().getTempId());
        assertEquals(3, queue.size());

        // A notes-only update keeps the other stored columns.
        Lead stale = lead("e", ME, "B-5", false);
        stale.setNotes("hello");
        stale.setQualificationValues(new int[] {1});
        // The stale lead carries answer 1, but only its notes are written, so the stored answer 3
        // survives.
        queue.updateNotesOnly(stale, false);
        assertEquals("hello", stored("e").getNotes());
        assertArrayEquals(new int[] {3}, stored("e").getQualificationValues());

        // Signing in as a new, empty user leaves none of these leads theirs, so the queue is empty
        // and peek gives null.
        StateManager.setLoggedIn(app(), new User(), null);
        assertEquals(0, queue.size());
        assertNull(queue.peek());
    }
}
