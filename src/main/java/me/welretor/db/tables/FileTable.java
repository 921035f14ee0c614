/*
 * Creates and drops the file table; downloaded is 0 when an insert leaves it out, and local_path
 * and download_id stay null until something writes them.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;

/** Offline files and their download state. */
public class FileTable {
    public static final String TABLE_NAME = "file";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "file_id TEXT UNIQUE, name TEXT, url TEXT, local_path TEXT, mime_type TEXT, size INTEGER, downloaded INTEGER DEFAULT 0, download_id INTEGER)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
