package me.welretor.ui;

import android.content.Context;
import android.content.Intent;

import me.welretor.activity.TabFragmentActivity;

/** Posts a status update (route UPDATE), optionally about an item; a navigation target. */
public class UpdateFragmentActivity extends TabFragmentActivity {
    public static Intent createIntent(Context context, String itemId) {
        return new Intent(context, UpdateFragmentActivity.class).putExtra("itemid", itemId);
    }
}
