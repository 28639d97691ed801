/*
 * Clips everything the children draw to a shape anchored at the top-left. The corner radius is
 * half the side, so the rounded square is in effect a circle whose diameter is the layout's
 * height. On older devices the children are drawn unclipped.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.wifi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout版のClipFrameLayout。子Viewを高さ×高さの角丸四角形でクリッピングする。
 * クリッピングはAPIレベル18以上の場合のみ行う。
 */
public class ClipLinearLayout extends LinearLayout {
    public ClipLinearLayout(Context context) {
        super(context);
    }

    public ClipLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClipLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Strictly above JELLY_BEAN_MR1 means API 18 and later, where Canvas.clipPath works on
        // hardware-accelerated canvases.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Path p = new Path();
            // The height is used for both sides: a 300×100 layout clips to the 100×100 square at
            // its left, and with radius 50 the corners meet to form a circle.
            int clipRectSize = getHeight();
            // The radius uses integer division, so an odd height of 101 gives a radius of 50.
            p.addRoundRect(new RectF(0, 0, clipRectSize, clipRectSize), clipRectSize / 2, clipRectSize / 2, Path.Direction.CW);
            // The clip is set before super.dispatchDraw so that it applies to every child. The
            // layout's own background is drawn earlier, in draw(), so it is not clipped.
            canvas.clipPath(p);
        }
        super.dispatchDraw(canvas);
    }
}
