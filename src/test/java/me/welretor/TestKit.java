package me.welretor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.google.gson.Gson;
import de.greenrobot.event.EventBus;
import me.welretor.analytics.MetricSessionHandler;
import me.welretor.api.network.auth.IdentityCredential;
import me.welretor.api.network.auth.SharedPrefIdentityCrendentialStore;
import me.welretor.db.dao.DataBaseHelper;
import me.welretor.db.tables.LeadsTable;
import me.welretor.model.Lead;
import me.welretor.model.LeadUser;
import me.welretor.model.User;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.offline.CacheBoundService;
import me.welretor.util.offline.LeadTaskQueueHelper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

/** Shared set-up of the lead tests: fresh app state, the signed-in capturer ME, leads, waiting. */
public final class TestKit {

    public static final String ME = "101";
    public static final String SAMPLE_DATA = "stubs/server/sample-data.json";

    public static WelreTorApplication app() {
        return (WelreTorApplication) RuntimeEnvironment.getApplication();
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Drops the singletons a previous test left bound to its application; signs in as ME. */
    public static void reset() throws Exception {
        DataBaseHelper old = (DataBaseHelper) field(DataBaseHelper.class, "sInstance").get(null);
        if (old != null) {
            old.close();
        }
        ((Map<?, ?>) field(JobIntentService.class, "sClassWorkEnqueuer").get(null)).clear();
        field(DataBaseHelper.class, "sInstance").set(null, null);
        field(LeadTaskQueueHelper.class, "instance").set(null, null);
        field(MetricSessionHandler.class, "sInstance").set(null, null);
        EventBus.getDefault().removeAllStickyEvents();
        User me = new User();
        me.setId(ME);
        StateManager.setLoggedIn(app(), me, "pt-101");
    }

    /** The stub server on the port the settings name (waiting up to 60 s while another run holds it). */
    public static StubServer startServer() throws Exception {
        for (int i = 0; i < 600; i++) {
            try {
                return StubServer.start(SAMPLE_DATA, StubServer.DEFAULT_PORT);
            } catch (BindException e) {
                Thread.sleep(100);
            }
        }
        return StubServer.start(SAMPLE_DATA, StubServer.DEFAULT_PORT);
    }

    /** Signs ME in at the stub's identity service and keeps the token as the app does. */
    public static void signInOnServer() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app().getString(R.string.identity_url) + "access/tokens").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("grant_type=password&username=ann%40example.com&password=ann-pass&client_id="
                    + app().getString(R.string.identity_client_id) + "&client_secret="
                    + app().getString(R.string.identity_client_secret)).getBytes("UTF-8"));
        }
        String body = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        new SharedPrefIdentityCrendentialStore(app()).save(new Gson().fromJson(body, IdentityCredential.class));
    }

    /** Idles the main looper until the condition holds (background work gets up to 10 s). */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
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
        for (int i = 0; i < columnValues.length; i += 2) {
            cv.put((String) columnValues[i], String.valueOf(columnValues[i + 1]));
        }
        app().getContentResolver().insert(LeadsTable.CONTENT_URI, cv);
        return lead;
    }

    public static Lead stored(String tempId) {
        try (Cursor c = app().getContentResolver().query(LeadsTable.buildLeadForTempId(tempId),
                UtilCursor.ILeadsQuery.PROJECTION, null, null, "lead_scanned_at DESC")) {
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
            AsyncTask.SERIAL_EXECUTOR.execute(written::countDown);
            written.await(10, TimeUnit.SECONDS);
            if (!takeSyncJob()) {
                return service != null;
            }
            service = service != null ? service : Robolectric.setupService(CacheBoundService.class);
            work.invoke(service, new Intent());
        }
    }

    private static boolean takeSyncJob() {
        JobScheduler scheduler = app().getSystemService(JobScheduler.class);
        boolean pending = scheduler.getPendingJob(R.id.job_id_cache_bound_service) != null;
        scheduler.cancel(R.id.job_id_cache_bound_service);
        return pending;
    }
}
