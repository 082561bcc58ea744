/*
 * Limbo screen shown when camera access is missing. Retry goes straight to the scan screen if the
 * permission is already granted. Otherwise it shows the progress dialog, waits briefly, hides the
 * dialog and asks the system for the permission. A granted result also leads to the scan screen,
 * and a settings button opens this app's system settings page.
 */
package com.lordabex.timeclock.limbo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.lordabex.timeclock.R;
import com.lordabex.timeclock.ScanActivity;
import com.lordabex.timeclock.helpers.CameraPermissionHelper;
import com.lordabex.timeclock.helpers.IntentHelper;

public class CameraPermissionActivity extends BaseLimboActivity {

    /**
     * Delay in milliseconds between showing the progress dialog and asking for the permission.
     */
    private static long PERMISSION_DELAY = 350L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.limbo_camera_permission);
    }

    public void retryOnClick(View view) {
        if (!CameraPermissionHelper.isPermissionGranted(this)) {
            progressDialogInstance.show();
            // request the permission shortly after the progress dialog is shown
            (new Handler()).postDelayed(getRequestPermissionRunnable(), PERMISSION_DELAY);
        }
        else {
            IntentHelper.goToAndClearStack(this, ScanActivity.class);
        }
    }

    private Runnable getRequestPermissionRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // The dialog is hidden before the system permission prompt appears, so the two are
                // never on screen together.
                progressDialogInstance.dismiss();
                CameraPermissionHelper.requestPermission(CameraPermissionActivity.this);
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a result that the helper reports as granted moves on; a denial leaves the user here
        // to retry or use settings.
        if (CameraPermissionHelper.onResultHasPermission(requestCode, grantResults)) {
            IntentHelper.goToAndClearStack(this, ScanActivity.class);
        }
    }

    public void settingsOnClick(View view) {
        // The "package:" URI plus this app's package name selects this app's details page, where
        // the user can grant the permission by hand.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }
}
