/*
 * Creates and drops the join table between surveys and the items they appear on.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;

/** Links surveys to the items they are shown on. */
public class SurveyReferenceTable {
    public static final String TABLE_NAME = "survey_reference";

    public static void createTable(SQLiteDatabase db) {
        // The composite UNIQUE allows many items per survey and many surveys per item, but each
        // pair only once.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "survey_id TEXT, item_id TEXT, UNIQUE (survey_id, item_id))");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
