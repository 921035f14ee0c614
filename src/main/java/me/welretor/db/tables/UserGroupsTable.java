/*
 * Creates and drops the user group table; the user table refers to these groups by their ids.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;

/** User groups; user.user_groups holds the ids of a user's groups. */
public class UserGroupsTable {
    public static final String TABLE_NAME = "user_groups";

    public static void createTable(SQLiteDatabase db) {
        // user_group_id is UNIQUE, so each group has one row; display_order is kept as received.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user_group_id TEXT UNIQUE, name TEXT, display_order INTEGER)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
