/*
 * Creates and drops the SQLite table of search suggestions. The suggest_text_1, suggest_text_2 and
 * suggest_intent_data columns use the names of Android's SearchManager suggestion columns.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;

/** Search suggestions shown while typing a query. */
public class SearchSuggestTable {
    public static final String TABLE_NAME = "search_suggest";

    public static void createTable(SQLiteDatabase db) {
        // No column is unique, so nothing here stops the same suggestion being stored twice.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "suggest_text_1 TEXT, suggest_text_2 TEXT, suggest_intent_data TEXT, item_id TEXT, list_id TEXT)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
