/*
 * Builds the plain Intent, with no extras, that opens the channel topic list.
 */
package me.welretor.ui.channels;

import android.content.Context;
import android.content.Intent;

import me.welretor.activity.TabFragmentActivity;

/** The channel topics (route CHANNELS); a navigation target. */
public class TopicListActivity extends TabFragmentActivity {
    public static Intent createIntent(Context context) {
        return new Intent(context, TopicListActivity.class);
    }
}
