/*
 * Gives the Robolectric app tests a stub HTTP server loaded with the sample JSON. It also offers a
 * way to clear static singletons between tests, sign-in helpers and a fake job scheduler. A test
 * usually calls startServer (which clears singletons first) or startServerKeepingAppState, then
 * signs in, then uses waitFor to run the main looper and queued work until a condition holds. The
 * Jobs shadow records each enqueued JobIntentService work item in JOBS, and runJobs replays them
 * in order. sJobsRun tracks progress so each item runs once, and resetSingletons clears both.
 */
package me.welretor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import de.greenrobot.event.EventBus;
import me.welretor.analytics.MetricSessionHandler;
import me.welretor.api.network.auth.IdentityCredential;
import me.welretor.api.network.auth.SharedPrefIdentityCrendentialStore;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.dao.DataBaseHelper;
import me.welretor.model.Admin;
import me.welretor.ui.onboarding.OnboardingFlowActivity;
import me.welretor.util.offline.LeadTaskQueueHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobScheduler;

import stubserver.StubServer;

/** Shared set-up of the app tests: the stub server, waiting for the app's async work, its queued jobs. */
public final class AppTestHelper {
    /**
     * Resolved against the working directory the tests run in.
     */
    public static final String SAMPLE_DATA = "stubs/server/sample-data.json";
    /** Every JobIntentService work item the app has queued in this test, in order. */
    public static final List<Intent> JOBS = new ArrayList<>();
    /**
     * Index of the next JOBS entry runJobs will handle; it never exceeds JOBS.size().
     */
    private static int sJobsRun;

    static {
        // Each test starts its own server on the same port: no connection may outlive it.
        System.setProperty("http.keepAlive", "false");
    }

    private AppTestHelper() {
    }

