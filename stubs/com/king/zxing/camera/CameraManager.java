// Stand-in for the ZXingLite library (com.king.zxing) 1.x: camera manager; no camera is ever opened.
package com.king.zxing.camera;

public class CameraManager {

    /** Always null: this stand-in never opens a camera. */
    public OpenCamera getOpenCamera() {
        return null;
    }
}
