// Stand-in for the ZXingLite library (com.king.zxing) 1.x: holder for an opened camera.
package com.king.zxing.camera;

import android.hardware.Camera;

public class OpenCamera {

    private final Camera camera;

    public OpenCamera(Camera camera) {
        this.camera = camera;
    }

    public Camera getCamera() {
        return camera;
    }
}
