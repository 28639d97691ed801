/*
 * Reads a tint colour list and a blend mode from XML attributes once, at construction. It then
 * reapplies a colour filter each time the drawable state changes, so the image's colour follows
 * pressed, selected or disabled. Without a tint the image is drawn unfiltered.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

import jp.co.norvemex.j2g.omotenashiIoT.R;

/**
 * ImageButton whose image is tinted with the colour of a ColorStateList for the current state
 * (pressed, selected, disabled...). Attributes: tint, porterduff_mode (PorterDuff.Mode ordinal,
 * SRC_ATOP when absent).
 */
public class TintableImageButton extends ImageButton {

    private ColorStateList mTint;
    /**
     * Used when the porterduff_mode attribute is absent, and also for buttons built in code.
     */
    private PorterDuff.Mode mMode = PorterDuff.Mode.SRC_ATOP;

    public TintableImageButton(Context context) {
        // A button built in code has no attributes, so no tint is read and updateTintColor never
        // applies a filter.
        super(context);
    }

    public TintableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TintableImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is passed as the default style attribute, so a themed style can supply the
        // tint. The TypedArray has to be recycled once it has been read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageButton, defStyle, 0);
        mTint = a.getColorStateList(R.styleable.TintableImageButton_tint);
        if (a.hasValue(R.styleable.TintableImageButton_porterduff_mode)) {
            // The integer is an index into PorterDuff.Mode.values(), so its meaning follows the
            // enum's declared order. An index outside that range throws
            // ArrayIndexOutOfBoundsException.
            mMode = PorterDuff.Mode.values()[a.getInt(R.styleable.TintableImageButton_porterduff_mode, 0)];
        }
        a.recycle();
        // Applies the colour for the starting state straight away.
        updateTintColor();
    }

    @Override
    protected void drawableStateChanged() {
        // super runs first so that getDrawableState already reflects the new state when the colour
        // is chosen.
        super.drawableStateChanged();
        updateTintColor();
    }

    private void updateTintColor() {
        if (mTint != null) {
            // A state that the list does not cover falls back to the list's default colour.
            setColorFilter(mTint.getColorForState(getDrawableState(), mTint.getDefaultColor()), mMode);
        }
    }
}
