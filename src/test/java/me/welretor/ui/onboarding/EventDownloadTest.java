/*
 * Exercises ConfigDownloadActivity, which downloads a chosen event and caches it: the user's link
 * to the event, the configuration, assets, database content, services and background jobs. It also
 * covers the update path for the same event, the failure and missing-part branches, and switching
 * to another event. Every test starts a stub server and signs in first. download launches the
 * activity with the event and the previously selected one, waits for it to finish and returns its
 * result code. gridTitles, count and jobs read back the cached configuration, table sizes and
 * queued jobs, the last from AppTestHelper.JOBS under the Jobs shadow installed by the class.
 */
package me.welretor.ui.onboarding;

import static me.welretor.AppTestHelper.event;
import static me.welretor.AppTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.welretor.AppTestHelper;
import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.db.dao.DataBaseHelper;
import me.welretor.events.EventSelectedEvent;
import me.welretor.ibeacon.BeaconService;
import me.welretor.model.Admin;
import me.welretor.model.Grid;
import me.welretor.model.ListConfig;
import me.welretor.ui.MapsActivity;
import me.welretor.ui.NotificationsActivity;
import me.welretor.ui.exhibitor.ExhibitorListFragment;
import me.welretor.ui.phone.ItemsWithDescriptionFragmentActivity;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.views.CursorSectionAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.greenrobot.event.EventBus;
import stubserver.StubServer;

