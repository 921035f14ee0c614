/*
 * Builds the Intent that opens a survey screen, carrying the survey, item and activity ids as
 * extras.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;

import me.welretor.activity.TabFragmentActivity;

/** A survey, optionally about an item (route SURVEY); a navigation target. */
public class StartSurveyFragmentActivity extends TabFragmentActivity {
    public static Intent createIntent(Context context, String surveyId, String itemId, String activityId) {
        // Null ids are still put, as null extras; SurveyCardView passes a null activityId.
        return new Intent(context, StartSurveyFragmentActivity.class).putExtra("survey_id", surveyId).putExtra("item_id", itemId).putExtra("activity_id", activityId);
    }
}
