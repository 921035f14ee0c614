/*
 * Lists exhibitors from a content provider in a sectioned list with a sticky section header, in
 * one of several modes: single exhibitors (all or bookmarked), one row per booth, one row per
 * filter of a filter group, all exhibitors at one booth (location mode), or exhibitors matching
 * one filter id. Filter and sort choices live in an activity-scoped ExhibitorOptionsViewModel. Its
 * observers update mFilterOption and mSortType and restart the loader, and onCreateLoader,
 * getCursorSelection and getCursorSortOrder turn that state into a query. Rows are bound by the
 * filter type of the last finished load, because each mode returns a different column layout.
 * Booth and filter rows open a child screen for a result, and that screen hands back either a
 * picked item or a new filter index.
 */
package me.welretor.ui.exhibitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.birbit.android.jobqueue.AsyncAddCallback;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.ItemTable;
import me.welretor.job.ApiJobManager;
import me.welretor.job.BookMarkerJob;
import me.welretor.model.Item;
import me.welretor.model.ListType;
import me.welretor.ui.exhibitor.filterSort.ExhibitorFilterBottomDialogFragment;
import me.welretor.ui.exhibitor.filterSort.ExhibitorOptionsViewModel;
import me.welretor.ui.exhibitor.filterSort.ExhibitorSortBottomDialogFragment;
import me.welretor.ui.exhibitor.filterSort.FilterOption;
import me.welretor.ui.exhibitor.filterSort.SortType;
import me.welretor.ui.itemlists.BaseItemsListFragment;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.views.CursorSectionAdapter;
import me.welretor.views.RoundedRectInitialsImageView;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Listens to list scrolling to move the sticky header, and to clicks on the reset-filter button.
 */
public class ExhibitorListFragment extends BaseItemsListFragment implements AbsListView.OnScrollListener, View.OnClickListener {

    /**
     * Filled by the inject call in onCreate and used only to queue bookmark jobs, so nothing may
     * use it before onCreate has run.
     */
    @Inject
    ApiJobManager mApiJobManager;
    private Drawable mBookmarkedOffIcon;
    private Drawable mBookmarkedOnIcon;
    private Menu mOptionsMenu;
    /**
     * Read from cloud config in onCreate; when false, the bookmark icon on exhibitor rows stays
     * gone.
     */
    private boolean mAreBookmarksEnabled = false;
    /**
     * Overlay header drawn above the list. onScroll sets its text and slides it with translationY,
     * and a pre-draw listener first moves it up by its own height so it starts out of view.
     */
    private View mStickyHeader;
    private TextView mStickyHeaderTextView;
    /**
     * Argument keys. A nonblank FILTER_NAME with a nonblank FILTER_ID selects filter-id mode;
     * otherwise a nonblank LOCATION_NAME selects location mode. EXTRA_POST_TAG is also copied onto
     * the intents of child screens.
     */
    public static final String
            FILTER_NAME = "filtername",
            FILTER_ID = "filterid",
            LOCATION_NAME = "location_name",
            EXTRA_POST_TAG = "extra_post_tag";
    /**
     * Its presence in the host activity's intent marks this screen as a child (see
     * isChildActivity), and it carries the selected filter index both into and out of child
     * screens.
     */
    private static final String EXTRA_SELECTED_FILTER_INDEX = "selected_filter_index";
    private static final String EXTRA_ITEM = "item";

    /**
     * Base item projection plus three computed columns appended at the end. With a base of 26
     * columns the array holds 29, so EXHIBITORS_FOR_BOOTH is 26, EXHIBITOR_COUNT_FOR_BOOTH is 27
     * and CATEGORIES_COLUMN is 28.
     */
    private static final String[] PROJECTION = new String[UtilCursor.IItemsQuery.PROJECTION.length + 3];
    private static final int CATEGORIES_COLUMN = PROJECTION.length - 1;
    private static final int EXHIBITOR_COUNT_FOR_BOOTH = PROJECTION.length - 2;
    private static final int EXHIBITORS_FOR_BOOTH = PROJECTION.length - 3;

    static {
        // The copy must fill the leading slots before the computed expressions go into the last
        // three, which the copy does not reach.
        System.arraycopy(UtilCursor.IItemsQuery.PROJECTION, 0, PROJECTION, 0, UtilCursor.IItemsQuery.PROJECTION.length);
        // Joins, in name order, the names of ExhibitorCategory filters whose id appears in the
        // row's comma-separated filter_ids. Wrapping both sides in commas makes instr match whole
        // ids only: for filter_ids "12,3", id 1 looks for ",1," in ",12,3," and does not match.
        PROJECTION[CATEGORIES_COLUMN] = "(select group_concat(fname, ', ') from (select filter.filter_name as fname from filter where instr(',' || items.filter_ids || ',', ',' || filter.filter_id || ',') AND filter.filter_group_type = 'ExhibitorCategory' order by fname asc))";
        // Counts the complete rows that share this row's booth and list, including the row itself, so a row
        // with a booth counts at least 1. Used as the plural quantity in booth mode.
        PROJECTION[EXHIBITOR_COUNT_FOR_BOOTH] = "(select count(*) from items i where items.booth_identifier = i.booth_identifier AND items.list_id = i.list_id AND i.complete != 0)";
        // Builds the sorted, comma-joined names of every complete exhibitor sharing this row's booth and
        // list. It is shown as the subtitle of a booth row.
        PROJECTION[EXHIBITORS_FOR_BOOTH] = "(select group_concat(item_name, ', ') from (select i.name as item_name from items i where items.booth_identifier = i.booth_identifier AND items.list_id = i.list_id AND i.complete != 0 order by item_name asc))";
    }

