package me.welretor.ui;

import android.content.Context;
import android.content.Intent;

import me.welretor.activity.TabFragmentActivity;

/** A map (route MAP); a navigation target. */
public class MapsActivity extends TabFragmentActivity {
    public static Intent createIntent(Context context, String id) {
        return new Intent(context, MapsActivity.class).putExtra("ARGS", id);
    }
}
