package me.welretor.ui.poll;

import android.content.Context;
import android.content.Intent;

import me.welretor.activity.TabFragmentActivity;

/** A poll (route POLL); a navigation target. */
public class PollFragmentActivity extends TabFragmentActivity {
    public static Intent createIntent(Context context, String pollId) {
        return new Intent(context, PollFragmentActivity.class).putExtra("ARGS", pollId);
    }
}
