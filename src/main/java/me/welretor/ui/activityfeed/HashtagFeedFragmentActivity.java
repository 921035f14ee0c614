/*
 * Builds the Intent for the hashtag feed screen, passing the hashtag as the "ARGS" string extra.
 */
package me.welretor.ui.activityfeed;

import android.content.Context;
import android.content.Intent;

import me.welretor.activity.TabFragmentActivity;

/** The posts of a hashtag (route HASHTAG); a navigation target. */
public class HashtagFeedFragmentActivity extends TabFragmentActivity {
    public static Intent createIntent(Context context, String hashtag) {
        return new Intent(context, HashtagFeedFragmentActivity.class).putExtra("ARGS", hashtag);
    }
}
