/*
 * Creates and drops the join table between surveys and lists.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;

/** Links surveys to lists. */
public class SurveyListMappingTable {
    public static final String TABLE_NAME = "survey_list_mapping";

    public static void createTable(SQLiteDatabase db) {
        // The composite UNIQUE lets one survey sit in many lists and one list hold many surveys,
        // but keeps each pair to one row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "survey_id TEXT, list_id TEXT, UNIQUE (survey_id, list_id))");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
