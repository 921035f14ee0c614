/*
 * Creates and drops the table of users blocked in channels and gives its provider Uri.
 */
package me.welretor.db.tables.channnel;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.db.dao.DDProvider;

/** Users blocked in channels. */
public class ChannelBlockUserTable {
    public static final String TABLE_NAME = "channel_block_user";
    /** Rows are written through the provider (insert replaces a row with the same id). */
    public static final Uri CONTENT_URI = DDProvider.contentUri(TABLE_NAME);

    public static void createTable(SQLiteDatabase db) {
        // blocked_user_id is UNIQUE, so each blocked user has one row, and blocked_at is the only
        // data kept for it.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "blocked_user_id TEXT UNIQUE, blocked_at INTEGER)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
