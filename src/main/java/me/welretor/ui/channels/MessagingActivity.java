/*
 * Builds the Intent that opens one channel room, passing the room id as the "room_id" extra.
 */
package me.welretor.ui.channels;

import android.content.Context;
import android.content.Intent;

import me.welretor.activity.TabFragmentActivity;

/** A channel room (route CHANNELS with a room id); a navigation target. */
public class MessagingActivity extends TabFragmentActivity {
    public static Intent createIntentChannelRoom(Context context, String roomId) {
        return new Intent(context, MessagingActivity.class).putExtra("room_id", roomId);
    }
}
