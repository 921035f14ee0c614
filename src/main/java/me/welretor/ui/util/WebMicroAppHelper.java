/*
 * Chooses which screen a grid micro app opens and which arguments it gets, based on a URL and its
 * flags. initMicroApp reads the flags through WebProperty and takes the URL from the properties,
 * or else the grid URL. It then tests that URL in a fixed order: attendee badge, legacy React
 * plugin, JS SDK page, plain web page. The URL tests are public and WebViewClientUtils uses them
 * to route web view links, while the React helpers set ReactPluginFragment with a ReactExtension
 * argument.
 */
package me.welretor.ui.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import me.welretor.model.Extension;
import me.welretor.model.MicroAppsProperty;
import me.welretor.reactsdk.ReactPluginFragment;
import me.welretor.reactsdk.model.ReactExtension;
import me.welretor.ui.LegacyWebsiteFragment;
import me.welretor.ui.MicroApp;
import me.welretor.ui.UrlFragment;
import me.welretor.ui.attendeebadge.AttendeeBadgeFragment;

import org.apache.commons.lang3.repacked.StringUtils;

public class WebMicroAppHelper {

    private WebMicroAppHelper() {
    }

    public static void initMicroApp(Context context, String gridUrl, MicroAppsProperty microAppsProperty, MicroApp microApp) {
        WebProperty webProperty = new WebProperty(microAppsProperty.getQueryParamaters());

        // A URL in the micro app properties wins; an empty or missing one falls back to the grid
        // URL.
        String url = !TextUtils.isEmpty(webProperty.url)
                ? webProperty.url
                : gridUrl;

        // Order matters: a badge URL that also contains "#plugin" opens the badge screen, and the
        // JS SDK and plain-web branches only see URLs that are neither.
        if (isAttendeeBadgeUrl(url)) {
            microApp.setMicroAppClass(AttendeeBadgeFragment.class);
            microApp.addArgument("ARGS", url);
        } else if (isLegacyReactExtensionUrl(url)) {
            initReactLegacyExtensionMicroApp(context, microApp, url);
        } else if (webProperty.isJsSdk) {
            microApp.addArgument("ARGS", url);
            microApp.addArgument("realurl", url);
            microApp.setMicroAppClass(LegacyWebsiteFragment.class);
        } else {
            // Only this branch passes the native-app and external-browser flags; the JS SDK branch
            // passes the URL under two keys instead.
            microApp.addArgument("url", url);
            microApp.addArgument("useNativeApp", webProperty.openWithNativeApp);
            microApp.addArgument("externalBrowser", webProperty.useExternalBrowser);
            microApp.setMicroAppClass(UrlFragment.class);
        }
    }

    public static boolean isAttendeeBadgeUrl(String url) {
        // Case-insensitive, so ".../Templates/EventBadge.aspx?id=5" matches; a null or blank URL
        // gives false.
        return StringUtils.isNotBlank(url) && url.toLowerCase().contains("templates/eventbadge.aspx");
    }

    public static boolean isLegacyReactExtensionUrl(String url) {
        return url.startsWith("http") && url.contains("#plugin");
    }

    public static boolean doesUrlContainDDUserBrowser(String url) {
        // Plain substring test, so "ddusebrowser=true" matches anywhere in the URL, not only as a
        // query parameter; an empty or null URL gives false.
        return StringUtils.isNotEmpty(url) && url.contains("ddusebrowser=true");
    }

    public static void initReactLegacyExtensionMicroApp(Context context, MicroApp microApp, String gridUrl) {
        microApp.setMicroAppClass(ReactPluginFragment.class);
        microApp.addArgument("REACT_EXTENSION", ReactExtension.createLegacyReactExtension(context, gridUrl));
    }

    public static void initReactExtensionMicroApp(MicroApp microApp, Extension extension, Map<String, String> parameters) {
        // Copies the parameters so adding suggestedTitle leaves the caller's map unchanged; any
        // suggestedTitle already there is replaced by the micro app title.
        Map<String, String> properties = new HashMap<>(parameters);
        properties.put("suggestedTitle", microApp.getTitle());
        ReactExtension reactExtension = extension.toReactExtension(microApp.getGrid().getAndroidUrl(), properties);
        microApp.setMicroAppClass(ReactPluginFragment.class);
        microApp.addArgument("REACT_EXTENSION", reactExtension);
    }

    public static class WebProperty {

        public static final String EXTERNAL_BROWSER_PARAM = "externalBrowser";
        public static final String NATIVE_APP_PARAM = "useNativeApp";
        public static final String URL_PARAM = "url";
        public static final String JS_SDK_PARAM = "jssdk";

        public final boolean isJsSdk;
        public final boolean openWithNativeApp;
        public final boolean useExternalBrowser;
        public final String url;

        /**
         * Missing keys read as false, and values are trimmed before Boolean.parseBoolean, so "
         * TRUE " is true but "1" or "yes" is false.
         */
        public WebProperty(Map<String, String> parameters) {
            url = parameters.get(URL_PARAM);
            isJsSdk = parseBooleanQueryParameters(parameters, JS_SDK_PARAM);
            openWithNativeApp = parseBooleanQueryParameters(parameters, NATIVE_APP_PARAM);
            useExternalBrowser = parseBooleanQueryParameters(parameters, EXTERNAL_BROWSER_PARAM);
        }

        private boolean parseBooleanQueryParameters(Map<String, String> parameters, String param) {
            String value = parameters.get(param);
            return value == null
                    ? false
                    : Boolean.parseBoolean(value.trim());
        }

        /**
         * Uri.getBooleanQueryParameter treats any present value other than "false" or "0" as true,
         * so "?jssdk=1" gives true here while the map constructor gives false.
         */
        public WebProperty(String url) {
            this.url = url;
            Uri uri = Uri.parse(url);
            isJsSdk = uri.getBooleanQueryParameter(JS_SDK_PARAM, false);
            openWithNativeApp = uri.getBooleanQueryParameter(NATIVE_APP_PARAM, false);
            boolean containsDDUseBrowserParam = doesUrlContainDDUserBrowser(url);
            boolean useExternalBrowserParam = uri.getBooleanQueryParameter(EXTERNAL_BROWSER_PARAM, false);
            // External browser is on if either the ddusebrowser=true text or a true
            // externalBrowser query flag is present.
            useExternalBrowser = containsDDUseBrowserParam | useExternalBrowserParam;
        }
    }
}
