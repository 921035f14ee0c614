/*
 * Checks the exhibitor list screen against event data seeded into the local content provider. It
 * covers letter-sectioned rows, search, the filter and sort sheets, bookmarking through a stub
 * server, booth and category group rows that open a child grid, and a post-tag mode that returns
 * the picked exhibitor. Rows are read through the fragment's CursorSectionAdapter and turned into
 * short strings, so a whole list compares with one equals. Options are changed through the shared
 * ExhibitorOptionsViewModel. Since the cursor reloads asynchronously after provider writes or
 * option changes, rows are awaited with waitFor.
 */
package me.welretor.ui.exhibitor;

import static me.welretor.EventDataFixture.text;
import static me.welretor.AppTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.welretor.AppTestHelper;
import me.welretor.EventDataFixture;
import me.welretor.R;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.db.dao.DDProvider;
import me.welretor.model.Item;
import me.welretor.model.ListConfig;
import me.welretor.ui.exhibitor.filterSort.ExhibitorOptionsViewModel;
import me.welretor.ui.phone.ItemsWithDescriptionFragmentActivity;
import me.welretor.views.CursorSectionAdapter;
import stubserver.EngagementApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExhibitorListTest {
    /**
     * Indexes into the view model's filter options. The expected rows show that BOOTH groups
     * exhibitors by booth and CATEGORIES groups them by category name.
     */
    private static final int BOOTH = 2;
    private static final int CATEGORIES = 3;
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Singletons are reset before seeding, so no cached state from an earlier test survives
        // into this one.
        AppTestHelper.resetSingletons();
        EventDataFixture.seed(mContext);
    }

    private static FragmentActivity open(Class<? extends FragmentActivity> type, Intent intent) throws InterruptedException {
        FragmentActivity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Waits for the first cursor load, so callers can read rows as soon as this returns.
        waitFor(() -> fragment(activity).getAdapter().getCursor() != null);
        return activity;
    }

    private FragmentActivity openList(String listId, boolean postTag) throws InterruptedException {
        // A config holding only the list id; the post-tag flag decides whether a tap returns the
        // item or opens it.
        ListConfig config = new ListConfig();
        config.setId(listId);
        return open(ItemsWithDescriptionFragmentActivity.class, ItemsWithDescriptionFragmentActivity.createIntent(mContext, config, null)
                .putExtra(ExhibitorListFragment.EXTRA_POST_TAG, postTag));
    }

    /**
     * Arguments alternate column and value, and an odd count throws on the last key. Writing
     * through the provider is what makes open lists reload.
     */
    private void insert(String table, String... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            cv.put(pairs[i], pairs[i + 1]);
        }
        mContext.getContentResolver().insert(DDProvider.contentUri(table), cv);
    }

    private static ExhibitorListFragment fragment(FragmentActivity activity) {
        return (ExhibitorListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.root_container);
    }

    /** "#X" for a header, else "title|subtitle|location". */
    private static List<String> rows(FragmentActivity activity) {
        // Each row is inflated fresh, with no convert view. A header becomes "#" plus its
        // separator text; any other row becomes title, subtitle and location joined by "|", with
        // an empty part where a view has no text.
        CursorSectionAdapter adapter = fragment(activity).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, null);
            rows.add(adapter.getItemViewType(i) == CursorSectionAdapter.TYPE_HEADER ? "#" + text(v, R.id.list_section_separator_text)
                    : text(v, R.id.exhibitor_card_title) + "|" + text(v, R.id.exhibitor_card_subtitle) + "|" + text(v, R.id.exhibitor_location_text));
        }
        return rows;
    }

    private static void waitForRows(FragmentActivity activity, String... expected) throws InterruptedException {
        waitFor(() -> rows(activity).equals(Arrays.asList(expected)));
    }

    private static ExhibitorOptionsViewModel options(FragmentActivity activity) throws InterruptedException {
        // The instance is scoped to the activity, so options set here are the ones its fragment
        // reads. It waits until the filter options have loaded.
        ExhibitorOptionsViewModel vm = ExhibitorOptionsViewModel.Companion.getInstance(activity);
        waitFor(() -> vm.getFilterOptions().getValue() != null);
        return vm;
    }

    /** Taps a choice of the menu item's bottom sheet; returns the number of choices. */
    private static int pick(FragmentActivity activity, int menuId, String tag, int position) throws InterruptedException {
        // The menu item shows a DialogFragment under the given tag, whose root view is the choices
        // list; the choice is clicked by position only.
        shadowOf(activity).clickMenuItem(menuId);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        ListView choices = (ListView) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
        choices.performItemClick(null, position, 0);
        return choices.getCount();
    }

    @Test
    public void listsCompleteExhibitorsInLetterSectionsAndEmptyText() throws Exception {
        // Adds a category that no exhibitor references; it never appears in any subtitle.
        insert("filter", "filter_id", "90", "list_id", "300", "filter_group_id", "90", "filter_group_type", "ExhibitorCategory", "filter_name", "Apparel");
        FragmentActivity activity = openList("300", false);
        waitForRows(activity, "#A", "Acme Booths|Hardware|Booth A1", "#B", "Baker Labs|Software|Booth B2",
                "#C", "Chen Retail|Hardware, Software|Booth C3");
        // Row 1 is the first exhibitor, after the "#A" header. Its initials come from the first
        // letters of two name words, and its bookmark icon is visible.
        View row = fragment(activity).getAdapter().getView(1, null, null);
        assertEquals("AB", text(row, R.id.initials));
        assertEquals(View.VISIBLE, row.findViewById(R.id.exhibitor_card_bookmarked_icon).getVisibility());

        ContentValues incomplete = new ContentValues();
        incomplete.put("complete", 0);
        // Marking item 502 incomplete removes it, and its now-empty B section goes with it.
        mContext.getContentResolver().update(DDProvider.contentUri("items"), incomplete, "id = ?", new String[] {"502"});
        waitForRows(activity, "#A", "Acme Booths|Hardware|Booth A1", "#C", "Chen Retail|Hardware, Software|Booth C3");

        // List 320 has no items, so its empty view shows the "No exhibitors found" text.
        assertEquals("No exhibitors found", text(openList("320", false).findViewById(android.R.id.content), android.R.id.empty));
    }

    @Test
    public void searchesNamesBoothsAndFilterNames() throws Exception {
        // An extra exhibitor tied to filter 902; it shows up only in the category search below.
        insert("items", "id", "506", "list_id", "300", "name", "Alpha Soft");
        insert("filter_reference", "filter_id", "902", "item_id", "506");
        FragmentActivity activity = openList("300", false);
        fragment(activity).onSearch("ba");
        waitForRows(activity, "#B", "Baker Labs|Software|Booth B2");

        // In booth mode the search matches booth names, and each row counts and names the
        // exhibitors at that booth.
        options(activity).setSelectedFilterOptionIndex(BOOTH);
        fragment(activity).onSearch("C3");
        waitForRows(activity, "#C", "C3|1 exhibitor: Chen Retail|");

        fragment(activity).onSearch("soft");
        // Setting the option after the search keeps the query, so category mode lists only
        // Software, now with three exhibitors in alphabetical order.
        options(activity).setSelectedFilterOptionIndex(CATEGORIES);
        waitForRows(activity, "#S", "Software|3 exhibitors: Alpha Soft, Baker Labs, Chen Retail|");
    }

    @Test
    public void filtersAndSortsThroughTheBottomSheetsAndResets() throws Exception {
        // Item 502 is marked favorite before opening, so the Bookmarked filter has exactly one
        // row.
        UserContextCacheImpl.getInstance().setFavorite("502", true);
        FragmentActivity activity = openList("300", false);
        options(activity);

        // The filter sheet offers 4 choices; choice 1 keeps bookmarked exhibitors and shows a
        // header naming the filter.
        assertEquals(4, pick(activity, R.id.filter, "exhibitor_filter", 1));
        waitForRows(activity, "#B", "Baker Labs|Software|Booth B2");
        assertEquals("Filter: Bookmarked", text(activity.findViewById(android.R.id.content), R.id.filterText));

        // Reset hides the header. Sort choice 1 then orders the sections from C back to A.
        activity.findViewById(R.id.resetFilterSelection).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.filterHeader).getVisibility());
        pick(activity, R.id.sortBy, "exhibitor_sort", 1);
        waitForRows(activity, "#C", "Chen Retail|Hardware, Software|Booth C3", "#B", "Baker Labs|Software|Booth B2",
                "#A", "Acme Booths|Hardware|Booth A1");
    }

    @Test
    public void bookmarksAndUnbookmarksFromARowThroughTheServer() throws Exception {
        // The signed-in server records bookmarks per user; finally stops it even when an assertion
        // fails.
        StubServer server = EventDataFixture.startServerSignedIn(mContext, "ann@example.com", "ann-pass");
        try {
            FragmentActivity activity = openList("300", false);
            // The same row view is clicked twice: the first click adds item 501 on the server and
            // in the cache, and the second removes it.
            View row = fragment(activity).getAdapter().getView(1, null, null);
            row.findViewById(R.id.exhibitor_card_bookmarked_icon).performClick();
            waitFor(() -> EngagementApi.bookmarksOf(server, "101").equals(Arrays.asList("501")));
            assertTrue(UserContextCacheImpl.getInstance().isFavorite("501"));

            row.findViewById(R.id.exhibitor_card_bookmarked_icon).performClick();
            waitFor(() -> EngagementApi.bookmarksOf(server, "101").isEmpty());
            assertTrue(!UserContextCacheImpl.getInstance().isFavorite("501"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void boothRowOpensItsExhibitorsAndAFilterChangeThereReturnsToTheParent() throws Exception {
        // An incomplete item at C3 and an item with an empty booth; neither shows in the booth
        // groups, so C3 still lists one exhibitor.
        insert("items", "id", "504", "list_id", "300", "name", "Dale Hidden", "booth_identifier", "C3", "complete", "0");
        insert("items", "id", "505", "list_id", "300", "name", "Eve Unplaced", "booth_identifier", "");
        FragmentActivity parent = openList("300", false);
        options(parent).setSelectedFilterOptionIndex(BOOTH);
        waitForRows(parent, "#A", "A1|1 exhibitor: Acme Booths|", "#B", "B2|1 exhibitor: Baker Labs|", "#C", "C3|1 exhibitor: Chen Retail|");
        // Position 5 counts the headers: #A, A1, #B, B2, #C, then C3.
        fragment(parent).getAbsListView().performItemClick(null, 5, 0);
        Intent boothIntent = shadowOf(parent).getNextStartedActivityForResult().intent;
        assertEquals("C3", boothIntent.getStringExtra("location_name"));

        FragmentActivity child = open(ExhibitorGridFragmentActivity.class, boothIntent);
        waitForRows(child, "#C", "Chen Retail|Hardware, Software|");
        // Changing the filter in the child finishes it with an OK result. Once the parent receives
        // that result, it regroups by category.
        options(child).setSelectedFilterOptionIndex(CATEGORIES);
        assertTrue(child.isFinishing());
        Intent result = shadowOf(child).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());

        shadowOf(parent).receiveResult(boothIntent, Activity.RESULT_OK, result);
        waitForRows(parent, "#H", "Hardware|2 exhibitors: Acme Booths, Chen Retail|", "#S", "Software|2 exhibitors: Baker Labs, Chen Retail|");
    }

    @Test
    public void categoryRowOpensItsExhibitorsWithTheListsFilters() throws Exception {
        FragmentActivity parent = openList("300", false);
        options(parent).setSelectedFilterOptionIndex(CATEGORIES);
        // Waits until Hardware is at position 1, just after its header, before tapping it.
        waitFor(() -> rows(parent).indexOf("Hardware|2 exhibitors: Acme Booths, Chen Retail|") == 1);
        fragment(parent).getAbsListView().performItemClick(null, 1, 0);
        FragmentActivity child = open(ExhibitorGridFragmentActivity.class, shadowOf(parent).getNextStartedActivityForResult().intent);
        waitForRows(child, "#A", "Acme Booths|Hardware|Booth A1", "#C", "Chen Retail|Hardware, Software|Booth C3");
        // The child lists that category's exhibitors and keeps the list's 4 filter choices and its
        // filter menu.
        assertEquals(4, options(child).getFilterOptions().getValue().size());
        assertTrue(shadowOf(child).getOptionsMenu().findItem(R.id.filter).isVisible());
    }

    @Test
    public void postTagModeReturnsThePickedExhibitor() throws Exception {
        FragmentActivity activity = openList("300", true);
        // Position 3 is the second exhibitor, after #A, its row and #B; in post-tag mode the tap
        // finishes with item 502 as the result.
        fragment(activity).getAbsListView().performItemClick(null, 3, 0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Item item = (Item) shadowOf(activity).getResultIntent().getSerializableExtra("item");
        assertEquals("502", item.getId());
        assertEquals("Baker Labs", item.getName());

        FragmentActivity parent = openList("300", true);
        options(parent).setSelectedFilterOptionIndex(BOOTH);
        waitFor(() -> rows(parent).indexOf("C3|1 exhibitor: Chen Retail|") == 5);
        // Going through the C3 booth's child grid, its first exhibitor (position 1, after the
        // header) comes back as item 503.
        fragment(parent).getAbsListView().performItemClick(null, 5, 0);
        FragmentActivity child = open(ExhibitorGridFragmentActivity.class, shadowOf(parent).getNextStartedActivityForResult().intent);
        fragment(child).getAbsListView().performItemClick(null, 1, 0);
        assertTrue(child.isFinishing());
        assertEquals("503", ((Item) shadowOf(child).getResultIntent().getSerializableExtra("item")).getId());
    }
}