    /** The sample data file as a JSON object. */
    public static JsonObject sampleData() throws IOException {
        // The file is read fresh on each call, so a caller may change the returned object without
        // affecting later reads.
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(SAMPLE_DATA)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Drops the singletons, sticky events and queued jobs a previous test left bound to its own application. */
    public static void resetSingletons() {
        JOBS.clear();
        sJobsRun = 0;
        try {
            // The old database helper is closed before its reference is dropped, so its connection
            // does not stay open into the next test.
            DataBaseHelper old = (DataBaseHelper) field(DataBaseHelper.class, "sInstance").get(null);
            if (old != null) {
                old.close();
            }
            ((Map<?, ?>) field(JobIntentService.class, "sClassWorkEnqueuer").get(null)).clear();
            for (Class<?> owner : new Class<?>[]{DataBaseHelper.class, UserContextCacheImpl.class, MetricSessionHandler.class}) {
                // Each static instance field is nulled by reflection. A renamed field fails here
                // with AssertionError rather than silently leaving old state behind.
                field(owner, "sInstance").set(null, null);
            }
            field(LeadTaskQueueHelper.class, "instance").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Otherwise sticky events would be delivered to subscribers that register in the next
        // test.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** Resets the app's singletons and starts the server with the sample data, changed as given. */
    public static StubServer startServer(Consumer<JsonObject> change) throws IOException {
        resetSingletons();
        return startServerKeepingAppState(change);
    }

    /** Starts the server with the sample data, changed as given (null: as it is), leaving the app's state alone. */
    public static StubServer startServerKeepingAppState(Consumer<JsonObject> change) throws IOException {
        JsonObject data = sampleData();
        if (change != null) {
            change.accept(data);
        }
        // The port the settings name may still be held by another run: wait for it (at most 3 min).
        for (int i = 0; ; i++) {
            try {
                return StubServer.startWithData(data.toString(), StubServer.DEFAULT_PORT);
            } catch (BindException e) {
                if (i == 900) {
                    throw e;
                }
                sleep(200);
            }
        }
    }

    /** Signs the account in at the stub's identity service and keeps the credential as the app does. */
    public static IdentityCredential signInOnServer(String email, String password) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // Sends a form-encoded password grant to the identity service's access/tokens endpoint;
        // setDoOutput makes the request a POST.
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.identity_url) + "access/tokens").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("grant_type=password&username=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
                    + "&client_id=" + app.getString(R.string.identity_client_id)
                    + "&client_secret=" + app.getString(R.string.identity_client_secret)).getBytes(StandardCharsets.UTF_8));
        }
        // An error status makes getInputStream throw IOException, so a wrong password fails the
        // caller before anything is saved.
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            IdentityCredential credential = new Gson().fromJson(in, IdentityCredential.class);
            new SharedPrefIdentityCrendentialStore(app).save(credential);
            return credential;
        }
    }

    private static Field field(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        // setAccessible lets the non-public static fields used by resetSingletons be read and
        // written.
        field.setAccessible(true);
        return field;
    }

    /** Runs the main looper (advancing its clock), queued jobs and background work until the condition holds (at most 20 s). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is in real time. Each pass also moves the simulated main-looper clock 50 ms
        // forward, so delayed main-thread messages come due however little real time passes.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Work the looper just ran may have queued jobs, so they are handled in the same pass
            // before the check.
            runJobs();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting");
            }
            // The short real sleep gives background threads time to make progress before the next
            // check.
            sleep(10);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Does what the job scheduler would: hands each queued work item to its service. */
    public static void runJobs() {
        // Only a test whose job scheduler is Jobs queues work here.
        if (!(Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class)) instanceof Jobs)) {
            return;
        }
        // Handling an item may queue more. The loop picks those up because it rereads JOBS.size()
        // on each pass.
        while (sJobsRun < JOBS.size()) {
            Intent work = JOBS.get(sJobsRun++);
            try {
                Class<?> type = Class.forName(work.getComponent().getClassName());
                // Each item gets a freshly built and created service, started with its own work
                // intent.
                JobIntentService service = (JobIntentService) Robolectric.buildService(type.asSubclass(JobIntentService.class), work).create().get();
                // onHandleWork is protected, so it is called through reflection. The work runs on
                // this thread, without going through the enqueuer.
                Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                onHandleWork.setAccessible(true);
                onHandleWork.invoke(service, work);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Fills the sign-in form and presses the button without waiting for the result.
     */
    public static void submitSignIn(OnboardingFlowActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.onboarding_email)).setText(email);
        ((EditText) activity.findViewById(R.id.onboarding_password)).setText(password);
        activity.findViewById(R.id.onboarding_sign_in_button).performClick();
    }

    /** Signs in through the sign-in form; the account is then known. */
    public static void signIn(String email, String password) {
        OnboardingFlowActivity activity = Robolectric.setupActivity(OnboardingFlowActivity.class);
        submitSignIn(activity, email, password);
        waitFor(() -> StateManager.getGlobalUser(activity) != null);
        // Drops the activities the sign-in started, so the calling test sees only the ones it
        // starts itself.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
    }

    /** An event as the picker passes it on (no configuration). */
    public static Admin event(String id) {
        // Uses the app's V2 Gson set-up, so field naming matches the app's parser; only Id is set.
        return me.welretor.api.impl.json.parsers.BaseJsonParser.createV2GsonBuilder().create()
                .fromJson("{\"Id\": \"" + id + "\"}", Admin.class);
    }

    /** An event of the sample data (by index) as the download stores it, with its configuration and extensions. */
    public static Admin sampleEvent(int index) throws IOException {
        return me.welretor.api.impl.json.parsers.BaseJsonParser.createV2GsonBuilder().create()
                .fromJson(sampleData().getAsJsonArray("events").get(index), Admin.class);
    }

    /** The job scheduler of the test device: keeps the queued work for runJobs. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // Copies the work intent and points it at the job's service, so runJobs can find the
            // class to build.
            JOBS.add(new Intent(work.getIntent()).setComponent(job.getService()));
            // Always reports success, so the app sees every enqueue accepted.
            return JobScheduler.RESULT_SUCCESS;
        }
    }
}
