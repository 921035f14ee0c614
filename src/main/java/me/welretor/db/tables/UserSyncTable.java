/*
 * Creates and drops the table of per-user sync state.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;

/** Per-user sync state. */
public class UserSyncTable {
    public static final String TABLE_NAME = "user_sync";

    public static void createTable(SQLiteDatabase db) {
        // user_id is UNIQUE, so each user has one row holding its sync type and last sync value.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user_id TEXT UNIQUE, sync_type TEXT, last_sync INTEGER)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
