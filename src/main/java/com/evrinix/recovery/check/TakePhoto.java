/*
 * Tests whether each camera on the device can be opened. startScan runs the test at once only when
 * camera permission is held; otherwise the caller has to call initCamera after permission arrives.
 * initCamera opens and releases the cameras one at a time through the shared camera field, then
 * reports the overall result and the camera count to the callback if one is set.
 */
package com.evrinix.recovery.check;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v4.content.ContextCompat;

import com.evrinix.recovery.util.MLog;

/**
 * 摄像头检测：依次打开并释放每个摄像头，结果通过 TakePhotoCallBack 返回一次
 */
public class TakePhoto {
    private static final String TAG = TakePhoto.class.getSimpleName();
    private Activity activity;
    private Camera camera;
    private TakePhotoCallBack takePhotoCallBack;

    public interface TakePhotoCallBack {
        void isCameraOk(boolean isCameraOk, int cameraAmount);
    }

    public TakePhoto(Activity activity) {
        this.activity = activity;
    }

    public void setTakePhotoCallBack(TakePhotoCallBack takePhotoCallBack) {
        this.takePhotoCallBack = takePhotoCallBack;
    }

    /**
     * 已有相机权限时立即检测，否则等权限结果到来后由调用者再调 initCamera
     */
    public void startScan() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            initCamera();
        }
    }

    public void initCamera() {
        int cameraAmount = Camera.getNumberOfCameras();
        // A device with no cameras reports false with count 0. With two cameras where the second
        // fails to open, the callback gets (false, 2).
        boolean isCameraOk = cameraAmount > 0;
        for (int i = 0; i < cameraAmount; i++) {
            try {
                // Camera.open throws RuntimeException when a camera is in use or cannot be
                // reached; the failure is logged and the loop goes on to the next camera.
                camera = Camera.open(i);
            } catch (RuntimeException e) {
                MLog.e(TAG, "camera " + i + ": " + e.getMessage());
                isCameraOk = false;
            }
            // Releasing each camera before opening the next keeps at most one open at a time;
            // after a failed open camera is already null and this does nothing.
            cancelTakePhoto();
        }
        // The callback runs once per initCamera call, on the caller's thread.
        if (takePhotoCallBack != null) {
            takePhotoCallBack.isCameraOk(isCameraOk, cameraAmount);
        }
    }

    public void cancelTakePhoto() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
