/*
 * Runs a searchable, loader-backed list screen that subclasses complete. onCreateView inflates
 * their layout, wires the empty view and clicks, and installs a CursorSectionAdapter whose row
 * creation and binding call newViewImpl and getViewImpl. onActivityCreated starts the list loader,
 * and each cursor it delivers is swapped into the adapter. The options menu adds a search action
 * that sends text to onSearch or onSearchClose and reports opening and closing through
 * onSearchStateChanged.
 */
package me.welretor.ui.itemlists;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.model.ListType;
import me.welretor.ui.BaseFragment;
import me.welretor.views.CursorSectionAdapter;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * A searchable list of one item list ("ARGS" holds its id) in a CursorSectionAdapter, loaded by
 * loader 1. The layout holds the list (android.R.id.list) and its empty view (android.R.id.empty).
 */
public abstract class BaseItemsListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    protected static final int LIST_LOADER_ID = 1;

    private AbsListView mAbsListView;
    private CursorSectionAdapter mAdapter;
    /**
     * Read only by setAdapter, so setListType must run before setAdapter for agenda mode to reach
     * the adapter.
     */
    private ListType mListType;

    /**
     * The layout for onCreateView; its empty view must be a TextView, since onCreateView sets its
     * text.
     */
    public abstract int getViewIdToInflate();

    /**
     * The adapter calls this to create a row view, and getViewImpl to fill that view from the
     * cursor's current row.
     */
    protected abstract View newViewImpl(Context context, Cursor cursor, ViewGroup parent);

    protected abstract void getViewImpl(View view, Context context, Cursor cursor);

    protected abstract String getEmptyViewText();

    protected boolean isSectionEnabled() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getViewIdToInflate(), container, false);
        mAbsListView = root.findViewById(android.R.id.list);
        TextView empty = root.findViewById(android.R.id.empty);
        empty.setText(getEmptyViewText());
        mAbsListView.setEmptyView(empty);
        // Forwards mAbsListView itself rather than the parent argument, so subclasses always
        // receive the fragment's list.
        mAbsListView.setOnItemClickListener((parent, view, position, id) -> onListItemClick(mAbsListView, view, position, id));
        // Starts without a cursor; rows appear once onLoadFinished swaps in a loaded one.
        setAdapter(new CursorSectionAdapter(getActivity(), null, 0, isSectionEnabled()) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                getViewImpl(view, context, cursor);
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return newViewImpl(context, cursor, parent);
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the adapter exists before any load result arrives;
        // initLoader reconnects to a loader with this id that was kept across a configuration
        // change.
        getLoaderManager().initLoader(LIST_LOADER_ID, null, this);
    }

    public void setAdapter(CursorSectionAdapter adapter) {
        mAdapter = adapter;
        mAdapter.setAgenda(mListType == ListType.AGENDA);
        mAbsListView.setAdapter(adapter);
    }

    public CursorSectionAdapter getAdapter() {
        return mAdapter;
    }

    public AbsListView getAbsListView() {
        return mAbsListView;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each finished load replaces the shown rows; an empty cursor makes the list show its
        // empty view.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor the loader is about to release, which leaves the list empty until the
        // next load.
        mAdapter.swapCursor(null);
    }

    public abstract void onListItemClick(AbsListView l, View v, int position, long id);

    /** The host activity's intent, or null when detached. */
    protected Intent getIntent() {
        return getActivity() == null ? null : getActivity().getIntent();
    }

    /** The list id argument; "" when there is none. */
    protected String getListId() {
        return getArguments() == null ? "" : StringUtils.defaultString(getArguments().getString("ARGS"));
    }

    protected void setListType(ListType listType) {
        mListType = listType;
    }

    /** Sets the action bar title; a null title keeps the current one. */
    protected void setFlockActionBarTitle(String title) {
        // Only an AppCompatActivity host gives a support action bar; any other host, or none when
        // detached, leaves the title unchanged.
        ActionBar actionBar = getActivity() instanceof AppCompatActivity ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
        if (title != null && actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Runs only when options menus are enabled for this fragment; the search item is added in
        // code under R.id.search.
        MenuItem item = menu.add(Menu.NONE, R.id.search, Menu.NONE, R.string.search);
        item.setIcon(android.R.drawable.ic_menu_search);
        // The collapse flag makes the SearchView an expandable action view, which is what fires
        // the expand listener below.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = new SearchView(getActivity());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit is handled as a text change and returns true, so the SearchView takes
                // no default submit action.
                return onQueryTextChange(query);
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Clearing the field ends the filter instead of searching for nothing, e.g. typing
                // "ab" calls onSearch("ab") and deleting it calls onSearchClose().
                if (StringUtils.isEmpty(text)) {
                    onSearchClose();
                } else {
                    onSearch(text);
                }
                return true;
            }
        });
        item.setActionView(searchView);
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                onSearchStateChanged(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                onSearchStateChanged(false);
                // The filter also ends on collapse, after subclasses have been told that the field
                // closed.
                onSearchClose();
                return true;
            }
        });
    }

    /** The search field opened (true) or closed. */
    protected abstract void onSearchStateChanged(boolean isOpen);

    /**
     * Receives every non-empty query, whether typed or submitted.
     */
    public abstract void onSearch(String filter);

    /**
     * Called when the query is cleared and when the search action collapses.
     */
    public abstract void onSearchClose();
}
