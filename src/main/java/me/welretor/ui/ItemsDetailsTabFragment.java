/*
 * Shows an item's details. On first creation it adds a survey card for the item as a child
 * fragment. The view holds a name label and a description web view. A cursor loader, started once
 * the activity exists, queries the item's row and fills both views when data arrives.
 */
package me.welretor.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.ListType;
import me.welretor.ui.cards.SurveyCardFragment;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * A regular or file item (listType tells them apart); shown by ItemRouterFragment. Sessions and
 * speakers show the same body: the item's name, its description and its surveys ("ARGS" is the item id).
 */
public class ItemsDetailsTabFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id for the item query, used with this fragment's own LoaderManager.
     */
    private static final int ITEM_LOADER_ID = 131;
    private TextView mName;
    private ItemDetailsWebView mDescription;

    /**
     * Packs all values into the arguments bundle under fixed keys; "ARGS" holds the item id that
     * the loader and the survey card both use.
     */
    public static Fragment createInstance(String itemId, String activityId, ListType listType, boolean isMicroApp,
            String title) {
        Fragment fragment = new ItemsDetailsTabFragment();
        Bundle args = new Bundle();
        args.putString("ARGS", itemId);
        args.putString("activity_id", activityId);
        args.putSerializable("list_type", listType);
        args.putBoolean("ARGS2", isMicroApp);
        args.putString("TITLE", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The child is added only on first creation; after a restore the child fragment manager
        // brings the card back itself, so adding again would duplicate it.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.item_details_surveys, SurveyCardFragment.createInstance(getArguments().getString("ARGS"))).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.item_details, container, false);
        mName = root.findViewById(R.id.item_details_name);
        mDescription = root.findViewById(R.id.item_details_description);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with this id, e.g. after rotation, instead of
        // querying again.
        getLoaderManager().initLoader(ITEM_LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Asks for two columns in a fixed order, so index 0 is the name and index 1 is the
        // description in onLoadFinished.
        return new CursorLoader(getContext(), ItemTable.buildItemUri(getArguments().getString("ARGS")),
                new String[] {"name", "description"}, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor leaves the views as they were.
        if (data != null && data.moveToFirst()) {
            mName.setText(data.getString(0));
            // A null description becomes "", so the web view always gets a string.
            mDescription.loadDataWithoutDefaultPadding(StringUtils.defaultString(data.getString(1)));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
