/*
 * Hosts the profile fragment as the single pane and carries the sign-in flag: createIntent puts
 * the flag in the intent, and onCreatePane moves it into the fragment's arguments.
 */
package me.welretor.ui.linkedinprofileimporter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.activity.TabFragmentActivity;

/** Creates (after sign-in, fromLogin) or edits the signed-in user's profile. */
public class CreateProfileFragmentActivity extends TabFragmentActivity {

    private static final String EXTRA_FROM_LOGIN = "fromLogin";

    public static Intent createIntent(Context context, boolean fromLogin) {
        return new Intent(context, CreateProfileFragmentActivity.class).putExtra(EXTRA_FROM_LOGIN, fromLogin);
    }

    @Override
    protected Fragment onCreatePane() {
        Fragment fragment = CreateProfileFragment.createInstance();
        Bundle args = new Bundle();
        // Both places use the same key; an intent without the extra gives false, which means
        // editing.
        args.putBoolean(EXTRA_FROM_LOGIN, getIntent().getBooleanExtra(EXTRA_FROM_LOGIN, false));
        fragment.setArguments(args);
        return fragment;
    }
}
