/*
 * Robolectric tests that feed URLs through WebViewClientUtils.processUrl, the ItemDetailsWebView
 * client and WebMicroAppHelper, and check which screen, intent, toast or fragment each one leads
 * to. setUp resets app state, makes sample event 0 current and registers one fake activity that
 * answers VIEW intents for the https and tel schemes only, so any other scheme finds no handler.
 * process and started turn each outcome into one comparable string from the next started activity
 * or, when none started, the latest toast, and microApp does the same for the chosen fragment and
 * its sorted arguments. The description test also starts the stub server and signs in, so that
 * asset requests can be answered.
 */
package me.welretor.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welretor.AppTestHelper;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.TestKit;
import me.welretor.model.Grid;
import me.welretor.model.MicroAppsProperty;
import me.welretor.reactsdk.model.ReactExtension;
import me.welretor.ui.ItemDetailsWebView;
import me.welretor.ui.MicroApp;
import me.welretor.ui.util.WebMicroAppHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Jobs 3 (links in content), 4 (item description web view) and 5 (web micro-apps). */
@RunWith(RobolectricTestRunner.class)
public class WebLinksTest {
    /**
     * The tests expect this URL to open the attendee badge screen both when clicked as a link and
     * when given as a grid entry's url setting.
     */
    private static final String BADGE = "https://badges.example/templates/eventbadge.aspx?u=101";
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        // Reset comes before setting the current event, so every test starts from the same app
        // state with sample event 0 current.
        TestKit.reset();
        StateManager.setCurrentEvent(TestKit.app(), AppTestHelper.sampleEvent(0));
        mActivity = Robolectric.setupActivity(Activity.class);
        // A browser/dialer for https and tel: links; no mail app.
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(browser);
        // Implicit VIEW intents are resolved with the DEFAULT category, so the filter needs it.
        // Because only https and tel are listed, a mailto intent resolves to nothing, which is why
        // the mailto case below ends in a toast.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        filter.addDataScheme("tel");
        shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** What processUrl did with the link: the screen or action + data started, a toast, or "left". */
    private String process(String url) {
        // Clearing toasts first means getTextOfLatestToast can only report a toast shown by this
        // call, not one left over from an earlier case.
        ShadowToast.reset();
        // processUrl returns true when it dealt with the link itself. False means the WebView
        // should load it, and that case is reported as "left".
        boolean handled = WebViewClientUtils.processUrl(mActivity, null, url);
        return handled ? started() : "left";
    }

