package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.activity.TabFragmentActivity;
import me.welretor.ui.LegacyWebsiteFragment;
import me.welretor.ui.UrlFragment;

/** Shows a web address (or PDF) in the app; with EXTRA_JS_SDK as a JavaScript SDK page. */
public class UrlFragmentActivity extends TabFragmentActivity {
    public static final String EXTRA_JS_SDK = "jssdk";

    public static Intent createIntent(Context context, String url) {
        return new Intent(context, UrlFragmentActivity.class).putExtra("url", url);
    }

    @Override
    protected Fragment onCreatePane() {
        String url = getIntent().getStringExtra("url");
        boolean jsSdk = getIntent().getBooleanExtra(EXTRA_JS_SDK, false);
        Fragment fragment = jsSdk ? new LegacyWebsiteFragment() : new UrlFragment();
        Bundle args = new Bundle();
        args.putString(jsSdk ? "realurl" : "url", url);
        fragment.setArguments(args);
        return fragment;
    }
}
