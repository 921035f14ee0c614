package me.welretor.ui.exhibitor;

import static me.welretor.EventDataFixture.waitFor;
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
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
    private static final int BOOTH = 2;
    private static final int CATEGORIES = 3;
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        EventDataFixture.seed(mContext);
    }

    private FragmentActivity open(Intent intent) throws InterruptedException {
        Class<? extends FragmentActivity> type = intent.getComponent().getClassName().equals(ExhibitorGridFragmentActivity.class.getName())
                ? ExhibitorGridFragmentActivity.class : ItemsWithDescriptionFragmentActivity.class;
        FragmentActivity activity = Robolectric.buildActivity(type, intent).setup().get();
        waitFor(() -> fragment(activity).getAdapter().getCursor() != null);
        return activity;
    }

    private FragmentActivity openList(String listId, boolean postTag) throws InterruptedException {
        ListConfig config = new ListConfig();
        config.setId(listId);
        return open(ItemsWithDescriptionFragmentActivity.createIntent(mContext, config, null)
                .putExtra(ExhibitorListFragment.EXTRA_POST_TAG, postTag));
    }

    private static ExhibitorListFragment fragment(FragmentActivity activity) {
        return (ExhibitorListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.root_container);
    }

    /** The rows as shown: "#X" for a header, else "title|subtitle|location" (hidden texts empty). */
    private static List<String> rows(FragmentActivity activity) {
        ExhibitorListFragment f = fragment(activity);
        CursorSectionAdapter adapter = f.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, f.getAbsListView());
            if (adapter.getItemViewType(i) == CursorSectionAdapter.TYPE_HEADER) {
                rows.add("#" + text(v, R.id.list_section_separator_text));
            } else {
                rows.add(text(v, R.id.exhibitor_card_title) + "|" + text(v, R.id.exhibitor_card_subtitle) + "|" + text(v, R.id.exhibitor_location_text));
            }
        }
        return rows;
    }

    private static String text(View row, int id) {
        TextView t = (TextView) row.findViewById(id);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    private static void waitForRows(FragmentActivity activity, String... expected) throws InterruptedException {
        waitFor(() -> rows(activity).equals(Arrays.asList(expected)));
    }

    private static ExhibitorOptionsViewModel options(FragmentActivity activity) throws InterruptedException {
        ExhibitorOptionsViewModel vm = ExhibitorOptionsViewModel.Companion.getInstance(activity);
        waitFor(() -> vm.getFilterOptions().getValue() != null);
        return vm;
    }

    private static void click(FragmentActivity activity, int position) {
        AbsListView list = fragment(activity).getAbsListView();
        list.performItemClick(null, position, 0);
    }

    @Test
    public void listsCompleteExhibitorsInLetterSectionsAndEmptyText() throws Exception {
        FragmentActivity activity = openList("300", false);
        waitForRows(activity, "#A", "Acme Booths|Hardware|Booth A1", "#B", "Baker Labs|Software|Booth B2",
                "#C", "Chen Retail|Hardware, Software|Booth C3");
        View row = fragment(activity).getAdapter().getView(1, null, fragment(activity).getAbsListView());
        assertEquals("AB", text(row, R.id.initials));
        assertEquals(View.VISIBLE, row.findViewById(R.id.exhibitor_card_bookmarked_icon).getVisibility());

        ContentValues incomplete = new ContentValues();
        incomplete.put("complete", 0);
        mContext.getContentResolver().update(DDProvider.contentUri("items"), incomplete, "id = ?", new String[] {"502"});
        waitForRows(activity, "#A", "Acme Booths|Hardware|Booth A1", "#C", "Chen Retail|Hardware, Software|Booth C3");

        ContentValues list = new ContentValues();
        list.put("list_id", "301");
        list.put("type", 4);
        mContext.getContentResolver().insert(DDProvider.contentUri("list"), list);
        FragmentActivity empty = openList("301", false);
        TextView emptyView = (TextView) empty.findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, emptyView.getVisibility());
        assertEquals("No exhibitors found", emptyView.getText().toString());
    }

    @Test
    public void searchesNamesBoothsAndFilterNames() throws Exception {
        FragmentActivity activity = openList("300", false);
        fragment(activity).onSearch("ba");
        waitForRows(activity, "#B", "Baker Labs|Software|Booth B2");

        options(activity).setSelectedFilterOptionIndex(BOOTH);
        fragment(activity).onSearch("C3");
        waitForRows(activity, "#C", "C3|1 exhibitor: Chen Retail|");

        options(activity).setSelectedFilterOptionIndex(CATEGORIES);
        fragment(activity).onSearchClose();
        waitForRows(activity, "#H", "Hardware|2 exhibitors: Acme Booths, Chen Retail|", "#S", "Software|2 exhibitors: Baker Labs, Chen Retail|");
        fragment(activity).onSearch("soft");
        waitForRows(activity, "#S", "Software|2 exhibitors: Baker Labs, Chen Retail|");
    }

    @Test
    public void filtersAndSortsThroughTheBottomSheetsAndResets() throws Exception {
        UserContextCacheImpl.getInstance().setFavorite("502", true);
        FragmentActivity activity = openList("300", false);
        options(activity);

        shadowOf(activity).clickMenuItem(R.id.filter);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("exhibitor_filter") != null);
        ListView choices = (ListView) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("exhibitor_filter")).getView();
        assertEquals(4, choices.getCount());
        choices.performItemClick(null, 1, 0);
        waitForRows(activity, "#B", "Baker Labs|Software|Booth B2");
        assertEquals("Filter: Bookmarked", ((TextView) activity.findViewById(R.id.filterText)).getText().toString());

        activity.findViewById(R.id.resetFilterSelection).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.filterHeader).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.sortBy);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("exhibitor_sort") != null);
        ((ListView) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("exhibitor_sort")).getView())
                .performItemClick(null, 1, 0);
        waitForRows(activity, "#C", "Chen Retail|Hardware, Software|Booth C3", "#B", "Baker Labs|Software|Booth B2",
                "#A", "Acme Booths|Hardware|Booth A1");
    }

    @Test
    public void bookmarksAndUnbookmarksFromARowThroughTheServer() throws Exception {
        StubServer server = EventDataFixture.startServerSignedIn(mContext, "ann@example.com", "ann-pass");
        try {
            FragmentActivity activity = openList("300", false);
            View row = fragment(activity).getAdapter().getView(1, null, fragment(activity).getAbsListView());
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
        FragmentActivity parent = openList("300", false);
        options(parent).setSelectedFilterOptionIndex(BOOTH);
        waitForRows(parent, "#A", "A1|1 exhibitor: Acme Booths|", "#B", "B2|1 exhibitor: Baker Labs|", "#C", "C3|1 exhibitor: Chen Retail|");
        click(parent, 5);
        Intent boothIntent = shadowOf(parent).getNextStartedActivityForResult().intent;
        assertEquals("C3", boothIntent.getStringExtra("location_name"));

        FragmentActivity child = open(boothIntent);
        waitForRows(child, "#C", "Chen Retail|Hardware, Software|");
        options(child).setSelectedFilterOptionIndex(CATEGORIES);
        assertTrue(child.isFinishing());
        Intent result = shadowOf(child).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());

        shadowOf(parent).receiveResult(boothIntent, Activity.RESULT_OK, result);
        waitForRows(parent, "#H", "Hardware|2 exhibitors: Acme Booths, Chen Retail|", "#S", "Software|2 exhibitors: Baker Labs, Chen Retail|");
    }

    @Test
    public void postTagModeReturnsThePickedExhibitor() throws Exception {
        FragmentActivity activity = openList("300", true);
        click(activity, 3);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Item item = (Item) shadowOf(activity).getResultIntent().getSerializableExtra("item");
        assertEquals("502", item.getId());
        assertEquals("Baker Labs", item.getName());
    }
}
