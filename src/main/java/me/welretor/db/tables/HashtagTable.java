/*
 * Creates and drops the hashtag table, holding each hashtag text once with a count that is 0 when
 * an insert leaves it out.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;

/** Hashtags used in updates. */
public class HashtagTable {
    public static final String TABLE_NAME = "hashtag";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "hashtag TEXT UNIQUE, count INTEGER DEFAULT 0)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
