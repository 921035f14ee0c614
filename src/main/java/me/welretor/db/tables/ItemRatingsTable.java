/*
 * Declares the item ratings table, its provider URI and a URI for one item's ratings. Ratings link
 * to items and users only through the rating_item_id and rating_user_id text, and neither column
 * is indexed.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.db.dao.DDProvider;

/** Ratings given to items. */
public class ItemRatingsTable {
    public static final String TABLE_NAME = "item_ratings";
    public static final Uri CONTENT_URI = DDProvider.contentUri(TABLE_NAME);

    /** All ratings of one item (deleting it removes them). */
    public static Uri buildRatingsForItemUri(String itemId) {
        // For itemId "I7" the segments are item_ratings, item, I7.
        return DDProvider.contentUri(TABLE_NAME, "item", itemId);
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "rating_id TEXT UNIQUE, "
                + "rating_item_id TEXT, "
                + "rating_user_id TEXT, "
                + "rating_value INTEGER, "
                + "rating_comment TEXT, "
                + "rating_created INTEGER)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
