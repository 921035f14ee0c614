/*
 * Background job that fetches a bundle URL and stores it under a file name derived from that URL.
 * scheduleDownload queues the work; onHandleWork streams the HTTP body into a ".part" file, then
 * renames it over the final file. getBundleFile is the shared naming rule that readers use to find
 * the result.
 */
package me.welretor.reactsdk;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.welretor.R;
import me.welretor.util.DDLog;
import me.welretor.util.proxyhelper.ProxyHelper;

/**
 * Downloads a React bundle in the background into files/react/, where the React screens load it
 * from. A failed download leaves any earlier copy of that bundle in place.
 */
public class DDReactDownloadService extends JobIntentService {
    private static final String EXTRA_URL = "url";
    private static final String BUNDLE_DIR = "react";

    public static void scheduleDownload(Context context, String url) {
        Intent intent = new Intent(context, DDReactDownloadService.class);
        intent.putExtra(EXTRA_URL, url);
        // Work is queued through JobIntentService under the app's React download job id.
        enqueueWork(context, DDReactDownloadService.class, R.id.job_id_react_download, intent);
    }

    /** Where the bundle of this URL is (or will be) stored. */
    public static File getBundleFile(Context context, String url) {
        // The name is the hex String.hashCode of the URL plus ".bundle", so the same URL always
        // maps to the same file, and the fragment can check for it without any index.
        String name = Integer.toHexString(url.hashCode()) + ".bundle";
        return new File(new File(context.getFilesDir(), BUNDLE_DIR), name);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        // Work queued without a URL does nothing.
        if (url == null) {
            return;
        }
        File target = getBundleFile(this, url);
        // Writing to a side file and renaming only after a full copy means the bundle path never
        // holds a half-written file.
        File partial = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // Creates files/react/ on first use.
            target.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            ProxyHelper proxyHelper = new ProxyHelper(this);
            // ProxyHelper decides per URL whether an authorization header is needed and supplies
            // its name and value.
            if (proxyHelper.doesUrlRequireAuthorization(url)) {
                Pair<String, String> header = proxyHelper.getAuthorizationHeader();
                connection.setRequestProperty(header.first, header.second);
            }
            // Any status other than 200 goes to the catch below, so error pages are never stored
            // as bundles.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // Rename is the single step that replaces the earlier copy; if it fails, the error
            // path removes the side file.
            if (!partial.renameTo(target)) {
                throw new IOException("Could not store " + target);
            }
            DDLog.d("React bundle downloaded: " + url);
        } catch (IOException e) {
            // Only the side file is deleted, so an earlier complete bundle stays usable.
            partial.delete();
            DDLog.e("React bundle download failed: " + url, e);
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, releasing the connection.
                connection.disconnect();
            }
        }
    }
}
