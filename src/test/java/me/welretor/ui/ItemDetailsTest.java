package me.welretor.ui;

import static me.welretor.AppTestHelper.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.welretor.EventDataFixture;
import me.welretor.R;
import me.welretor.TestKit;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.db.dao.DDProvider;
import me.welretor.model.ListType;
import me.welretor.ui.cards.SurveyCardFragment;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Jobs 6 (item details by list type) and 7 (an item's surveys); issue 11: the details body with the dump's surveys. */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailsTest {
    /**
     * The application context is used both for building intents and for the content resolver that
     * seeds rows.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestKit.reset();
        // Seeding follows the reset, so each test sees only fixture rows plus whatever it inserts
        // itself.
        EventDataFixture.seed(mContext);
    }

    @Test
    public void regularItemOpensTheTabDetailsFragment() throws Exception {
        Intent intent = ItemDetailsFragmentActivity.createItemDetailsIntent("601", mContext, "act-1");
        FragmentActivity activity = Robolectric.buildActivity(ItemDetailsFragmentActivity.class, intent).setup().get();
        // The tab fragment can be attached after setup returns, so its arrival is awaited before
        // its arguments are read.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.root_container) instanceof ItemsDetailsTabFragment);
        Bundle args = activity.getSupportFragmentManager().findFragmentById(R.id.root_container).getArguments();
        // Expected values: item "601" under ARGS, "act-1" under activity_id, and list type REGULAR
        // for this item.
        assertEquals("601 act-1 " + ListType.REGULAR, args.getString("ARGS") + " " + args.getString("activity_id") + " " + args.get("list_type"));

        // A second details screen opened and closed while this one starts leaves this one's item alone.
        ActivityController<ItemDetailsFragmentActivity> first = Robolectric.buildActivity(ItemDetailsFragmentActivity.class, intent).create().start();
        // The first screen is only created and started; meanwhile a second screen for item 503
        // (built with the overload that takes no activity id) runs its whole life and is
        // destroyed, and only then is the first resumed.
        Robolectric.buildActivity(ItemDetailsFragmentActivity.class, ItemDetailsFragmentActivity.createItemDetailsIntent("503", mContext)).create().start().destroy();
        FragmentActivity again = first.resume().visible().get();
        waitFor(() -> again.getSupportFragmentManager().findFragmentById(R.id.root_container) instanceof ItemsDetailsTabFragment);
        // After resuming, the first screen must still show item 601, not 503.
        assertEquals("601", again.getSupportFragmentManager().findFragmentById(R.id.root_container).getArguments().getString("ARGS"));
    }

    @Test
    public void itemFromARouteShowsItsNameDescriptionAndTheDumpsSurveys() throws Exception {
        // The server is stopped in finally, so a failed assertion cannot leave it running for the
        // next test.
        StubServer server = EventDataFixture.startServerSignedIn(mContext, "ann@example.com", "ann-pass");
        try {
            // The surveys this screen lists come from the cached dump, so the dump is cached
            // before the activity opens.
            EventDataFixture.cacheDump();
            FragmentActivity activity = Robolectric.buildActivity(ItemDetailsFragmentActivity.class,
                    RouteHelper.getIntentFromRoute("dd://item/601", mContext, null)).setup().get();
            waitFor(() -> EventDataFixture.text(activity.getWindow().getDecorView(), R.id.item_details_name).equals("Smart Shelf"));
            // The survey rows sit two levels below the surveys container, inside the card's root
            // and its first child.
            ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.item_details_surveys)).getChildAt(0)).getChildAt(0);
            // Rows arrive asynchronously, so the count is awaited before their texts are read.
            waitFor(() -> rows.getChildCount() == 2);
            assertEquals("Demo rating, Shelf feedback", ((TextView) rows.getChildAt(0)).getText() + ", " + ((TextView) rows.getChildAt(1)).getText());
            WebView description = activity.findViewById(R.id.item_details_description);
            // The description is loaded as HTML with a base URL; the check expects the body
            // markup, including the bold tag, to be kept as given.
            assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains(">Shelves that <b>count</b> stock.</body>"));
        } finally {
            server.stop();
        }
    }

    /**
     * Reuses one ContentValues for two inserts: the survey row (id and name), then, with the name
     * removed and item_id added, the survey_reference row that links the same survey_id to the
     * item.
     */
    private static void survey(String id, String name, String itemId) {
        ContentValues row = new ContentValues();
        row.put("survey_id", id);
        row.put("name", name);
        RuntimeEnvironment.getApplication().getContentResolver().insert(DDProvider.contentUri("surveys"), row);
        row.remove("name");
        row.put("item_id", itemId);
        RuntimeEnvironment.getApplication().getContentResolver().insert(DDProvider.contentUri("survey_reference"), row);
    }

    @Test
    public void surveyCardListsTheItemsSurveysByNameOrHidesWithItsContainer() throws Exception {
        survey("s2", "Zeta feedback", "503");
        survey("s1", "alpha poll", "503");
        // Survey s3 belongs to item 501, so it must not appear on the card for 503.
        survey("s3", "Other item", "501");
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.root_container);
        activity.setContentView(container);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.root_container, SurveyCardFragment.createInstance("503")).commitNow();
        ViewGroup rows = (ViewGroup) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
        waitFor(() -> rows.getChildCount() == 2);
        // In plain character order "Zeta" sorts before "alpha" because 'Z' (90) is less than 'a'
        // (97), so this order shows that names are compared without regard to case.
        assertEquals("alpha poll, Zeta feedback", ((TextView) rows.getChildAt(0)).getText() + ", " + ((TextView) rows.getChildAt(1)).getText());
        rows.getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The first row is s1, so its click must start the survey screen for s1 on item 503.
        assertEquals(".ui.StartSurveyFragmentActivity s1 503", started.getComponent().getShortClassName() + " "
                + started.getStringExtra("survey_id") + " " + started.getStringExtra("item_id"));

        // Item 502 has no survey rows inserted by this test, so the replacement card has nothing
        // to list.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.root_container, SurveyCardFragment.createInstance("502")).commitNow();
        waitFor(() -> container.getVisibility() == View.GONE);
        // Both the card's own root view and the hosting container end up GONE.
        assertEquals(View.GONE, container.getChildAt(0).getVisibility());
    }
}
