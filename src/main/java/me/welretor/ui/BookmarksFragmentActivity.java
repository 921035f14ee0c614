/*
 * Navigation target for the bookmarks screen; createIntent only builds an explicit intent for this
 * activity.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;

import me.welretor.activity.TabFragmentActivity;

/** The user's bookmarks (route FAVORITES); a navigation target. */
public class BookmarksFragmentActivity extends TabFragmentActivity {
    public static Intent createIntent(Context context) {
        return new Intent(context, BookmarksFragmentActivity.class);
    }
}
