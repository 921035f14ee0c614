package me.welretor.ui.phone;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;

import me.welretor.R;
import me.welretor.db.tables.ListTable;
import me.welretor.model.ListType;

/**
 * The lists of a list group ("ARGS" is the group id) to tag a status update with one of their
 * items: a tap opens the list's items, and the item picked there is returned as the "item" extra.
 */
public class SubjectListFragmentActivity extends HyveItemsWithTimingsFragmentActivity {

    private static final int PICK_ITEM = 1;

    @Override
    protected Fragment onCreatePane() {
        String title = getIntent().getStringExtra("TITLE");
        setTitle(title == null ? getString(R.string.im_at) : title);
        return PickerFragment.create(ListTable.buildListBySubjectIdUri(getIntent().getStringExtra("ARGS")), null, null,
                "display_order, name", "_id", "list_id", "name", "description", "type");
    }

    @Override
    protected void onPicked(Cursor row) {
        startActivityForResult(new Intent(this, HyveItemsWithTimingsFragmentActivity.class)
                .putExtra("ARGS", row.getString(1))
                .putExtra("TITLE", row.getString(2))
                .putExtra("isUpdate", true)
                .putExtra("extra_open_exhibitor", row.getInt(4) == ListType.EXHIBITORS.ordinal()), PICK_ITEM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_ITEM && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
