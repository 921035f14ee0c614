package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;

import me.welretor.activity.TabFragmentActivity;
import me.welretor.db.tables.ListTable;
import me.welretor.model.ListConfig;
import me.welretor.model.ListType;
import me.welretor.ui.exhibitor.ExhibitorListFragment;
import me.welretor.util.DDLog;

/**
 * Shows one list (route TOPIC) with the fragment for its type; the title defaults to the list's
 * name. With "extra_post_tag" a tap on an exhibitor returns it to the caller instead.
 */
public class ItemsWithDescriptionFragmentActivity extends TabFragmentActivity {
    private static final String EXTRA_LIST_ID = "list_id";
    private static final String EXTRA_TITLE = "title";

    public static Intent createIntent(Context context, ListConfig listConfig, String title) {
        return new Intent(context, ItemsWithDescriptionFragmentActivity.class)
                .putExtra(EXTRA_LIST_ID, listConfig.getId())
                .putExtra(EXTRA_TITLE, title);
    }

    @Override
    protected Fragment onCreatePane() {
        String listId = getIntent().getStringExtra(EXTRA_LIST_ID);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        int type = -1;
        try (Cursor c = getContentResolver().query(ListTable.buildGetListTypeByListIdUri(listId),
                new String[] {"type", "name"}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                type = c.getInt(0);
                title = title == null ? c.getString(1) : title;
            }
        }
        setTitle(title);
        if (type == ListType.EXHIBITORS.ordinal()) {
            return getIntent().getBooleanExtra(ExhibitorListFragment.EXTRA_POST_TAG, false)
                    ? ExhibitorListFragment.newInstanceForPostTag(title, listId)
                    : ExhibitorListFragment.newInstance(title, listId);
        }
        DDLog.w("ItemsWithDescription", "No list screen for list " + listId + " of type " + type);
        return null;
    }
}
