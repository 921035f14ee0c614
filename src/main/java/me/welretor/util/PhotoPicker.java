/*
 * Runs a photo choice for either a fragment or an activity host. The dialog's item index picks the
 * permission code, and the permission is checked or requested. Then launch starts the camera, the
 * gallery or a generic chooser for a result, and handleOnActivityResult turns the answer into a
 * Uri for the callback. The host must forward its permission and activity results here, since only
 * this class decodes these codes. The camera's target file is kept in mCameraFile, so the same
 * instance must receive the camera result.
 */
package me.welretor.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;

/**
 * Takes a photo or picks one from the gallery, after the camera (request 123) or storage (124)
 * permission. Results: 9991 camera, 9992 gallery, 9993 file chooser (no gallery app), 9994 an
 * image shared to the app (the host's Intent, with EXTRA_STREAM).
 */
public class PhotoPicker {

    public interface Callback {
        /** The picked image, or null when it could not be had. */
        void onPhotoPicked(Uri uri);
    }

    private static final int PERMISSION_CAMERA = 123;
    /**
     * The four result codes are consecutive, so one range check in handleOnActivityResult accepts
     * them all.
     */
    private static final int CAMERA = 9991;
    private static final int GALLERY = 9992;
    private static final int FILE = 9993;
    private static final int SHARED = 9994;

    private final Fragment mFragment;
    private final Activity mActivity;
    private final Callback mCallback;
    private File mCameraFile;

    public PhotoPicker(Fragment fragment, Callback callback) {
        this(fragment, null, callback);
    }

    public PhotoPicker(Activity activity, Callback callback) {
        this(null, activity, callback);
    }

    private PhotoPicker(Fragment fragment, Activity activity, Callback callback) {
        mFragment = fragment;
        mActivity = activity;
        mCallback = callback;
    }

    private Activity activity() {
        return mFragment != null ? mFragment.getActivity() : mActivity;
    }

    /** Cancelling tracks the base metric as an action with the given identifier. */
    public void showSelectPhotoDialog(String cancelMetricIdentifier, MetricBuilder baseMetric) {
        // Item 0 (take photo) gives 123 and item 1 (choose photo) gives 124; that sum chooses the
        // permission and also serves as the request code.
        new AlertDialog.Builder(activity()).setTitle(R.string.add_photo)
                .setItems(new CharSequence[]{activity().getString(R.string.take_photo), activity().getString(R.string.choose_photo)},
                        (dialog, which) -> withPermission(PERMISSION_CAMERA + which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) ->
                        baseMetric.setMetricType("action").setIdentifier(cancelMetricIdentifier).track())
                .show();
    }

    private void withPermission(int requestCode) {
        String[] permission = {requestCode == PERMISSION_CAMERA ? Manifest.permission.CAMERA : Manifest.permission.READ_EXTERNAL_STORAGE};
        if (ContextCompat.checkSelfPermission(activity(), permission[0]) == PackageManager.PERMISSION_GRANTED) {
            launch(requestCode);
        } else if (mFragment != null) {
            mFragment.requestPermissions(permission, requestCode);
        } else {
            ActivityCompat.requestPermissions(mActivity, permission, requestCode);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is passed to launch as the permission code, so any code other than 123
        // takes the gallery path. An empty result array counts as denied and shows the toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launch(requestCode);
        } else {
            Toast.makeText(activity(), R.string.photo_permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    private void launch(int permissionCode) {
        Activity activity = activity();
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The gallery pick is the default, and the branches below may replace it.
        int request = GALLERY;
        if (permissionCode == PERMISSION_CAMERA) {
            // The camera app writes the full-size photo into our cache file through the provider.
            try {
                File dir = new File(activity.getCacheDir(), "photos");
                // The mkdirs result is ignored; if the folder is missing, createTempFile throws
                // and the callback gets null with nothing launched.
                dir.mkdirs();
                mCameraFile = File.createTempFile("camera", ".jpg", dir);
            } catch (IOException e) {
                mCallback.onPhotoPicked(null);
                return;
            }
            // The write grant lets the camera app write through the provider's content Uri for the
            // temp file, whose authority comes from a string resource.
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION).putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(activity, activity.getString(R.string.photo_provider_authority), mCameraFile));
            request = CAMERA;
        } else if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            request = FILE;
        }
        if (mFragment != null) {
            mFragment.startActivityForResult(intent, request);
        } else {
            activity.startActivityForResult(intent, request);
        }
    }

    /** Other requests' results and cancelled picks are ignored. */
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Because of this check, a cancelled pick never calls back at all; null only comes from
        // the cases below.
        if (requestCode < CAMERA || requestCode > SHARED || resultCode != Activity.RESULT_OK) {
            return;
        }
        Uri uri = null;
        if (requestCode == CAMERA) {
            // The result data is not read here, and the photo counts only when the temp file holds
            // some bytes.
            uri = mCameraFile != null && mCameraFile.length() > 0 ? Uri.fromFile(mCameraFile) : null;
        } else if (data != null) {
            // A shared image arrives in the EXTRA_STREAM extra and the others as the Intent's data
            // Uri; a null data Intent gives null.
            uri = requestCode == SHARED ? data.getParcelableExtra(Intent.EXTRA_STREAM) : data.getData();
        }
        mCallback.onPhotoPicked(uri);
    }
}
