package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;

import me.welretor.activity.TabFragmentActivity;

/** A user's connections (route FRIENDS); a navigation target. */
public class ConnectionsFragmentActivity extends TabFragmentActivity {
    public static Intent createConnectionsActivityIntent(String userId, Context context) {
        return new Intent(context, ConnectionsFragmentActivity.class).putExtra("user_id", userId);
    }
}
