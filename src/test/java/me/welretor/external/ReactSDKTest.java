/*
 * Opens the cards React extension the way the app does and drives the ReactSDK native module
 * against real app state. setUp starts the local server, signs in and runs ConfigDownloadActivity
 * for event 2001 until it finishes, so the config and the bundle are on disk. It then builds the
 * extension's intent through RouteHelper, starts ReactPluginFragmentActivity, and takes the
 * ReactRootView from its fragment and the module from its instance manager. Started activities are
 * cleared at the end of setUp so each test sees only its own launches. The test object also acts
 * as an EventBus subscriber for landing-page events.
 */
package me.welretor.external;

import static me.welretor.AppTestHelper.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.facebook.react.ReactRootView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import de.greenrobot.event.EventBus;
import me.welretor.AppTestHelper;
import me.welretor.R;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.db.dao.DDProvider;
import me.welretor.events.DismissLandingPageEvent;
import me.welretor.reactsdk.ReactSDK;
import me.welretor.reactsdk.ReactUtils;
import me.welretor.ui.onboarding.ConfigDownloadActivity;
import me.welretor.ui.phone.ReactPluginFragmentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/** Job 8: a React extension opens on the engine stand-in, and each bridge method works against the app's state. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestHelper.Jobs.class)
public class ReactSDKTest {
    private final Application mContext = RuntimeEnvironment.getApplication();
    private final List<Object> mPosted = new ArrayList<>();
    private StubServer mServer;
    private ReactRootView mRoot;
    private ReactSDK mSdk;

    @Before
    public void setUp() throws Exception {
        mServer = AppTestHelper.startServer(null);
        AppTestHelper.signIn("ann@example.com", "ann-pass");
        Intent download = new Intent(mContext, ConfigDownloadActivity.class).putExtra(ConfigDownloadActivity.EVENT, AppTestHelper.event("2001"));
        Activity downloading = Robolectric.buildActivity(ConfigDownloadActivity.class, download).setup().get();
        // The download activity finishes when its work is done, and waitFor polls isFinishing
        // until then.
        waitFor(downloading::isFinishing);

        Intent intent = RouteHelper.getIntentFromRoute("dd://extensions/cards?view=list", mContext, null);
        FragmentActivity activity = Robolectric.buildActivity(ReactPluginFragmentActivity.class, intent).setup().get();
        // The fragment in root_container has the ReactRootView as its view.
        mRoot = (ReactRootView) activity.getSupportFragmentManager().findFragmentById(R.id.root_container).getView();
        mSdk = mRoot.getReactInstanceManager().getNativeModule(ReactSDK.class);
        shadowOf(mContext).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * EventBus finds this handler by its onEvent name and parameter type once the test registers
     * itself.
     */
    public void onEvent(DismissLandingPageEvent event) {
        mPosted.add(event);
    }

    @Test
    public void extensionOpensWithItsPropsAndReadsTheAppsState() throws Exception {
        assertEquals("cards list", mRoot.getJSModuleName() + " " + mRoot.getAppProperties().getString("view"));
        // The bundle path must name a real file written by the config download.
        assertTrue(new java.io.File(mRoot.getReactInstanceManager().getJSBundleFile()).isFile());

        assertEquals("101 Ann Archer [7]", mSdk.getCurrentUser().getString("UserId") + " " + mSdk.getCurrentUser().getString("FirstName")
                + " " + mSdk.getCurrentUser().getString("LastName") + " " + mSdk.getCurrentUser().getJSONArray("UserGroups"));
        JSONObject event = mSdk.getCurrentEvent();
        assertEquals("2001 Retail Expo 2040 retail-expo", event.getString("EventId") + " " + event.getString("Name") + " " + event.getString("BundleId"));
        assertEquals("http://127.0.0.1:38080/api/v2/", mSdk.getApiRootUrl());
        assertTrue(new JSONObject(mSdk.getConfigSetting()).getJSONArray("Grid").length() > 0);
        assertEquals("#1E88E5", mSdk.getPrimaryColor());

        // canOpenURL is false for a route that only leads to the error screen.
        assertTrue(mSdk.canOpenURL("dd://item/503"));
        assertFalse(mSdk.canOpenURL("dd://nowhere"));
        mSdk.openURL("dd://item/503");
        Intent opened = shadowOf(mContext).getNextStartedActivity();
        // Opened from the module, the item route gets NEW_TASK and EXCLUDE_FROM_RECENTS as its
        // only flags.
        assertEquals("503 " + (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS),
                opened.getStringExtra("item_id") + " " + opened.getFlags());

        ContentValues x = new ContentValues();
        x.put("booth_x", 1234.5678);
        // A fractional coordinate is written first to check that queryLocal returns it as a full
        // number without rounding.
        mContext.getContentResolver().update(DDProvider.contentUri("booth"), x, "booth_id = ?", new String[] {"W1"});
        // The last three arguments are order, offset and limit: level L1 sorted descending with
        // limit 1 yields W1, and offset 1 with limit 1 over all booths sorted by id yields B2.
        assertEquals("[{\"booth_id\":\"W1\",\"booth_x\":1234.5678}]",
                mSdk.queryLocal("booth", new String[] {"booth_id", "booth_x"}, "booth_level_id = ?", new String[] {"L1"}, "booth_id DESC", 0, 1).toString());
        assertEquals("[{\"booth_id\":\"B2\"}]", mSdk.queryLocal("booth", new String[] {"booth_id"}, null, null, "booth_id", 1, 1).toString());
        // Timestamps come back as JSON numbers.
        assertEquals("[{\"showup_created\":1714557600000}]", mSdk.queryLocal("showup", new String[] {"showup_created"}, null, null, "_id", 0, 1).toString());

        // The props are supplied through a lambda, and the module logs the action with its props
        // under the Metrics tag.
        mSdk.logUserAction("openBooth", () -> new HashMap<>(Collections.singletonMap("booth", "b2")));
        assertTrue(ShadowLog.getLogsForTag("Metrics").stream().anyMatch(log -> log.msg.contains("openBooth") && log.msg.contains("b2")));
        EventBus.getDefault().register(this);
        // Registration wraps only this call and the assertion comes after unregistering, so the
        // event must be delivered during the post itself.
        mSdk.dismissLandingPage(true);
        EventBus.getDefault().unregister(this);
        assertEquals("[DismissLandingPageEvent(isPermanent=true)]", mPosted.toString());
    }

    @Test
    public void tokenRefreshDataSyncAndLogoutGoThroughTheServers() {
        // The token is checked against the server's active set, and a refresh must return a
        // different token that is also active.
        String token = mSdk.requestAccessToken();
        assertTrue(mServer.isTokenActive(token));
        String refreshed = mSdk.refreshAccessToken();
        assertNotEquals(token, refreshed);
        assertTrue(mServer.isTokenActive(refreshed));

        List<String> sync = new ArrayList<>();
        // The callback records which path ran, and the test waits until one of them has.
        mSdk.triggerDataSync(new ReactUtils.DataSyncCallback() {
            public void onFinished() { sync.add("finished"); }
            public void onError() { sync.add("error"); }
        });
        waitFor(() -> !sync.isEmpty());
        assertEquals("[finished]", sync.toString());

        // Logging out signs out on the server, which deactivates the refreshed token, and restarts
        // onboarding as a new, cleared task.
        mSdk.logOut();
        waitFor(() -> shadowOf(mContext).peekNextStartedActivity() != null);
        Intent onboarding = shadowOf(mContext).getNextStartedActivity();
        assertEquals(".ui.onboarding.OnboardingFlowActivity " + (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                onboarding.getComponent().getShortClassName() + " " + onboarding.getFlags());
        assertEquals(1, mServer.countRequests("POST /api/v2/admin/auth/logout"));
        assertFalse(mServer.isTokenActive(refreshed));
    }
}
