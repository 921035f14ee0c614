/*
 * Starts with the badge URL as the "ARGS" extra, then hands all Intent extras to the badge
 * fragment as its arguments, so the URL reaches AttendeeBadgeFragment.getUrl.
 */
package me.welretor.ui.attendeebadge;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.activity.TabFragmentActivity;

/** Shows the attendee badge page of a badge URL. */
public class AttendeeBadgeFragmentActivity extends TabFragmentActivity {

    public static Intent createIntent(Context context, String url) {
        return new Intent(context, AttendeeBadgeFragmentActivity.class).putExtra("ARGS", url);
    }

    @Override
    protected Fragment onCreatePane() {
        Fragment fragment = new AttendeeBadgeFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
