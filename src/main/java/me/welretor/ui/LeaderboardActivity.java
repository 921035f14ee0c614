/*
 * Opens the leaderboard: createIntent targets this activity, and onCreatePane supplies the
 * leaderboard fragment as its content.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.activity.TabFragmentActivity;

/** The event's leaderboard (route LEADERBOARD). */
public class LeaderboardActivity extends TabFragmentActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, LeaderboardActivity.class);
    }

    @Override
    protected Fragment onCreatePane() {
        return LeaderBoardFragment.createFragment();
    }
}
