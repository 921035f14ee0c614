/*
 * Runs one download as an AsyncTask. onPreExecute shows the dialog on the main thread, and
 * doInBackground fetches the first URL and copies the body into a cache file through
 * Utils.saveToCache. onPostExecute then closes the dialog and passes the file Uri to the callback.
 */
package me.welretor.image;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;

import me.welretor.network.NetworkUtils;
import me.welretor.util.DDLog;

import okhttp3.Response;

/**
 * Downloads an image into the cache while a progress dialog shows the message, then hands the
 * file's Uri (null when the download failed) to the callback.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Uri> {

    public interface ImageDownloadedCallback {
        void onImageDownloaded(Uri downloadedImageUri);
    }

    private final Context mContext;
    private final String mMessage;
    /**
     * Must be set before the task finishes; with no callback the result is dropped.
     */
    private ImageDownloadedCallback mCallback;
    private ProgressDialog mDialog;

    public DownloadImageTask(Context context, String progressMessage) {
        mContext = context;
        mMessage = progressMessage;
    }

    public void setImageDownloadedCallback(ImageDownloadedCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        try {
            // If the dialog cannot be shown, the failure is only logged, mDialog stays null and
            // onPostExecute skips the dismiss.
            mDialog = ProgressDialog.show(mContext, "", mMessage, true);
        } catch (RuntimeException e) {
            DDLog.d("DownloadImageTask", "No progress dialog", e);
        }
    }

    @Override
    protected Uri doInBackground(String... urls) {
        try (Response response = new NetworkUtils().execute(urls[0])) {
            // Only urls[0] is used; a non-2xx status gives null, and try-with-resources closes the
            // response after the body is copied.
            return response.isSuccessful() ? Uri.fromFile(Utils.saveToCache(mContext, response.body().byteStream())) : null;
        } catch (IOException | RuntimeException e) {
            DDLog.e("DownloadImageTask", "Image download failed: " + urls[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Uri uri) {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (mCallback != null) {
            mCallback.onImageDownloaded(uri);
        }
    }
}
