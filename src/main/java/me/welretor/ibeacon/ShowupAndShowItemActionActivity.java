/*
 * Adds only createIntent to TabFragmentActivity; it targets this class and puts the item id under
 * the item_id extra.
 */
package me.welretor.ibeacon;

import android.content.Context;
import android.content.Intent;

import me.welretor.activity.TabFragmentActivity;

/** An item reached through a show-up (route SHOWUP); a navigation target. */
public class ShowupAndShowItemActionActivity extends TabFragmentActivity {
    public static Intent createIntent(Context context, String itemId) {
        return new Intent(context, ShowupAndShowItemActionActivity.class).putExtra("item_id", itemId);
    }
}
