/*
 * Hosts the status update pane and lets that pane intercept Back: a pane that reports the key as
 * handled keeps the activity open, and otherwise normal Back handling runs.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import me.welretor.R;
import me.welretor.activity.TabFragmentActivity;

/**
 * The status update screen (route UPDATE, and text or images shared to the app): hosts
 * UpdateFragment, which reads this Intent and asks before Back discards what was entered.
 */
public class UpdateFragmentActivity extends TabFragmentActivity {

    /** itemId (may be null) is tagged from the start. */
    public static Intent createIntent(Context context, String itemId) {
        Intent intent = new Intent(context, UpdateFragmentActivity.class);
        // A null itemId leaves the extra out rather than storing null.
        return itemId == null ? intent : intent.putExtra(UpdateFragment.ITEM_ID_KEY, itemId);
    }

    @Override
    protected Fragment onCreatePane() {
        return new UpdateFragment();
    }

    @Override
    public void onBackPressed() {
        Fragment pane = getSupportFragmentManager().findFragmentById(R.id.root_container);
        // A BaseFragment gets the first say and returns true when it consumed the key; any other
        // fragment in root_container, or none, falls through to the default Back.
        if (!(pane instanceof BaseFragment) || !((BaseFragment) pane).onBackButtonPressed(KeyEvent.KEYCODE_BACK)) {
            super.onBackPressed();
        }
    }
}
