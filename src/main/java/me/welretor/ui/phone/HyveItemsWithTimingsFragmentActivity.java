package me.welretor.ui.phone;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;

import me.welretor.R;
import me.welretor.activity.TabFragmentActivity;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.Item;
import me.welretor.ui.exhibitor.ExhibitorListFragment;

/**
 * The items of one list ("ARGS" is the list id, "TITLE" the title) to tag a status update with: a
 * tap returns the item as the "item" extra. An exhibitor list ("extra_open_exhibitor") shows the
 * exhibitor list in its tagging mode.
 */
public class HyveItemsWithTimingsFragmentActivity extends TabFragmentActivity {

    @Override
    protected Fragment onCreatePane() {
        String title = getIntent().getStringExtra("TITLE");
        setTitle(title == null ? getString(R.string.im_at) : title);
        String listId = getIntent().getStringExtra("ARGS");
        if (getIntent().getBooleanExtra("extra_open_exhibitor", false)) {
            return ExhibitorListFragment.newInstanceForPostTag(title, listId);
        }
        return PickerFragment.create(ItemTable.CONTENT_URI, "list_id = ?", listId, "display_order, name",
                "_id", "id", "name", "subtitle", "list_id");
    }

    /** Columns: _id, id, name, second line, list id. */
    protected void onPicked(Cursor row) {
        Item item = new Item();
        item.setId(row.getString(1));
        item.setName(row.getString(2));
        item.setListId(row.getString(4));
        setResult(RESULT_OK, new Intent().putExtra("item", item));
        finish();
    }

    /** Rows of a URI (name and a second line); a tap goes to the host's onPicked. */
    public static class PickerFragment extends ListFragment {

        static PickerFragment create(Uri uri, String selection, String selectionArg, String sortOrder, String... projection) {
            Bundle args = new Bundle();
            args.putParcelable("uri", uri);
            args.putString("selection", selection);
            args.putString("arg", selectionArg);
            args.putString("sort", sortOrder);
            args.putStringArray("projection", projection);
            PickerFragment fragment = new PickerFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Bundle args = getArguments();
            String selection = args.getString("selection");
            String[] projection = args.getStringArray("projection");
            Cursor cursor = getActivity().getContentResolver().query((Uri) args.getParcelable("uri"), projection,
                    selection, selection == null ? null : new String[]{args.getString("arg")}, args.getString("sort"));
            setListAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, cursor,
                    new String[]{projection[2], projection[3]}, new int[]{android.R.id.text1, android.R.id.text2}, 0));
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            ((HyveItemsWithTimingsFragmentActivity) getActivity()).onPicked((Cursor) getListAdapter().getItem(position));
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (getListAdapter() != null) {
                ((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
            }
        }
    }
}
