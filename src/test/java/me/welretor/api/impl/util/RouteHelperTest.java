/*
 * Checks RouteHelper in two ways. parse turns a route string into a short text of its Route model
 * so cases can be compared in a table. open builds the Intent for a route, checks the target's
 * simple class name, confirms the target is declared and starts it under Robolectric. setUp gives
 * every test the same current event, whose grid is the sample rows plus five extra rows, and
 * clears RouteHelper's cached suggested-title map so the extra rows' titles are used. The
 * home-screen test clicks those grid rows in order, and the last test checks that building the
 * leave-event intent wipes the stored event state.
 */
package me.welretor.api.impl.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;
import java.util.TreeMap;

import me.welretor.AppTestHelper;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.TestKit;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.dao.DataBaseHelper;
import me.welretor.db.dao.DDProvider;
import me.welretor.model.Admin;
import me.welretor.model.Grid;
import me.welretor.model.Route;
import me.welretor.reactsdk.model.ReactExtension;
import me.welretor.ui.MicroAppFragmentActivity;
import me.welretor.ui.onboarding.OnboardingFlowActivity;
import me.welretor.util.CloudConfigFileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.Gson;

/** Job 1 (routes from the event home, every route shape and target) and job 2 (leaving the event). */
@RunWith(RobolectricTestRunner.class)
public class RouteHelperTest {
    /**
     * A web URL on this template path is parsed as DIGITAL_ATTENDEE_BADGE with its query kept, so
     * u=101 appears among the route's query parameters.
     */
    private static final String BADGE = "https://badges.example/Templates/EventBadge.aspx?u=101";
    /**
     * An unclosed JSON fragment: each use must be followed by closing braces or by more
     * properties, and the single quotes become double quotes before Gson parses the array.
     */
    private static final String WEB = "'MicroAppsProperty': {'MicroApps': 'WEB'";
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestKit.reset();
        // The sample supplies the grid rows the home-screen test expects at indexes 0 to 4, so the
        // five rows added below sit at indexes 5 to 9.
        Admin event = AppTestHelper.sampleEvent(0);
        // After the sample's rows: a React extension, a web row of each kind, a row nothing can open.
        Collections.addAll(event.getConfiguration().getGrid(), new Gson().fromJson(("[{'Title': 'Cards', 'Url': {'Android': "
                + "'dd://extensions/cards?view=list'}}, {'Url': {'Android': '" + BADGE + "'}, " + WEB + "}}, {'Url': {'Android': "
                + "'http://127.0.0.1:38080/p.js#plugin'}, " + WEB + "}}, {'Url': {'Android': 'https://example.com/'}, " + WEB
                + ", 'QueryParameters': {'jssdk': 'true', 'url': 'https://example.com/sdk'}}}, {'Url': {'Android': "
                + "'dd://web?url=https://example.com/&externalBrowser=true'}}]").replace('\'', '"'), Grid[].class));
        // The event is stored only after its grid has been extended, so the added rows are part of
        // the current event that routes and the home screen read.
        StateManager.setCurrentEvent(mContext, event);
        StateManager.setConfigDownloaded(mContext, true);
        Field titles = RouteHelper.class.getDeclaredField("sReactExtensionSuggestedTitleMap");
        titles.setAccessible(true);
        // Without this reset the map could still hold titles from an earlier grid, and the
        // extension would not get the suggestedTitle Cards asserted in the route test.
        titles.set(null, null); // built once per class loader
    }

    private static String parse(String route) {
        Route r = RouteHelper.getRouteModelFromRoute(route);
        return (r.getType() + " item=" + r.getItemId() + " survey=" + r.getSurveyId() + " room=" + r.getRoomId() + " meeting="
                + r.getMeetingId() + " " + new TreeMap<>(r.getQueryParameters())).replaceAll(" \\w+=null", "");
    }

    @Test
    public void parsesEveryRouteShape() {
        // Each pair is a route and its expected parse. Empty and null routes both give ERROR, and
        // an unknown host still keeps its item id. A survey item of 0 is simply dropped, but a
        // survey id of 0 or a non-numeric item turns the whole route into ERROR. Other schemes
        // such as tt or mailto are errors.
        String[][] cases = {
                {"", "ERROR {}"}, {null, "ERROR {}"}, {"dd://item/503", "ITEM item=503 {}"},
                {"dd://activityfeed/", "ACTIVITY_FEED {}"}, {"dd://leave_event", "LEAVE_EVENT {}"},
                {"dd://nowhere/1", "ERROR item=1 {}"}, {"dd://survey/77/503", "SURVEY item=503 survey=77 {}"},
                {"dd://survey/77/0", "SURVEY survey=77 {}"}, {"dd://survey/0/503", "ERROR {}"},
                {"dd://survey/77/v2", "ERROR {}"}, {"dd://channels/12", "CHANNELS room=12 {}"},
                {"dd://channels", "CHANNELS {}"}, {"dd://meetings/m1", "MEETINGS meeting=m1 {}"},
                {"dd://extensions/cards?view=list", "REACT item=cards {view=list}"},
                {"dd://web?url=http://127.0.0.1/a&jssdk=true", "DD_WEB {jssdk=true, url=http://127.0.0.1/a}"},
                {"https://example.com/a", "WEB item=https://example.com/a {}"},
                {"http://127.0.0.1:38080/p.js#plugin", "REACT item=http://127.0.0.1:38080/p.js#plugin {}"},
                {BADGE, "DIGITAL_ATTENDEE_BADGE item=" + BADGE + " {u=101}"}, {"tt://item/1", "ERROR {}"},
                {"mailto:ann@example.com", "ERROR {}"},
        };
        for (String[] c : cases) {
            // The route is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], c[1], parse(c[0]));
        }
    }

    private Intent open(String route, String expectedScreen) throws Exception {
        // The third argument is an activity id; the survey case below shows it coming back as the
        // activity_id extra.
        Intent intent = RouteHelper.getIntentFromRoute(route, mContext, "act-1");
        // The regex strips everything up to the last dot, so only the simple class name is
        // compared.
        assertEquals(route, expectedScreen, intent.getComponent().getClassName().replaceAll(".*\\.", ""));
        // PackageManager.getActivityInfo throws NameNotFoundException for a component the manifest
        // does not declare, so an undeclared target fails here.
        mContext.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        // Running the full setup lifecycle with the real intent means a crash while the target is
        // created with these extras also fails the test.
        Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        return intent;
    }

    @Test
    public void everyRouteTypeOpensItsScreenWithItsExtras() throws Exception {
        // Each entry is a route and its expected screen separated by one space, so the routes here
        // can hold no spaces; unknown hosts and a missing extension both land on the error screen.
        for (String route : new String[] {
                "dd://showup/503 ShowupAndShowItemActionActivity", "dd://hashtag/expo HashtagFeedFragmentActivity",
                "dd://topic/300 ItemsWithDescriptionFragmentActivity", "dd://profile/102 ProfileDisplayFragmentActivity",
                "dd://agenda/ AgendaListFragmentActivity", "dd://activityfeed ActivityFeedFragmentActivity",
                "dd://update/503 UpdateFragmentActivity", "dd://poll/p1 PollFragmentActivity",
                "dd://activity/a1 CheckinCommentsFragmentActivity", "dd://checkin/c1 CheckinCommentsFragmentActivity",
                "dd://topicinfo/300 FileLinksListFragmentActivity", "dd://favorites BookmarksFragmentActivity",
                "dd://channels/12 MessagingActivity", "dd://channels TopicListActivity",
                "dd://messages ChannelsRoomListActivity", "dd://leaderboard LeaderboardActivity",
                "dd://about AboutConfirmationFragmentActivity", "dd://meetings MeetingTabActivity",
                "dd://map/L1 MapsActivity", "dd://photofeed PhotoFeedFragmentActivity", "dd://qrcodescanner QRCodeActivity",
                "dd://leads LeadListFragmentActivity", "dd://users UsersFragmentActivity",
                "dd://nowhere MicroAppErrorFragmentActivity", "dd://extensions/gone MicroAppErrorFragmentActivity",
                "dd://web?url=http://127.0.0.1:38080/a&jssdk=true UrlFragmentActivity",
        }) {
            open(route.split(" ")[0], route.split(" ")[1]);
        }
        assertEquals("503", open("dd://item/503", "ItemDetailsFragmentActivity").getStringExtra("item_id"));
        Intent survey = open("dd://survey/77/503", "StartSurveyFragmentActivity");
        // The survey intent carries both ids from the route plus the activity id passed to
        // getIntentFromRoute.
        assertEquals("77 503 act-1", survey.getStringExtra("survey_id") + " " + survey.getStringExtra("item_id") + " " + survey.getStringExtra("activity_id"));
        // The friends route has no id of its own; the user_id extra is filled with the signed-in
        // user's id.
        assertEquals(TestKit.ME, open("dd://friends", "ConnectionsFragmentActivity").getStringExtra("user_id"));
        // A badge URL reaches the badge screen (not the activity feed).
        assertEquals(BADGE, open(BADGE, "AttendeeBadgeFragmentActivity").getStringExtra("ARGS"));
        Intent web = open("http://127.0.0.1:38080/page", "UrlFragmentActivity");
        // Because this uses equals, CLEAR_TOP must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, web.getFlags());
        // With externalBrowser=true the route becomes a plain ACTION_VIEW intent, so only its
        // action is checked and it is not started through open.
        assertEquals(Intent.ACTION_VIEW, RouteHelper.getIntentFromRoute("https://example.com/?externalBrowser=true", mContext, null).getAction());
        Intent meeting = open("dd://meetings/m1", "MeetingDetailsFragmentActivity");
        // The pause moves the clock on before the second call, and the next assertion requires
        // that two intents for the same meeting carry different actions.
        Thread.sleep(2);
        assertNotEquals(meeting.getAction(), RouteHelper.getIntentFromRoute("dd://meetings/m1", mContext, null).getAction());

        ReactExtension cards = (ReactExtension) open("dd://extensions/cards?view=list", "ReactPluginFragmentActivity")
                .getSerializableExtra("REACT_EXTENSION");
        // The URL joins the local server root with react/, the extension name and .bundle, and the
        // init props merge the route's query (view=list) with suggestedTitle taken from the grid
        // row's Title.
        assertEquals("cards http://127.0.0.1:38080/react/cards.bundle {suggestedTitle=Cards, view=list}",
                cards.getName() + " " + cards.getUrl() + " " + new TreeMap<>(cards.getInitProps()));
    }

    @Test
    public void eventHomeRowsOpenTheirGridRoutes() {
        OnboardingFlowActivity home = Robolectric.setupActivity(OnboardingFlowActivity.class);
        ListView grid = home.findViewById(R.id.onboarding_grid_list);
        // A web row shows the fragment its settings pick.
        String[] expected = {"AgendaListFragmentActivity", "ItemsWithDescriptionFragmentActivity", "MapsActivity",
                "UrlFragment", "AboutConfirmationFragmentActivity", "ReactPluginFragmentActivity", "AttendeeBadgeFragment",
                "ReactPluginFragment", "LegacyWebsiteFragment", null};
        // Indexes follow the grid rows. Entries ending in Fragment name the fragment shown inside
        // MicroAppFragmentActivity, and null marks the last row, which starts nothing.
        for (int i = 0; i < expected.length; i++) {
            // Position and id are both the row index, and no row view is passed.
            grid.performItemClick(null, i, i);
            // getNextStartedActivity consumes the intent, so each iteration sees only what its own
            // click started, or null.
            Intent next = shadowOf(home).getNextStartedActivity();
            String screen = next == null ? null : next.getComponent().getClassName();
            // Web rows all start MicroAppFragmentActivity, so they are told apart by building that
            // activity and reading the fragment placed in root_container.
            if (MicroAppFragmentActivity.class.getName().equals(screen)) {
                screen = Robolectric.buildActivity(MicroAppFragmentActivity.class, next).setup().get()
                        .getSupportFragmentManager().findFragmentById(R.id.root_container).getClass().getName();
            }
            assertEquals(expected[i], screen == null ? null : screen.replaceAll(".*\\.", ""));
            // Only row 1, the topic row, carries a list_id extra, and its value is 300.
            assertEquals(i == 1 ? "300" : null, next == null ? null : next.getStringExtra("list_id"));
        }
        // The row that opens nothing leaves this toast behind.
        assertEquals(home.getString(R.string.Unable_to_open_URL), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheEventClearsItsStateAndReturnsToOnboarding() {
        // Seeds one of each kind of state the leave route must clear: the assets flag, the config
        // date, one cloud-config setting and one items row.
        StateManager.setAssetsDownloaded(mContext, true, "a.zip");
        StateManager.setUpdatedConfigDate(mContext, new Date());
        CloudConfigFileManager.saveConfigSettings(mContext, Collections.singletonMap(CloudConfigSetting.values()[0].getKey(), "true"));
        ContentValues item = new ContentValues();
        item.put("id", "503");
        mContext.getContentResolver().insert(DDProvider.contentUri("items"), item);

        // The clearing happens while the intent is built, because no activity is started before
        // the checks below.
        Intent intent = RouteHelper.getIntentFromRoute("dd://leave_event", mContext, null);

        assertEquals(OnboardingFlowActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertFalse(StateManager.isAssetsDownloaded(mContext));
        // The config date reads back as 0 ms and the cleared setting as an empty string.
        assertEquals(0, StateManager.getUpdatedConfigDate(mContext).getTime());
        assertEquals("", CloudConfigFileManager.getSetting(mContext, CloudConfigSetting.values()[0]));
        assertEquals(0, DatabaseUtils.queryNumEntries(DataBaseHelper.getInstance(mContext).getReadableDatabase(), "items"));
        assertNull(StateManager.getCurrentEvent(mContext));
    }
}
