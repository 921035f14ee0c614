/*
 * Creates and drops the channel message table and gives its provider Uri; each message points to
 * its room and sender by id.
 */
package me.welretor.db.tables.channnel;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.db.dao.DDProvider;

/** Channel messages. */
public class MessageTable {
    public static final String TABLE_NAME = "message";
    /** Rows are written through the provider (insert replaces a row with the same id). */
    public static final Uri CONTENT_URI = DDProvider.contentUri(TABLE_NAME);

    public static void createTable(SQLiteDatabase db) {
        // message_id is UNIQUE, so a message id fills only one row; the room and user ids have no
        // foreign key, so nothing here checks them.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "message_id TEXT UNIQUE, message_room_id TEXT, message_user_id TEXT, message_text TEXT, message_created INTEGER)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
