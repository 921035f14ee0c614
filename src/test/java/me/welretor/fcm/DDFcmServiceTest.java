/*
 * Drives DDFcmService in Robolectric by starting it with an intent and waiting until it stops
 * itself: push intents carry a JSON "payload" extra, and token intents carry Firebase's new-token
 * action and extra. setUp builds the common starting state, which each test then changes to pin
 * down when a push becomes a notification and when a token reaches the server. The common state is
 * a running StubServer, a signed-in account, event 2001, a downloaded config and landing pages not
 * yet presented. Results are read from the shadowed NotificationManager, from
 * NotificationsActivity's cursor rows and from the push registrations the StubServer recorded.
 */
package me.welretor.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.Gson;

import me.welretor.AppTestHelper;
import me.welretor.StateManager;
import me.welretor.TestKit;
import me.welretor.api.network.auth.IdentityCredential;
import me.welretor.api.network.auth.SharedPrefIdentityCrendentialStore;
import me.welretor.ui.AgendaListFragmentActivity;
import me.welretor.ui.NotificationsActivity;
import me.welretor.ui.onboarding.OnboardingFlowActivity;
import me.welretor.util.LandingPagesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Jobs 1 and 2: a push message shows a notification; a new push token is registered. */
@RunWith(RobolectricTestRunner.class)
public class DDFcmServiceTest {
    private final Context mContext = TestKit.app();
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        // TestKit.reset runs after the server starts and before the sign-in and state calls below,
        // so those calls are the state every test starts from.
        mServer = AppTestHelper.startServerKeepingAppState(null);
        TestKit.reset();
        AppTestHelper.signInOnServer("ann@example.com", "ann-pass");
        StateManager.setCurrentEvent(mContext, AppTestHelper.event("2001"));
        StateManager.setConfigDownloaded(mContext, true);
        // With this flag false, a push shows nothing, as the second test proves; the first test
        // opens the onboarding flow before pushing.
        LandingPagesManager.INST.setHaveLandingPagesBeenPresentedToUser(false);
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so this one must be stopped before the next
        // test runs.
        mServer.stop();
    }

    @Test
    public void pushAfterTheEventHomeShowsItsNotification() throws Exception {
        // Opening the onboarding flow is the only step this test adds before pushing, and the push
        // is then shown.
        Robolectric.setupActivity(OnboardingFlowActivity.class);
        push("{\"title\": \"Keynote\", \"body\": \"Starts in 10 minutes in Hall A\", \"route\": \"dd://agenda/\"}");

        // get(0) is safe here only because this is the first push the test delivers.
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Keynote", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starts in 10 minutes in Hall A", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AgendaListFragmentActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // The event's notification list shows each push shown, newest first, and opens its route.
        Thread.sleep(2);
        // The 2 ms sleep above keeps this push strictly later than the Keynote push, so "newest
        // first" deterministically puts it at row 0.
        push("{\"body\": \"Scores are in\", \"route\": \"dd://leaderboard\"}");
        NotificationsActivity list = Robolectric.setupActivity(NotificationsActivity.class);
        ListView rows = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        Cursor newest = (Cursor) rows.getItemAtPosition(0);
        // The expected text joins the row count 2, column 1 (the title, which falls back to
        // "WelreTor" because this payload has none) and column 2 (the body).
        assertEquals("2 WelreTor Scores are in", rows.getCount() + " " + newest.getString(1) + " " + newest.getString(2));
        rows.performItemClick(null, 1, 1);
        assertEquals(AgendaListFragmentActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushesWithoutTextOrBeforeTheLandingPagesShowNothing() {
        // This push is delivered while the landing-page flag is still false, so it must be
        // dropped.
        push("{\"title\": \"Early\", \"body\": \"Before the landing pages\"}");
        LandingPagesManager.INST.setHaveLandingPagesBeenPresentedToUser(true);
        // This intent has neither the messaging action nor a payload extra, yet deliver still
        // waits for the service to stop itself, so ignoring it must still end the service.
        deliver(new Intent().putExtra("other", "no payload"));
        push("{\"title\": \"No text\"}");
        push("not json");
        // One assertion covers all four intents: none of them may leave a notification behind.
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void newTokenReplacesTheRegisteredOne() {
        LandingPagesManager.INST.setHaveLandingPagesBeenPresentedToUser(true);
        newToken("old-token");
        // The server maps a registered token to the signed-in user's id, which is "101" for the
        // account signed in during setUp.
        assertEquals("101", mServer.getPushUser("old-token"));
        newToken("new-token");
        // Registering the new token must also drop the old mapping on the server, not only add a
        // second one.
        assertNull(mServer.getPushUser("old-token"));
        assertEquals("101", mServer.getPushUser("new-token"));
        assertEquals("new-token", StateManager.getPushRegistrationId(mContext));
    }

    @Test
    public void tokenIsRegisteredOnlyWhenSignedInPastTheLandingPagesAndOnSuccess() throws Exception {
        // The stored id is seeded so the second half can show that a refused registration leaves
        // it unchanged.
        StateManager.storePushRegistrationId(mContext, "old-token");
        // The landing pages are still not presented, so no request may be sent.
        newToken("landing-pages-pending");
        LandingPagesManager.INST.setHaveLandingPagesBeenPresentedToUser(true);
        new SharedPrefIdentityCrendentialStore(mContext).clear();
        // Credentials were cleared just above, so there is no access token and no request may be
        // sent.
        newToken("no-access-token");
        AppTestHelper.signInOnServer("ann@example.com", "ann-pass");
        // Signing in again and then clearing shared preferences isolates the logged-out case.
        StateManager.clearSharedPref(mContext, true);
        newToken("logged-out");
        // The POST count is 0, which proves that none of the three blocked cases reached the
        // server.
        assertEquals(0, mServer.countRequests("POST /api/v2/admin/push/register"));

        TestKit.reset();
        StateManager.storePushRegistrationId(mContext, "old-token");
        // A credential with an access token the server does not accept makes the one request below
        // fail.
        new SharedPrefIdentityCrendentialStore(mContext).save(new Gson().fromJson("{\"access_token\": \"revoked\"}", IdentityCredential.class));
        newToken("refused");
        assertEquals(1, mServer.countRequests("POST /api/v2/admin/push/register"));
        // The request was made (count 1) but refused, so the local id stays "old-token"; it is
        // replaced only when registration succeeds.
        assertEquals("old-token", StateManager.getPushRegistrationId(mContext));
    }

    private NotificationManager notifications() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void push(String payload) {
        // The payload travels as a plain string extra, so non-JSON text can be delivered too.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("payload", payload));
    }

    private void newToken(String token) {
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, token));
    }

    /** Plays the push service: starts DDFcmService with the intent and waits until it has handled it. */
    private void deliver(Intent intent) {
        // Creates the service and sends one start command (flags 0, start id 1) carrying the given
        // intent.
        DDFcmService service = Robolectric.buildService(DDFcmService.class, intent).create().startCommand(0, 1).get();
        // Waiting for the service to stop itself means any background handling has finished before
        // the caller asserts.
        AppTestHelper.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }
}
