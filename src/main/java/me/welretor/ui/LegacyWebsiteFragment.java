/*
 * Web fragment for pages that need script: it takes its URL from the "realurl" argument and turns
 * on JavaScript in the web view created by UrlFragment.
 */
package me.welretor.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A web page that uses the JavaScript SDK ("realurl"): shown in the app with JavaScript on. */
public class LegacyWebsiteFragment extends UrlFragment {

    @Override
    protected String getUrl() {
        return getArguments().getString("realurl");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Set after super.onCreateView, which is where mWebView exists, and before any page in
        // this fragment is shown.
        mWebView.getSettings().setJavaScriptEnabled(true);
        return view;
    }
}
