/*
 * Runs profile photo uploads as JobIntentService work: uploadProfilePhotos queues the file and the
 * user id, and onHandleWork builds the user's photo URL, calls upload and broadcasts the result.
 * upload is shared with CheckinUploaderService. It reads the whole file, posts it with OkHttp
 * using the stored access token and any password token, and parses the v2 answer into an Image.
 */
package me.welretor.api.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.impl.base.ApiRequest;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.model.v2.services.AdminV2Service;
import me.welretor.api.network.auth.SharedPrefIdentityCrendentialStore;
import me.welretor.model.Image;
import me.welretor.network.NetworkUtils;
import me.welretor.util.DDLog;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Okio;

/**
 * Uploads the profile photo, then broadcasts "me.welretor.photo_uploaded" with the server's
 * Image as "photoUploadResult" (no extra when the upload failed).
 */
public class ImageUploadService extends JobIntentService {

    private static final String TAG = "ImageUploadService";
    private static final String EXTRA_USER_ID = "user_id";

    public static void uploadProfilePhotos(Context context, String userId, Uri fileUri) {
        enqueueWork(context, ImageUploadService.class, R.id.job_id_image_upload_service,
                new Intent().setData(fileUri).putExtra(EXTRA_USER_ID, userId));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // The user id from the extra fills the %s of the admin users photo path.
        String url = new AdminV2Service().createApiV2Url("admin/users/%s/photo", intent.getStringExtra(EXTRA_USER_ID));
        Image image = upload(this, url, intent.getData());
        Intent result = new Intent("me.welretor.photo_uploaded");
        if (image != null) {
            result.putExtra("photoUploadResult", image);
        }
        // The broadcast goes out on failure too, so a listener always hears back; a missing extra
        // means the upload failed.
        sendBroadcast(result);
    }

    /** Posts the image's bytes to an API v2 URL, signed as the user's calls are; the stored Image, or null. */
    static Image upload(Context context, String url, Uri uri) {
        // A null or file scheme is read straight from the path, and any other scheme such as
        // content goes through the ContentResolver; try-with-resources closes the stream whatever
        // happens.
        String scheme = uri.getScheme();
        try (InputStream in = scheme == null || "file".equals(scheme) ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri)) {
            // The whole image is read into memory before posting and is sent as image/jpeg
            // whatever its actual format.
            Request.Builder request = new Request.Builder().url(url)
                    .header("Authorization", "Bearer " + new SharedPrefIdentityCrendentialStore(context).get().getAccessToken())
                    .post(RequestBody.create(MediaType.parse("image/jpeg"), Okio.buffer(Okio.source(in)).readByteArray()));
            // The password token header is added only when one is stored.
            String passwordToken = StateManager.getPasswordToken(context);
            if (passwordToken != null) {
                request.header(ApiRequest.PASSWORD_TOKEN_HEADER, passwordToken);
            }
            try (Response response = new NetworkUtils().execute(request.build())) {
                ApiResponse<Image> answer = BaseJsonParser.parseJSONv2(response.body().byteStream(),
                        new TypeToken<ApiResponse<Image>>() {
                        }.getType());
                // An answer that reports failure gives null, the same as an exception does.
                return answer.isSuccess() ? answer.getValue() : null;
            }
        } catch (IOException | ResponseException | RuntimeException e) {
            // RuntimeException is caught as well, so a missing body or an unexpected answer ends
            // in null instead of failing the job.
            DDLog.e(TAG, "Upload of " + uri + " failed", e);
            return null;
        }
    }
}
