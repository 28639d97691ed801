/*
 * Watches every touch that passes down through this layer to drive a drag-editing overlay icon and
 * edge-triggered paging on a ViewPager. onInterceptTouchEvent passes each event in turn to the
 * touch-state tracker, the current fragment, the icon mover and the edge pager, then returns the
 * FrameLayout default. The edge pager starts a delayed PageChangeAsyncTask. That task reads the
 * shared isTouchingDown flag when its delay ends, and it clears pageChangeAsyncTask when it
 * finishes. setViewPager and setViewOverlayItemIcon must be called before touches arrive, because
 * the handlers use both without null checks.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import jp.co.norvemex.j2g.omotenashiIoT.R;

/**
 * Extended FrameLayout class.<br>
 */
public class TopViewPagerDragLayer extends FrameLayout{
	Context context;

	/**
	 * Holds at most one pending page change; while it is non-null no other task is started, until
	 * it finishes or the finger lifts.
	 */
	PageChangeAsyncTask pageChangeAsyncTask;
	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; the task reads it on the main thread
	 * to decide whether to turn the page.
	 */
	boolean isTouchingDown;

	private ViewPager viewPager;

	private BaseTopViewPagerFragment currentFragment;

	/**
	 * Milliseconds a finger must stay in an edge zone before the page turns.
	 */
	public static final int SCREEN_EDGE_DETECTION_DELAY = 700;
	/**
	 * Width of each edge zone as a fraction of the window width, one sixteenth; at 1080 px wide
	 * the left zone is x < 67.5 and the right zone is x > 1012.5.
	 */
	public static final double SCREEN_EDGE_DETECTION_RATIO = 0.0625;

	private View viewOverlayItemIcon;
	private boolean isEditingMode;

	public TopViewPagerDragLayer(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Turning editing off hides the icon at once; turning it on only records the flag, and the
	 * icon appears on the next touch event.
	 */
	public void setEditingMode(boolean isEditingMode) {
		this.isEditingMode = isEditingMode;
		if (!this.isEditingMode) {
			setViewOverlayItemIconVisible(isEditingMode);
		}
	}
	public void setViewOverlayItemIcon(View view) {
		viewOverlayItemIcon = view;
		setViewOverlayItemIconVisible(isEditingMode);
	}
	/**
	 * Fades the icon to a semitransparent or transparent state with a fill-after animation so the
	 * end state stays, and on Honeycomb and later also sets alpha to 1 or 0. The icon must already
	 * be set.
	 */
	@SuppressLint("NewApi")
	public void setViewOverlayItemIconVisible(boolean isVisible) {
		Animation anim;
		if (isVisible) {
			anim = AnimationUtils.loadAnimation(context, R.anim.item_icon_semitransparent);
		} else {
			anim = AnimationUtils.loadAnimation(context, R.anim.item_icon_transparent);
		}

		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		viewOverlayItemIcon.setAnimation(anim);
		ViewRefresher.refreshView(viewOverlayItemIcon);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			viewOverlayItemIcon.setAlpha(isVisible ? 1.0f : 0.0f);
		}
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
	}
	public void setCurrentFragment(BaseTopViewPagerFragment currentFragment) {
		this.currentFragment = currentFragment;
	}