/** Jobs 3, 4 and 5: the event download chain, its failure and update branches, switching events. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestHelper.Jobs.class)
public class EventDownloadTest {
    /**
     * Prefix of the admin API paths whose requests are counted on the stub server.
     */
    private static final String API = "/api/v2/admin/";
    private StubServer mServer;
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Collects EventSelectedEvent posts, but only while this test is registered on the bus.
     */
    private final List<EventSelectedEvent> mPosted = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // null leaves the fixture data unmodified; two tests restart the server with a modifier
        // instead.
        mServer = AppTestHelper.startServer(null);
        // Every download below runs as this signed-in user.
        AppTestHelper.signIn("ann@example.com", "ann-pass");
    }

    @After
    public void tearDown() {
        // Tests that replace mServer stop the old one themselves, so only the latest server is
        // stopped here.
        mServer.stop();
    }

    @Test
    public void downloadsTheEventAndTheHomeListsItsGrid() {
        // First download of the event, with no previously selected event.
        assertEquals(Activity.RESULT_OK, download(event("2001"), null));
        // The server has linked user "101" to event "2001".
        assertEquals("2001", mServer.getLinkedEvent("101"));
        assertEquals("101", StateManager.getUserId(mContext));
        // Grid titles come from the downloaded configuration, in its order.
        assertEquals("[Activity, Notifications, Agenda, Exhibitors, More, Venue map, Event website]", gridTitles());
        assertEquals("#1E88E5", StateManager.getPrimaryColor(mContext));
        assertTrue(StateManager.isAssetsDownloaded(mContext));
        // The asset package is unpacked into the assets directory.
        assertTrue(new File(CloudConfigFileManager.getAssetsDir(mContext), "images/hall-a.txt").isFile());
        // The datasync content fills the database tables.
        assertEquals(4, count("booth"));
        assertEquals(1, count("showup"));
        // The agenda alarm job is queued for creation.
        assertTrue(jobs().contains("AgendaAlarmService CREATE"));
        assertEquals(1, new File(mContext.getFilesDir(), "react").list().length);
        // The beacon service is started as part of the download.
        assertEquals(BeaconService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // These steps finish in the background after the result is set, so the test polls for the
        // user rows, the bundled flag, exactly one exhibitor datasync request and the push
        // registration tied to user "101".
        waitFor(() -> count("user") == 3 && StateManager.isBundledApp(mContext) && mServer.countRequests("GET /exhibitor/api/datasync") == 1
                && "101".equals(mServer.getPushUser(StateManager.getPushRegistrationId(mContext))));

        // The home screen now shows the event's grid instead of the sign-in form.
        OnboardingFlowActivity home = Robolectric.setupActivity(OnboardingFlowActivity.class);
        ListView grid = home.findViewById(R.id.onboarding_grid_list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            shown.add(String.valueOf(grid.getAdapter().getItem(i)));
        }
        // The home lists the entries up to More, which lists the rest and opens them as the home does.
        assertEquals("[Activity, Notifications, Agenda, Exhibitors, More]", shown.toString());
        // Position 1 is Notifications, so its activity opens directly.
        grid.performItemClick(null, 1, 1);
        assertEquals(NotificationsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Position 4 is More, which opens the overflow menu with the remaining entries.
        grid.performItemClick(null, 4, 4);
        MoreMenuActivity more = Robolectric.buildActivity(MoreMenuActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView overflow = (ListView) ((ViewGroup) more.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Venue map Event website", overflow.getItemAtPosition(0) + " " + overflow.getItemAtPosition(1));
        // Venue map at overflow position 0 opens the maps screen, just as a home entry would.
        overflow.performItemClick(null, 0, 0);
        assertEquals(MapsActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());

        // The exhibitor list shows the event's content as the download cached it.
        ListConfig config = new ListConfig();
        // List "300" is the exhibitor list whose rows are checked below.
        config.setId("300");
        FragmentActivity list = Robolectric.buildActivity(ItemsWithDescriptionFragmentActivity.class,
                ItemsWithDescriptionFragmentActivity.createIntent(mContext, config, null)).setup().get();
        CursorSectionAdapter adapter = ((ExhibitorListFragment) list.getSupportFragmentManager().findFragmentById(R.id.root_container)).getAdapter();
        // The adapter's cursor loads asynchronously.
        waitFor(() -> adapter.getCursor() != null);
        List<String> exhibitors = new ArrayList<>();
        // The loop stops when moveToPosition fails past the last row. Columns 4, 25 and the last
        // column hold the values compared below as name, booth and joined category names.
        for (Cursor c = adapter.getCursor(); c.moveToPosition(exhibitors.size()); ) {
            exhibitors.add(c.getString(4) + "|" + c.getString(25) + "|" + c.getString(c.getColumnCount() - 1));
        }
        assertEquals("[Acme Booths|A1|Hardware, Baker Labs|B2|Software, Chen Retail|C3|Hardware, Software]", exhibitors.toString());
        List<Long> rows = new ArrayList<>();
        // Row counts per table, compared as one ordered list.
        for (String table : new String[]{"list", "filter_reference", "user_exhibitor_mapping", "item_file", "file", "item_relationship", "user_groups"}) {
            rows.add(count(table));
        }
        assertEquals("[3, 4, 1, 2, 2, 1, 2]", rows.toString());
    }

    @Test
    public void sameEventAgainOnlyUpdates() {
        download(event("2001"), null);
        // Passing the current config as the previous event makes this a same-event download.
        assertEquals(Activity.RESULT_OK, download(event("2001"), EventConfigManager.getInstance(mContext).getEventConfig()));
        // Each count stays at 1 across two downloads, so the update skips linking, the event fetch
        // and datasync.
        assertEquals(1, mServer.countRequests("POST " + API + "applications/2001/link"));
        assertEquals(1, mServer.countRequests("GET " + API + "applications/2001"));
        assertEquals(1, mServer.countRequests("GET " + API + "datasync"));
        assertEquals(4, count("booth"));
        // Only the bundle is fetched again, in the background, giving 2 requests in total.
        waitFor(() -> mServer.countRequests("GET " + API + "bundles/retail-expo") == 2);
    }

    @Test
    public void failingStepReturnsToOnboardingWithTheEventCleared() {
        // Event "2002" fails part-way, so the result is canceled and onboarding is started again.
        assertEquals(Activity.RESULT_CANCELED, download(event("2002"), null));
        assertEquals(OnboardingFlowActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The failed event leaves no config behind and is not marked downloaded.
        assertNull(EventConfigManager.getInstance(mContext).getEventConfig());
        assertFalse(StateManager.isConfigDownloaded(mContext));
        // The chain stops before the settings request is ever made.
        assertEquals(0, mServer.countRequests("GET " + API + "users/current/settings"));
    }

    @Test
    public void assetPackageErrorStillFinishesTheDownload() throws Exception {
        mServer.stop();
        // Restarts the server with the first event's Assets removed.
        mServer = AppTestHelper.startServer(data -> data.getAsJsonArray("events").get(0).getAsJsonObject().remove("Assets"));
        // The user is cleared and signed in again against the new server.
        StateManager.setGlobalUser(mContext, null);
        AppTestHelper.signIn("ann@example.com", "ann-pass");
        assertEquals(Activity.RESULT_OK, download(event("2001"), null));
        assertTrue(StateManager.isConfigDownloaded(mContext));
        // The config still counts as downloaded while the assets do not, and the booths are still
        // filled.
        assertFalse(StateManager.isAssetsDownloaded(mContext));
        assertEquals(4, count("booth"));
    }

    @Test
    public void eventWithoutConfigurationStillFinishesTheDownload() throws Exception {
        mServer.stop();
        // Same restart, this time without the event's Configuration.
        mServer = AppTestHelper.startServer(data -> data.getAsJsonArray("events").get(0).getAsJsonObject().remove("Configuration"));
        StateManager.setGlobalUser(mContext, null);
        AppTestHelper.signIn("ann@example.com", "ann-pass");
        assertEquals(Activity.RESULT_OK, download(event("2001"), null));
        // The result is still OK, but the config is not marked downloaded.
        assertFalse(StateManager.isConfigDownloaded(mContext));
    }

    @Test
    public void switchingEventsCleansUpThePreviousOne() {
        download(event("2001"), null);
        // Sets up state that switching must clear: a LinkedIn token and an "RKStorage" database.
        StateManager.saveLinkedInAccessToken(mContext, "linkedin-token");
        mContext.openOrCreateDatabase("RKStorage", 0, null).close();
        // Registered only around the click, so the picker's post is the only one recorded.
        EventBus.getDefault().register(this);
        SignInEventPickerActivity picker = Robolectric.setupActivity(SignInEventPickerActivity.class);
        ListView list = picker.findViewById(R.id.signin_event_list);
        waitFor(() -> list.getAdapter() != null);
        // Row 4 is the prior event "2000"; clicking it selects a different event than the one
        // downloaded.
        list.getAdapter().getView(4, null, list).performClick();
        EventBus.getDefault().unregister(this);
        assertEquals("[EventSelectedEvent(selectedEventId=2000, hasEventChanged=true)]", mPosted.toString());

        Intent intent = shadowOf(picker).getNextStartedActivity();
        // Replays the download with the picker's own extras, so the previous event is "2001".
        assertEquals(Activity.RESULT_OK, download((Admin) intent.getSerializableExtra(ConfigDownloadActivity.EVENT),
                (Admin) intent.getSerializableExtra(ConfigDownloadActivity.PREVIOUSLY_SELECTED_EVENT)));
        // Switching deletes the RKStorage database, revokes LinkedIn, unregisters push and relinks
        // the user to "2000".
        assertFalse(mContext.getDatabasePath("RKStorage").exists());
        assertEquals(1, mServer.countRequests("DELETE " + API + "users/current/oauth/linkedin"));
        assertEquals(1, mServer.countRequests("POST " + API + "push/unregister"));
        assertEquals("2000", mServer.getLinkedEvent("101"));
        // The new event's grid has no Exhibitors entry, and its booth table is empty.
        assertEquals("[Activity, Notifications, Agenda, More]", gridTitles());
        assertEquals(0, count("booth"));
        // The agenda alarm job is cancelled for the old event.
        assertTrue(jobs().contains("AgendaAlarmService CANCEL"));
    }

    /**
     * EventBus delivers posts to public onEvent methods by parameter type.
     */
    public void onEvent(EventSelectedEvent event) {
        mPosted.add(event);
    }

    /** Runs ConfigDownloadActivity as the picker starts it, until it finishes; its result code. */
    private int download(Admin event, Admin previous) {
        Intent intent = new Intent(mContext, ConfigDownloadActivity.class)
                .putExtra(ConfigDownloadActivity.EVENT, event).putExtra(ConfigDownloadActivity.PREVIOUSLY_SELECTED_EVENT, previous);
        Activity activity = Robolectric.buildActivity(ConfigDownloadActivity.class, intent).setup().get();
        // The download runs asynchronously, so the test polls until the activity finishes itself.
        waitFor(activity::isFinishing);
        return shadowOf(activity).getResultCode();
    }

    private String gridTitles() {
        List<String> titles = new ArrayList<>();
        // Called only after a download has stored a config; it would throw if none exists.
        for (Grid grid : EventConfigManager.getInstance(mContext).getEventConfig().getConfiguration().getGrid()) {
            titles.add(grid.getTitle());
        }
        return titles.toString();
    }

    private long count(String table) {
        return DatabaseUtils.queryNumEntries(DataBaseHelper.getInstance(mContext).getReadableDatabase(), table);
    }

    /** The queued jobs as "Service ACTION". */
    private List<String> jobs() {
        List<String> jobs = new ArrayList<>();
        for (Intent job : AppTestHelper.JOBS) {
            String name = job.getComponent().getClassName();
            // The simple class name followed by the intent action, e.g. "AgendaAlarmService
            // CREATE".
            jobs.add(name.substring(name.lastIndexOf('.') + 1) + " " + job.getAction());
        }
        return jobs;
    }
}
