/*
 * Declares the poll table and its provider URI; poll_answers holds all the answers in one TEXT
 * value, poll_item_id links a poll to an item by text, and poll_closed is 0 when an insert leaves
 * it out.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.db.dao.DDProvider;

/** Polls. */
public class PollTable {
    public static final String TABLE_NAME = "poll";
    /** Rows are written through the provider (insert replaces a row with the same id). */
    public static final Uri CONTENT_URI = DDProvider.contentUri(TABLE_NAME);

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "poll_id TEXT UNIQUE, poll_item_id TEXT, poll_question TEXT, poll_answers TEXT, poll_closed INTEGER DEFAULT 0)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
