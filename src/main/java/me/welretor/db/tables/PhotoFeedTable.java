/*
 * Creates and drops the photo_feed table, one row per photo_id; user_id links a photo to a user by
 * text only, with no foreign key or index.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;

/** Photos of the photo feed. */
public class PhotoFeedTable {
    public static final String TABLE_NAME = "photo_feed";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "photo_id TEXT UNIQUE, image_url TEXT, caption TEXT, user_id TEXT, created INTEGER)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
