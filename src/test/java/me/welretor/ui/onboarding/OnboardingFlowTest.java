/*
 * Covers the onboarding entry points. The sign-in form validates input locally, checks credentials
 * against the stub server, stores the user and token, then opens the event picker. The picker
 * lists current and prior events under headers, marks the current event, logs a metric, lets only
 * one pick start a download and offers logout once the user context is initialized. Logout from
 * the picker ends the server session, clears local credentials and returns a result that sends the
 * home screen back to sign-in. A fresh stub server runs for each test.
 */
package me.welretor.ui.onboarding;

import static me.welretor.AppTestHelper.event;
import static me.welretor.AppTestHelper.submitSignIn;
import static me.welretor.AppTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.AppTestHelper;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.network.auth.SharedPrefIdentityCrendentialStore;
import me.welretor.cache.UserContextCacheImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/** Jobs 1, 2, 6 and 8: the sign-in form, the event picker, logout from the picker, their metrics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestHelper.Jobs.class)
public class OnboardingFlowTest {
    private StubServer mServer;
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Tests that need a signed-in user sign in themselves after this.
        mServer = AppTestHelper.startServer(null);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void signInRefusesBlankAndWrongPasswordThenOpensThePicker() {
        OnboardingFlowActivity activity = Robolectric.setupActivity(OnboardingFlowActivity.class);
        TextView error = activity.findViewById(R.id.onboarding_error);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.onboarding_sign_in_form).getVisibility());

        // A whitespace-only password is rejected as missing before any wait, so the check is
        // synchronous.
        submitSignIn(activity, "ann@example.com", " ");
        assertEquals(activity.getString(R.string.sign_in_missing_fields), error.getText().toString());
        submitSignIn(activity, "ann@example.com", "wrong");
        // A wrong password is refused by the server, so the error text appears asynchronously.
        waitFor(() -> error.getText().toString().equals(activity.getString(R.string.sign_in_wrong_credentials)));
        // A refused sign-in stores no user and starts no activity.
        assertNull(StateManager.getGlobalUser(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        submitSignIn(activity, "ann@example.com", "ann-pass");
        waitFor(() -> StateManager.getGlobalUser(activity) != null);
        assertEquals("101", StateManager.getGlobalUser(activity).getId());
        // The stored access token is one the server still treats as active.
        assertTrue(mServer.isTokenActive(new SharedPrefIdentityCrendentialStore(activity).get().getAccessToken()));
        assertEquals(SignInEventPickerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickerListsCurrentAndPriorEventsAndPicksOneAtATime() {
        AppTestHelper.signIn("ann@example.com", "ann-pass");
        // Marks "2000" as current so its row shows the indicator.
        StateManager.setCurrentEvent(mContext, event("2000"));
        SignInEventPickerActivity picker = Robolectric.setupActivity(SignInEventPickerActivity.class);
        ListView list = picker.findViewById(R.id.signin_event_list);
        waitFor(() -> list.getAdapter() != null);

        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        List<View> views = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            views.add(row);
            // Section headers are bare TextViews, while event rows hold their name in a child
            // view.
            rows.add(row instanceof TextView ? ((TextView) row).getText().toString()
                    : ((TextView) row.findViewById(R.id.signin_event_name)).getText().toString());
        }
        // Current events come first, then a row with empty name text, then the prior-events
        // section.
        assertEquals("[Current events, Retail Expo 2040, , Prior events, Retail Expo 2023]", rows.toString());
        // Header rows have no click listener.
        assertFalse(views.get(0).hasOnClickListeners());
        assertEquals(View.INVISIBLE, views.get(1).findViewById(R.id.signin_current_event_indicator_view).getVisibility());
        // The indicator is visible only on the current event's row, at position 4.
        assertEquals(View.VISIBLE, views.get(4).findViewById(R.id.signin_current_event_indicator_view).getVisibility());
        assertTrue(ShadowLog.getLogsForTag("Metrics").stream().anyMatch(log -> log.msg.contains("\"eventPicker\"")));

        views.get(1).performClick();
        // The second click starts nothing: only the first pick's download is queued.
        views.get(4).performClick();
        Intent download = shadowOf(picker).getNextStartedActivity();
        assertEquals(ConfigDownloadActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("2001", ((me.welretor.model.Admin) download.getSerializableExtra(ConfigDownloadActivity.EVENT)).getId());
        assertNull(shadowOf(picker).getNextStartedActivity());

        // Without an initialized user context the menu offers add but not logout.
        MenuBuilder menu = new MenuBuilder(picker);
        picker.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.menu_add));
        assertNull(menu.findItem(R.id.menu_logout));
        // Initializing the user context makes logout appear in a freshly built menu.
        UserContextCacheImpl.getInstance().initialize("101", null);
        menu = new MenuBuilder(picker);
        picker.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.menu_logout));
    }

    @Test
    public void logoutFromThePickerEndsTheSessionAndShowsSignIn() {
        AppTestHelper.signIn("ann@example.com", "ann-pass");
        String token = new SharedPrefIdentityCrendentialStore(mContext).get().getAccessToken();
        UserContextCacheImpl.getInstance().initialize("101", null);
        // With a signed-in user, the home screen starts the picker at once, and its intent is
        // captured.
        ActivityController<OnboardingFlowActivity> home = Robolectric.buildActivity(OnboardingFlowActivity.class).setup();
        Intent pickerIntent = shadowOf(home.get()).getNextStartedActivity();
        // Home is paused, as it would be behind the picker.
        home.pause();
        SignInEventPickerActivity picker = Robolectric.buildActivity(SignInEventPickerActivity.class, pickerIntent).setup().get();

        shadowOf(picker).clickMenuItem(R.id.menu_logout);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(picker::isFinishing);

        // The picker finishes with RESULT_OK after the server logout request and the token
        // revocation.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(1, mServer.countRequests("POST /api/v2/admin/auth/logout"));
        assertFalse(mServer.isTokenActive(token));
        // Both the global user and the stored token are cleared locally.
        assertNull(StateManager.getGlobalUser(mContext));
        assertNull(new SharedPrefIdentityCrendentialStore(mContext).get().getAccessToken());
        // Delivering the picker's result to home and resuming it shows the sign-in form again.
        shadowOf(home.get()).receiveResult(pickerIntent, Activity.RESULT_OK, null);
        home.resume();
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.onboarding_sign_in_form).getVisibility());
    }
}
