/*
 * Queues a job for each check-in photo; when the job runs it builds the check-in's photos URL and
 * hands the upload to ImageUploadService.upload. A failed upload is only logged.
 */
package me.welretor.api.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import me.welretor.R;
import me.welretor.api.model.v2.services.AdminV2Service;
import me.welretor.util.DDLog;

/** Uploads the photo of a posted check-in, once the server has given the check-in its id. */
public class CheckinUploaderService extends JobIntentService {

    private static final String EXTRA_CHECKIN_ID = "checkin_id";

    /** Without a photo (or an id) there is nothing to upload. */
    public static void start(Context appContext, String checkinId, Uri photoUri) {
        if (photoUri != null && checkinId != null) {
            // The photo travels as the intent's data and the id as an extra; all check-in uploads
            // share one job id, so they queue through the same JobIntentService job.
            enqueueWork(appContext, CheckinUploaderService.class, R.id.job_id_checkin_uploader_service,
                    new Intent().setData(photoUri).putExtra(EXTRA_CHECKIN_ID, checkinId));
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String checkinId = intent.getStringExtra(EXTRA_CHECKIN_ID);
        // AdminV2Service serves only to build the URL here; the check-in id fills the %s.
        String url = new AdminV2Service().createApiV2Url("checkins/%s/photos", checkinId);
        if (ImageUploadService.upload(this, url, intent.getData()) == null) {
            DDLog.w("CheckinUploaderService", "The photo of check-in " + checkinId + " was not uploaded");
        }
    }
}
