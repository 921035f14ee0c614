package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;

import me.welretor.activity.TabFragmentActivity;

/** The files and links of a topic (route TOPICINFO); a navigation target. */
public class FileLinksListFragmentActivity extends TabFragmentActivity {
    public static Intent createIntent(Context context, String id) {
        return new Intent(context, FileLinksListFragmentActivity.class).putExtra("ARGS", id);
    }
}
