/*
 * Gives the app one shared Picasso whose downloader adds the bearer header to requests aimed at
 * the app's API host. Images from any other host are fetched without it. ProxyHelper makes the
 * host check and builds the header for each connection.
 */
package me.welretor.util;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

import me.welretor.util.proxyhelper.ProxyHelper;

/**
 * The app's Picasso: images from the app's own authenticated endpoints are fetched with the
 * bearer token, like every other request to them.
 */
public final class PicassoHelper {
    private static Picasso sPicasso;

    private PicassoHelper() {
    }

    /**
     * Synchronized lazy creation, so concurrent first calls build only one instance. The
     * application context is kept, so the singleton holds no activity.
     */
    public static synchronized Picasso with(Context context) {
        if (sPicasso == null) {
            Context appContext = context.getApplicationContext();
            sPicasso = new Picasso.Builder(appContext)
                    .downloader(new AuthorizingDownloader(appContext))
                    .build();
        }
        return sPicasso;
    }

    private static class AuthorizingDownloader extends UrlConnectionDownloader {
        private final ProxyHelper mProxyHelper;

        AuthorizingDownloader(Context context) {
            super(context);
            mProxyHelper = new ProxyHelper(context);
        }

        @Override
        protected HttpURLConnection openConnection(Uri uri) throws IOException {
            HttpURLConnection connection = super.openConnection(uri);
            // Checked for every connection opened, so the header carries the token stored at that
            // moment.
            if (mProxyHelper.doesUrlRequireAuthorization(uri)) {
                Pair<String, String> header = mProxyHelper.getAuthorizationHeader();
                connection.setRequestProperty(header.first, header.second);
            }
            return connection;
        }
    }
}
