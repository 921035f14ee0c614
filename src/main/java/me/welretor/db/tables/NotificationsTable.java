/*
 * Declares the notifications table and its provider URI; notification_id is UNIQUE, and is_read is
 * 0 when an insert leaves it out, so a new notification counts as unread until an update sets it.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.db.dao.DDProvider;

/** Notifications received for the event. */
public class NotificationsTable {
    public static final String TABLE_NAME = "notifications";
    public static final Uri CONTENT_URI = DDProvider.contentUri(TABLE_NAME);

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "notification_id TEXT UNIQUE, title TEXT, message TEXT, url TEXT, created INTEGER, is_read INTEGER DEFAULT 0)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
