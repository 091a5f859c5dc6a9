// Stand-in for the ZXingLite library (com.king.zxing) 1.x: callback for a scan result.
package com.king.zxing;

public interface OnCaptureCallback {

    /** Returns true when the result is handled here and no further handling should follow. */
    boolean onResultCallback(String result);
}
