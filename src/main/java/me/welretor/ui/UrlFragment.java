/*
 * Builds a WebView for the fragment's address. Flagged addresses go to an outside app through an
 * ACTION_VIEW Intent. Other addresses load in place, with the authorization header from
 * ProxyHelper added for the URLs it says need it. getUrl is the hook that subclasses override to
 * take the address from another argument.
 */
package me.welretor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import me.welretor.R;
import me.welretor.util.UrlUtil;
import me.welretor.util.proxyhelper.ProxyHelper;

/**
 * Shows a web address ("url") in the app, with the authorization header when it is one of the
 * app's own endpoints; with "useNativeApp" or "externalBrowser" it hands the address to another app.
 */
public class UrlFragment extends Fragment {
    protected WebView mWebView;

    /**
     * AttendeeBadgeFragment overrides this to read "ARGS" instead.
     */
    protected String getUrl() {
        return getArguments().getString("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getContext());
        // With a WebViewClient set, links tapped inside the page load in this WebView instead of
        // launching a browser.
        mWebView.setWebViewClient(new WebViewClient());
        String url = getUrl();
        // Missing flags read as false; when the address is handed off, the empty WebView is still
        // returned as the view.
        if (getArguments().getBoolean("useNativeApp") || getArguments().getBoolean("externalBrowser")) {
            UrlUtil.safelyOpenIntentOrShowToast(getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                    R.string.Unable_to_open_URL);
        } else if (url != null) {
            Map<String, String> headers = new HashMap<>();
            ProxyHelper proxyHelper = new ProxyHelper(getContext());
            if (proxyHelper.doesUrlRequireAuthorization(url)) {
                Pair<String, String> header = proxyHelper.getAuthorizationHeader();
                headers.put(header.first, header.second);
            }
            // The headers map stays empty unless the URL needs authorization, so unauthorized
            // addresses load with no extra headers.
            mWebView.loadUrl(url, headers);
        }
        return mWebView;
    }
}
