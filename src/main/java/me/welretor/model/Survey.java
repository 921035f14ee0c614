/*
 * Built from one cursor row holding survey_id and name. The item id is not in that row and is
 * attached afterwards with setItemId, so it is null until then.
 */
package me.welretor.model;

import android.database.Cursor;

/** A survey row (UtilCursor.ISurveysQuery), tagged with the item it is shown for. */
public class Survey {
    private final String mSurveyId;
    private final String mName;
    private String mItemId;

    public Survey(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks a column, so
        // the query must select both.
        mSurveyId = cursor.getString(cursor.getColumnIndexOrThrow("survey_id"));
        mName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
    }

    public String getSurveyId() {
        return mSurveyId;
    }

    public String getName() {
        return mName;
    }

    public String getItemId() {
        return mItemId;
    }

    public void setItemId(String itemId) {
        mItemId = itemId;
    }
}
