package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;

import me.welretor.activity.TabFragmentActivity;
import me.welretor.model.activityfeed.ActivityFeedItem;

/** The comments of a check-in or activity (routes ACTIVITY, CHECKIN); a navigation target. */
public class CheckinCommentsFragmentActivity extends TabFragmentActivity {
    public static Intent createIntent(Context context, ActivityFeedItem activity, String activityId, String commentId, boolean showKeyboard) {
        return new Intent(context, CheckinCommentsFragmentActivity.class).putExtra("activity", activity).putExtra("activity_id", activityId).putExtra("comment_id", commentId)
                .putExtra("show_keyboard", showKeyboard);
    }
}