    /**
     * True only when LOCATION_NAME is nonblank and no filter name and id pair was given. It
     * switches the content URI, the selection and the booth label on rows.
     */
    private boolean mLocationMode;
    private String mLocationName;
    private String mSearchString;

    /**
     * Starts as A to Z and is replaced by the view model's selection in setSortType and its
     * observer.
     */
    private SortType mSortType = SortType.NAME_A_Z;
    private FilterOption mFilterOption = FilterOption.Companion.getDefault();

    /**
     * Filter type of the cursor now shown. It trails mFilterOption until a load finishes, so
     * getViewImpl reads columns in the layout the cursor really has.
     */
    private FilterOption.FilterType mFilterTypeForLoader = FilterOption.FilterType.ALL;
    private String mFilterId;
    /**
     * Request code shared by the booth and filter child screens; onActivityResult handles only
     * this code.
     */
    private static final int REQ_FILTER = 12;
    private View mCurrentlySelectedFilterHeader;
    private TextView mCurrentlySelectedFilterText;
    private View mResetFilterButton;
    /**
     * Two-entry arrays: index 0 holds the padding for rows that show the exhibitor icon, index 1
     * the padding for rows that do not.
     */
    private float[] mVariablePaddingStart;
    private float[] mVariablePaddingBottom;

    public ExhibitorListFragment() {
    }

