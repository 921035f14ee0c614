/*
 * Creates and drops the connection table, which keeps at most one row per non-null user_id through
 * its UNIQUE constraint; status and created are stored as given.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;

/** The logged-in user's connections. */
public class ConnectionTable {
    public static final String TABLE_NAME = "connection";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user_id TEXT UNIQUE, status TEXT, created INTEGER)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
