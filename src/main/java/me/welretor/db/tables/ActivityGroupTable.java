/*
 * Declares the SQLite schema of the activity group table and its provider URI; createTable and
 * dropTable only run DDL on the database handed in, so the caller decides when they run.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.db.dao.DDProvider;

/** Activity feed groups; the activities of a group carry its activity_group_id. */
public class ActivityGroupTable {
    public static final String TABLE_NAME = "activity_group";
    public static final Uri CONTENT_URI = DDProvider.contentUri(TABLE_NAME);

    public static void createTable(SQLiteDatabase db) {
        // A second row with an existing activity_group_id breaks the UNIQUE constraint, while rows
        // whose id is null never collide with each other.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "activity_group_id TEXT UNIQUE, "
                + "activity_grouping_id TEXT, "
                + "activity_group_count INTEGER, "
                + "activity_group_updated INTEGER)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
