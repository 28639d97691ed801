/*
 * Lays out children like a normal LinearLayout and also draws one horizontal divider line along
 * its top edge. The divider's colour and width come from resources.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import jp.co.norvemex.j2g.omotenashiIoT.R;

/**
 * 上部ラインのLinearLayout
 */
public class TopLineLinearLayout extends LinearLayout {
    public TopLineLinearLayout(Context context) {
        super(context);
        //Draw有効
        setWillNotDraw(false);
    }

    public TopLineLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        //Draw有効
        setWillNotDraw(false);
    }

    @SuppressLint("NewApi")
    public TopLineLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        //Draw有効
        setWillNotDraw(false);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Path path = new Path();
        // The path runs along y = 0 across the full current width; since the stroke is centred on
        // the path, only the lower half of its width is visible inside the view.
        path.moveTo(0, 0);
        path.lineTo(getWidth(), 0);
        paint.setColor(getResources().getColor(R.color.time_line_command_devider_color));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.time_line_command_devider_width));
        canvas.drawPath(path, paint);
    }
}
