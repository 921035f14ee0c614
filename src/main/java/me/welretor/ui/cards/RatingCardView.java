/*
 * Builds a title and a five-star bar and loads the user's stored rating for the item from the
 * ratings table. On each star change by the user, it inserts a row keyed by user and item and
 * records an action metric. setItemData must run before a rating can be saved, since it installs
 * the listener.
 */
package me.welretor.ui.cards;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.ItemRatingsTable;

/** Lets the signed-in user rate an item with 1 to 5 stars; the rating is stored locally. */
public class RatingCardView extends LinearLayout {
    private final RatingBar mRatingBar;
    private final TextView mTitle;

    public RatingCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTitle = new TextView(context);
        addView(mTitle);
        mRatingBar = new RatingBar(context);
        mRatingBar.setNumStars(5);
        // A step of 1 keeps ratings whole, so the (int) casts below lose nothing: 4.0 becomes 4.
        mRatingBar.setStepSize(1);
        addView(mRatingBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setItemData(String itemId, String name, String activityId, String type, String metricIdentifier) {
        mTitle.setText(getContext().getString(R.string.rate_item, name));
        String userId = StateManager.getUserId(getContext());
        // Each user has one rating per item: its row id joins the two.
        String ratingId = "local-" + userId + "-" + itemId;
        try (Cursor c = getContext().getContentResolver().query(ItemRatingsTable.CONTENT_URI,
                new String[] {"rating_value"}, "rating_id = ?", new String[] {ratingId}, null)) {
            // A null cursor or no stored row shows zero stars.
            mRatingBar.setRating(c != null && c.moveToFirst() ? c.getInt(0) : 0);
        }
        mRatingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            // setRating calls from code arrive with fromUser false and so write nothing. One
            // example is the setRating above, when a later setItemData runs while the old listener
            // is still attached.
            if (!fromUser) {
                return;
            }
            ContentValues cv = new ContentValues();
            cv.put("rating_id", ratingId);
            cv.put("rating_item_id", itemId);
            cv.put("rating_user_id", userId);
            cv.put("rating_value", (int) rating);
            cv.put("rating_created", System.currentTimeMillis());
            getContext().getContentResolver().insert(ItemRatingsTable.CONTENT_URI, cv);
            MetricBuilder.create().setMetricType("action").setIdentifier(metricIdentifier)
                    .addMetadata("ItemId", itemId).addMetadata("Type", type)
                    .addMetadata("ActivityId", activityId).addMetadata("Rating", (int) rating).track();
        });
    }
}
