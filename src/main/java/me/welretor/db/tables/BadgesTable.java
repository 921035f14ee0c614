/*
 * Creates and drops the badges table; createTable runs CREATE TABLE IF NOT EXISTS, so on an
 * existing table it changes nothing, even if the column list here has changed.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;

/** Badges a user can earn. */
public class BadgesTable {
    public static final String TABLE_NAME = "badges";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "badge_id TEXT UNIQUE, name TEXT, description TEXT, image_url TEXT, points INTEGER, earned INTEGER DEFAULT 0)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
