package com.lordabex.timeclock;

import android.hardware.Camera;

public class UpdatedCameraUtils {
    private UpdatedCameraUtils() {}

    /**
     * The id of the first camera facing that way (Camera.CameraInfo.CAMERA_FACING_BACK or
     * CAMERA_FACING_FRONT). A device without such a camera gets its first camera, 0.
     */
    public static int getIdOfSelectedCamera(int facing) {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int cameraId = 0; cameraId < numberOfCameras; cameraId++) {
            Camera.getCameraInfo(cameraId, cameraInfo);
            if (cameraInfo.facing == facing) {
                return cameraId;
            }
        }
        return 0;
    }
}
