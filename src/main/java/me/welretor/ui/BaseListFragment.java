/*
 * Wires an optional list found in the fragment's view after it is created. The list gets its empty
 * view and a row click handler that forwards to onListItemClick. The reference is cleared when the
 * view is destroyed, so getAbsListView is null whenever there is no view.
 */
package me.welretor.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AbsListView;

import me.welretor.util.DDLog;

/**
 * A fragment whose layout may hold a list with id android.R.id.list (and an empty view
 * android.R.id.empty); taps on its rows reach onListItemClick. Layouts without a list are fine.
 */
public abstract class BaseListFragment extends BaseFragment {

    @Nullable
    private AbsListView mAbsListView;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View list = view.findViewById(android.R.id.list);
        // Only an AbsListView is wired; any other view with that id is ignored, and the field
        // stays null.
        if (list instanceof AbsListView) {
            mAbsListView = (AbsListView) list;
            View empty = view.findViewById(android.R.id.empty);
            if (empty != null) {
                mAbsListView.setEmptyView(empty);
            }
            mAbsListView.setOnItemClickListener((parent, row, position, id) ->
                    onListItemClick((AbsListView) parent, row, position, id));
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared so the fragment holds no reference to a destroyed view hierarchy.
        mAbsListView = null;
        super.onDestroyView();
    }

    @Nullable
    protected AbsListView getAbsListView() {
        return mAbsListView;
    }

    /**
     * The default only logs the row; subclasses override it to act on taps.
     */
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        DDLog.d(getViewTrackerConstant(), "list row " + position + " (id " + id + ") clicked");
    }
}
