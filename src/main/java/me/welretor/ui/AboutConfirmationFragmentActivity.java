/*
 * Navigation target for the About screen; createIntent only builds an explicit intent for this
 * activity.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;

import me.welretor.activity.TabFragmentActivity;

/** About the app (route ABOUT); a navigation target. */
public class AboutConfirmationFragmentActivity extends TabFragmentActivity {
    public static Intent createIntent(Context context) {
        return new Intent(context, AboutConfirmationFragmentActivity.class);
    }
}
