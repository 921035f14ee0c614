/*
 * Hosts a web flow chosen by the MODE extra and reports the outcome through the activity result.
 * For LinkedIn, onCreate either reuses a stored access token without showing any page or loads the
 * authorization URL. catchLinkedInCallback spots the redirect from both WebViewClient hooks and
 * hands it to LinkedIn exactly once; LinkedIn then calls onLinkedInResult, which may first send
 * the token to the server before finishing.
 */
package me.welretor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.repacked.StringUtils;

import me.welretor.api.model.v2.requests.OAuthTokenRequest;
import me.welretor.model.OAuthPartner;
import me.welretor.social.BaseSocialProvider;
import me.welretor.social.LinkedIn;
import me.welretor.util.proxyhelper.ProxyHelper;

/**
 * The web sign-in screen: shows the web flow of its "MODE" in an in-app browser. Mode 4 is the
 * add-event flow (@string/add_event_flow_url); a mode without a flow URL closes at once.
 * Mode 2 is LinkedIn's authorization: its redirect connects the account ("LINKEDIN_SAVE_TOKEN": the
 * server keeps the token too) or imports the profile; RESULT_OK has "MODE", "USER" and "TOKEN".
 */
public class WebOAuthActivity extends AppCompatActivity {
    public static final String EXTRA_MODE = "MODE";
    public static final int MODE_ADD_EVENT = 4;
    public static final int MODE_LINKEDIN = 2;

    private WebView mWebView;
    private LinkedIn mLinkedIn;
    private boolean mSaveToken;
    private boolean mCallbackSeen;

    public static Intent createIntent(Context context, int mode) {
        return new Intent(context, WebOAuthActivity.class).putExtra(EXTRA_MODE, mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0, which has no flow URL, so the screen cancels at once.
        int mode = getIntent().getIntExtra(EXTRA_MODE, 0);
        if (mode == MODE_LINKEDIN) {
            mSaveToken = getIntent().getBooleanExtra("LINKEDIN_SAVE_TOKEN", false);
            mLinkedIn = new LinkedIn(this, this::onLinkedInResult);
            mLinkedIn.setSaveUser(getIntent().getBooleanExtra("LINKEDIN_SAVE_USER", false));
            String token = StateManager.getLinkedInAccessToken(this);
            // When the token must be saved, the authorization page always loads, even if a token
            // is already stored.
            if (!mSaveToken && StringUtils.isNotBlank(token)) {
                // Already authorized: the profile is read with the stored token.
                mLinkedIn.importProfileWithAccessToken(token);
                return;
            }
        }
        String url = getFlowUrl(mode);
        if (StringUtils.isBlank(url)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Links of the flow stay in this screen instead of opening a browser.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for the callback keeps the WebView from loading it; other URLs
                // return false and load normally.
                return catchLinkedInCallback(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                // Also checked when a page starts, which covers loads that skip
                // shouldOverrideUrlLoading; mCallbackSeen keeps a second sighting from being
                // handled again.
                catchLinkedInCallback(url);
            }
        });
        setContentView(mWebView);
        Map<String, String> headers = new HashMap<>();
        ProxyHelper proxyHelper = new ProxyHelper(this);
        // The header is attached only to this first load, and only when ProxyHelper says the URL
        // requires it.
        if (proxyHelper.doesUrlRequireAuthorization(url)) {
            Pair<String, String> header = proxyHelper.getAuthorizationHeader();
            headers.put(header.first, header.second);
        }
        mWebView.loadUrl(url, headers);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the flow's page history before leaving; mWebView is null when the
        // stored-token path skipped the web view.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private String getFlowUrl(int mode) {
        if (mode == MODE_LINKEDIN) {
            // The format receives the app id, the encoded callback and LinkedIn.STATE_CODE, in
            // that order; the callback is encoded because it sits inside a query parameter.
            return getString(R.string.linkedin_authorize_url, getString(R.string.linkedin_app_id),
                    Uri.encode(getString(R.string.linkedin_callback_url)), LinkedIn.STATE_CODE);
        }
        return mode == MODE_ADD_EVENT ? getString(R.string.add_event_flow_url) : null;
    }

    /** LinkedIn's redirect to the callback URL ends the web flow (once). */
    private boolean catchLinkedInCallback(String url) {
        // Matching is by prefix, so the query string the redirect appends after the callback URL
        // is accepted.
        if (mLinkedIn == null || url == null || !url.startsWith(getString(R.string.linkedin_callback_url))) {
            return false;
        }
        if (!mCallbackSeen) {
            mCallbackSeen = true;
            // Loading is stopped first so the callback page itself does not load.
            mWebView.stopLoading();
            // With LINKEDIN_SAVE_TOKEN the redirect is processed into a token; otherwise it is
            // used only to import the profile.
            if (mSaveToken) {
                mLinkedIn.processResult(url);
            } else {
                mLinkedIn.importProfileWithoutAccessToken(url);
            }
        }
        return true;
    }

    private void onLinkedInResult(Intent result) {
        // A null result means LinkedIn produced no outcome, which is reported as a cancel.
        if (result == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (mSaveToken) {
            // An anonymous instance that serves only to call updateToken.
            new BaseSocialProvider() {
            }.updateToken(this, OAuthPartner.LINKEDIN, new OAuthTokenRequest(result.getStringExtra("TOKEN"), 0), user -> {
                // USER is added only when the server returns one; a null user still finishes with
                // RESULT_OK.
                if (user != null) {
                    result.putExtra("USER", user);
                }
                setResult(RESULT_OK, result);
                finish();
            });
        } else {
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
