/*
 * Checks the application's start-up work under Robolectric. It covers crash-report set-up on the
 * Tasker thread and the version-based upgrade of stored state. Each test starts from
 * TestKit.reset, which clears singletons and signs in as TestKit.ME. The upgrade test calls
 * AppUpgradeHelper.performUpgrade directly through upgradeFrom, which first stores the version
 * being upgraded from.
 */
package me.welretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.joshdholtz.sentry.Sentry;
import com.mastertechsoftware.tasker.DefaultTask;
import com.mastertechsoftware.tasker.Tasker;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.welretor.crashmanager.CrashManager;
import me.welretor.util.AppUpgradeHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3 and 4: the application sets up crash reports and upgrades the stored state at start. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Context mContext = TestKit.app();

    @Before
    public void setUp() throws Exception {
        TestKit.reset();
    }

    @Test
    public void crashReportsCarryTheAppsTags() throws Exception {
        // The set-up runs on the Tasker thread: a task queued after it has run once it is done.
        CountDownLatch done = new CountDownLatch(1);
        Tasker.create().addTask(new DefaultTask() {
            @Override
            public Object run() {
                done.countDown();
                return null;
            }
        }).run();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // By the time the latch has counted down, the DSN from the app's resources has been handed
        // to Sentry.
        assertEquals(mContext.getString(R.string.sentry_dsn), Sentry.getDsn());

        IllegalStateException crash = new IllegalStateException("boom");
        CrashManager.logException(crash);
        List<Sentry.SentryEventBuilder> events = Sentry.getCapturedEvents();
        // Reads the newest captured event, taken to be the crash just logged.
        Sentry.SentryEventBuilder event = events.get(events.size() - 1);
        assertSame(crash, event.mThrowable);
        assertEquals(Sentry.SentryEventBuilder.SentryEventLevel.WARNING, event.mLevel);
        assertEquals(mContext.getString(R.string.api_v2_url), event.mTags.get(CrashManager.COREAPI));
        assertEquals("me.welretor", event.mTags.get(CrashManager.BUNDLE_IDENTIFIER));
        assertEquals("8.2.2.0", event.mRelease);
        assertEquals(TestKit.ME, event.mUser.get("id"));
    }

    @Test
    public void startAfterA8021xVersionLogsOut() {
        // Stores 80215 as the previous version, so the upgrade that onCreate runs must leave the
        // user logged out.
        StateManager.updateAppVersion(mContext, 80215);
        TestKit.app().onCreate();
        assertFalse(StateManager.isLoggedIn(mContext));
    }

    @Test
    public void eachVersionRangeGetsItsUpgradeSteps() throws Exception {
        SharedPreferences oldEvent = mContext.getSharedPreferences("2001", 0);
        // Upgrading from 0, 71800 or 80199 keeps the login and the old event's preferences file,
        // and leaves fetch-all-users off.
        for (int version : new int[] {0, 71800, 80199}) {
            oldEvent.edit().putString("attendee", "kept").commit();
            StateManager.setFetchAllUsers(mContext, false);
            upgradeFrom(version);
            assertTrue(StateManager.isLoggedIn(mContext) && oldEvent.contains("attendee") && !StateManager.getFetchAllUsers(mContext));
        }

        // From 71799, the event preferences are removed only when Event_Config holds an event
        // whose Id names that file. Text that is not an event leaves "2001" in place.
        mContext.getSharedPreferences("STATE", 0).edit().putString("Event_Config", "not an event").commit();
        upgradeFrom(71799);
        assertTrue(oldEvent.contains("attendee"));
        mContext.getSharedPreferences("STATE", 0).edit().putString("Event_Config", "{\"Id\": \"2001\"}").commit();
        upgradeFrom(71799);
        assertFalse(oldEvent.contains("attendee"));

        // Upgrading from 80200 or 80220 keeps the login but switches fetch-all-users on.
        for (int version : new int[] {80200, 80220}) {
            StateManager.setFetchAllUsers(mContext, false);
            upgradeFrom(version);
            assertTrue(StateManager.isLoggedIn(mContext) && StateManager.getFetchAllUsers(mContext));
        }

        for (int version : new int[] {80210, 80219}) {
            // Each case signs in again first, because upgrading from 80210 or 80219 logs the user
            // out.
            TestKit.reset();
            upgradeFrom(version);
            assertFalse(StateManager.isLoggedIn(mContext));
        }
    }

    private void upgradeFrom(int version) {
        StateManager.updateAppVersion(mContext, version);
        AppUpgradeHelper.performUpgrade(mContext);
    }
}
