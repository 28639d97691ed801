/*
 * ViewPager whose swipe paging can be switched off. It also starts auto scrolling on the first
 * page when the contents map shortcut resource flag is on and the pager settles on page 0.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import jp.co.norvemex.j2g.omotenashiIoT.ContentsMapShortcutFragment;
import jp.co.norvemex.j2g.omotenashiIoT.R;

/**
 * タッチでのページ送り機能をOFFに出来るようにしたViewPager
 */
public class TouchPagingEnabledControllableViewPager extends ViewPager {
	private boolean enabled = true;

	public TouchPagingEnabledControllableViewPager(Context context){
		super(context);
	}

	public TouchPagingEnabledControllableViewPager(Context context, AttributeSet attributeSet){
		super(context, attributeSet);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		// When disabled, neither this method nor onInterceptTouchEvent claims touches, so swipes
		// pass to children and do not page.
		if(this.enabled) {
			return super.onTouchEvent(event);
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event){
		if(this.enabled) {
			return super.onInterceptTouchEvent(event);
		}
		return false;
	}

	public void setTouchPagingEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
		// Fires each time a scroll callback reports page 0 with zero offset. The adapter must be a
		// TopActivityPageAdapter whose item 0 is a ContentsMapShortcutFragment, or the casts
		// throw.
		if (getResources().getBoolean(R.bool.app_function_contents_map_shortcut)
				&& position == 0
				&& offset == 0
				&& offsetPixels == 0) {
			// 表示が0ページ目になった。
			TopActivityPageAdapter adapter = (TopActivityPageAdapter) getAdapter();
			((ContentsMapShortcutFragment) adapter.getItem(position)).startAutoScroll();
		}
		super.onPageScrolled(position, offset, offsetPixels);
	}
}
