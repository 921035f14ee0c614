/*
 * Compares a URL's host, port and scheme with the API root from ServiceInfo, and builds the
 * Authorization header from the stored access token. Both are read fresh on each call, so a
 * changed root or token applies at once.
 */
package me.welretor.util.proxyhelper;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.network.auth.SharedPrefIdentityCrendentialStore;

/**
 * Tells which URLs belong to the app's own authenticated endpoints (same scheme, host and port as
 * the API root) and gives the header that authorizes them: the identity service's bearer token.
 */
public class ProxyHelper {
    private final Context mContext;

    @Inject
    public ProxyHelper() {
        // The injectable constructor uses the application instance as its context.
        this(WelreTorApplication.getInstance());
    }

    public ProxyHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public boolean doesUrlRequireAuthorization(String url) {
        return url != null && doesUrlRequireAuthorization(Uri.parse(url));
    }

    public boolean doesUrlRequireAuthorization(Uri uri) {
        Uri apiRoot = Uri.parse(new ServiceInfo(mContext).getApiV2Url());
        // Relative or host-less URLs never get the header.
        if (uri == null || uri.getHost() == null) {
            return false;
        }
        return uri.getHost().equalsIgnoreCase(apiRoot.getHost())
                && port(uri) == port(apiRoot)
                && String.valueOf(uri.getScheme()).equalsIgnoreCase(apiRoot.getScheme());
    }

    /** first = header name, second = header value. */
    public Pair<String, String> getAuthorizationHeader() {
        String token = new SharedPrefIdentityCrendentialStore(mContext).get().getAccessToken();
        return new Pair<>("Authorization", "Bearer " + token);
    }

    private static int port(Uri uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        // Fills in the scheme's default port, so an https URL with no port and one with port 443
        // compare equal; any scheme other than https defaults to 80.
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }
}
