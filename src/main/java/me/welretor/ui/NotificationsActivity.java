/*
 * Lists the notification rows from the content provider in a plain two-line list, title over
 * message, newest created first. A tapped row's url goes through RouteHelper, and a toast shows
 * when nothing can open it. The adapter owns the cursor from onCreate until onDestroy closes it.
 */
package me.welretor.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import me.welretor.R;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.db.tables.NotificationsTable;
import me.welretor.util.UrlUtil;

/** The event's notifications, newest first; a tap opens the notification's route. */
public class NotificationsActivity extends AppCompatActivity {
    private SimpleCursorAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        setContentView(list);
        // The projection order matters: the click handler reads url as column 3, and the cursor
        // adapter needs the _id column.
        Cursor cursor = getContentResolver().query(NotificationsTable.CONTENT_URI,
                new String[] {"_id", "title", "message", "url"}, null, null, "created DESC");
        mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[] {"title", "message"}, new int[] {android.R.id.text1, android.R.id.text2}, 0);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            String url = ((Cursor) parent.getItemAtPosition(position)).getString(3);
            UrlUtil.safelyOpenIntentOrShowToast(this, RouteHelper.getIntentFromRoute(url, this, null), R.string.Unable_to_open_URL);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // changeCursor(null) closes the old cursor, which releases the query opened in onCreate.
        mAdapter.changeCursor(null);
    }
}