	/**
	 * Runs the four handlers in a fixed order on every event, so the fragment sees the event
	 * before the icon moves and before edge paging is checked.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		touchEventCommon(event);
		// フラグメント用コールバック
		touchEventCurrentFragment(event);
		touchEventOverlayIcon(event);
		touchEventChangePage(event);

		// 最終処理
		return super.onInterceptTouchEvent(event);
	}

	/** タッチイベント共通処理 */
	protected void touchEventCommon(MotionEvent event) {
		// getAction is compared whole, so multi-touch actions carrying a pointer index fall to the
		// logging branch and leave isTouchingDown unchanged.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			isTouchingDown = true;
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE) {
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			isTouchingDown = false;
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			isTouchingDown = false;
		} else {
			LogEx.d("TopDragLayer: onInterceptTouchEvent: ACTION_OTHER");
		}
	}

	/** フラグメント用コールバック */
	protected void touchEventCurrentFragment(MotionEvent event) {
		if(currentFragment != null) {
			currentFragment.onDragLayerTouchEvent(event);
		}
	}

	/**
	 * 編集モード時のオーバーレイアイコンをタッチ位置に追従させる
	 */
	protected void touchEventOverlayIcon(MotionEvent event) {
		// Visibility is reapplied on every event, which is how enabling editing mode makes the
		// icon show.
		viewOverlayItemIcon.setVisibility(isEditingMode ? View.VISIBLE : View.INVISIBLE);
		MarginLayoutParams layoutParams = (MarginLayoutParams)viewOverlayItemIcon.getLayoutParams();

		// Overlay Iconの処理
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Centres the icon on the raw screen touch point, then subtracts this layer's window
			// position to get layer coordinates; e.g. raw (500, 800), a 100x100 icon and the layer
			// at (0, 75) give margins (450, 675).
			layoutParams.leftMargin = (int) (event.getRawX() - viewOverlayItemIcon.getWidth() / 2);
			layoutParams.topMargin = (int) (event.getRawY() - viewOverlayItemIcon.getHeight() / 2);


			int[] locationInWindow = new int[2];
			this.getLocationInWindow(locationInWindow);
			layoutParams.leftMargin -= locationInWindow[0];
			layoutParams.topMargin -= locationInWindow[1];

			// Lays the icon out directly at the new margins so it moves on this event, without
			// waiting for a layout pass.
			viewOverlayItemIcon.layout(layoutParams.leftMargin, layoutParams.topMargin,
					layoutParams.leftMargin + viewOverlayItemIcon.getWidth(), layoutParams.topMargin + viewOverlayItemIcon.getHeight());
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
		}
	}

	protected void touchEventChangePage(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

			// Left edge: the page only moves back while the current index is above
			// topNotItemPageNum, which is 1, or 2 with the map shortcut on; with the shortcut on,
			// page 3 can go back to 2 but page 2 cannot go back.
			if (event.getRawX() < WindowSizeUtil.getWindowWidth((Activity) context) * SCREEN_EDGE_DETECTION_RATIO) {
				// 画面の1/16より左にある場合
				int topNotItemPageNum = 1;
				if (context.getResources().getBoolean(R.bool.app_function_contents_map_shortcut)) {
					topNotItemPageNum++;
				}
				if (viewPager.getCurrentItem() > topNotItemPageNum) {
					// Staying in the zone after a turn starts the next 700 ms wait on a later move
					// event.
					if (pageChangeAsyncTask == null) {
						pageChangeAsyncTask = new PageChangeAsyncTask(false);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							pageChangeAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
						} else {
							pageChangeAsyncTask.execute((Void) null);
						}
					}
				}
			} else if (event.getRawX() > WindowSizeUtil.getWindowWidth((Activity) context) * (1.0 - SCREEN_EDGE_DETECTION_RATIO)) {
				// Right edge: the page only advances while the current index is below the pager's
				// child view count minus one.
				if (viewPager.getCurrentItem() < viewPager.getChildCount() - 1) {
					if (pageChangeAsyncTask == null) {
						pageChangeAsyncTask = new PageChangeAsyncTask(true);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							pageChangeAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

						} else {
							pageChangeAsyncTask.execute((Void) null);
						}
					}
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Lifting the finger cancels the pending wait, and a cancelled AsyncTask skips
			// onPostExecute. ACTION_CANCEL does not cancel the task, but the cleared
			// isTouchingDown stops the turn.
			if(pageChangeAsyncTask != null){
				pageChangeAsyncTask.cancel(true);
				pageChangeAsyncTask = null;
			}
		}
	}

	public class PageChangeAsyncTask extends AsyncTask<Void, Void, Void> {
		boolean isGotoNext;
		public PageChangeAsyncTask(boolean isGotoNext) {
			this.isGotoNext = isGotoNext;
		}
		@Override
		protected Void doInBackground(Void... params) {
			// cancel(true) interrupts this sleep; the exception is swallowed and the task ends
			// early.
			try {
				Thread.sleep(SCREEN_EDGE_DETECTION_DELAY);
			} catch (InterruptedException e) { }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread; the page turns only if a finger is still down after the
			// delay, and each task turns at most one page.
			if (isTouchingDown) {
				if(isGotoNext) {
					viewPager.arrowScroll(ViewPager.FOCUS_RIGHT);
				} else {
					viewPager.arrowScroll(ViewPager.FOCUS_LEFT);
				}
			}
			// Clearing the field lets the next move event in the edge zone start a new task.
			pageChangeAsyncTask = null;
		}
	}

}
