/*
 * Wraps HTML fragments in a minimal page with a settable text color and no body margin, and loads
 * it against a fixed dummy base URL. All three constructors end in init, which installs an
 * ItemDetailsWebViewClient except in layout-editor preview. The listener setters forward to that
 * client. Call setTextColor before loadDataWithoutDefaultPadding for it to affect the next page.
 */
package me.welretor.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebView;

import me.welretor.R;

import org.apache.commons.lang3.repacked.StringEscapeUtils;

public class ItemDetailsWebView extends WebView {

    /**
     * Base URL for loaded HTML, so relative hrefs resolve under it; the client strips this prefix
     * from clicked links to recover the bare link.
     */
    static final String DUMMY_BASE = "dd-app://app-dummy-base.example/";
    private ItemDetailsWebViewClient mWebViewClient;
    private Context mContext;
    private String mTextColor = "#000000";

    public ItemDetailsWebView(Context context) {
        this(context, null);
    }

    public ItemDetailsWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemDetailsWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public ItemDetailsWebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    /**
     * Does nothing in edit mode, where init leaves mWebViewClient null; the same holds for
     * setPageFinishedListener.
     */
    public void setUrlListener(UrlListener urlListener) {
        if (mWebViewClient != null) {
            mWebViewClient.setUrlListener(urlListener);
        }
    }

    public void setPageFinishedListener(PageFinishedListener pageFinishedListener) {
        if (mWebViewClient != null) {
            mWebViewClient.setPageFinishedListener(pageFinishedListener);
        }
    }

    public void loadCardBackgroundColor() {
        // Clears the WebView's content background, then gives the view itself the card background
        // resource.
        setBackgroundColor(Color.TRANSPARENT);
        setBackgroundResource(R.color.cardview_light_background);
    }

    public void setTextColor(String textColor) {
        mTextColor = textColor;
    }

    /**
     * Entities in input are unescaped first, so "&lt;b&gt;" renders as a bold tag. mTextColor goes
     * straight into the CSS, so it must be a valid CSS color such as "#000000".
     */
    public void loadDataWithoutDefaultPadding(String input) {
        String htmlText = "<html>" +
            "<head>" +
                "<style type=\"text/css\">" +
                "body{color: " + mTextColor + "; background-color: #FFFFFFFF;}" +
                "</style>" +
            "</head>" +
            "<body style='margin:0;padding:0;'>" + StringEscapeUtils.unescapeHtml4(input) + "</body></html>";

        // Relative links in input become DUMMY_BASE plus the link, which
        // ItemDetailsWebViewClient.shouldOverrideUrlLoading undoes.
        loadDataWithBaseURL(DUMMY_BASE, htmlText, "text/html", "UTF-8", null);
    }

    private void init(Context context) {
            mContext = context;
            // Skipped in the layout editor's preview, where the client and its injected
            // dependencies are not set up.
            if (!isInEditMode()) {
                mWebViewClient = new ItemDetailsWebViewClient(mContext);
                setWebViewClient(mWebViewClient);
                getSettings().setDefaultTextEncodingName("utf-8");
            }
    }

    public interface PageFinishedListener {
        void onPageFinished(String url);
    }

    public interface UrlListener {
        void onURLClicked(String url);
    }

}
