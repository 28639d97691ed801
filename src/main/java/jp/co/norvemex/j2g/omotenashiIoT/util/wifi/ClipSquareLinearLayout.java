/*
 * Makes a ClipLinearLayout measure as a square. The longer side's measure spec is cut down to the
 * shorter side's size, keeping that side's own mode, and then the parent class measures with the
 * adjusted specs.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.wifi;

import android.content.Context;
import android.util.AttributeSet;

public class ClipSquareLinearLayout extends ClipLinearLayout {

	public ClipSquareLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ClipSquareLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClipSquareLinearLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMeasureResultSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMeasureResultSize = MeasureSpec.getSize(heightMeasureSpec);

		int measureSpec = 0;
		
		// 短い辺に合わせて正方形にする
		if(heightMeasureResultSize > widthMeasureResultSize) {
			heightMeasureResultSize = widthMeasureResultSize;
			// Example: width 300 and height 500 give a height spec of 300 that keeps the height's
			// original mode.
			measureSpec = MeasureSpec.makeMeasureSpec(heightMeasureResultSize, MeasureSpec.getMode(heightMeasureSpec));
			heightMeasureSpec = measureSpec;
		} else {
			// Equal sides also land here, which rebuilds the width spec with the same size and
			// mode, so nothing changes.
			widthMeasureResultSize = heightMeasureResultSize;
			measureSpec = MeasureSpec.makeMeasureSpec(widthMeasureResultSize, MeasureSpec.getMode(widthMeasureSpec));			
			widthMeasureSpec = measureSpec;
		}
		setMeasuredDimension(widthMeasureResultSize, heightMeasureResultSize);
		// The parent measures with the squared specs, not the ones this method was given.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}
	

}
