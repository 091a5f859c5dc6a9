/*
 * Clips an image view to a rectangle whose two bottom corners are rounded by 8 dp while the top
 * corners stay square; the radius is set once in init and the clip is rebuilt from the current
 * size on every onDraw.
 */
package tools.browser.webbrowser.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import tools.browser.webbrowser.utils.DensityUtils;

public class BottomRoundedImageView extends androidx.appcompat.widget.AppCompatImageView {

    /**
     * Corner radii as x,y pairs in Path.addRoundRect order: top-left, top-right, bottom-right,
     * bottom-left; init overwrites only the last two pairs, so the top corners stay at zero.
     */
    private float[] radii = {0.0f, 0.0f, 0.0f, 0.0f, 20.0f, 20.0f, 20.0f, 20.0f};

    public BottomRoundedImageView(Context context) {
        super(context);
        init(context);
    }

    public BottomRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BottomRoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        float px = DensityUtils.dip2px(context, 8);
        radii[4] = px;
        radii[5] = px;
        radii[6] = px;
        radii[7] = px;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();
        int width = getWidth();
        int height = getHeight();
        RectF rect = new RectF(0, 0, width, height);
        path.addRoundRect(rect, radii, Path.Direction.CW);
        // The clip has to be set before super.onDraw so the image is drawn inside the rounded
        // outline.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
