package me.welretor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import me.welretor.analytics.MetricSessionHandler;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.dao.DataBaseHelper;
import me.welretor.model.Admin;
import me.welretor.ui.onboarding.OnboardingFlowActivity;
import me.welretor.util.offline.LeadTaskQueueHelper;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import stubserver.StubServer;

/** Shared set-up of the app tests: the stub server, waiting for the app's async work, its queued jobs. */
public final class AppTestHelper {
    /** Every JobIntentService work item the app has queued in this test, in order. */
    public static final List<Intent> JOBS = new ArrayList<>();
    private static int sJobsRun;

    static {
        // Each test starts its own server on the same port: no connection may outlive it.
        System.setProperty("http.keepAlive", "false");
    }

    private AppTestHelper() {
    }

    /** Starts the server with the sample data, changed as given, and resets the app's singletons. */
    public static StubServer startServer(Consumer<JsonObject> change) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/sample-data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        if (change != null) {
            change.accept(data);
        }
        JOBS.clear();
        sJobsRun = 0;
        // Singletons a previous test left bound to its own application.
        try {
            DataBaseHelper old = (DataBaseHelper) field(DataBaseHelper.class, "sInstance").get(null);
            if (old != null) {
                old.close();
            }
            ((Map<?, ?>) field(JobIntentService.class, "sClassWorkEnqueuer").get(null)).clear();
            for (Class<?> owner : new Class<?>[]{DataBaseHelper.class, UserContextCacheImpl.class, MetricSessionHandler.class}) {
                field(owner, "sInstance").set(null, null);
            }
            field(LeadTaskQueueHelper.class, "instance").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The port the settings name may still be held by another run: wait for it (at most 3 min).
        for (int i = 0; ; i++) {
            try {
                return StubServer.startWithData(data.toString(), StubServer.DEFAULT_PORT);
            } catch (java.net.BindException e) {
                if (i == 900) {
                    throw e;
                }
                sleep(200);
            }
        }
    }

    private static Field field(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the main looper, queued jobs and background work until the condition holds (at most 20 s). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting");

            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            runJobs();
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
        while (sJobsRun < JOBS.size()) {
            Intent work = JOBS.get(sJobsRun++);
            try {
                Class<?> type = Class.forName(work.getComponent().getClassName());
                JobIntentService service = (JobIntentService) Robolectric.buildService(type.asSubclass(JobIntentService.class), work).create().get();
                Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                onHandleWork.setAccessible(true);
                onHandleWork.invoke(service, work);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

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
        shadowOf(activity.getApplication()).clearNextStartedActivities();
    }

    /** An event as the picker passes it on (no configuration). */
    public static Admin event(String id) {
        return me.welretor.api.impl.json.parsers.BaseJsonParser.createV2GsonBuilder().create()
                .fromJson("{\"Id\": \"" + id + "\"}", Admin.class);
    }

    /** An event of the sample data (by index) as the download stores it, with its configuration and extensions. */
    public static Admin sampleEvent(int index) throws IOException {
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/sample-data.json")), StandardCharsets.UTF_8);
        return me.welretor.api.impl.json.parsers.BaseJsonParser.createV2GsonBuilder().create()
                .fromJson(JsonParser.parseString(data).getAsJsonObject().getAsJsonArray("events").get(index), Admin.class);
    }

    /** The job scheduler of the test device: keeps the queued work for runJobs. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            JOBS.add(new Intent(work.getIntent()).setComponent(job.getService()));
            return JobScheduler.RESULT_SUCCESS;
        }
    }
}
