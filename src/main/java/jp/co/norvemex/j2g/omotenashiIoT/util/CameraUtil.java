/*
 * Answers whether any camera faces back or front by scanning the platform's camera list. Both
 * public checks share one helper that stops at the first camera facing the wanted way.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.hardware.Camera;

/**
 * Tells whether the device has a back or a front camera.
 */
public class CameraUtil {

    public static boolean isBackCameraAvailable() {
        return isCameraAvailable(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static boolean isFrontCameraAvailable() {
        return isCameraAvailable(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * One CameraInfo is reused across the loop because getCameraInfo fills it in place. On a
     * device with zero cameras the loop never runs and the answer is false.
     */
    private static boolean isCameraAvailable(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }
}
