/*
 * Puts a zero-width space between every pair of code points in the text passed to setText, so the
 * layout may break a line at any character boundary, not only at spaces. getText then returns the
 * altered text, spaces included.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that may break lines between any two characters, as Japanese text does: a zero-width
 * space is put between the characters of the text it is given.
 */
public class WrapTextView extends TextView {

    private static final char ZERO_WIDTH_SPACE = '\u200B';

    public WrapTextView(Context context) {
        super(context);
    }

    public WrapTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Text of zero or one character has no boundary to mark and passes through unchanged.
        // Longer text is rebuilt as a plain String, so any styled spans it carried are dropped.
        if (text != null && text.length() > 1) {
            String str = text.toString();
            // The capacity allows for one inserted space per original char.
            StringBuilder sb = new StringBuilder(str.length() * 2);
            int i = 0;
            while (i < str.length()) {
                // The loop advances by code point, not by char, so a surrogate pair stays together
                // instead of having a space pushed between its halves.
                int next = str.offsetByCodePoints(i, 1);
                // A space goes before every code point except the first, so "abc" becomes a,
                // space, b, space, c, with none at either end.
                if (i > 0) {
                    sb.append(ZERO_WIDTH_SPACE);
                }
                sb.append(str, i, next);
                i = next;
            }
            text = sb.toString();
        }
        super.setText(text, type);
    }
}
