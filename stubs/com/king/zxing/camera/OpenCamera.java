// Stand-in for the ZXingLite library (com.king.zxing) 1.x: holder for an opened camera.
package com.king.zxing.camera;

import android.hardware.Camera;

public class OpenCamera {

    /** Not reached: CameraManager.getOpenCamera() is always null. */
    public Camera getCamera() {
        return null;
    }
}
