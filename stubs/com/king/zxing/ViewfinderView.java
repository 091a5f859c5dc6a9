// Stand-in for the ZXingLite library (com.king.zxing) 1.x: the scan frame view; here a plain empty view.
package com.king.zxing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ViewfinderView extends View {

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
