package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;

import me.welretor.activity.TabFragmentActivity;

/** Shown for a route the app cannot open; a navigation target. */
public class MicroAppErrorFragmentActivity extends TabFragmentActivity {
    public static Intent createIntent(Context context, String route) {
        return new Intent(context, MicroAppErrorFragmentActivity.class).putExtra("route", route);
    }
}
