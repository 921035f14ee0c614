/*
 * Builds the plain Intent, with no extras, that opens the screen listing the user's message rooms.
 */
package me.welretor.ui.channels;

import android.content.Context;
import android.content.Intent;

import me.welretor.activity.TabFragmentActivity;

/** The user's message rooms (route MESSAGES); a navigation target. */
public class ChannelsRoomListActivity extends TabFragmentActivity {
    public static Intent createIntent(Context context) {
        return new Intent(context, ChannelsRoomListActivity.class);
    }
}
