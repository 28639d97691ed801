/*
 * Shows a scrolling list of map areas loaded through MapAreaUtil and opens the map screen for a
 * tapped area, while the list scrolls itself up and down whenever the fragment is the visible
 * page. Auto-scroll is a self-reposting Runnable on a main-looper Handler: restartAutoScroll posts
 * a delayed startAutoScroll, which clears autoScrollStopped and calls scrollListView, which
 * scrolls one step and reposts itself every SCROLL_INTERVAL ms. stopAutoScroll sets the flag,
 * drops every pending callback and nulls the handler. restartAutoScroll acts only while the
 * handler is null, so each restart needs a stop first. At either end of the list the direction
 * flips and scrolling resumes after SCROLL_REVERSE_DELAY.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseTopViewPagerFragment;
import jp.co.norvemex.j2g.omotenashiIoT.util.ContentsMapShortcutArrayAdapter;
import jp.co.norvemex.j2g.omotenashiIoT.util.MapAreaUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class ContentsMapShortcutFragment extends BaseTopViewPagerFragment {
	private List<MapAreaUtil.JTBMapData> listArea = new ArrayList<>();
	private ContentsMapShortcutArrayAdapter adapter;
	private ListView mListView;
	private View fragmentView;
	private Handler mHandler;
	/**
	 * All four delays are milliseconds, used both as postDelayed delays and as the smoothScrollBy
	 * duration.
	 */
	private static int SCROLL_INTERVAL = 30;
	private static int SCROLL_RESTART_DELAY_AFTER_TAP = 500;
	private static int SCROLL_RESTART_DELAY = 500;
	private static int SCROLL_REVERSE_DELAY = 2000;
	/**
	 * Starts true so the first startAutoScroll passes its guard; false means a scroll loop is
	 * running.
	 */
	private boolean autoScrollStopped = true;
	private boolean autoScrollReverse = false;
	/**
	 * Pixels moved per step, derived from a dp resource in onCreateView.
	 */
	private int mScrollDistance = 0;
	private boolean isForeground;	// このフラグメントがUser Visibleの場合にtrue

	@Override
	public boolean shouldAdjustViewScale() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_contentsmap_shortcut, container, false);
		
		// マップデータ解析
		if (listArea == null) listArea = new ArrayList<>();
		// getJTBMap fills listArea in place, and it must run before setupUIElements because the
		// adapter is built on this same list.
		MapAreaUtil.getJTBMap(getActivity(), listArea);

		float curDensity = getActivity().getResources().getDisplayMetrics().density;
		// Converts the dp resource to pixels; for example, a value of 3 at density 2.0 gives 6 px
		// per step, negated when scrolling upward.
		mScrollDistance = (int)(getResources().getInteger(R.integer.app_function_contents_map_shortcut_scroll_distance) * curDensity);
		
		setupUIElements(fragmentView);

		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// リスタートする
		restartAutoScroll(SCROLL_RESTART_DELAY);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stopping here removes the pending Runnables, so no scroll step runs while the fragment
		// is paused.
		stopAutoScroll();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(mListView != null) {
			// Detaching the adapter before clearing it keeps the ListView from drawing from an
			// emptied adapter.
			mListView.setAdapter(null);
			mListView = null;
		}

		if(adapter != null) {
			adapter.clearCacheResizeImage();
			adapter.clear();
			adapter = null;
		}

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// このフラグメントはViewPagerで同時に2つのViewが存在する
		// そのため自動スクロール状態がずれないように、表示されているステータスに応じて開始/停止を行う
		if (isVisibleToUser) {
			isForeground = true;
			restartAutoScroll(SCROLL_RESTART_DELAY);

		} else {
			isForeground = false;
			stopAutoScroll();
		}
	}
	
	
	// 初期描画(fragmentView)を設定.
	protected void setupUIElements(View fragmentView) {
		// The adapter shares the listArea object filled in onCreateView rather than a copy.
		adapter = new ContentsMapShortcutArrayAdapter(getActivity(), R.layout.item_contentsmap_shortcut_list_cell, listArea);
		mListView = (ListView) fragmentView.findViewById(R.id.contentsmap_shortcut_listview);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(OnItemClickEvent());
		mListView.setOnScrollListener(onScrollEvent());
		mListView.setOnTouchListener(onTouchEvent());
	}

	public AbsListView.OnScrollListener onScrollEvent() {
		return new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Both callbacks forward the scroll state and visible range to the adapter; the
				// cast assumes the list's adapter is always a ContentsMapShortcutArrayAdapter.
				ContentsMapShortcutArrayAdapter adpter = (ContentsMapShortcutArrayAdapter) view.getAdapter();
				adpter.setScrollState(scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				ContentsMapShortcutArrayAdapter adpter = (ContentsMapShortcutArrayAdapter) view.getAdapter();
				adpter.setPosition(firstVisibleItem, visibleItemCount);
			}
		};
	}

	// ListViewのonItemClick
	private AdapterView.OnItemClickListener OnItemClickEvent() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
				MapAreaUtil.JTBMapData areaData = (MapAreaUtil.JTBMapData) adapterview.getItemAtPosition(position);
				// Integer.valueOf throws NumberFormatException if the area's tag is not a decimal
				// number, before anything is logged.
				Integer areaTag = Integer.valueOf(areaData.tag);
				HashMap<String, String> optionParamMap = new HashMap<String, String>();
				// Log parameter
				optionParamMap.put("REMARKS_CODE", areaData.tag);
				optionParamMap.put("REMARKS_INFO", areaData.name);
				// The same parameter map is logged and then kept as the previous-screen info,
				// before the map screen starts with the tag as an Integer extra.
				AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 526, 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, optionParamMap);
				// 前画面情報を保存
				AppLogger.getInstance(getActivity()).setPrevInfo(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), getBaseActivity().getDataType(), optionParamMap);
				// エリアをタップして、マップ画面起動
				Intent intent = new Intent(getActivity(), ContentsMapActivity.class);
				intent.putExtra("extraContentsMapAreaTag", areaTag);
				startActivity(intent);

			}
		};
	}

	
	// ListViewのonTouch
	private View.OnTouchListener onTouchEvent() {
		return new View.OnTouchListener() {
			// The ACTION_DOWN coordinates are kept on the listener so the later ACTION_UP can
			// compare against them.
			float tapPosX = 0;
			float tapPosY = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					//クリックの座標を保持しておく
					case MotionEvent.ACTION_DOWN:

						// 自動スクロールストップ
						stopAutoScroll();

						tapPosX = event.getX();
						tapPosY = event.getY();
						break;

					case MotionEvent.ACTION_UP:
						//座標の差確認して、移動なしと判定したらタップ判定とする
						if(tapPosX == event.getX() && tapPosY == event.getY() && mListView.getChildCount() > 0) {
							int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
							if (position != ListView.INVALID_POSITION) {
								mListView.performItemClick(v, position, mListView.getItemIdAtPosition(position));
								event.setAction(MotionEvent.ACTION_CANCEL);
								break;
							}
						}
						// 自動スクロールリスタート
						isForeground = true;
						restartAutoScroll(SCROLL_RESTART_DELAY_AFTER_TAP);
						break;
				}
				// Returning false lets the ListView still handle scrolling; a tap handled here reaches it as a cancel.
				return false;
			}
		};
	}

	private void scrollListView() {
		// 自動スクロール処理
		if(!autoScrollStopped){
			// While the list view is gone, the loop keeps polling at the same interval instead of
			// ending.
			if(mListView == null){
				if (mHandler != null)
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							scrollListView();
						}
					}, SCROLL_INTERVAL);
				return;
			}

			// データがあるのに子ビューが無い場合は再描画する
			if(listArea != null && listArea.size() > 0 && mListView.getChildCount() == 0) {
				mListView.invalidateViews();
			}

			// 設定に応じて下スクロールか上スクロールかを決定する
			int scrollDistance;
			if(autoScrollReverse) scrollDistance = -mScrollDistance;
			else scrollDistance = mScrollDistance;

			// If this step reached an end, changeScrollDirection stops the loop and nulls
			// mHandler, so the repost below is skipped and scrolling resumes reversed after 2000
			// ms.
			mListView.smoothScrollBy(scrollDistance, SCROLL_INTERVAL);

			// 上スクロールで一番上まで行ったとき、下スクロールに切り替える
			// 下スクロールで一番下まで行ったとき、上スクロールに切り替える
			if(isListViewScrollLast(mListView, autoScrollReverse))
				changeScrollDirection(!autoScrollReverse);

			if (mHandler != null)
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						scrollListView();
					}
				}, SCROLL_INTERVAL);
		}
	}

	public void startAutoScroll() {
		// The autoScrollStopped guard keeps a second call from starting a second concurrent scroll
		// loop.
		if (isForeground && autoScrollStopped) {
			if (mHandler == null) mHandler = new Handler(Looper.getMainLooper());
			autoScrollStopped = false;
			if (mListView != null) {
				// リスタートしたとき、listviewを再描画
				mListView.invalidateViews();
			}

			scrollListView();
		}
	}

	public void restartAutoScroll(int delay) {
		// Creating the handler immediately makes further restart calls during the delay no-ops, so
		// only one delayed start is pending.
		if (mHandler == null && isForeground && autoScrollStopped) {
			mHandler = new Handler(Looper.getMainLooper());
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startAutoScroll();
				}
			}, delay);
		}
	}

	public void stopAutoScroll() {
		// removeCallbacksAndMessages(null) cancels both pending scroll steps and a pending delayed
		// start.
		autoScrollStopped = true;
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	/**
	 * A stop must come first, because restartAutoScroll ignores calls while a handler exists.
	 */
	private void changeScrollDirection(boolean direction) {
		stopAutoScroll();
		autoScrollReverse = direction;
		restartAutoScroll(SCROLL_REVERSE_DELAY);
	}

	private boolean isListViewScrollLast(AbsListView listview, boolean reverse) {
		// 一番下までスクロールしたか
		if(!reverse && listview.getLastVisiblePosition() == listview.getAdapter().getCount() - 1) {
			View view = this.mListView.getChildAt(this.mListView.getChildCount() - 1);
			if(view != null && view.getBottom() <= this.mListView.getBottom() - this.mListView.getPaddingBottom()) {
				return true;
			}
		}

		// 一番上までスクロールしたか
		if(reverse && listview.getFirstVisiblePosition() == 0) {
			// Top end: the first item is visible and the first child's getTop is at or below the
			// list's getTop minus its top padding.
			View view = this.mListView.getChildAt(0);
			if(view != null && view.getTop() >= this.mListView.getTop() - this.mListView.getPaddingTop())
				return true;
		}

		return false;
	}

}
