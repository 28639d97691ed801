/*
 * Shows a live camera preview in a SurfaceView and hands a single still frame to a listener on
 * request. The surface callbacks control the camera's life: surfaceCreated opens a camera facing
 * the chosen side and stores its display orientation, surfaceChanged applies preview size and
 * focus and restarts the preview, and surfaceDestroyed releases the camera. getCapture arms a
 * one-shot preview callback, so onPreviewFrame runs once, on the next frame. It turns that frame
 * into a Bitmap turned like the screen, and mirrored for the front camera.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * AR画面のカメラプレビュー (縦画面). getCapture() で現在のプレビュー画像を一度だけリスナーに渡す.
 */
public class ARCameraPreView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * The view never recycles the Bitmap it passes here, so the receiver owns it.
     */
    public interface ARCameraPreViewCaptureListener {
        void ARCameraPreViewCaptureCallback(Bitmap bmp);
    }

    /**
     * Null until surfaceCreated opens a camera, and null again after releaseCamera; the methods
     * that use it check for null first.
     */
    private Camera mCamera;
    private boolean mUseFrontCamera;
    /**
     * Degrees passed to setDisplayOrientation; onPreviewFrame rotates captured frames by the same
     * amount so the bitmap matches what the screen shows.
     */
    private int mDisplayOrientation;
    private ARCameraPreViewCaptureListener mCaptureListener;

    public ARCameraPreView(Context context) {
        this(context, false);
    }

    public ARCameraPreView(Context context, boolean useFrontCamera) {
        super(context);
        mUseFrontCamera = useFrontCamera;
        getHolder().addCallback(this);
    }

    public void setOnCaptureListener(ARCameraPreViewCaptureListener listener) {
        mCaptureListener = listener;
    }

    /**
     * 次のプレビューフレームをBitmapにしてリスナーに渡す (UIスレッドで呼ばれる).
     */
    public void getCapture() {
        // Without an open camera nothing is armed and the listener is never called. The camera
        // clears a one-shot callback after delivering one frame, so each call yields at most one
        // capture.
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    /**
     * True only when the CAMERA permission is granted and a camera was actually opened.
     */
    public boolean getCameraPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && mCamera != null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        int facing = mUseFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Only the first camera with the wanted facing is tried; if none exists, mCamera stays
        // null and the preview stays empty.
        for (int cameraId = 0; cameraId < Camera.getNumberOfCameras(); cameraId++) {
            Camera.getCameraInfo(cameraId, info);
            if (info.facing != facing) {
                continue;
            }
            try {
                mCamera = Camera.open(cameraId);
                if (mUseFrontCamera) {
                    // For the front camera the sensor angle is negated, e.g. 270 gives (360 - 270)
                    // % 360 = 90, and the modulo keeps 0 at 0 instead of 360.
                    mDisplayOrientation = (360 - info.orientation) % 360;
                } else {
                    mDisplayOrientation = info.orientation;
                }
                mCamera.setDisplayOrientation(mDisplayOrientation);
                mCamera.setPreviewDisplay(holder);
            } catch (Exception e) {
                e.printStackTrace();
                releaseCamera();
            }
            break;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null) {
            return;
        }
        // Preview parameters such as the size are changed only while the preview is stopped; it is
        // started again at the end.
        mCamera.stopPreview();

        Camera.Parameters params = mCamera.getParameters();
        // プレビューサイズは横長なので、縦画面の縦横を入れ替えて比率の近いものを選ぶ
        double viewRate = (double) height / width;
        Camera.Size selectedSize = null;
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        for (Camera.Size size : sizes) {
            // Picks the supported size whose width/height is closest to the view's height/width;
            // e.g. a 1080x1920 portrait view gives 1.78, so 1920x1080 (1.78) beats 640x480 (1.33).
            // On a tie the earlier size wins because the comparison is strict.
            if (selectedSize == null
                    || Math.abs((double) size.width / size.height - viewRate) < Math.abs((double) selectedSize.width / selectedSize.height - viewRate)) {
                selectedSize = size;
            }
        }
        if (selectedSize != null) {
            params.setPreviewSize(selectedSize.width, selectedSize.height);
        }
        List<String> focusModes = params.getSupportedFocusModes();
        // Continuous-picture focus is set only if the device lists it; otherwise the camera keeps
        // its default focus mode.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        mCamera.setParameters(params);
        mCamera.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // With no listener the frame is dropped, and because the callback was one-shot no other
        // frame follows.
        if (mCaptureListener == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        Camera.Size size = params.getPreviewSize();
        // The raw preview bytes are wrapped using the camera's current format and size, compressed
        // to a full-frame JPEG at quality 100, then decoded back into a Bitmap.
        YuvImage yuvImage = new YuvImage(data, params.getPreviewFormat(), size.width, size.height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, size.width, size.height), 100, out);
        byte[] jpeg = out.toByteArray();
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);

        // 画面に表示されている向き (インカメラは鏡像) にそろえる
        Matrix matrix = new Matrix();
        if (mUseFrontCamera) {
            // Scaling comes first, so the mirror is applied in the sensor's frame and the mirrored
            // image is then turned by mDisplayOrientation.
            matrix.postScale(-1, 1);
        }
        matrix.postRotate(mDisplayOrientation);
        Bitmap bmp = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
        // createBitmap can return the source itself when the transform changes nothing, so the
        // intermediate frame is recycled only when a new bitmap was made.
        if (bmp != frame) {
            frame.recycle();
        }
        mCaptureListener.ARCameraPreViewCaptureCallback(bmp);
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // Clears any pending preview callback before stopping and releasing the camera; a
            // second call does nothing because mCamera is then null.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
