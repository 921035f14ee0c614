/*
 * Creates and drops the surveys table and builds the provider Uris for all surveys and for the
 * surveys of one item. The link rows behind the per-item Uri live in survey_reference.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import me.welretor.db.dao.DDProvider;

/** Surveys; survey_reference links them to items. */
public class SurveyTable {
    public static final String TABLE_NAME = "surveys";
    public static final Uri CONTENT_URI = DDProvider.contentUri(TABLE_NAME);

    /**
     * The item id is passed to contentUri unchanged, after the table name and the item segment.
     */
    public static Uri buildSurveysForItemIdUri(String itemId) {
        return DDProvider.contentUri(TABLE_NAME, "item", itemId);
    }

    public static void createTable(SQLiteDatabase db) {
        // survey_id is UNIQUE, so one server survey maps to one local row; display_order is stored
        // as received.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "survey_id TEXT UNIQUE, "
                + "name TEXT, "
                + "description TEXT, "
                + "url TEXT, "
                + "type TEXT, "
                + "display_order INTEGER)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
