/*
 * Clips an image view to a rectangle with all four corners rounded by 8 dp. onLayout caches the
 * view size and onDraw builds the outline from it, so no clip is applied until the first layout.
 */
package tools.browser.webbrowser.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import tools.browser.webbrowser.utils.DensityUtils;

public class RoundImageView extends androidx.appcompat.widget.AppCompatImageView {
    float width, height;
    float radius = 12;

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public RoundImageView(Context context) {
        // The one-argument constructor reaches init three times through the chain; init only sets
        // the layer type and radius, so repeat calls leave the same state.
        this(context, null);
        init(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        radius = DensityUtils.dip2px(context, 8);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getWidth();
        height = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips clipping when the view is smaller than the radius, which also covers the zero size
        // cached before layout.
        if (width >= radius && height > radius) {
            Path path = new Path();
            // Straight edges are inset by radius at each end and joined by quadratic curves whose
            // control point is the corner; with width 100 and radius 24 the top edge runs from x
            // 24 to 76, then curves to (100, 24).
            path.moveTo(radius, 0);
            path.lineTo(width - radius, 0);
            path.quadTo(width, 0, width, radius);
            path.lineTo(width, height - radius);
            path.quadTo(width, height, width - radius, height);
            path.lineTo(radius, height);
            path.quadTo(0, height, 0, height - radius);
            path.lineTo(0, radius);
            path.quadTo(0, 0, radius, 0);
            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }
}
