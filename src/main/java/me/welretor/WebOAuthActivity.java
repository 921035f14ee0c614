package me.welretor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.repacked.StringUtils;

import me.welretor.util.proxyhelper.ProxyHelper;

/**
 * The web sign-in screen: shows the web flow of its "MODE" in an in-app browser. Mode 4 is the
 * add-event flow (@string/add_event_flow_url); a mode without a flow URL closes at once.
 */
public class WebOAuthActivity extends AppCompatActivity {
    public static final String EXTRA_MODE = "MODE";
    public static final int MODE_ADD_EVENT = 4;

    private WebView mWebView;

    public static Intent createIntent(Context context, int mode) {
        return new Intent(context, WebOAuthActivity.class).putExtra(EXTRA_MODE, mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getFlowUrl(getIntent().getIntExtra(EXTRA_MODE, 0));
        if (StringUtils.isBlank(url)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Links of the flow stay in this screen instead of opening a browser.
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);
        Map<String, String> headers = new HashMap<>();
        ProxyHelper proxyHelper = new ProxyHelper(this);
        if (proxyHelper.doesUrlRequireAuthorization(url)) {
            Pair<String, String> header = proxyHelper.getAuthorizationHeader();
            headers.put(header.first, header.second);
        }
        mWebView.loadUrl(url, headers);
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private String getFlowUrl(int mode) {
        return mode == MODE_ADD_EVENT ? getString(R.string.add_event_flow_url) : null;
    }
}
