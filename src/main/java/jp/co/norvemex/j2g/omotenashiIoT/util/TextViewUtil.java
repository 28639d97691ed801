package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Fits a single line of text into a given width by shrinking and then ellipsizing.
 */
public class TextViewUtil {

    /**
     * Set text to TextView at suitable size
     * @param monitorView target TextView
     * @param inputText input string
     * @param textViewWidth TextView width
     * @param maxTextSize max text size (in pixels)
     * @param minTextSize min text size (in pixels)
     */
    public static void setTextToTextViewWithResize(TextView monitorView, String inputText, float textViewWidth, float maxTextSize, float minTextSize) {

        // Setting start text size with max text size
        float thisTextSize = maxTextSize;
        // The view gets the max size first and is set again at the end with the final size.
        monitorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, thisTextSize);

        // Create paint instance for get estimated text size on rendering.
        Paint setTextPaint = new Paint();
        setTextPaint.setTextSize(thisTextSize);
        // The view's typeface is used so measured widths match what the view draws.
        setTextPaint.setTypeface(monitorView.getTypeface());

        // Get estimated text width on rendering
        float estTextWidth = setTextPaint.measureText(inputText);

        // check text width compare to text view width
        while(estTextWidth > textViewWidth) {
            // if doesn't reached min text size, reduce text size
            if (thisTextSize > minTextSize) {
                // Shrinks 1 px per step, e.g. from 40 to 30 px takes up to 10 measurements; sizes
                // below minTextSize are never used unless maxTextSize already is.
                thisTextSize = thisTextSize - 1;
                setTextPaint.setTextSize(thisTextSize);
                estTextWidth = setTextPaint.measureText(inputText);
            }
            // reached min text size! break
            else {
                break;
            }
        }

        // check text width compare to text view width again to truncate text(if needed)
        String chkMonitorText = inputText;
        boolean isTextTruncated = false;
        // Only runs if even the minimum size is too wide; drops one trailing character per step
        // and measures with "..." appended.
        while(estTextWidth > textViewWidth) {
            // text length is 0? break
            if(chkMonitorText.length() == 0) {
                // With every character removed the result is just "...", even if that is still
                // wider than the view.
                break;
            }
            // truncate and check text width
            else {
                chkMonitorText = inputText.substring(0, chkMonitorText.length() - 1);
                estTextWidth = setTextPaint.measureText(chkMonitorText + "...");
                isTextTruncated = true;
            }
        }

        // Truncate?
        if(isTextTruncated) {
            chkMonitorText = chkMonitorText + "...";
        }
        else {
            chkMonitorText = inputText;
        }

        monitorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, thisTextSize);
        monitorView.setText(chkMonitorText);
    }
}
