/*
 * Helpers for Google Play Services and Firebase: checking that Play Services is usable, reading
 * the app's version code, fetching the Firebase instance-id token, and closing an error dialog.
 * checkPlayServices keeps any dialog it shows in errorDialog, and closeErrorDialog dismisses and
 * clears it. closeErrorDialog therefore only has something to close after checkPlayServices has
 * shown a dialog.
 */
package me.welretor.fcm

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.iid.FirebaseInstanceId
import me.welretor.WelreTorApplication
import me.welretor.ui.util.UIUtils
import me.welretor.util.DDLog

object FcmUtil {
    private const val TAG = "FcmUtil"

    /**
     * Request code given to getErrorDialog; it identifies the resolution result sent back to the
     * activity.
     */
    private const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000
    /**
     * Keeps an Activity-bound dialog between calls; only checkPlayServices sets it and only
     * closeErrorDialog clears it.
     */
    private var errorDialog: Dialog? = null

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    fun checkPlayServices(activity: Activity): Boolean {
        var retValue = true
        val resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
        // Any non-success code returns false, whether a dialog was shown, showing it failed, or a
        // toast appeared instead.
        if (resultCode != ConnectionResult.SUCCESS) {
            // A dialog is used only when the user can fix the error and the activity can still
            // host it; otherwise a toast is shown on the application context.
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode) && UIUtils.isActivityInValidState(activity)) {
                try {
                    val dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                    dialog.show()
                    errorDialog = dialog
                } catch (e: Exception) {
                    DDLog.e("Problems showing Play Services dialog")
                }

            } else {
                DDLog.i(TAG, "This device is not supported.")
                Toast.makeText(WelreTorApplication.getInstance(), "Failed to find Google Play Services",
                        Toast.LENGTH_SHORT).show()
            }
            retValue = false
        }
        return retValue
    }

    fun getAppVersion(context: Context): Int {
        try {
            return context.packageManager
                    .getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            throw RuntimeException("Could not get package name: $e", e)
        }

    }

    fun getToken(callback: (token: String?) -> Unit) {
        try {
            FirebaseInstanceId.getInstance().instanceId
                    .addOnCompleteListener { task ->
                        if (!task.isSuccessful || task.result == null) {
                            callback(null)
                        } else {
                            callback(task.result!!.token)
                        }
                    }


        } catch (e: Exception) {
            callback(null)
        }

    }

    fun closeErrorDialog() {
        if (errorDialog != null) {
            errorDialog!!.dismiss()
            errorDialog = null
        }
    }
}
