/*
 * Creates and drops the join table between users and the exhibitor items they staff.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;

/** Links users to the exhibitors they staff. */
public class UserExhibitorMappingTable {
    public static final String TABLE_NAME = "user_exhibitor_mapping";

    public static void createTable(SQLiteDatabase db) {
        // One user may staff many items and one item have many users, but each pair is stored
        // once.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user_id TEXT, item_id TEXT, UNIQUE (user_id, item_id))");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
