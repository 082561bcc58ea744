package com.lordabex.timeclock.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The CAMERA runtime permission. The answer to requestPermission comes back to the activity's
 * onRequestPermissionsResult, which hands it to onResultHasPermission.
 */
public class CameraPermissionHelper {
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 4201;

    private CameraPermissionHelper() {}

    public static boolean isPermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
    }

    /**
     * True only for this helper's request, answered with a grant. An interrupted request comes
     * back with no results and counts as no permission.
     */
    public static boolean onResultHasPermission(int requestCode, int[] grantResults) {
        return requestCode == CAMERA_PERMISSION_REQUEST_CODE
                && grantResults != null
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }
}
