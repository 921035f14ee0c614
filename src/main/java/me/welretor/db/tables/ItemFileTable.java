/*
 * Creates and drops the link table between items and files; an item can have many files and a file
 * many items, but each pair is stored once.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;

/** Files attached to items. */
public class ItemFileTable {
    public static final String TABLE_NAME = "item_file";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "item_id TEXT, file_id TEXT, UNIQUE (item_id, file_id))");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
