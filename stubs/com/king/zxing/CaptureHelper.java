// Stand-in for the ZXingLite library (com.king.zxing) 1.x: the scan helper; it never opens a camera, so its settings are not acted on.
package com.king.zxing;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.king.zxing.camera.CameraManager;

public class CaptureHelper {

    private final CameraManager cameraManager = new CameraManager();

    public CaptureHelper(Activity activity, SurfaceView surfaceView, ViewfinderView viewfinderView, View ivTorch) {
    }

    public void onCreate() {
    }

    /**
     * Does nothing, where ZXingLite opens the camera and starts decoding.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    /**
     * Drops the callback; ZXingLite keeps it for each decoded result.
     */
    public CaptureHelper setOnCaptureCallback(OnCaptureCallback callback) {
        return this;
    }

    public CaptureHelper vibrate(boolean vibrate) {
        return this;
    }

    public CaptureHelper fullScreenScan(boolean fullScreenScan) {
        return this;
    }

    public CaptureHelper supportVerticalCode(boolean supportVerticalCode) {
        return this;
    }

    public CaptureHelper supportLuminanceInvert(boolean supportLuminanceInvert) {
        return this;
    }

    public CaptureHelper continuousScan(boolean continuousScan) {
        return this;
    }
}
