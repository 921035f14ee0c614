/*
 * Handles navigation and resource loading for ItemDetailsWebView. A clicked link has the dummy
 * base removed and is first offered to WebViewClientUtils.processUrl. If that returns false, an
 * activity is started from Utils.getIntentTypeForUrl, and the URL listener is told in either case.
 * Requests that ProxyHelper says need authorization are answered by a CustomHeadersWebResponse
 * carrying the extra header. mProxyHelper is injected in the constructor, before the WebView can
 * call any callback.
 */
package me.welretor.ui;

import android.content.Context;
import android.util.Pair;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.image.Utils;
import me.welretor.network.CustomHeadersWebResponse;
import me.welretor.util.WebViewClientUtils;
import me.welretor.util.proxyhelper.ProxyHelper;

public class ItemDetailsWebViewClient extends WebViewClient {

    @Inject ProxyHelper mProxyHelper;
    protected ItemDetailsWebView.UrlListener mUrlListener;
    protected ItemDetailsWebView.PageFinishedListener mPageFinishedListener;
    private Context mContext;

    public ItemDetailsWebViewClient(Context context) {
        mContext = context;
        WelreTorApplication.getInstance().appComponent().inject(this);
    }

    public void setPageFinishedListener(ItemDetailsWebView.PageFinishedListener pageFinishedListener) {
        mPageFinishedListener = pageFinishedListener;
    }

    public void setUrlListener(ItemDetailsWebView.UrlListener urlListener) {
        mUrlListener = urlListener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        String link = url.replaceFirst(ItemDetailsWebView.DUMMY_BASE, "");

        // With a null context nothing is launched, but the listener below is still notified.
        if (!WebViewClientUtils.processUrl(mContext, mProxyHelper, link) && mContext != null) {
            mContext.startActivity(Utils.getIntentTypeForUrl(mContext, link));
        }

        if (mUrlListener != null) {
            mUrlListener.onURLClicked(link);
        }

        // Returning true means the WebView itself never navigates; every click is handled here.
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse webResponse = null;

        if (mProxyHelper.doesUrlRequireAuthorization(request.getUrl())) {
            Pair<String, String> pair = mProxyHelper.getAuthorizationHeader();

            Map<String, String> requestHeaders = request.getRequestHeaders();
            // The header goes into the map returned by the request, and that map is what the
            // custom response receives.
            requestHeaders.put(pair.first, pair.second);

            webResponse = new CustomHeadersWebResponse(request.getUrl().toString(), requestHeaders);
        } else {
            // Other URLs fall through to the default handling, which lets the WebView load them
            // itself.
            webResponse = super.shouldInterceptRequest(view, request);
        }
        return webResponse;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (mPageFinishedListener != null) {
            mPageFinishedListener.onPageFinished(url);
        }
    }
}
