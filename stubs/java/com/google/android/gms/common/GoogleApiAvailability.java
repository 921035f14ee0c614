// Stand-in for Play Services' GoogleApiAvailability (a device service, not usable here): the device's state is set by whoever plays the device.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();
    private static volatile int sDeviceStatus = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    /** The Play Services state of the simulated device (ConnectionResult code). */
    public static void setDeviceStatus(int status) {
        sDeviceStatus = status;
    }

    /**
     * Ignores the context and returns the last status set (SUCCESS by default), unlike the
     * library, which checks the device.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return sDeviceStatus;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /**
     * The request code is ignored here.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        String message = errorCode == ConnectionResult.SERVICE_DISABLED
                ? "Google Play services is disabled." : "This app needs an up-to-date Google Play services.";
        return new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
