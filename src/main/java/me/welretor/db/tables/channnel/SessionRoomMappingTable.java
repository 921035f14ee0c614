/*
 * Creates and drops the join table between agenda session items and channel rooms.
 */
package me.welretor.db.tables.channnel;

import android.database.sqlite.SQLiteDatabase;

/** Links agenda sessions to their rooms. */
public class SessionRoomMappingTable {
    public static final String TABLE_NAME = "session_room_mapping";

    public static void createTable(SQLiteDatabase db) {
        // Each session and room pair is stored once; a session may link to several rooms.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "item_id TEXT, room_id TEXT, UNIQUE (item_id, room_id))");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