    private String started() {
        // getNextStartedActivity removes the intent it returns, so each call consumes one started
        // activity and the next case starts from an empty queue.
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        if (next == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        // An explicit intent gives its short class name, such as ".ui.phone.UrlFragmentActivity".
        // An implicit one gives action plus data, such as "android.intent.action.VIEW
        // tel:+15551234".
        return next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction() + " " + next.getData();
    }

    @Test
    public void linksGoToRoutesMailPhoneVideoPdfBadgeOrReactInThatOrder() {
        assertEquals(".ui.phone.ItemDetailsFragmentActivity", process("dd://item/503"));
        assertEquals(".ui.phone.UrlFragmentActivity", process("https://youtube.com/watch?v=1&next=dd://item/5"));
        // "youtube.com" in the mail subject does not count. The mailto intent has no handler here,
        // so the user sees the Unable_to_open_URL toast.
        assertEquals(mActivity.getString(R.string.Unable_to_open_URL), process("mailto:ann@example.com?subject=youtube.com"));
        assertEquals(Intent.ACTION_VIEW + " tel:+15551234", process("tel:+15551234"));
        // An embed link is rewritten to the youtu.be short form with the same video id before it
        // is sent out as VIEW.
        assertEquals(Intent.ACTION_VIEW + " https://youtu.be/abc123", process("https://www.youtube.com/embed/abc123"));
        assertEquals(Intent.ACTION_VIEW + " https://youtube.com/guide.pdf", process("https://youtube.com/guide.pdf"));
        // A PDF on the local server with a #plugin fragment stays in the app, while the plain
        // https PDF above goes to an external viewer.
        assertEquals(".ui.phone.UrlFragmentActivity", process("http://127.0.0.1:38080/doc.pdf#plugin"));
        assertEquals(".ui.attendeebadge.AttendeeBadgeFragmentActivity", process(BADGE));
        assertEquals(".ui.phone.ReactPluginFragmentActivity", process("http://127.0.0.1:38080/react/cards.bundle#plugin"));
        assertEquals("left", process("http://127.0.0.1:38080/page"));
        // Each handled case consumed its own intent, and the toast and "left" cases started none,
        // so nothing may remain queued.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void descriptionRendersAndItsLinksAndAuthorizedResourcesGoThroughTheClient() throws Exception {
        ItemDetailsWebView view = new ItemDetailsWebView(mActivity);
        // The description arrives entity-escaped. The assertion below shows it unescaped and
        // wrapped in a body with zero margin and padding.
        view.loadDataWithoutDefaultPadding("Visit &lt;b&gt;Booth C3&lt;/b&gt;");
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("<body style='margin:0;padding:0;'>Visit <b>Booth C3</b></body>"));

        List<String> clicked = new ArrayList<>();
        view.setUrlListener(clicked::add);
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, "dd-app://app-dummy-base.example/dd://item/503"));
        assertEquals("503", shadowOf(mActivity).getNextStartedActivity().getStringExtra("item_id"));
        // Through this client the plain local page is taken over and opened with a url extra.
        // processUrl alone leaves the same URL to the WebView.
        assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1:38080/page"));
        assertEquals("http://127.0.0.1:38080/page", shadowOf(mActivity).getNextStartedActivity().getStringExtra("url"));
        // The listener gets each clicked URL after the base prefix is removed, in click order.
        assertEquals("[dd://item/503, http://127.0.0.1:38080/page]", clicked.toString());

        StubServer server = AppTestHelper.startServer(null);
        try {
            AppTestHelper.signInOnServer("ann@example.com", "ann-pass");
            // Once signed in, the client answers a request for the server's asset package itself,
            // with status 200 and a zip MIME type. For a foreign host it returns null, leaving the
            // load to the WebView.
            WebResourceResponse zip = view.getWebViewClient().shouldInterceptRequest(view, request("http://127.0.0.1:38080/assets/2001.zip"));
            assertEquals(200 + " application/zip", zip.getStatusCode() + " " + zip.getMimeType());
            assertNull(view.getWebViewClient().shouldInterceptRequest(view, request("https://cdn.example/logo.png")));
        } finally {
            // Stopping in finally frees the server even when an assertion above fails.
            server.stop();
        }
    }

    /**
     * A minimal GET request for a sub-resource, with no redirect and no gesture. All calls return
     * the same empty, mutable header map.
     */
    private static WebResourceRequest request(String url) {
        Map<String, String> headers = new HashMap<>();
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** The fragment class and arguments the helper picks for a grid entry with these settings. */
    private String microApp(String gridUrl, String... settings) {
        Grid grid = new Grid();
        MicroAppsProperty property = new MicroAppsProperty();
        // settings are read as key and value pairs at even and odd indices. An odd count makes
        // settings[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            property.getQueryParamaters().put(settings[i], settings[i + 1]);
        }
        MicroApp microApp = new MicroApp(grid);
        WebMicroAppHelper.initMicroApp(mActivity, gridUrl, property, microApp);
        Fragment fragment = microApp.createFragment(mActivity);
        Bundle args = fragment.getArguments();
        StringBuilder text = new StringBuilder(fragment.getClass().getSimpleName());
        // Sorting the keys makes the string independent of Bundle iteration order. A
        // ReactExtension argument is shown by its URL.
        for (String key : new java.util.TreeSet<>(args.keySet())) {
            Object value = args.get(key);
            text.append(' ').append(key).append('=').append(value instanceof ReactExtension ? ((ReactExtension) value).getUrl() : value);
        }
        return text.toString();
    }

    @Test
    public void webGridEntriesPickBadgeLegacyReactJsSdkOrUrlFragments() {
        // A badge url setting wins even when jssdk is true.
        assertEquals("AttendeeBadgeFragment ARGS=" + BADGE, microApp("https://x.example/", "url", BADGE, "jssdk", "true"));
        assertEquals("ReactPluginFragment REACT_EXTENSION=http://127.0.0.1:38080/react/cards.bundle#plugin",
                microApp("http://127.0.0.1:38080/react/cards.bundle#plugin"));
        assertEquals("ReactPluginFragment REACT_EXTENSION=http://127.0.0.1:38080/react/cards.bundle#plugin",
                microApp("https://grid.example/", "url", "http://127.0.0.1:38080/react/cards.bundle#plugin"));
        assertEquals("LegacyWebsiteFragment ARGS=https://js.example/ realurl=https://js.example/",
                microApp("https://grid.example/", "url", "https://js.example/", "jssdk", " TRUE "));
        assertEquals("LegacyWebsiteFragment ARGS=https://grid.example/ realurl=https://grid.example/",
                microApp("https://grid.example/", "jssdk", "true"));
        assertEquals("UrlFragment externalBrowser=false url=https://grid.example/ useNativeApp=true",
                microApp("https://grid.example/", "url", "", "useNativeApp", "true", "externalBrowser", "yes"));
    }
}
