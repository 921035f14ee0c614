package me.welretor.api.impl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import me.welretor.model.Url;
import me.welretor.reactsdk.model.ReactExtension;
import me.welretor.ui.onboarding.OnboardingFlowActivity;
import me.welretor.util.CloudConfigFileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1 (routes from the event home, every route shape and target) and job 2 (leaving the event). */
@RunWith(RobolectricTestRunner.class)
public class RouteHelperTest {
    private static final String BADGE = "https://badges.example/Templates/EventBadge.aspx?u=101";
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestKit.reset();
        Admin event = AppTestHelper.sampleEvent("2001");
        Grid cards = new Grid();
        cards.setTitle("Cards");
        cards.setUrl(new Url());
        cards.getUrl().setAndroid("dd://extensions/cards?view=list");
        event.getConfiguration().getGrid().add(cards);
        StateManager.setCurrentEvent(mContext, event);
        StateManager.setConfigDownloaded(mContext, true);
        Field titles = RouteHelper.class.getDeclaredField("sReactExtensionSuggestedTitleMap");
        titles.setAccessible(true);
        titles.set(null, null);
    }

    private static String parse(String route) {
        Route r = RouteHelper.getRouteModelFromRoute(route);
        return r.getType() + " " + r.getItemId() + " " + r.getSurveyId() + " " + r.getRoomId() + " " + r.getMeetingId()
                + " " + new TreeMap<>(r.getQueryParameters());
    }

    @Test
    public void parsesEveryRouteShape() {
        assertEquals("ERROR null null null null {}", parse(""));
        assertEquals("ERROR null null null null {}", parse(null));
        assertEquals("ITEM 503 null null null {}", parse("dd://item/503"));
        assertEquals("ACTIVITY_FEED null null null null {}", parse("dd://activityfeed/"));
        assertEquals("LEAVE_EVENT null null null null {}", parse("dd://leave_event"));
        assertEquals("ERROR 1 null null null {}", parse("dd://nowhere/1"));
        assertEquals("SURVEY 503 77 null null {}", parse("dd://survey/77/503"));
        assertEquals("SURVEY null 77 null null {}", parse("dd://survey/77/0"));
        assertEquals("ERROR null null null null {}", parse("dd://survey/0/503"));
        assertEquals("ERROR null null null null {}", parse("dd://survey/77/v2"));
        assertEquals("CHANNELS null null 12 null {}", parse("dd://channels/12"));
        assertEquals("CHANNELS null null null null {}", parse("dd://channels"));
        assertEquals("MEETINGS null null null m1 {}", parse("dd://meetings/m1"));
        assertEquals("REACT cards null null null {view=list}", parse("dd://extensions/cards?view=list"));
        assertEquals("DD_WEB null null null null {jssdk=true, url=http://127.0.0.1/a}", parse("dd://web?url=http://127.0.0.1/a&jssdk=true"));
        assertEquals("WEB https://example.com/a null null null {}", parse("https://example.com/a"));
        assertEquals("REACT http://127.0.0.1:38080/p.js#plugin null null null {}", parse("http://127.0.0.1:38080/p.js#plugin"));
        assertEquals("DIGITAL_ATTENDEE_BADGE " + BADGE + " null null null {u=101}", parse(BADGE));
        assertEquals("ERROR null null null null {}", parse("tt://item/1"));
        assertEquals("ERROR null null null null {}", parse("mailto:ann@example.com"));
    }

    private Intent open(String route, String expectedScreen) throws Exception {
        Intent intent = RouteHelper.getIntentFromRoute(route, mContext, "act-1");
        assertEquals(route, expectedScreen, intent.getComponent().getShortClassName());
        mContext.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        return intent;
    }

    @Test
    public void everyRouteTypeOpensItsScreenWithItsExtras() throws Exception {
        String[][] routes = {
                {"dd://showup/503", ".ibeacon.ShowupAndShowItemActionActivity"}, {"dd://hashtag/expo", ".ui.activityfeed.HashtagFeedFragmentActivity"},
                {"dd://topic/300", ".ui.phone.ItemsWithDescriptionFragmentActivity"}, {"dd://profile/102", ".ui.phone.ProfileDisplayFragmentActivity"},
                {"dd://agenda/", ".ui.AgendaListFragmentActivity"}, {"dd://friends", ".ui.phone.ConnectionsFragmentActivity"},
                {"dd://activityfeed", ".ui.ActivityFeedFragmentActivity"}, {"dd://update/503", ".ui.UpdateFragmentActivity"},
                {"dd://poll/p1", ".ui.poll.PollFragmentActivity"}, {"dd://activity/a1", ".ui.phone.CheckinCommentsFragmentActivity"},
                {"dd://checkin/c1", ".ui.phone.CheckinCommentsFragmentActivity"}, {"dd://topicinfo/300", ".ui.phone.FileLinksListFragmentActivity"},
                {"dd://favorites", ".ui.BookmarksFragmentActivity"}, {"dd://channels/12", ".ui.channels.MessagingActivity"},
                {"dd://channels", ".ui.channels.TopicListActivity"}, {"dd://messages", ".ui.channels.ChannelsRoomListActivity"},
                {"dd://leaderboard", ".ui.LeaderboardActivity"}, {"dd://about", ".ui.AboutConfirmationFragmentActivity"},
                {"dd://meetings", ".ui.meetings.MeetingTabActivity"}, {"dd://map/L1", ".ui.MapsActivity"},
                {"dd://photofeed", ".ui.phone.PhotoFeedFragmentActivity"}, {"dd://qrcodescanner", ".ui.QRCodeActivity"},
                {"dd://leads", ".ui.phone.LeadListFragmentActivity"}, {"dd://users", ".ui.phone.UsersFragmentActivity"},
                {"dd://nowhere", ".ui.phone.MicroAppErrorFragmentActivity"}, {"dd://extensions/gone", ".ui.phone.MicroAppErrorFragmentActivity"},
                {"dd://web?url=http://127.0.0.1:38080/a&jssdk=true", ".ui.phone.UrlFragmentActivity"},
                {"http://127.0.0.1:38080/p.js#x#plugin", ".ui.phone.MicroAppErrorFragmentActivity"},
        };
        for (String[] route : routes) {
            open(route[0], route[1]);
        }
        assertEquals("503", open("dd://item/503", ".ui.phone.ItemDetailsFragmentActivity").getStringExtra("item_id"));
        Intent survey = open("dd://survey/77/503", ".ui.StartSurveyFragmentActivity");
        assertEquals("77 503 act-1", survey.getStringExtra("survey_id") + " " + survey.getStringExtra("item_id") + " " + survey.getStringExtra("activity_id"));
        assertEquals(TestKit.ME, open("dd://friends", ".ui.phone.ConnectionsFragmentActivity").getStringExtra("user_id"));
        // A badge URL reaches the badge screen (not the activity feed).
        assertEquals(BADGE, open(BADGE, ".ui.attendeebadge.AttendeeBadgeFragmentActivity").getStringExtra("ARGS"));
        Intent web = open("http://127.0.0.1:38080/page", ".ui.phone.UrlFragmentActivity");
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, web.getFlags());
        assertEquals(Intent.ACTION_VIEW, RouteHelper.getIntentFromRoute("https://example.com/?externalBrowser=true", mContext, null).getAction());
        Intent meeting = open("dd://meetings/m1", ".ui.meetings.MeetingDetailsFragmentActivity");
        Thread.sleep(2);
        assertNotEquals(meeting.getAction(), RouteHelper.getIntentFromRoute("dd://meetings/m1", mContext, null).getAction());

        ReactExtension cards = (ReactExtension) open("dd://extensions/cards?view=list", ".ui.phone.ReactPluginFragmentActivity")
                .getSerializableExtra("REACT_EXTENSION");
        assertEquals("cards http://127.0.0.1:38080/react/cards.bundle {suggestedTitle=Cards, view=list}",
                cards.getName() + " " + cards.getUrl() + " " + new TreeMap<>(cards.getInitProps()));
        ReactExtension byUrl = (ReactExtension) RouteHelper.getIntentFromRoute("http://127.0.0.1:38080/react/cards.bundle#plugin",
                mContext, null).getSerializableExtra("REACT_EXTENSION");
        assertEquals("cards {}", byUrl.getName() + " " + byUrl.getInitProps());
    }

    @Test
    public void eventHomeRowsOpenTheirGridRoutes() {
        OnboardingFlowActivity home = Robolectric.setupActivity(OnboardingFlowActivity.class);
        ListView grid = home.findViewById(R.id.onboarding_grid_list);
        String[] expected = {"AgendaListFragmentActivity", "ItemsWithDescriptionFragmentActivity", "MapsActivity",
                "UrlFragmentActivity", "AboutConfirmationFragmentActivity", "ReactPluginFragmentActivity"};
        for (int i = 0; i < expected.length; i++) {
            grid.performItemClick(null, i, i);
            Intent next = shadowOf(home).getNextStartedActivity();
            assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().endsWith("." + expected[i]));
            assertEquals(i == 1 ? "300" : null, next.getStringExtra("list_id"));
        }
    }

    @Test
    public void leavingTheEventClearsItsStateAndReturnsToOnboarding() {
        StateManager.setAssetsDownloaded(mContext, true, "http://127.0.0.1:38080/assets/2001.zip");
        StateManager.setUpdatedConfigDate(mContext, new Date());
        CloudConfigFileManager.saveConfigSettings(mContext, Collections.singletonMap(CloudConfigSetting.values()[0].getKey(), "true"));
        ContentValues item = new ContentValues();
        item.put("id", "503");
        mContext.getContentResolver().insert(DDProvider.contentUri("items"), item);

        Intent intent = RouteHelper.getIntentFromRoute("dd://leave_event", mContext, null);

        assertEquals(OnboardingFlowActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertFalse(StateManager.isAssetsDownloaded(mContext));
        assertEquals(0, StateManager.getUpdatedConfigDate(mContext).getTime());
        assertEquals("", CloudConfigFileManager.getSetting(mContext, CloudConfigSetting.values()[0]));
        assertEquals(0, DatabaseUtils.queryNumEntries(DataBaseHelper.getInstance(mContext).getReadableDatabase(), "items"));
        assertNull(StateManager.getCurrentEvent(mContext));
    }
}
