/*
 * Renders one tappable text row per survey inside a vertical layout in the card; each row starts
 * the survey screen with that survey's own survey and item ids.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import me.welretor.model.Survey;
import me.welretor.ui.StartSurveyFragmentActivity;

/** A card listing an item's surveys by name; a tap on one opens it for that item. */
public class SurveyCardView extends CardView {
    private final LinearLayout mRows;

    public SurveyCardView(Context context) {
        super(context);
        mRows = new LinearLayout(context);
        mRows.setOrientation(LinearLayout.VERTICAL);
        addView(mRows);
    }

    public void setSurveys(List<Survey> surveys) {
        // Clearing first means a repeated call replaces the rows instead of appending to them.
        mRows.removeAllViews();
        for (Survey survey : surveys) {
            TextView row = new TextView(getContext());
            row.setText(survey.getName());
            // No activity id is passed.
            row.setOnClickListener(v -> getContext().startActivity(StartSurveyFragmentActivity.createIntent(
                    getContext(), survey.getSurveyId(), survey.getItemId(), null)));
            mRows.addView(row);
        }
    }
}
