/*
 * Declares the beacon message table and its provider URI; each message is tied to a beacon by the
 * uuid, major and minor columns, which carry no index or uniqueness, so several messages may share
 * one beacon.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.db.dao.DDProvider;

/** Messages shown near beacons. */
public class BeaconMessagesTable {
    public static final String TABLE_NAME = "beacon_messages";
    /** Rows are written through the provider (insert replaces a row with the same id). */
    public static final Uri CONTENT_URI = DDProvider.contentUri(TABLE_NAME);

    public static void createTable(SQLiteDatabase db) {
        // beacon_message_id is UNIQUE, but a null id never collides.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "beacon_message_id TEXT UNIQUE, beacon_message_title TEXT, beacon_message_body TEXT, beacon_message_url TEXT, "
                + "beacon_uuid TEXT, beacon_major INTEGER, beacon_minor INTEGER)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
