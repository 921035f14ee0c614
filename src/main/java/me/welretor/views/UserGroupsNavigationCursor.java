/*
 * Builds an in-memory cursor of user groups. It copies every row of the source cursor into a list,
 * optionally sorts that list by name ignoring case, and appends it after the optional "All" row.
 * The "All" row is added before any sorting, so it always stays first. The source cursor is only
 * read and is not closed here.
 */
package me.welretor.views;

import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user-group choices of a user list, read from a user_groups cursor (_id, user_group_id, name):
 * optionally an "All" entry (id "All") first, then the groups, in cursor order or by name.
 */
public class UserGroupsNavigationCursor extends MatrixCursor {
    public static final String ALL_ID = "All";
    private static final String[] COLUMNS = {"_id", "user_group_id", "name"};

    public UserGroupsNavigationCursor(Cursor groups, boolean includeAll, boolean sortByName) {
        super(COLUMNS);
        if (includeAll) {
            addRow(new Object[] {-1L, ALL_ID, ALL_ID});
        }
        List<Object[]> rows = new ArrayList<>();
        // A null or empty source gives only the "All" row, or no rows at all.
        if (groups != null && groups.moveToFirst()) {
            do {
                rows.add(new Object[] {groups.getLong(groups.getColumnIndexOrThrow("_id")),
                        groups.getString(groups.getColumnIndexOrThrow("user_group_id")),
                        groups.getString(groups.getColumnIndexOrThrow("name"))});
            } while (groups.moveToNext());
        }
        if (sortByName) {
            // String.valueOf turns a null name into the text "null", so such a row sorts under
            // that text instead of throwing.
            Collections.sort(rows, (a, b) -> String.valueOf(a[2]).compareToIgnoreCase(String.valueOf(b[2])));
        }
        for (Object[] row : rows) {
            addRow(row);
        }
    }
}
