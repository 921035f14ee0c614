/*
 * Declares the filter_reference link table and its provider URI; each row ties one filter_id to
 * one item_id, and the UNIQUE pair stops the same link from being stored twice.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.db.dao.DDProvider;

/** Links items to their filters. Holds no filter group or name column, so joins stay unambiguous. */
public class FilterReferencesTable {
    public static final String TABLE_NAME = "filter_reference";
    public static final Uri CONTENT_URI = DDProvider.contentUri(TABLE_NAME);

    public static void createTable(SQLiteDatabase db) {
        // The UNIQUE pair also gives SQLite an index led by filter_id, so lookups by filter need
        // no table scan.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "filter_id TEXT, "
                + "item_id TEXT, "
                + "UNIQUE (filter_id, item_id))");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
