/*
 * Declares the activity table schema and its provider URI; activity rows link to activity_group
 * rows only through the shared activity_group_id text, with no foreign key, so deleting a group
 * leaves its activities in place.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.db.dao.DDProvider;

/** Activity feed items; activity_json holds the whole item as JSON. */
public class ActivityTable {
    public static final String TABLE_NAME = "activity";
    public static final Uri CONTENT_URI = DDProvider.contentUri(TABLE_NAME);

    public static void createTable(SQLiteDatabase db) {
        // activity_disabled is 0 when an insert leaves it out.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "activity_id TEXT UNIQUE, "
                + "activity_group_id TEXT, "
                + "activity_type TEXT, "
                + "activity_source_user_id TEXT, "
                + "activity_created INTEGER, "
                + "activity_disabled INTEGER DEFAULT 0, "
                + "activity_json TEXT)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
