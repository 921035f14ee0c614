package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;

import me.welretor.activity.TabFragmentActivity;

/** The event's attendees (route USERS); a navigation target. */
public class UsersFragmentActivity extends TabFragmentActivity {
    public static Intent createUserListIntent(Context context) {
        return new Intent(context, UsersFragmentActivity.class);
    }
}
