/*
 * Robolectric tests of CursorSectionAdapter, which puts letter headers between runs of cursor rows
 * and maps list positions back to cursor rows. adapter builds one on a cursor from names, with
 * TextView rows showing column 1, the name. The second test first stores a list row in ListTable
 * with a DisplayOrder sort, to show that such a list loses its headers unless it is marked as
 * favorites.
 */
package me.welretor.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.welretor.db.tables.ListTable;

@RunWith(RobolectricTestRunner.class)
public class CursorSectionAdapterTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    private CursorSectionAdapter adapter(Cursor cursor) {
        return new CursorSectionAdapter(mContext, cursor, 1, true) {
            @Override
            public void bindView(View view, Context context, Cursor c) {
                ((TextView) view).setText(c.getString(1));
            }

            @Override
            public View newView(Context context, Cursor c, ViewGroup parent) {
                return new TextView(context);
            }
        };
    }

    private static MatrixCursor names(String listId, String... names) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name", "list_id"});
        for (int i = 0; i < names.length; i++) {
            // Each _id equals the row's index, so Ann, the fifth name, has item id 4.
            cursor.addRow(new Object[] {i, names[i], listId});
        }
        return cursor;
    }

    @Test
    public void putsALetterHeaderBeforeEachRunOfNamesAndMapsPositions() {
        CursorSectionAdapter adapter = adapter(names("none", "Acme", "apple", "Baker", "", "Ann"));
        // Headers: A at 0, B at 3, "" at 5 (blank names), A again at 7.
        assertArrayEquals(new Object[] {"A", "B", "", "A"}, adapter.getSections());
        // Five names plus four headers give nine positions: A, Acme, apple, B, Baker, "", blank,
        // A, Ann. So "Acme" and "apple" share one header regardless of case.
        assertEquals(9, adapter.getCount());
        assertEquals("Baker", ((TextView) adapter.getView(4, null, null)).getText().toString());
        assertEquals("Ann", ((Cursor) adapter.getItem(8)).getString(1));
        assertEquals(4, adapter.getItemId(8));
        // List position 4 (Baker) is cursor row 2, because two headers come before it.
        assertEquals(2, adapter.getPositionInAdaptor(4));
        assertEquals(1, adapter.getSectionForPosition(4));
        // The second A run forms a section of its own, index 3, and is not merged with the first.
        assertEquals(3, adapter.getSectionForPosition(8));
    }

    @Test
    public void aDisplayOrderListHasNoSectionsUnlessItIsFavorites() {
        ContentValues list = new ContentValues();
        list.put("list_id", "ordered");
        list.put("sort_order", "DisplayOrder");
        mContext.getContentResolver().insert(ListTable.CONTENT_URI, list);

        CursorSectionAdapter adapter = adapter(names("ordered", "Zed", "Acme"));
        assertFalse(adapter.isSectionEnabled());
        // Without sections the rows stay in cursor order, Zed first, with no header positions.
        assertEquals(2, adapter.getCount());
        assertEquals("Zed", ((TextView) adapter.getView(0, null, null)).getText().toString());

        adapter.setFavorite(true);
        // Headers are only rebuilt when calculateSectionHeaders is called again. They follow
        // cursor order, Z before A, without sorting.
        adapter.calculateSectionHeaders(adapter.getCursor());
        assertArrayEquals(new Object[] {"Z", "A"}, adapter.getSections());
    }
}
