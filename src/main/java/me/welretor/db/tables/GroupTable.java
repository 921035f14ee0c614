/*
 * Creates and drops the subject_group table; group_id is UNIQUE, and display_order is stored for
 * callers that sort groups, since the table itself keeps no row order.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;

/** Subject groups; the lists of a group carry its id in list.group_id. */
public class GroupTable {
    public static final String TABLE_NAME = "subject_group";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "group_id TEXT UNIQUE, name TEXT, description TEXT, type TEXT, icon TEXT, display_order INTEGER)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
