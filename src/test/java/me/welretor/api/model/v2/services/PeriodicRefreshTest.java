/*
 * Exercises ApiTimer, which records a sync time for each API in the SYNC_TIME shared preferences
 * under the TimedApi's name and answers whether that API's interval has passed, together with two
 * fetchers that consult it. setUp starts the local server, signs in and links the user to event
 * 2001, stores the returned user as logged in and waits until that is visible. Tests then either
 * write backdated times straight into those preferences or count server requests to see whether a
 * refresh ran.
 */
package me.welretor.api.model.v2.services;

import static me.welretor.AppTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;

import java.util.List;

import me.welretor.AppTestHelper;
import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.db.dao.DataBaseHelper;
import me.welretor.model.User;
import me.welretor.ui.onboarding.OnboardingFlowActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Job 7: the periodic refreshes run only when their ApiTimer interval has passed. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicRefreshTest {
    private StubServer mServer;
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        mServer = AppTestHelper.startServer(null);
        AppTestHelper.signIn("ann@example.com", "ann-pass");
        // The first user in the response becomes the logged-in user, together with its password
        // token.
        ServerApi.linkUser("2001", new NetworkRequestCallBack<List<User>>() {
            @Override
            protected void handleResponse(ApiResponse<List<User>> response) {
                User user = response.getValue().get(0);
                WelreTorApplication.getInstance().setLoggedIn(user, user.getPasswordToken());
            }
        });
        waitFor(() -> StateManager.isLoggedIn(mContext));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void intervalsDecideWhenASyncIsDue() {
        // An API that has never been marked is due, and mark stores the current time, so the same
        // API is not due right afterwards.
        assertTrue(ApiTimer.shouldUpdate(ApiTimer.TimedApi.DATA_DUMP));
        ApiTimer.mark(ApiTimer.TimedApi.DATA_DUMP);
        assertFalse(ApiTimer.shouldUpdate(ApiTimer.TimedApi.DATA_DUMP));
        long now = System.currentTimeMillis();
        // Writing the preferences directly backdates the marks: DATA_DUMP at 19 minutes ago is
        // still not due, so its interval is longer than that, while USER_DUMP at 6 minutes ago is
        // due.
        mContext.getSharedPreferences("SYNC_TIME", 0).edit()
                .putLong("DATA_DUMP", now - 19 * 60000).putLong("USER_DUMP", now - 6 * 60000).apply();
        assertFalse(ApiTimer.shouldUpdate(ApiTimer.TimedApi.DATA_DUMP));
        assertTrue(ApiTimer.shouldUpdate(ApiTimer.TimedApi.USER_DUMP));
    }

    @Test
    public void usersOfTheEventAreFetchedOnlyWhenDue() {
        UsersInAppFetcher.fetchDump();
        // The fetch is asynchronous and counts as finished once USER_LIST has been marked.
        waitFor(() -> !ApiTimer.shouldUpdate(ApiTimer.TimedApi.USER_LIST));
        // A finished fetch clears the fetch-all-users flag and stores the three users the server
        // returns.
        assertFalse(StateManager.getFetchAllUsers(mContext));
        assertEquals(3, DatabaseUtils.queryNumEntries(DataBaseHelper.getInstance(mContext).getReadableDatabase(), "user"));
        UsersInAppFetcher.fetchDump();
        // The second call falls inside the interval, so the server still counts a single user-list
        // request.
        assertEquals(1, mServer.countRequests("GET /api/v2/admin/userlist"));
    }

    @Test
    public void eventHomeRefreshesTheCurrentUserOnlyWhenDue() {
        // This user holds only an id, so the full profile must come from the server.
        User bare = new User();
        bare.setId("101");
        StateManager.setLoggedIn(mContext, bare, "pt-101");
        StateManager.setCurrentEvent(mContext, AppTestHelper.event("2001"));
        StateManager.setConfigDownloaded(mContext, true);
        ActivityController<OnboardingFlowActivity> home = Robolectric.buildActivity(OnboardingFlowActivity.class).setup();
        // Opening the home screen refreshes the current user, and the token stored with the bare
        // user survives that refresh.
        waitFor(() -> "Ann".equals(StateManager.getUser(mContext).getFirstName()));
        assertEquals("pt-101", StateManager.getPasswordToken(mContext));
        // Pausing and resuming inside the interval must not send another request.
        home.pause().resume();
        assertEquals(1, mServer.countRequests("GET /api/v2/admin/users/101"));
        // Backdating UPDATE_CURRENT_USER by 31 minutes makes the next resume due, and the request
        // count reaches two.
        mContext.getSharedPreferences("SYNC_TIME", 0).edit()
                .putLong("UPDATE_CURRENT_USER", System.currentTimeMillis() - 31 * 60000).apply();
        home.pause().resume();
        waitFor(() -> mServer.countRequests("GET /api/v2/admin/users/101") == 2);
    }
}
