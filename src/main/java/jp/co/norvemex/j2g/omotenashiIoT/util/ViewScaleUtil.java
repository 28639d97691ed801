/*
 * Scales view sizes, margins, paddings and text from a 320 dp-wide reference layout to the current
 * screen, using one shared instance. getInstance refreshes the display size on every call but
 * recomputes the scale factor only when the display density changes. The recursive walkers skip
 * subtrees marked by the view_scalable and view_child_scalable tags and any view tagged as already
 * scaled. Only setAlreadyViewScaledRecursive writes that tag, so the walkers do not by themselves
 * stop a tree being scaled twice.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.norvemex.j2g.omotenashiIoT.R;

public class ViewScaleUtil {

	private static final int REF_SCREEN_WIDTH = 320;
	/**
	 * Created on the first getInstance call with that call's context, which is kept for all later
	 * calls.
	 */
	private static ViewScaleUtil _scaleUtil;
	private Context mContext;
	/**
	 * -1 until the first getInstance computes it.
	 */
	private double mScale = -1;
	private float mDensity = -1;
	private Point size;

	/**
	 * Half of how far a width-fitted background image overflows its view, set by
	 * fitBackgroundImageWidth.
	 */
	public int mBackgroundImageOverDisplayHeight = 0;

	private ViewScaleUtil(Context context) {
		mContext = context;
	}

	public static ViewScaleUtil getInstance(Context context) {
		if (_scaleUtil == null) {
			_scaleUtil = new ViewScaleUtil(context);
		}
		_scaleUtil.calcScaleIfNeeded();
		return _scaleUtil;
	}

	public int getDisplayHeight() {
		// Returns the longer side in pixels, so the value is the same in either orientation; on
		// Jelly Bean MR1 and later the size is the display's real size.
		return Math.max(size.x, size.y);
	}

	private void calcScaleIfNeeded() {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		size = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			disp.getRealSize(size);
		} else {
			disp.getSize(size);
		}
		float curDensity = mContext.getResources().getDisplayMetrics().density;
		// The first call always passes because mDensity starts at -1. The scale is the shorter
		// side in dp over 320; e.g. 1080x1920 px at density 3 gives 1080 / 3 / 320 = 1.125. A size
		// change alone keeps the old scale.
		if (Math.abs(mDensity - curDensity) > 0.000001) {
			mDensity = curDensity;
			mScale = (double) Math.min(size.x, size.y) / mDensity / REF_SCREEN_WIDTH;
		}
	}

	public double getScale() {
		return mScale;
	}

	private void changeViewSize(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if(lp != null) {
			lp.width = getScaledValue(lp.width);
			lp.height = getScaledValue(lp.height);
			view.setLayoutParams(lp);
		}
	}

	public void fitBackgroundImageWidth(ImageView imageView) {
		// Height of the drawable when stretched to the view width; e.g. a 720x1280 image in a
		// 1080x1600 view gives 1920, an excess of 320 and a scroll of -160. The drawable must have
		// a positive intrinsic width.
		int imageActualH = imageView.getDrawable().getIntrinsicHeight() * imageView.getWidth() / imageView.getDrawable().getIntrinsicWidth();
		int imageHeightDiff = imageActualH - imageView.getHeight();
		mBackgroundImageOverDisplayHeight = imageHeightDiff / 2;
		imageView.setScrollY(-mBackgroundImageOverDisplayHeight);
	}

	private void changeMarginSize(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)lp;
			mlp.setMargins(
					getScaledValue(mlp.leftMargin),
					getScaledValue(mlp.topMargin),
					getScaledValue(mlp.rightMargin),
					getScaledValue(mlp.bottomMargin));
			view.setLayoutParams(mlp);
		}
	}

	private void changePaddingSize(View view) {
		view.setPadding(
			getScaledValue(view.getPaddingLeft()),
			getScaledValue(view.getPaddingTop()),
			getScaledValue(view.getPaddingRight()),
			getScaledValue(view.getPaddingBottom()));
	}

	public int getScaledValue(int defaultValue) {
		// Non-positive values such as MATCH_PARENT and WRAP_CONTENT pass through unchanged;
		// positive ones round half up, e.g. 100 at scale 1.125 gives 113.
		if (defaultValue > 0) {
			return (int)((double)defaultValue * mScale + 0.5);
		} else {
			return defaultValue;
		}
	}

	/**
	 * Float variant used for text sizes; non-positive input gives 0 rather than the input.
	 */
	public int getScaledValue(float defaultValue) {
		if (defaultValue > 0) {
			return (int)(defaultValue * mScale + 0.5);
		} else {
			return 0;
		}
	}

	public void alignViewRecursive(View view) {
		// A node tagged not scalable or already scaled is skipped together with its whole subtree;
		// a child tagged view_child_scalable false is skipped by its parent's loop.
		if( view != null &&
				!mContext.getString(R.string.view_scalable_false).equals(view.getTag(R.id.view_scalable)) &&
				!mContext.getString(R.string.view_scalable_true).equals(view.getTag(R.id.already_view_scaled))) {
			changeViewSize(view);
			changeMarginSize(view);
			changePaddingSize(view);
			if (view instanceof TextView) {
				TextView textView = (TextView) view;
				changeFontSize(textView);
			}
			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) view;
				int childCount = viewGroup.getChildCount();
				for (int i = 0; i < childCount; i++) {
					View childView = viewGroup.getChildAt(i);
					if (!mContext.getString(R.string.view_scalable_false).equals(childView.getTag(R.id.view_child_scalable))) {
						alignViewRecursive(childView);
					}
				}
			}
		}
	}
	/**
	 * Replaces the shared scale for one walk and restores it afterwards.
	 */
	public void alignViewRecursive(View view, double scale) {
		double curScale = mScale;
		mScale = scale;
		alignViewRecursive(view);
		mScale = curScale;
	}

	/**
	 * Same skip rules as alignViewRecursive, but only margins are scaled.
	 */
	public void adjustViewMarginRecursive(View view) {
		if( view != null &&
				!mContext.getString(R.string.view_scalable_false).equals(view.getTag(R.id.view_scalable)) &&
				!mContext.getString(R.string.view_scalable_true).equals(view.getTag(R.id.already_view_scaled))) {
			changeMarginSize(view);
			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) view;
				int childCount = viewGroup.getChildCount();
				for (int i = 0; i < childCount; i++) {
					View childView = viewGroup.getChildAt(i);
					if (!mContext.getString(R.string.view_scalable_false).equals(childView.getTag(R.id.view_child_scalable))) {
						adjustViewMarginRecursive(childView);
					}
				}
			}
		}
	}

	public void changeFontSize(TextView textView) {
		if( textView!=null &&
				!mContext.getString(R.string.view_scalable_true).equals(textView.getTag(R.id.already_view_scaled))) {
			// getTextSize is in pixels, so the scaled value is set back with the pixel unit.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledValue(textView.getTextSize()));
		}
	}
	public void changeImageViewSize(View view) {
		if( view != null &&
				!mContext.getString(R.string.view_scalable_true).equals(view.getTag(R.id.already_view_scaled))) {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			// Scales the current laid-out size, which is 0 before layout and stays 0; the view
			// must already have layout params.
			lp.width = getScaledValue(view.getWidth());
			lp.height = getScaledValue(view.getHeight());
			view.setLayoutParams(lp);

		}
	}
	public void changeViewMinimumSize(View view) {
		if( view != null &&
				!mContext.getString(R.string.view_scalable_true).equals(view.getTag(R.id.already_view_scaled))) {
			view.setMinimumWidth(getScaledValue(view.getWidth()));
			view.setMinimumHeight(getScaledValue(view.getHeight()));
		}
	}

	public void setViewScalableFalse(View view) {
		if (view != null) {
			view.setTag(R.id.view_scalable, mContext.getResources().getString(R.string.view_scalable_false));
		}
	}
	public void setViewChildScalableFalse(View view) {
		if (view != null) {
			view.setTag(R.id.view_child_scalable, mContext.getResources().getString(R.string.view_scalable_false));
		}
	}

	/**
	 * View全般、再帰的にレイアウト調整済みの印を付ける処理
	 * @param view
	 * @param alreadyViewScaled
	 */
	public void setAlreadyViewScaledRecursive(View view, boolean alreadyViewScaled) {
		if( view != null &&
				!mContext.getString(R.string.view_scalable_false).equals(view.getTag(R.id.view_scalable))) {
			// Passing false writes the false string. The checks here compare only against the true
			// string, so this marks the tree for scaling again. Views tagged not scalable are not
			// marked, and neither is anything below them.
			view.setTag(R.id.already_view_scaled, alreadyViewScaled ? mContext.getString(R.string.view_scalable_true) : mContext.getString(R.string.view_scalable_false));
			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) view;
				int childCount = viewGroup.getChildCount();
				for (int i = 0; i < childCount; i++) {
					View childView = viewGroup.getChildAt(i);
					if (!mContext.getString(R.string.view_scalable_false).equals(childView.getTag(R.id.view_child_scalable))) {
						setAlreadyViewScaledRecursive(childView, alreadyViewScaled);
					}
				}
			}
		}
	}
}
