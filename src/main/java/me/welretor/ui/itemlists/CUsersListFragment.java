/*
 * Runs a user list with a group picker and pull-to-refresh; subclasses complete it with the list
 * loader, row views and sync. onActivityCreated starts the groups loader, has the subclass start
 * the list loader with no group, and then syncs. One set of loader callbacks serves both loaders
 * and tells them apart by id: group cursors, reshaped by createNavigationCursor, fill the spinner,
 * while cursors from the getLoaderIdentifier() loader fill the list and stop the refresh
 * indicator.
 */
package me.welretor.ui.itemlists;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Spinner;

import me.welretor.R;
import me.welretor.db.dao.DDProvider;
import me.welretor.db.tables.UserTable;
import me.welretor.ui.BaseFragment;
import me.welretor.views.CursorSectionAdapter;

/**
 * A list of users with a user-group choice above it: picking a group reloads the list through
 * restartListLoader with the group id under "id"; pulling down asks the server for fresh data.
 */
public abstract class CUsersListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Must differ from getLoaderIdentifier(), or onLoadFinished could not tell group cursors from
     * list cursors.
     */
    private static final int GROUPS_LOADER_ID = 300;

    private AbsListView mListView;
    private CursorSectionAdapter mAdapter;
    private SimpleCursorAdapter mGroupsAdapter;
    private Spinner mGroupsSpinner;
    private SwipeRefreshLayout mRefreshLayout;

    protected abstract int getLoaderIdentifier();

    protected abstract void triggerDataSync();

    /**
     * Receives null for all users, on start or when nothing is selected, or a bundle whose "id" is
     * the picked group's id from column 1.
     */
    protected abstract void restartListLoader(Bundle bundle);

    /**
     * Its result feeds the spinner. It needs _id and "name" columns for SimpleCursorAdapter, and
     * its column 1 is read as the group id on selection.
     */
    protected abstract Cursor createNavigationCursor(Cursor groups);

    protected abstract View newViewImpl(Context context, Cursor cursor, ViewGroup parent);

    protected abstract void getViewImpl(View view, Context context, Cursor cursor);

    protected abstract void onItemSelection(AbsListView l, View v, int position, long id);

    public boolean isSectionEnabled() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.users_list, container, false);
        mListView = root.findViewById(android.R.id.list);
        mListView.setEmptyView(root.findViewById(android.R.id.empty));
        // Sections by the first letter of the first name (column 2 of IUserDetailsQuery).
        mAdapter = new CursorSectionAdapter(getActivity(), null, 2, isSectionEnabled()) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                getViewImpl(view, context, cursor);
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return newViewImpl(context, cursor, parent);
            }
        };
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener((parent, view, position, id) -> onItemSelection(mListView, view, position, id));

        // Each group's name column goes into the platform's one-line spinner rows; the cursor
        // arrives later through onLoadFinished.
        mGroupsAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, null,
                new String[] {"name"}, new int[] {android.R.id.text1}, 0);
        mGroupsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mGroupsSpinner = root.findViewById(R.id.user_groups_spinner);
        mGroupsSpinner.setAdapter(mGroupsAdapter);
        mGroupsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // A spinner also reports its first selection once its adapter has rows, so the
                // list loader restarts with the first row's group right after the groups load.
                bundle.putString("id", ((Cursor) mGroupsAdapter.getItem(position)).getString(1));
                restartListLoader(bundle);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, the list falls back to every user.
                restartListLoader(null);
            }
        });
        mRefreshLayout = root.findViewById(R.id.users_refresh);
        // This only starts the sync; the indicator stops when the list loader next delivers.
        mRefreshLayout.setOnRefreshListener(this::triggerDataSync);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(GROUPS_LOADER_ID, null, this);
        // The list starts unfiltered, before any group is picked.
        restartListLoader(null);
        triggerDataSync();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return createCursorLoader(id, args);
    }

    /** The user groups for the group loader; every user by name otherwise. */
    protected CursorLoader createCursorLoader(int id, Bundle bundle) {
        if (id == GROUPS_LOADER_ID) {
            // Groups are ordered by display_order, then by name where orders are equal; _id is the
            // row id that the cursor adapters need.
            return new CursorLoader(getActivity(), DDProvider.contentUri("user_groups"),
                    new String[] {"_id", "user_group_id", "name"}, null, null, "display_order, name");
        }
        // Every other id gets all users ordered by first name and then last name, ignoring case;
        // this query does not read the args.
        return new CursorLoader(getActivity(), UserTable.CONTENT_URI, UtilCursor.IUserDetailsQuery.PROJECTION,
                null, null, "user_first_name COLLATE NOCASE, user_last_name COLLATE NOCASE");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == GROUPS_LOADER_ID) {
            mGroupsAdapter.swapCursor(createNavigationCursor(cursor));
            // Only worth showing with a group besides "All".
            mGroupsSpinner.setVisibility(mGroupsAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
        } else if (loader.getId() == getLoaderIdentifier()) {
            mAdapter.swapCursor(cursor);
            // Ends the pull-to-refresh indicator on every list load, whether or not a pull started
            // it.
            mRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == GROUPS_LOADER_ID) {
            mGroupsAdapter.swapCursor(null);
        } else {
            mAdapter.swapCursor(null);
        }
    }

    protected CursorSectionAdapter getAbstractAdapter() {
        return mAdapter;
    }

    protected AbsListView getAbsListView() {
        return mListView;
    }
}
