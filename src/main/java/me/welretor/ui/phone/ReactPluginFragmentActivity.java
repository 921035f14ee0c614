package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.activity.TabFragmentActivity;
import me.welretor.reactsdk.ReactPluginFragment;
import me.welretor.reactsdk.model.ReactExtension;

/** Shows a React extension. */
public class ReactPluginFragmentActivity extends TabFragmentActivity {

    public static Intent createIntent(Context context, ReactExtension reactExtension) {
        return new Intent(context, ReactPluginFragmentActivity.class)
                .putExtra(ReactPluginFragment.ARG_REACT_EXTENSION, reactExtension);
    }

    public static Intent createIntentForLegacyReactExtension(Context context, String url) {
        return createIntent(context, ReactExtension.createLegacyReactExtension(context, url));
    }

    @Override
    protected Fragment onCreatePane() {
        Fragment fragment = new ReactPluginFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
