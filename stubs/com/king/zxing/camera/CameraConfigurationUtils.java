// Stand-in for the ZXingLite library (com.king.zxing) 1.x: camera parameter helper; sets the torch flash mode.
package com.king.zxing.camera;

import android.hardware.Camera;

public class CameraConfigurationUtils {

    public static void setTorch(Camera.Parameters parameters, boolean on) {
        if (on) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
    }
}
