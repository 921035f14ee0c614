/*
 * Shows an exhibitor's profile for the item id passed under "ARGS". If that id is blank, it shows
 * a toast and finishes the activity. Otherwise it installs its toolbar as the action bar and
 * restarts loader 100, whose result fills the header and cards and sends one view metric. The
 * bookmark item exists only when favorites are enabled in cloud config; tapping it queues a
 * BookMarkerJob and refreshes the icon on the UI thread once the job is added. Tapping a category
 * label either closes this screen, when its hosting activity's intent carries that category's id,
 * or opens a filtered exhibitor list.
 */
package me.welretor.ui.exhibitor.details;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.birbit.android.jobqueue.AsyncAddCallback;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.job.ApiJobManager;
import me.welretor.job.BookMarkerJob;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.cards.RatingCardView;
import me.welretor.ui.exhibitor.ExhibitorGridFragmentActivity;
import me.welretor.ui.exhibitor.boothstaff.BoothStaffCard;
import me.welretor.ui.exhibitor.collateral.CollateralCard;
import me.welretor.ui.exhibitor.product.ProductListCard;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;

import org.apache.commons.lang3.repacked.StringUtils;

public class ExhibitorDetailsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<ExhibitorDetailsViewModel> {

    /**
     * Filled by the application component in onCreate; null before that.
     */
    @Inject ApiJobManager mApiJobManager;

    @BindView(R.id.exhibitor_details_coordinator_layout) CoordinatorLayout mCoordinatorLayout;
    @BindView(R.id.exhibitor_header_layout) ExhibitorDetailsHeaderView mExhibitorDetailsHeaderView;
    @BindView(R.id.exhibitor_profile_about_card) ExhibitorProfileAboutCard mExhibitorProfileAboutCard;
    @BindView(R.id.exhibitor_profile_contact_card) ExhibitorContactCard mContactCard;
    @BindView(R.id.exhibitor_profile_booth_staff) BoothStaffCard mBoothStaffCardCard;
    @BindView(R.id.exhibitor_profile_collateral_card) CollateralCard mCollateralCard;
    @BindView(R.id.exhibitor_profile_product_card) ProductListCard mProductCard;
    @BindView(R.id.exhibitor_profile_rating_card) RatingCardView mRatingCard;

    private String mItemId;
    private MenuItem mBookmarkMenuItem;
    private Context mContext;
    /**
     * Keeps the view metric to one per fragment instance, even if the loader delivers results more
     * than once.
     */
    private boolean mHasBeenTracked = false;
    /**
     * Latest loader result; all the cards read from it in updateViews.
     */
    private ExhibitorDetailsViewModel mData;

    /**
     * Stores the id under "ARGS", the key onCreate reads back.
     */
    public static Fragment createInstance(String itemId) {
        Fragment exhibitorDetailsFragment = new ExhibitorDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ARGS", itemId);
        exhibitorDetailsFragment.setArguments(bundle);
        return exhibitorDetailsFragment;
    }

    @Override
    public Loader<ExhibitorDetailsViewModel> onCreateLoader(int id, Bundle args) {
        // Relies on mContext from onAttach and mItemId from onCreate, both set before
        // onActivityCreated starts the loader.
        return new ExhibitorDetailsLoader(mContext, mItemId);
    }

    @Override
    public void onLoadFinished(Loader<ExhibitorDetailsViewModel> loader, ExhibitorDetailsViewModel data) {
        // Results can arrive after the fragment has left a usable state; then the result is
        // dropped and no metric is sent.
        if (UIUtils.isFragmentInValidState(this)) {
            mData = data;
            updateViews();
            trackView();
        }
    }

