/*
 * Draws a row of page dots, one active, for the guidance slider. The count and position are stored
 * in fields. Redraws are posted to a Handler on the constructing thread, so drawing happens after
 * the current work finishes. The first draw is posted from setup, so a setCount called right after
 * construction is already in effect when the dots are built.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;

public class WifiGuidanceSliderIndicator extends LinearLayout {
	private Context mContext;
	private int mCount;
	private int mPosition;
	private Handler mHandler;

	public WifiGuidanceSliderIndicator(Context context) {
		super(context);
		mContext = context;
		doSetupSelf();
	}
	
	public WifiGuidanceSliderIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mContext = context;
		doSetupSelf();
	}
	
	public WifiGuidanceSliderIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		doSetupSelf();
	}

	private void doSetupSelf() {
		// 子Viewはスケーリングしない
		ViewScaleUtil.getInstance(getContext()).setViewChildScalableFalse(this);
		this.setGravity(Gravity.CENTER);		
		
		// The Handler binds to the looper of the thread that builds the view, normally the main
		// thread.
		mHandler = new Handler();
		mPosition = 0;

		mHandler.post(new Runnable() {
			public void run() {
				// 描画先の準備ができたのでこの時点で描画しないと
				// 初期描画されないので注意
				drawIndicators();
			}
		});
	}

	public void setCount(int count) {
		mCount = count;
	}
	
	/**
	 * Out-of-range input is clamped but does not redraw, because the last check needs a valid
	 * position. With a count of 5, position 7 sets mPosition to 4 without a redraw, and -1 sets it
	 * to 0. An in-range position equal to the current one is ignored.
	 */
	public void setCurrentPosition(int position) {
		if (position >= mCount) {
			mPosition = mCount - 1;
		}
		if (position < 0) {
			mPosition = mCount > 0 ? 0 : -1;
		}
		
		if (position >= 0 && position < mCount && position != mPosition) {
			mPosition = position;
			
			mHandler.post(new Runnable() {
				public void run() {
					drawIndicators();
				}
			});
		}
	}
	
	protected void drawIndicators() {		
		// Scales the dimension and rounds to the nearest pixel. For example, 10 px at scale 1.5
		// gives 15.0 + 0.5, which truncates to 15.
		int imageViewSize = (int)(getResources().getDimensionPixelSize(R.dimen.wifi_page_indicator_size) * ViewScaleUtil.getInstance(getContext()).getScale() + 0.5);
		int imageViewMarginRight = (int)(getResources().getDimensionPixelSize(R.dimen.wifi_page_indicator_margin) * ViewScaleUtil.getInstance(getContext()).getScale() + 0.5);
		
		// Every draw rebuilds all the dots from scratch.
		removeAllViews();

		for (int i = 0; i < mCount; i++) {
			ImageView imageView = new ImageView(mContext);
			if (i == mPosition) {
				imageView.setImageResource(R.drawable.wifi_guidance_page_control_active);
			} else {
				imageView.setImageResource(R.drawable.wifi_guidance_page_control_normal);
			}
			addView(imageView);
			
			// addView gave the child default LinearLayout params, which extend MarginLayoutParams,
			// so the cast below holds. Changing them after adding is enough because a layout pass
			// follows.
			android.view.ViewGroup.LayoutParams viewGroupCurrentLayoutParams = imageView.getLayoutParams();
			imageView.getLayoutParams().height = imageViewSize;
			viewGroupCurrentLayoutParams.width = imageViewSize;
			// Every dot except the last gets a right margin, so the spacing falls only between
			// dots.
			if (i < mCount - 1) {
				MarginLayoutParams marginLayoutParams = (MarginLayoutParams)imageView.getLayoutParams();
				marginLayoutParams.setMargins(0, 0, imageViewMarginRight, 0);
			}
		}
	}

}
