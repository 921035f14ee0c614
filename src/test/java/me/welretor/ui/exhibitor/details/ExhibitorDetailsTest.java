/*
 * Drives the exhibitor details screen in Robolectric against seeded event data. open builds the
 * details intent for one exhibitor, optionally tags it with the category list it came from, and
 * waits until the header shows the loaded name. texts flattens the visible text under a card so
 * that each test compares a whole card as one ordered list. clickLabel taps a category label
 * inside the about card. The database is seeded before every test, and the bookmark test also runs
 * a stub server with a signed-in user.
 */
package me.welretor.ui.exhibitor.details;

import static me.welretor.AppTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.welretor.EventDataFixture;
import me.welretor.R;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.ui.exhibitor.ExhibitorGridFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import stubserver.EngagementApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExhibitorDetailsTest {
    /**
     * Application context shared by the fixture seeding and the intent builders.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Reseeds before each test so every test opens the same exhibitor data.
        EventDataFixture.seed(mContext);
    }

    private FragmentActivity open(String categoryId) throws InterruptedException {
        // Every test opens item "503", and the bookmark test later expects that same id in the
        // server's bookmarks.
        Intent intent = ItemDetailsFragmentActivity.createItemDetailsIntent("503", mContext);
        // A null category means the screen was opened without a category list behind it.
        if (categoryId != null) {
            intent.putExtra(ExhibitorGridFragmentActivity.EXTRA_ITEM_CATEGORY_ID, categoryId);
        }
        FragmentActivity activity = Robolectric.buildActivity(ItemDetailsFragmentActivity.class, intent).setup().get();
        // The details load asynchronously; waitFor polls until the header name appears, so later
        // assertions never read a half-filled layout.
        waitFor(() -> "Chen Retail".equals(EventDataFixture.text(activity.findViewById(android.R.id.content), R.id.exhibitor_header_name)));
        return activity;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Views that are INVISIBLE or GONE contribute nothing, and neither do their children, so a
        // hidden card compares as an empty list.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Walks depth-first with children in index order, so the list follows the order of the
        // layout.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static void clickLabel(FragmentActivity activity, String name) {
        ArrayList<View> found = new ArrayList<>();
        // The search is limited to the about card so that the same text elsewhere is not clicked.
        // The first match is taken, and get(0) throws if the label is absent.
        activity.findViewById(R.id.exhibitor_profile_about_card).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void showsTheExhibitorWithCategoriesStaffCollateralAndProducts() throws Exception {
        FragmentActivity activity = open(null);
        // The header shows initials, name and booth label, in that order.
        assertEquals(Arrays.asList("CR", "Chen Retail", "Booth C3"), texts(activity.findViewById(R.id.exhibitor_header_layout)));
        assertEquals(Arrays.asList("About", "Hardware", "Software"), texts(activity.findViewById(R.id.exhibitor_profile_about_card)));
        assertEquals(Arrays.asList("Booth staff", "Ann Archer", "Sales Lead"), texts(activity.findViewById(R.id.exhibitor_profile_booth_staff)));
        assertEquals(Arrays.asList("Collateral", "Brochure"), texts(activity.findViewById(R.id.exhibitor_profile_collateral_card)));
        assertEquals(Arrays.asList("Products", "Smart Shelf"), texts(activity.findViewById(R.id.exhibitor_profile_product_card)));
        // The contact card is expected to be GONE for this exhibitor, not merely empty.
        assertEquals(View.GONE, activity.findViewById(R.id.exhibitor_profile_contact_card).getVisibility());
    }

    @Test
    public void aCategoryOpensItsExhibitorsOrGoesBackToTheListItCameFrom() throws Exception {
        // The screen is opened as if from the list of category "902".
        FragmentActivity activity = open("902");
        // Tapping a category other than the one it came from starts a new exhibitor grid.
        clickLabel(activity, "Hardware");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExhibitorGridFragmentActivity.class.getName(), started.getComponent().getClassName());
        // The grid receives that category's filter id and name and the exhibitor id as extras.
        assertEquals("901", started.getStringExtra("filterid"));
        assertEquals("Hardware", started.getStringExtra("filtername"));
        assertEquals("503", started.getStringExtra(ExhibitorGridFragmentActivity.EXTRA_ITEM_ID));

        // Tapping the category the screen came from finishes it instead of stacking another grid.
        clickLabel(activity, "Software");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bookmarksFromTheMenu() throws Exception {
        // The signed-in server account is the one whose bookmarks are checked below under user
        // "102".
        StubServer server = EventDataFixture.startServerSignedIn(mContext, "bob@example.com", "bob-pass");
        try {
            FragmentActivity activity = open(null);
            shadowOf(activity).clickMenuItem(R.id.menu_bookmark);
            // Bookmarking syncs in the background, so the test polls until the server's list for
            // that user is exactly this exhibitor.
            waitFor(() -> EngagementApi.bookmarksOf(server, "102").equals(Arrays.asList("503")));
            // The local user context cache must also mark it as a favourite.
            assertTrue(UserContextCacheImpl.getInstance().isFavorite("503"));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running into
            // later tests.
            server.stop();
        }
    }
}