    @Override
    public void onLoaderReset(Loader<ExhibitorDetailsViewModel> loader) {
        // Nothing to release when the loader is reset.
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WelreTorApplication.getInstance().appComponent().inject(this);
        // Fragments not made by createInstance may have no arguments, which would throw here.
        mItemId = getArguments().getString("ARGS");
        if (StringUtils.isBlank(mItemId)) {
            Toast.makeText(mContext, getString(R.string.error_bad_screen_configuration_), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Not attached to the container here; the fragment manager adds the returned view itself.
        View view = inflater.inflate(R.layout.exhibitor_detail_layout, container, false);
        ButterKnife.bind(this, view);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        mCoordinatorLayout.setStatusBarBackgroundColor(UIUtils.getDarkerPrimaryColorWithHSB(mContext, 0.9F));
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restarting rather than initializing discards any earlier loader 100, so the data is
        // reloaded whenever the activity is created again.
        getLoaderManager().restartLoader(100, null, this);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // When favorites are off, mBookmarkMenuItem stays null, and updateBookmarkIconState then
        // does nothing.
        if (CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.FAVORITES_ENABLED)) {
            inflater.inflate(R.menu.bookmark_menu, menu);
            mBookmarkMenuItem = menu.findItem(R.id.menu_bookmark);
            updateBookmarkIconState();
        }
    }

    @Override public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        } else if (item.getItemId() == R.id.menu_bookmark) {
            // The add callback is not assumed to run on the main thread, so the icon refresh is
            // posted to the UI thread. The isAdded check avoids a null activity after detach.
            mApiJobManager.addJobInBackground(new BookMarkerJob(mItemId), new AsyncAddCallback() {
                @Override public void onAdded() {
                    if (isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override public void run() {
                                updateBookmarkIconState();
                            }
                        });
                    }
                }
            });
        } else {
            // Any other item falls through to the base class, which decides whether it was
            // handled.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override public String getViewTrackerConstant() {
        return "item";
    }

    /**
     * Left empty so the base class sends no automatic view metric; trackView sends one after
     * loading, with list id and follow state.
     */
    @Override protected void trackFragmentView() {
        // Handled separately by trackView()
    }


    private void updateBookmarkIconState() {
        // Skips the update when the menu was never inflated or the item id is missing.
        if (mBookmarkMenuItem != null && mItemId != null) {
            if (UserContextCacheImpl.getInstance().isFavorite(mItemId)) {
                mBookmarkMenuItem.setIcon(R.drawable.actionbar_bookmarked);
            } else {
                mBookmarkMenuItem.setIcon(R.drawable.actionbar_bookmark);
            }
        }
    }

    private boolean activityForCategoryExists(ExhibitorDetailsViewModel.Category category) {
        // Compares against the category id on the hosting activity's intent, if any; a missing
        // extra never matches.
        String categoryId = getActivity().getIntent().getStringExtra(ExhibitorGridFragmentActivity.EXTRA_ITEM_CATEGORY_ID);
        return categoryId != null && categoryId.equals(category.categoryId);
    }

    private void updateViews() {
        mExhibitorDetailsHeaderView.setData(mData);
        mExhibitorProfileAboutCard.setData(mData);
        mExhibitorProfileAboutCard.setOnCategoryClickListener((category) -> {
            if (activityForCategoryExists(category)) {
                // This screen was opened from the list for this category; go back to it.
                getActivity().finish();
            } else {
                // Adds the item id and category id on top of the filter extras, so the opened list
                // knows which item and category launched it.
                Intent exhibitorGridFragmentActivityIntent =
                        ExhibitorGridFragmentActivity.createExhibitorGridFragmentIntent(
                                mContext,
                                category.categoryName,
                                category.categoryId)
                        .putExtra(ExhibitorGridFragmentActivity.EXTRA_ITEM_ID, mItemId)
                        .putExtra(ExhibitorGridFragmentActivity.EXTRA_ITEM_CATEGORY_ID, category.categoryId);
                startActivity(exhibitorGridFragmentActivityIntent);
            }
        });
        mContactCard.setData(mData);
        // Each card gets the item id and the same "item" tracker constant used for this screen's
        // metrics.
        mBoothStaffCardCard.setup(mData.boothStaff, mItemId, getViewTrackerConstant());
        mCollateralCard.setup(mData.collateral, mItemId, mData.exhibitorUID, getViewTrackerConstant());
        mProductCard.setup(mData.products, mItemId, mData.exhibitorUID, getViewTrackerConstant());
        // When ratings are off, the card is removed from the layout rather than left empty.
        if (isRatingsEnabled()) {
            mRatingCard.setItemData(mData.itemId, mData.name, null, "item", "exhibitorRateCard");
        } else {
            mRatingCard.setVisibility(View.GONE);
        }
    }

    private boolean isRatingsEnabled() {
        return CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.ENABLE_RATINGS, true);
    }

    // Track the user's "view" of this item only once, after its data has loaded.
    private void trackView() {
        // Requires loaded data because the metric includes the list id from mData; the flag is set
        // before sending, so a repeat call cannot send it twice.
        if (StringUtils.isNotBlank(mItemId) && mData != null && !mHasBeenTracked) {
            mHasBeenTracked = true;
            // IsFollowing reflects the favorites cache at the moment the data finishes loading.
            MetricBuilder.create()
                    .setMetricType("view")
                    .setIdentifier("item")
                    .addMetadata("ItemId", mItemId)
                    .addMetadata("ListId", mData.listId)
                    .addMetadata("IsFollowing", UserContextCacheImpl.getInstance().isFavorite(mItemId))
                    .track();
        }

    }

}
