/*
 * Runs a normal measure, then fitText shrinks the text size until the whole text fits on one line
 * within the measured width minus the compound padding. The view is measured a second time only
 * when the size actually changed. The size only ever shrinks, so shorter text set later keeps the
 * smaller size.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size, 1 px at a time, until the text fits the view's width on one
 * line, but not below the minimum size (no minimum when none is set or it is negative).
 */
public class FontFitTextView extends TextView {

    /**
     * Minimum size in pixels. -1 means only the 1 px floor in fitText applies.
     */
    private float mMinTextSize = -1;

    public FontFitTextView(Context context) {
        super(context);
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param minTextSizeDp minimum size in dp; negative for none
     */
    public void setMinTextSizeDp(Context context, int minTextSizeDp) {
        if (minTextSizeDp < 0) {
            mMinTextSize = -1;
        } else {
            // Converted to px once, using the current display density: 12 dp on a density-2 screen
            // stores 24.
            mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minTextSizeDp,
                    context.getResources().getDisplayMetrics());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // fitText needs the measured width, so the first measure has to come first. The second
        // measure picks up the new text size.
        if (fitText(getMeasuredWidth())) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Returns true when the text size was changed.
     */
    private boolean fitText(int viewWidth) {
        int availableWidth = viewWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
        CharSequence text = getText();
        // Empty text or a width with no room left after padding leaves the size untouched.
        if (availableWidth <= 0 || text.length() == 0) {
            return false;
        }
        // A minimum below 1 px falls back to 1, so the loop always stops above zero.
        float minSize = mMinTextSize >= 1 ? mMinTextSize : 1;
        float size = getTextSize();
        // The text is measured with a copy of the paint, so the view's own paint is not changed
        // until setTextSize.
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        while (size > minSize && paint.measureText(text, 0, text.length()) > availableWidth) {
            // The size steps down 1 px at a time, clamped at the minimum. Example: from 30 with a
            // 24.5 minimum, it goes 29, 28, 27, 26, 25, then 24.5, and stops there even if the
            // text still overflows.
            size = Math.max(minSize, size - 1);
            paint.setTextSize(size);
        }
        // When the text already fit at its current size, nothing changes and onMeasure skips the
        // second measure.
        if (size == getTextSize()) {
            return false;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        return true;
    }
}
