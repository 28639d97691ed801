/*
 * A single-line TextView that refits its text to the offered width on each measure pass, starting
 * from the largest text size it has seen. A text change requests a new layout, so the fit is
 * redone. The setTextSize overrides only ever raise that remembered size and never lower it.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.wifi;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import jp.co.norvemex.j2g.omotenashiIoT.util.TextViewUtil;

public class ResizableTextView extends TextView {
	/**
	 * The largest text size seen so far, in pixels as getTextSize returns it; 0 means it has not
	 * been captured yet.
	 */
	float mInitialTextSize = 0;
	
	public ResizableTextView(Context context) {
		super(context);
		this.setLines(1);
		this.setSingleLine(true);
		
		this.setPadding(0, 0, 0, 0);
		this.setEllipsize(null);
	}
	public ResizableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setLines(1);
		this.setSingleLine(true);
		
		this.setPadding(0, 0, 0, 0);
		this.setEllipsize(null);
	}
	/**
	 * Unlike the other two constructors, this one keeps the styled padding and ellipsizes at the
	 * end.
	 */
	public ResizableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setLines(1);
		this.setSingleLine(true);
		this.setEllipsize(TextUtils.TruncateAt.END);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Captured on the first measure if no setTextSize call has set it already.
        if (mInitialTextSize <= 0) {
            mInitialTextSize = this.getTextSize();
        }
        
        // Mode 0 is MeasureSpec.UNSPECIFIED, so the refit below runs only for EXACTLY or AT_MOST
        // widths.
        int measureSpec = View.MeasureSpec.getMode(widthMeasureSpec);
        int measureWidth = View.MeasureSpec.getSize(widthMeasureSpec);

        // 正しくmeasureSizeが取れるようになったらリサイズ
        if (measureSpec != 0) {
        	String curContent = this.getText().toString();

            // Hands the current text, the width on offer and the largest size to the helper, so
            // each fit starts again from that size.
            TextViewUtil.setTextToTextViewWithResize(this, curContent,
                                                     measureWidth, mInitialTextSize, 1.f);
        }
    }
	
    @Override
    protected void onTextChanged(final CharSequence text, final int start,
            final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        // Forces another measure pass, so onMeasure refits the new text.
        this.requestLayout();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        
        // Only grows the remembered size: setting 40 and then 30 keeps 40.
        if (mInitialTextSize < this.getTextSize()) {
            mInitialTextSize = this.getTextSize();
        }
    }
    
    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        if (mInitialTextSize < this.getTextSize()) {
            mInitialTextSize = this.getTextSize();
        }
    }

}
