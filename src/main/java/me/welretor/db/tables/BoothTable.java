/*
 * Declares the booth table, its provider URI and a URI for the booths of one map level; booths
 * refer to their level and item only through the booth_level_id and booth_item_id text.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.db.dao.DDProvider;

/** Booths drawn on the map levels; booth_x/y/width/height are in booth coordinate space. */
public class BoothTable {
    public static final String TABLE_NAME = "booth";
    public static final Uri CONTENT_URI = DDProvider.contentUri(TABLE_NAME);

    /**
     * Passes TABLE_NAME, "level" and the id as path segments; for levelId "L2" the segments are
     * booth, level, L2.
     */
    public static Uri buildBoothByLevelId(String levelId) {
        return DDProvider.contentUri(TABLE_NAME, "level", levelId);
    }

    public static void createTable(SQLiteDatabase db) {
        // The REAL columns keep fractional positions and sizes, and booth_id is UNIQUE, so each
        // booth appears once whatever level it sits on.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "booth_id TEXT UNIQUE, "
                + "booth_name TEXT, "
                + "booth_item_id TEXT, "
                + "booth_level_id TEXT, "
                + "booth_x REAL, "
                + "booth_y REAL, "
                + "booth_width REAL, "
                + "booth_height REAL)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
