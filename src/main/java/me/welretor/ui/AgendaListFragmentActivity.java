/*
 * Navigation target for an agenda list; createIntent passes the list id under the "ARGS" extra.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;

import me.welretor.activity.TabFragmentActivity;

/** An agenda list (route AGENDA); a navigation target. */
public class AgendaListFragmentActivity extends TabFragmentActivity {
    public static Intent createIntent(Context context, String id) {
        return new Intent(context, AgendaListFragmentActivity.class).putExtra("ARGS", id);
    }
}
