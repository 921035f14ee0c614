/*
 * Prepares the lead tests. reset clears singletons and signs in as ME, and lead and insert build
 * and store leads with optional extra columns. stored reads a lead back by temp id, and
 * runEnqueuedSync stands in for the job scheduler. Sync runs by reflection on one
 * CacheBoundService, looping for as long as the app keeps scheduling the cache-bound job.
 */
package me.welretor;

import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.JobIntentService;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.welretor.db.tables.LeadsTable;
import me.welretor.model.Lead;
import me.welretor.model.LeadUser;
import me.welretor.model.User;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.offline.CacheBoundService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared set-up of the lead tests: fresh app state, the signed-in capturer ME, leads, their sync. */
public final class TestKit {

    public static final String ME = "101";

    public static WelreTorApplication app() {
        return (WelreTorApplication) RuntimeEnvironment.getApplication();
    }

    /** Drops the singletons a previous test left bound to its application; signs in as ME. */
    public static void reset() {
        AppTestHelper.resetSingletons();
        User me = new User();
        me.setId(ME);
        // Every test that uses reset starts logged in as ME with this password token.
        StateManager.setLoggedIn(app(), me, "pt-101");
    }

    public static Lead lead(String tempId, String capturerId, String identifier, boolean synced) {
        Lead lead = new Lead();
        lead.setTempId(tempId);
        lead.setScannedData("dd://" + identifier);
        LeadUser leadUser = new LeadUser();
        leadUser.setIdentifier(identifier);
        lead.setLeadUser(leadUser);
        User capturer = new User();
        capturer.setId(capturerId);
        lead.setUser(capturer);
        lead.setSynced(synced);
        return lead;
    }

    /** Stores the lead's row with extra (column, value) pairs. */
    public static Lead insert(Lead lead, Object... columnValues) {
        ContentValues cv = Lead.getContentValuesForLead(lead);
        // Pairs are read two at a time and stored as strings, so ("col", 5) stores "5" under col
        // and overwrites any value the lead already set. An odd count throws
        // ArrayIndexOutOfBoundsException, and a column that is not a String throws
        // ClassCastException.
        for (int i = 0; i < columnValues.length; i += 2) {
            cv.put((String) columnValues[i], String.valueOf(columnValues[i + 1]));
        }
        app().getContentResolver().insert(LeadsTable.CONTENT_URI, cv);
        return lead;
    }

    public static Lead stored(String tempId) {
        try (Cursor c = app().getContentResolver().query(LeadsTable.buildLeadForTempId(tempId),
                UtilCursor.ILeadsQuery.PROJECTION, null, null, "lead_scanned_at DESC")) {
            // When several rows share the temp id, the newest by lead_scanned_at is returned; when
            // none do, the result is null.
            return c.moveToFirst() ? new Lead(c) : null;
        }
    }

    /** Plays the job scheduler: runs the enqueued sync work, on one service while more arrives. */
    public static boolean runEnqueuedSync() throws Exception {
        Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        CacheBoundService service = null;
        while (true) {
            // The app's serial AsyncTask writes (which enqueue work) are done once a task queued after them ran.
            CountDownLatch written = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only after
            // the writes queued before it.
            AsyncTask.SERIAL_EXECUTOR.execute(written::countDown);
            written.await(10, TimeUnit.SECONDS);
            if (!takeSyncJob()) {
                // True only when at least one round of sync work ran.
                return service != null;
            }
            // The service is set up once and reused in every later round.
            service = service != null ? service : Robolectric.setupService(CacheBoundService.class);
            // Runs one round of sync on this thread through the protected onHandleWork.
            work.invoke(service, new Intent());
        }
    }

    private static boolean takeSyncJob() {
        JobScheduler scheduler = app().getSystemService(JobScheduler.class);
        // Cancelling after the check consumes the pending job, so the next call sees only work
        // scheduled since then.
        boolean pending = scheduler.getPendingJob(R.id.job_id_cache_bound_service) != null;
        scheduler.cancel(R.id.job_id_cache_bound_service);
        return pending;
    }
}