    /**
     * Filter-id mode. ARGS is set to an empty list id, so rows are selected by filter_id rather
     * than by list.
     */
    static public ExhibitorListFragment newInstanceForFilter(String title, String filterId, boolean forPostTag) {
        Bundle arguments = new Bundle();
        arguments.putString(FILTER_NAME, title);
        arguments.putString(FILTER_ID, filterId);
        arguments.putString("ARGS", "");
        arguments.putBoolean(EXTRA_POST_TAG, forPostTag);
        ExhibitorListFragment fragment = new ExhibitorListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Plain list mode: ARGS holds the list id that onCreate passes to the view model and that the
     * selection uses.
     */
    static public ExhibitorListFragment newInstance(String title, String listId) {
        Bundle arguments = new Bundle();
        arguments.putString("TITLE", title);
        arguments.putString("ARGS", listId);
        ExhibitorListFragment fragment = new ExhibitorListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Same as newInstance, but taps on exhibitors return the chosen item to the caller instead of
     * opening details.
     */
    static public ExhibitorListFragment newInstanceForPostTag(String title, String listId) {
        ExhibitorListFragment fragment = newInstance(title, listId);
        fragment.getArguments().putBoolean(EXTRA_POST_TAG, true);
        return fragment;
    }

    /**
     * Location mode with an empty list id, so the booth query is not narrowed by list unless this
     * is a child screen.
     */
    static public ExhibitorListFragment newInstanceForLocation(String locationName) {
        Bundle bundle = new Bundle();
        bundle.putString(LOCATION_NAME, locationName);
        bundle.putString("ARGS", "");
        ExhibitorListFragment exhibitorListFragment = new ExhibitorListFragment();
        exhibitorListFragment.setArguments(bundle);
        return exhibitorListFragment;
    }

    static public ExhibitorListFragment newInstanceForLocation(String locationName, String listId) {
        Bundle bundle = new Bundle();
        bundle.putString(LOCATION_NAME, locationName);
        bundle.putString("ARGS", listId);
        ExhibitorListFragment exhibitorListFragment = new ExhibitorListFragment();
        exhibitorListFragment.setArguments(bundle);
        return exhibitorListFragment;
    }

    /**
     * Order matters here: injection comes before anything uses the job manager, and the child
     * filter index is stored in the view model before setFilterType reads the selected option.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        WelreTorApplication.getInstance().appComponent().inject(this);

        FragmentActivity activity = getActivity();
        mAreBookmarksEnabled = CloudConfigFileManager.isSettingEnabled(activity, CloudConfigSetting.FAVORITES_ENABLED);
        mBookmarkedOnIcon = UIUtils.colorImageDrawablesAndMutate(R.drawable.actionbar_bookmarked, activity, UIUtils.getPrimaryColor(getActivity()));
        mBookmarkedOffIcon = UIUtils.colorImageDrawablesAndMutate(R.drawable.actionbar_bookmark, activity, ContextCompat.getColor(activity, R.color.exhibitor_list_item_bookmark_default));

        final ExhibitorOptionsViewModel viewModel = getViewModel(activity);
        Bundle args = getArguments();
        if (args != null) {
            // Both the name and the id must be nonblank for filter-id mode; otherwise
            // LOCATION_NAME decides, and a blank one leaves plain list mode with that blank title.
            if (StringUtils.isNotBlank(args.getString(FILTER_NAME)) && StringUtils.isNotBlank(args.getString(FILTER_ID))) {
                setFlockActionBarTitle(args.getString(FILTER_NAME));
                mFilterId = args.getString(FILTER_ID);
            } else {
                mLocationName = args.getString(LOCATION_NAME);
                mLocationMode = StringUtils.isNotBlank(mLocationName);
                setFlockActionBarTitle(mLocationName);
            }

            viewModel.setListId(args.getString("ARGS"));
            // A child screen starts with the filter index its parent passed, so it shows the same
            // filter as the screen that opened it.
            if (isChildActivity()) {
                int selectedFilterIndex = activity.getIntent().getIntExtra(EXTRA_SELECTED_FILTER_INDEX, 0);
                viewModel.setSelectedFilterOptionIndex(selectedFilterIndex);
            }
            // Each setter adopts the current selection at once and then observes later changes.
            setFilterType(viewModel);
            setSortType(viewModel);
        }

        // Refreshes the filter header once the filter options arrive, since
        // getSelectedFilterOption can be null before they load.
        viewModel.getFilterOptions().observe(this, filterOptions -> {
            FilterOption filterOption = viewModel.getSelectedFilterOption();
            if (filterOption != null) {
                initFilterHeader(filterOption);
            }
        });

        setListType(ListType.EXHIBITORS);

        Resources res = getResources();
        // Offsets are read once here and reused for every bound row in updateItemPadding.
        mVariablePaddingStart = new float[]{
                res.getDimensionPixelOffset(R.dimen.exhibitor_item_with_icon_padding_start),
                res.getDimensionPixelOffset(R.dimen.exhibitor_item_no_icon_padding_start)};

        mVariablePaddingBottom = new float[]{
                res.getDimensionPixelOffset(R.dimen.exhibitor_item_with_icon_padding_bottom),
                res.getDimensionPixelOffset(R.dimen.exhibitor_item_no_icon_padding_bottom),};
    }

    @Override
    public void onScrollStateChanged(final AbsListView listView, int scrollState) {
        // ignore
    }

    /**
     * Places the sticky header. When the first visible row is a normal row and the next is a
     * section header, the outgoing header is pushed up by the incoming one. yOffset is the first
     * child's bottom edge. With a 48 px header and a bottom edge at 30 px, translationY becomes
     * -18. If the edge is lower than the header height, the header keeps its current text and
     * position. In every other case the header is pinned at 0 and shows the first visible row's
     * section.
     */
    @Override
    public void onScroll(final AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        CursorSectionAdapter adapter = (CursorSectionAdapter) listView.getAdapter();

        // Requiring two visible rows keeps nextVisibleItem inside the visible range that is read
        // below.
        if (adapter == null || !adapter.isSectionEnabled() || visibleItemCount < 2) {
            mStickyHeader.setVisibility(View.INVISIBLE);
            return;
        }

        mStickyHeader.setVisibility(View.VISIBLE);

        int nextVisibleItem = firstVisibleItem + 1;
        int firstVisibleItemType = adapter.getItemViewType(firstVisibleItem);
        int nextVisibleItemType = adapter.getItemViewType(nextVisibleItem);

        if (firstVisibleItemType == CursorSectionAdapter.TYPE_NORMAL && nextVisibleItemType != CursorSectionAdapter.TYPE_NORMAL) {
            View firstChild = listView.getChildAt(0);
            int yOffset = firstChild.getHeight() + firstChild.getTop();
            if (yOffset <= mStickyHeader.getHeight()) {
                mStickyHeaderTextView.setText(getHeaderText(adapter, firstVisibleItem));
                mStickyHeader.setTranslationY(yOffset - mStickyHeader.getHeight());
            }
        } else {
            mStickyHeaderTextView.setText(getHeaderText(adapter, firstVisibleItem));
            mStickyHeader.setTranslationY(0);
        }
    }

    @Override
    public View newViewImpl(Context context, Cursor cursor, final ViewGroup parent) {
        // Every row uses the same card layout; getViewImpl decides per mode which parts are shown.
        return LayoutInflater.from(getContext()).inflate(R.layout.exhibitor_card_item, parent, false);
    }

    @Override
    public void getViewImpl(View view, Context context, Cursor cursor) {
        // Visibility is reset before the switch because recycled cards keep whatever state the
        // previous row's binding left on them.
        TextView titleTextView = view.findViewById(R.id.exhibitor_card_title);
        TextView subtitleTextView = view.findViewById(R.id.exhibitor_card_subtitle);
        TextView locationTextView = view.findViewById(R.id.exhibitor_location_text);
        ImageView bookmarkIcon = view.findViewById(R.id.exhibitor_card_bookmarked_icon);
        RoundedRectInitialsImageView exhibitorIcon = view.findViewById(R.id.exhibitorIcon);
        subtitleTextView.setVisibility(View.VISIBLE);
        locationTextView.setVisibility(View.GONE);
        bookmarkIcon.setVisibility(View.GONE);
        exhibitorIcon.setVisibility(View.GONE);
        // Uses the type of the loaded cursor, not mFilterOption, because the cursor's column
        // meaning depends on the query that produced it.
        switch (mFilterTypeForLoader) {
            case ALL:
            case BOOKMARKED:
                // Exhibitor row: column 4 is the name, 25 the booth, 1 the item id, and the
                // computed column holds the categories.
                String exhibitorName = cursor.getString(4);
                titleTextView.setText(exhibitorName);
                String boothIdentifier = cursor.getString(25);
                String summary = cursor.getString(CATEGORIES_COLUMN);
                if (StringUtils.isBlank(summary)) { //hide subtitle for exhibitors with no categories
                    subtitleTextView.setVisibility(View.GONE);
                } else {
                    subtitleTextView.setText(getString(R.string.category_name_holder, summary));
                }

                // In location mode every row shares the same booth, so the booth label is shown
                // only outside that mode.
                if (!mLocationMode && !StringUtils.isBlank(boothIdentifier)) {
                    //There is booth Number, so will show the booth number in location tab
                    locationTextView.setVisibility(View.VISIBLE);
                    locationTextView.setText(getString(R.string.booth_name_holder, boothIdentifier));
                } else {
                    locationTextView.setVisibility(View.GONE);
                }

                // Bookmark state comes from the user context cache rather than the cursor, so
                // notifyDataSetChanged is enough to redraw it after a bookmark job has been
                // queued.
                boolean itemIsBookmarked = UserContextCacheImpl.getInstance().isFavorite(cursor.getString(1));
                if (itemIsBookmarked) {
                    bookmarkIcon.setImageDrawable(mBookmarkedOnIcon);
                } else {
                    bookmarkIcon.setImageDrawable(mBookmarkedOffIcon);
                }

                String businessId = cursor.getString(1);
                // The id rides on the view's tag so the shared click handler knows which item a
                // recycled icon belongs to.
                bookmarkIcon.setTag(businessId);
                bookmarkIcon.setOnClickListener(this::handleBookmarkIconClick);

                bookmarkIcon.setVisibility(mAreBookmarksEnabled ? View.VISIBLE : View.GONE);
                exhibitorIcon.setVisibility(View.VISIBLE);
                exhibitorIcon.setData(cursor.getString(3), exhibitorName);
                break;

            // Booth row: the selection groups by booth, so each row is one booth with its count
            // and its joined exhibitor names from the computed columns.
            case BOOTH_NUMBER:
                String booth = cursor.getString(25);
                titleTextView.setText(booth);

                // count is both the plural quantity and the first format argument, and the names
                // are the second.
                int count = cursor.getInt(EXHIBITOR_COUNT_FOR_BOOTH);
                String exhibitors = cursor.getString(EXHIBITORS_FOR_BOOTH);

                //will show the exhibitors of the particular booth number as subtitle
                subtitleTextView.setText(getResources().getQuantityString(R.plurals.exhibitors_truncated, count, count, exhibitors));
                break;

            // Filter group row from the filter group projection: column 0 is the filter name, 2
            // the exhibitor count and 3 the joined names.
            default:
                String filterName = cursor.getString(0);
                titleTextView.setText(filterName);

                int exhibitorCount = cursor.getInt(2);
                String exhibitorNames = cursor.getString(3);

                //will show the exhibitors in the categories tab
                subtitleTextView.setText(getResources().getQuantityString(R.plurals.exhibitors_truncated, exhibitorCount, exhibitorCount, exhibitorNames));
                break;
        }

        // Only exhibitor rows turn the icon on, so booth and filter rows always take the no-icon
        // padding.
        updateItemPadding(view, exhibitorIcon.getVisibility() == View.VISIBLE);
    }

    /**
     * Truncates the stored float offsets to int and keeps the view's current top and end padding.
     */
    private void updateItemPadding(View view, boolean isIconVisible) {
        int pStart = (int) (isIconVisible ? mVariablePaddingStart[0] : mVariablePaddingStart[1]);
        int pBottom = (int) (isIconVisible ? mVariablePaddingBottom[0] : mVariablePaddingBottom[1]);
        view.setPaddingRelative(pStart, view.getPaddingTop(), view.getPaddingEnd(), pBottom);
    }

    /**
     * The grouping column must be set before the base class takes the adapter. onLoadFinished sets
     * it again because the mode can change between loads.
     */
    @Override
    public void setAdapter(CursorSectionAdapter adapter) {
        adapter.setHeaderView(R.layout.list_section_separator2);
        adapter.setGroupByColumn(getGroupByColumn());
        adapter.setColorHeader(false); //  major headerText will have default color
        super.setAdapter(adapter);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The filter action is hidden whenever getListId() is blank.
        menu.findItem(R.id.filter).setVisible(!StringUtils.isBlank(getListId()));
    }

    /**
     * Picks the content URI in this order: filter group (OTHER) first, then location mode, then
     * filter-id mode, then the plain exhibitor list. Every case except OTHER uses the extended
     * PROJECTION.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        FilterOption.FilterType filterType = mFilterOption.getFilterType();
        String[] projection;
        Uri baseUri;
        if (filterType == FilterOption.FilterType.OTHER) {
            baseUri = ItemTable.EXHIBITOR_FILTER_GROUP_CONTENT_URI;
            projection = UtilCursor.buildFilterGroupProjection(mFilterOption.getFilterGroup().getId());
        } else if (mLocationMode) {
            projection = PROJECTION;
            baseUri = ItemTable.EXHIBITOR_BOOTH_CONTENT_URI;
        } else if (StringUtils.isNotBlank(mFilterId)) {
            projection = PROJECTION;
            baseUri = ItemTable.EXHIBITOR_FILTER_GROUP_FILTERED_CONTENT_URI;
        } else {
            projection = PROJECTION;
            baseUri = ItemTable.EXHIBITOR_CONTENT_URI;
        }

        // Selection, arguments and sort order are all built from the current mFilterOption,
        // mSortType and the search string carried in args.
        Pair<String, String[]> selection = getCursorSelection(args);
        return new CursorLoader(getContext(), baseUri, projection, selection.first, selection.second, getCursorSortOrder());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Set columnGroupBy before calling super.onLoadFinished since the listview displays the adapter.
        getAdapter().setGroupByColumn(getGroupByColumn());
        super.onLoadFinished(loader, cursor);

        // Jumps back to the top only when the mode changed, since the old scroll position refers
        // to a different kind of row. The comparison must come before mFilterTypeForLoader is
        // overwritten.
        if (mFilterTypeForLoader != mFilterOption.getFilterType()) {
            getAbsListView().setSelection(0);
        }
        mFilterTypeForLoader = mFilterOption.getFilterType();
        // The adapter can turn sections off for a load, and onScroll may not run again to hide the
        // header.
        hideStickyHeaderIfSectionNotEnabled();
    }

    private void hideStickyHeaderIfSectionNotEnabled() {
        CursorSectionAdapter adapter = getAdapter();
        if (adapter != null && !adapter.isSectionEnabled()) {
            mStickyHeader.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isForPostTag() {
        Bundle b = getArguments();
        return b != null && b.getBoolean(EXTRA_POST_TAG, false);
    }

    /**
     * Builds an item from the id in column 1 and the name in column 4, puts it on the activity's
     * own intent and returns that intent as the OK result before finishing.
     */
    private void selectExhibitorForPostTag(Cursor c) {
        Item item = new Item();

        String businessId = c.getString(1);
        String businessName = c.getString(4);

        item.setId(businessId);
        item.setName(businessName);

        Intent intent = getIntent();

        intent.putExtra(EXTRA_ITEM, item);
        Activity activity = getActivity();
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /**
     * Chooses the action by mFilterOption, the mode currently selected, while getViewImpl binds by
     * the mode of the loaded cursor.
     */
    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        Cursor cursor = (Cursor) getAdapter().getItem(position);

        FilterOption.FilterType filterType = mFilterOption.getFilterType();
        switch (filterType) {
            case ALL:
            case BOOKMARKED:
                String itemId = cursor.getString(1);
                String itemIdExtra = getItemIdExtraFromActivityIntent();
                // When the tapped item is the one whose id came in the launching intent's
                // extra_item_id, the screen finishes instead of opening details for it.
                if (itemIdExtra != null && itemIdExtra.equals(itemId)) {
                    getActivity().finish();
                    return;
                } else if (isForPostTag()) {
                    selectExhibitorForPostTag(cursor);
                    return;
                }

                String businessId = cursor.getString(1);
                Item item = new Item();
                item.setId(businessId);
                // Column 5 is the list id; it goes on the tracked item together with the id.
                item.setListId(cursor.getString(5));

                trackItemClick(item);
                Intent intent = ItemDetailsFragmentActivity.createItemDetailsIntent(businessId, getActivity());
                addCategoryExtraIfAvailable(intent);
                startActivity(intent);
                break;

            // Opens a child screen showing one booth. The selected filter index extra marks it as
            // a child, and its result comes back through onActivityResult with REQ_FILTER.
            case BOOTH_NUMBER:
                String locationName = cursor.getString(25);
                Intent boothIntent = ExhibitorGridFragmentActivity.createExhibitorGridFragmentIntentForLocation(getActivity(), locationName, getListId());
                boothIntent.putExtra(EXTRA_POST_TAG, isForPostTag());
                boothIntent.putExtra(EXTRA_SELECTED_FILTER_INDEX, ExhibitorOptionsViewModel.Companion.getInstance(getActivity()).getSelectedFilterOptionIndex().getValue());
                addCategoryExtraIfAvailable(boothIntent);
                startActivityForResult(boothIntent, REQ_FILTER);
                break;

            // Opens a child screen limited to one filter of the group, passing the filter name and
            // id from columns 0 and 1.
            case OTHER:
                String filterName = cursor.getString(0);
                String filterId = cursor.getString(1);
                Intent filterIntent = ExhibitorGridFragmentActivity.createExhibitorGridFragmentIntent(getActivity(), getListId(), filterName, filterId);
                filterIntent.putExtra(EXTRA_POST_TAG, isForPostTag());
                filterIntent.putExtra(EXTRA_SELECTED_FILTER_INDEX, ExhibitorOptionsViewModel.Companion.getInstance(getActivity()).getSelectedFilterOptionIndex().getValue());
                addCategoryExtraIfAvailable(filterIntent);
                startActivityForResult(filterIntent, REQ_FILTER);
                break;

            default:
                // Any filter type not listed above fails fast here instead of leaving the tap
                // ignored.
                throw new IllegalStateException("Invalid filter type: " + filterType);
        }

    }

    /**
     * Copies the category id from this screen's launching intent onto the new intent, when
     * present, so child and detail screens keep it.
     */
    private void addCategoryExtraIfAvailable(Intent newIntent) {
        Intent intent = getActivity().getIntent();
        if (intent.hasExtra("extra_item_category_id")) {
            newIntent.putExtra("extra_item_category_id", intent.getStringExtra("extra_item_category_id"));
        }
    }

    /**
     * Logs a view metric keyed by filter id in filter-id mode and by list id otherwise.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!StringUtils.isEmpty(mFilterId)) {
            MetricBuilder.create()
                    .setMetricType("view")
                    .setIdentifier("exhibitorFilter")
                    .addMetadata("FilterId", mFilterId)
                    .track();
        } else {
            MetricBuilder.create()
                    .setMetricType("view")
                    .setIdentifier("list")
                    .addMetadata("ListId", getListId())
                    .track();
        }

        // Puts the filter action back into a menu that has lost it, with its icon and show-if-room
        // setting.
        if (mOptionsMenu != null && mOptionsMenu.findItem(R.id.filter) == null) {
            MenuItem filterItem = mOptionsMenu.add(Menu.NONE, R.id.filter, Menu.NONE, R.string.filter);
            filterItem.setIcon(R.drawable.ic_filter_list_white_24dp);
            filterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    protected String getEmptyViewText() {
        return getResources().getString(R.string.No_Exhibitors_Found);
    }

    /**
     * Sections are always requested, but the adapter can still report them off; onScroll and
     * hideStickyHeaderIfSectionNotEnabled check that.
     */
    @Override
    protected boolean isSectionEnabled() {
        return true;
    }

    private String getItemIdExtraFromActivityIntent() {
        return getIntent().getStringExtra("extra_item_id");
    }

    /**
     * For REQ_FILTER with RESULT_OK, a result that carries an item is passed straight on to this
     * screen's caller, which makes post-tag selection work through nested child screens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_FILTER:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.hasExtra(EXTRA_ITEM)) {
                        // An item was picked in the child screen; pass it on to our caller.
                        Activity activity = getActivity();
                        activity.setResult(Activity.RESULT_OK, data);
                        activity.finish();
                    } else {
                        // With no item in the result, the child changed the filter. Setting the
                        // index fires the observer in setFilterType, which reloads the list and
                        // updates the header.
                        ExhibitorOptionsViewModel viewModel = ExhibitorOptionsViewModel.Companion.getInstance(getActivity());
                        viewModel.setSelectedFilterOptionIndex(data.getIntExtra(EXTRA_SELECTED_FILTER_INDEX, 0));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Filter and sort open bottom sheets; any other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.filter) {
            ExhibitorFilterBottomDialogFragment.Companion.createAndShow(getFragmentManager());
            return true;

        } else if (id == R.id.sortBy) {
            ExhibitorSortBottomDialogFragment.Companion.createAndShow(getFragmentManager());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * While search is open the filter action moves to the overflow, and it returns to show-if-room
     * when search closes.
     */
    @Override
    protected void onSearchStateChanged(boolean isOpen) {
        if (mOptionsMenu != null && mOptionsMenu.findItem(R.id.filter) != null) {
            mOptionsMenu.findItem(R.id.filter).setShowAsAction(isOpen ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public int getViewIdToInflate() {
        return R.layout.exhibitors_grid;
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        mStickyHeader = root.findViewById(R.id.list_section_seperator);
        mStickyHeaderTextView = root.findViewById(R.id.list_section_separator_text);
        // One-shot listener: on the first draw, once its height is known, the sticky header is
        // moved fully above view, and the listener then removes itself.
        mStickyHeader.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mStickyHeader.getViewTreeObserver().removeOnPreDrawListener(this);
                mStickyHeader.setTranslationY(-mStickyHeader.getHeight());
                return true;
            }
        });

        mCurrentlySelectedFilterHeader = root.findViewById(R.id.filterHeader);
        mCurrentlySelectedFilterText = root.findViewById(R.id.filterText);
        mResetFilterButton = root.findViewById(R.id.resetFilterSelection);
        mResetFilterButton.setOnClickListener(this);
        // Shows the header for the filter adopted in onCreate; the view model observer updates it
        // later.
        initFilterHeader(mFilterOption);

        // Registered here and cleared in onDestroyView, so the listener exists only while the view
        // does.
        getAbsListView().setOnScrollListener(this);
        return root;
    }

    @Override
    public void onDestroyView() {
        getAbsListView().setOnScrollListener(null);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.menu_exhibitor, menu);
        // Kept so onResume and onSearchStateChanged can reach the filter item later.
        mOptionsMenu = menu;
    }

    @Override
    public void onSearch(String filter) {
        // The query is carried to the loader in the restart bundle, and getSearchFilter reads it
        // back in getCursorSelection.
        mSearchString = filter;
        refreshListItems();
    }

    @Override
    public void onSearchClose() {
        mSearchString = null;
        refreshListItems();
    }

    /**
     * Turns the current mode into a WHERE clause and its arguments.
     */
    protected Pair<String, String[]> getCursorSelection(Bundle parameters) {
        ExhibitorSelectionBuilder builder = new ExhibitorSelectionBuilder();
        // Location mode shows the complete items at one booth, restricted to exhibitor lists. It narrows to
        // the current list only in a child screen.
        if (mLocationMode) {
            // Location mode shows complete items at the booth, limited to lists whose type is
            // EXHIBITORS, with search by name. Narrowing to the current list happens only in a
            // child screen.
            builder.addSelection("items.booth_identifier = ?", mLocationName).addSelection("items.complete != 0")
                    .addSelection("list.type = " + ListType.EXHIBITORS.ordinal())
                    .searchBy("items.name", getSearchFilter(parameters));
            if (isChildActivity()) {
                builder.addSelection("items.list_id = ?", getListId());
            }
        } else {
            FilterOption.FilterType filterType = mFilterOption.getFilterType();

            // By default, show only items that are complete.
            if (filterType != FilterOption.FilterType.OTHER) {
                builder.addSelection("items.complete != 0");
                // In filter-id mode the filter id replaces the list id as the restriction.
                if (StringUtils.isNotBlank(mFilterId)) {
                    builder.addSelection("filter_id = ?", mFilterId);
                } else {
                    builder.addSelection("items.list_id = ?", getListId());
                }
            }

            switch (filterType) {
                case ALL:
                    builder.searchBy("items.name", getSearchFilter(parameters));
                    break;
                case BOOKMARKED:
                    builder.selectByBookmark(getSearchFilter(parameters));
                    break;
                case BOOTH_NUMBER:
                    // Grouping by booth gives one row per booth, which the booth projection
                    // columns rely on.
                    builder.selectByBoothNumber(getSearchFilter(parameters)).groupBy("items.booth_identifier");
                    break;
                default:
                    // Any other type is treated as a filter group and needs getFilterGroup() to be
                    // set.
                    String filterGroupId = mFilterOption.getFilterGroup().getId();
                    builder.selectByFilterGroup(filterGroupId, getSearchFilter(parameters));
                    break;
            }
        }
        return builder.build();
    }

    /**
     * Sorts by the grouping column's 1-based position so sections stay contiguous. For ALL the
     * group column is 4, giving "5 COLLATE NOCASE ASC"; booths sorted Z to A give "26 COLLATE
     * NOCASE DESC".
     */
    protected String getCursorSortOrder() {
        StringBuilder orderBy = new StringBuilder();
        int colIndex = getGroupByColumn() + 1; //ORDER BY column numbers start at 1
        orderBy.append(colIndex).append(" COLLATE NOCASE ");
        switch (mSortType) {
            case NAME_A_Z:
                orderBy.append("ASC");
                break;
            case NAME_Z_A:
                orderBy.append("DESC");
                break;
            default:
                throw new IllegalStateException("Invalid sort type: " + mSortType);
        }
        return orderBy.toString();
    }

    /**
     * Adopts the current sort without reloading, then reloads each time the observed index maps to
     * a sort type.
     */
    private void setSortType(ExhibitorOptionsViewModel viewModel) {
        SortType sortType = viewModel.getSelectedSortType();
        if (sortType != null) {
            mSortType = sortType;
        }

        viewModel.getSelectedSortTypeIndex().observe(this, integer -> {
            if (integer != null) {
                SortType newSortType = viewModel.getSelectedSortType();
                if (newSortType != null) {
                    mSortType = newSortType;
                    refreshListItems();
                }
            }
        });
    }

    /**
     * Adopts the current filter option, then reacts to changes. A child screen exits and hands the
     * new index to its parent; a top-level screen reloads.
     */
    private void setFilterType(final ExhibitorOptionsViewModel viewModel) {
        FilterOption filterOption = viewModel.getSelectedFilterOption();
        if (filterOption != null) {
            mFilterOption = filterOption;
        }

        viewModel.getSelectedFilterOptionIndex().observe(this, integer -> {
            if (integer != null) {
                FilterOption newFilterOption = viewModel.getSelectedFilterOption();
                if (newFilterOption != null) {
                    mFilterOption = newFilterOption;
                    if (isChildActivity()) {
                        exit();
                    } else {
                        refreshListItems();
                    }
                    initFilterHeader(newFilterOption);
                }
            }
        });
    }

    /**
     * A screen counts as a child when its host intent carries a selected filter index, which the
     * booth and filter row clicks always add.
     */
    private boolean isChildActivity() {
        Intent intent = getIntent();
        return intent != null && intent.hasExtra(EXTRA_SELECTED_FILTER_INDEX);
    }

    /**
     * Casts the host to ExhibitorGridFragmentActivity, so it is only valid in that host. It
     * returns the current filter index to the parent, which applies it in onActivityResult.
     */
    private void exit() {
        final ExhibitorGridFragmentActivity activity = (ExhibitorGridFragmentActivity) getActivity();
        final ExhibitorOptionsViewModel viewModel = getViewModel(activity);
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SELECTED_FILTER_INDEX, viewModel.getSelectedFilterOptionIndex().getValue());
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /**
     * Restarting, rather than initialising, makes the loader run onCreateLoader again with the
     * current mode and search. A null search leaves the key out, so getSearchFilter returns null.
     */
    private void refreshListItems() {
        Bundle b = new Bundle();
        if (mSearchString != null) {
            b.putString("search_filter", mSearchString);
        }
        getLoaderManager().restartLoader(LIST_LOADER_ID, b, this);
    }

    /**
     * Maps a list position to its section and returns that section's label as the header text.
     */
    private String getHeaderText(CursorSectionAdapter adapter, int position) {
        Object[] sections = adapter.getSections();
        int sectionPosition = adapter.getSectionForPosition(position);

        return sections[sectionPosition].toString();
    }

    /**
     * Queues a bookmark job for the id stored on the icon's tag, and the callback redraws the rows
     * once the job is added.
     */
    private void handleBookmarkIconClick(View v) {
        String itemId = (String) v.getTag();
        if (itemId != null) {
            BookMarkerJob bookMarkerJob = new BookMarkerJob(itemId);
            mApiJobManager.addJobInBackground(bookMarkerJob, new BookmarkJobAddCallback(this));
        }
    }

    /**
     * Returns null when the bundle is null or has no search key.
     */
    private String getSearchFilter(Bundle parameters) {
        String searchFilter = null;
        if (parameters != null && parameters.containsKey("search_filter")) {
            searchFilter = parameters.getString("search_filter");
        }
        return searchFilter;
    }

    /**
     * Column used both to group sections and to sort: 4 (name) for exhibitor modes, 25 (booth) for
     * booth mode, and 0 otherwise, the filter name in the filter group projection.
     */
    private int getGroupByColumn() {
        int groupByColumn = 0;
        FilterOption.FilterType filterType = mFilterOption.getFilterType();
        switch (filterType) {
            case ALL:
            case BOOKMARKED:
                groupByColumn = 4;
                break;
            case BOOTH_NUMBER:
                groupByColumn = 25;
                break;
        }
        return groupByColumn;
    }

    private void trackItemClick(Item item) {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("itemButton")
                .addMetadata("ItemId", item.getId())
                .addMetadata("View", "list")
                .track();
    }

    /**
     * ALL hides the header. A child screen that already shows a header keeps it. Otherwise the
     * header shows the option's display text.
     */
    private void initFilterHeader(FilterOption selectedFilterOption) {
        if (selectedFilterOption.getFilterType() == FilterOption.FilterType.ALL) {
            showFilterHeader(false);
        } else if (mCurrentlySelectedFilterHeader.getVisibility() == View.VISIBLE && isChildActivity()) {
            //do not init filter header, if it is from the list since filter header would be displayed already
        } else {
            Resources resources = getResources();
            String filterLabel = resources.getString(R.string.Filters_colon_value, selectedFilterOption.getDisplayText(resources));
            mCurrentlySelectedFilterText.setText(filterLabel);
            showFilterHeader(true);
        }
    }

    private void showFilterHeader(final boolean show) {
        mCurrentlySelectedFilterHeader.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private ExhibitorOptionsViewModel getViewModel(@NonNull final FragmentActivity activity) {
        return ExhibitorOptionsViewModel.Companion.getInstance(activity);
    }

    /**
     * Reset hides the header at once and resets the options in the view model, whose observers
     * then update the list.
     */
    @Override
    public void onClick(View view) {
        if (view == mResetFilterButton) {
            final ExhibitorOptionsViewModel viewModel = getViewModel(getActivity());
            showFilterHeader(false);
            viewModel.resetFilterOptions(true);
        }
    }

    /**
     * Holds the fragment weakly so a queued job does not keep it alive, and does nothing once the
     * fragment is gone or detached.
     */
    private static class BookmarkJobAddCallback implements AsyncAddCallback {

        private WeakReference<ExhibitorListFragment> mWeakRef;

        BookmarkJobAddCallback(ExhibitorListFragment fragment) {
            mWeakRef = new WeakReference<>(fragment);
        }

        @Override
        public void onAdded() {
            ExhibitorListFragment fragment = mWeakRef.get();
            if (fragment != null && fragment.isAdded()) {
                Activity activity = fragment.getActivity();
                if (activity != null) {
                    // The refresh is posted with runOnUiThread so the adapter is touched on the UI
                    // thread; the rows then reread bookmark state from the cache.
                    activity.runOnUiThread(() -> fragment.getAdapter().notifyDataSetChanged());
                }
            }
        }
    }
}
