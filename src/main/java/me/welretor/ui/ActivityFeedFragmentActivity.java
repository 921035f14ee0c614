/*
 * Navigation target for the activity feed; createIntent only builds an explicit intent for this
 * activity.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;

import me.welretor.activity.TabFragmentActivity;

/** The event's activity feed (route ACTIVITY_FEED); a navigation target. */
public class ActivityFeedFragmentActivity extends TabFragmentActivity {
    public static Intent createIntent(Context context) {
        return new Intent(context, ActivityFeedFragmentActivity.class);
    }
}
