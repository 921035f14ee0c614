/*
 * Creates and drops the show-up table and gives the provider Uri for its rows, each linking one
 * user to one item at a creation time.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.db.dao.DDProvider;

/** Show-ups (check-ins of users at items). */
public class ShowupTable {
    public static final String TABLE_NAME = "showup";
    public static final Uri CONTENT_URI = DDProvider.contentUri(TABLE_NAME);

    public static void createTable(SQLiteDatabase db) {
        // showup_id is UNIQUE, so one server show-up fills at most one row; _id is only the local
        // row key.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "showup_id TEXT UNIQUE, "
                + "showup_item_id TEXT, "
                + "showup_user_id TEXT, "
                + "showup_created INTEGER)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
