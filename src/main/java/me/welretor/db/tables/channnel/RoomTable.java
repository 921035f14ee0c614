/*
 * Creates and drops the channel room table and gives its provider Uri.
 */
package me.welretor.db.tables.channnel;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.db.dao.DDProvider;

/** Channel rooms. */
public class RoomTable {
    public static final String TABLE_NAME = "room";
    /** Rows are written through the provider (insert replaces a row with the same id). */
    public static final Uri CONTENT_URI = DDProvider.contentUri(TABLE_NAME);

    public static void createTable(SQLiteDatabase db) {
        // room_id is UNIQUE, so each server room has one row with its name, type and last update
        // value.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "room_id TEXT UNIQUE, room_name TEXT, room_type TEXT, room_updated INTEGER)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
