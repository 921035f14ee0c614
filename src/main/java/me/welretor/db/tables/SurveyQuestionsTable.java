/*
 * Creates and drops the table of survey questions, each tied to its survey by survey_id.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;

/** Questions of the surveys. */
public class SurveyQuestionsTable {
    public static final String TABLE_NAME = "survey_questions";

    public static void createTable(SQLiteDatabase db) {
        // question_id is unique; options is plain text, so any structure inside it is up to
        // whatever writes it.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "question_id TEXT UNIQUE, survey_id TEXT, question TEXT, type TEXT, options TEXT, display_order INTEGER)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
