package me.welretor.util;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

import java.util.Locale;

import me.welretor.R;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.ui.phone.UrlFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.ui.util.WebMicroAppHelper;
import me.welretor.util.proxyhelper.ProxyHelper;

public class WebViewClientUtils {

    private WebViewClientUtils() {
    }

    public static boolean processUrl(Context context, ProxyHelper proxyHelper, String urlString) {

        // App routes match anywhere in the string and are started directly, not through
        // startIntentSafely.
        if (urlString.contains("tt://") || urlString.contains("dd://")) {
            Intent i = RouteHelper.getIntentFromRoute(urlString, context, null);
            context.startActivity(i);
            return true;
        } else if (urlString.startsWith("mailto:")) {
            MailTo mt = MailTo.parse(urlString);
            Intent email = UIUtils.newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
            startIntentSafely(context, email);
            return true;
        } else if (urlString.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            startIntentSafely(context, intent);
            return true;
        } else if (urlString.toLowerCase(Locale.US).contains("youtube.com")
                   || urlString.toLowerCase(Locale.US).contains("youtu.be")) {
            //Breaking out the specified id from the url
            Intent i;
            String youtubeEmbedTag = "embed/";
            int beginIndex = urlString.indexOf(youtubeEmbedTag);
            if (beginIndex > 0) {
                //Embed url: the video id follows the embed tag.
                beginIndex += youtubeEmbedTag.length();
                int endIndex = urlString.length();
                String url = String.format("https://youtu.be/%s", urlString.substring(beginIndex, endIndex));  //Playing it in its own window
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startIntentSafely(context, i);
                return true;
            } else {
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                startIntentSafely(context, i);
                return true;
            }
        } else if (urlString.contains(".pdf")) {
            // Any URL containing ".pdf" anywhere opens in the app's URL screen.
            Intent i = UrlFragmentActivity.createIntent(context, urlString);
            startIntentSafely(context, i);
            return true;
        } else if (urlString.startsWith("http") && (WebMicroAppHelper.isLegacyReactExtensionUrl(urlString)
                || WebMicroAppHelper.isAttendeeBadgeUrl(urlString))) {
            // Legacy plugin and badge URLs use the same tests as WebMicroAppHelper and go through
            // the app router.
            Intent i = RouteHelper.getIntentFromRoute(urlString, context, null);
            context.startActivity(i);
            return true;
        } else {
            return false;
        }
    }

    private static void startIntentSafely(Context context, Intent intent) {
        UrlUtil.safelyOpenIntentOrShowToast(context, intent, R.string.Unable_to_open_URL);
    }

}
