package me.welretor.ui.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PermissionsManager {

    public interface PermissionGrantedCallback {
        void takeAction(int requestCode);

        void takeCancelAction(int requestCode);
    }

    private PermissionsManager() {
    }

    /**
     * Calls takeAction at once when every permission is granted. Otherwise the missing ones are
     * requested through the fragment (or the activity when it is null), so the outcome reaches that
     * component's onRequestPermissionsResult. Permissions refused before are first explained with
     * their messages; cancelling that explanation calls takeCancelAction.
     */
    public static void askMultiplePermissions(Map<String, String> permissionToMessage, @Nullable Fragment fragment,
                                              int requestCode, PermissionGrantedCallback callback,
                                              Activity activity, String deniedMessage) {
        final List<String> missing = new ArrayList<>();
        final List<String> toExplain = new ArrayList<>();
        for (Map.Entry<String, String> entry : permissionToMessage.entrySet()) {
            if (ContextCompat.checkSelfPermission(activity, entry.getKey()) != PackageManager.PERMISSION_GRANTED) {
                missing.add(entry.getKey());
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, entry.getKey())) {
                    toExplain.add(entry.getValue());
                }
            }
        }
        if (missing.isEmpty()) {
            callback.takeAction(requestCode);
            return;
        }
        final String[] permissions = missing.toArray(new String[0]);
        if (toExplain.isEmpty()) {
            request(permissions, fragment, requestCode, activity);
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(deniedMessage + "\n\n" + TextUtils.join(", ", toExplain))
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> request(permissions, fragment, requestCode, activity))
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> callback.takeCancelAction(requestCode))
                .setCancelable(false)
                .show();
    }

    private static void request(String[] permissions, @Nullable Fragment fragment, int requestCode, Activity activity) {
        if (fragment != null) {
            fragment.requestPermissions(permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }
}
