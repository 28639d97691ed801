/*
 * Adapts map-area data into shortcut rows, each with a thumbnail and a title. The constructor
 * orders the items once, by a resource setting: shuffled, or sorted by distance from the current
 * location. getView shows a cached resized thumbnail or a placeholder. It also starts an async
 * resize when the thumbnail file exists, or queues a download when it does not. Downloads run from
 * mDownLoadList, newest request first, with at most 10 at once. When a download or resize ends, it
 * triggers the next queued download or caches the bitmap. The list is refreshed only if the row
 * lies in the range given by setPosition, and once more when scrolling returns to idle.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.MapAreaUtil.JTBMapData;

public class ContentsMapShortcutArrayAdapter extends ArrayAdapter<JTBMapData> {

	private Activity mActivity;
	private int mShortcutListCellViewResourceId;
	private List<JTBMapData> mJTBMapItems;
	private LayoutInflater mInflater;
	private AppEnvironment mEnv = null;
    /**
     * Compared with the integer resource app_function_contents_map_shortcut_sort_order. Any other
     * value leaves the items in their given order.
     */
    private final int AREA_SORT_RANDOM = 1;
    private final int AREA_SORT_DISTANCE = 2;

	// NowLoadingBitmap
	private Bitmap mbmpNowLoading = null;

	// リサイズ済みのThumbnailBitmap
	private HashMap<String, Bitmap> mResizeThumbnailMap = null;
	// 表示サイズ
	private Point mDisplaySize = null;
	// ファイルが無いファイル
	private HashSet<String> mNotFoundFiles = new HashSet<String>();
	// ダウンロード中
	private HashSet<String> mDownloadingFiles = new HashSet<String>();
	
	private List<JTBMapData> mDownLoadList = new ArrayList<JTBMapData>();
	private boolean isNeedNotifyDataChanged;
	private int mScrollState;

	/**
	 * Used in getThumbnailImage as size + 1 >= 3, which lets at most two resizes run at the same
	 * time.
	 */
	public static final int CONTENTS_MAP_SHORTCUT_THUMBNAIL_RESIZE_MAX_NUM = 3;
	private HashSet<String> mResizingImages = new HashSet<String>();
	private int mVisibleTopPosition;
	private int mVisibleBottomPosition;
	
	
	public ContentsMapShortcutArrayAdapter(Activity activity, int shortcutListCellViewResourceId, List<JTBMapData> items) {
		super(activity, shortcutListCellViewResourceId, items);
		mActivity = activity;
		mShortcutListCellViewResourceId = shortcutListCellViewResourceId;
		mJTBMapItems = items;
		
		changeMapAreasSortOrder();

		mInflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mEnv = new AppEnvironment(mActivity);
		// Fills mDisplaySize with the display size. That size scales the placeholder here and
		// every thumbnail resized later.
		if (mDisplaySize == null) {
			mDisplaySize = new Point();
			mActivity.getWindowManager().getDefaultDisplay().getSize(mDisplaySize);
		}
		mbmpNowLoading = BitmapResizeDecodeUtil.getResizeThumbnailImageFromResource(mActivity.getResources(), R.drawable.area_shortcut_default_image, mDisplaySize);
	}

    /**
     * スポットのソート順を変更する
     */
	private void changeMapAreasSortOrder()
	{
		/* 設定ファイルでスポットのソート順を選択 */
		if( getContext().getResources().getInteger( R.integer.app_function_contents_map_shortcut_sort_order ) == AREA_SORT_RANDOM )
		{
			/* ランダムに並び替え */
		    Collections.shuffle( mJTBMapItems );
		}
		else if( getContext().getResources().getInteger( R.integer.app_function_contents_map_shortcut_sort_order ) == AREA_SORT_DISTANCE )
		{
	        /* 現在地から近い順に並び替え */
			double mLatitude = 0;
			double mLongitude = 0;
			// With no current location, the distances below are measured from latitude 0 and
			// longitude 0.
			Location mMyLocation = LocationUtil.getCurrentLocation( getContext().getApplicationContext() );
	        if( mMyLocation != null )
	        {
	            mLatitude = mMyLocation.getLatitude();
				mLongitude = mMyLocation.getLongitude();
	        }
	        /* 現在地からの距離を設定する */		        
	        for ( int i = 0; i < mJTBMapItems.size(); i++ ) 
	        {
	    		JTBMapData jtbMapItem = mJTBMapItems.get( i );
	    		float[] result = new float[1];
	    		// Writes the distance in meters into result[0], and that value is stored in
	    		// distcos for sorting and for the title.
	    		Location.distanceBetween( mLatitude, mLongitude, jtbMapItem.centerlat, jtbMapItem.centerlon, result );
	    	    jtbMapItem.distcos = result[ 0 ];
	    	    mJTBMapItems.set( i, jtbMapItem );
		    }

	        /* 現在地からの距離順に並び替える */
	        Collections.sort( mJTBMapItems, new Comparator<JTBMapData>() {
		        @Override
		        public int compare(final JTBMapData lhs, final JTBMapData rhs)
		        {
		            // Distances in meters are compared exactly, so items less than 1 m apart
		            // keep their order; e.g. 1500.2 sorts before 1500.7.
		            return Double.compare(lhs.distcos, rhs.distcos);
		        }
	        });
		}
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View v;
		if (convertView != null) {
			v = convertView;
		} else {
			v = mInflater.inflate(mShortcutListCellViewResourceId, null);
		}
		ViewScaleUtil.getInstance(mActivity).alignViewRecursive(v);
		ViewScaleUtil.getInstance(mActivity).setAlreadyViewScaledRecursive(v, true);

		final JTBMapData item = mJTBMapItems.get(position);
		Bitmap image = getThumbnailImage(item);
		final ImageView shortcutImage = (ImageView)v.findViewById(R.id.contentsMapShortcutImage);
		shortcutImage.setImageBitmap(image);
		String title = item.name;
		
		/* 現在地から近い順のとき */
		if( getContext().getResources().getInteger( R.integer.app_function_contents_map_shortcut_sort_order ) == AREA_SORT_DISTANCE )
		{
			// Meters are shown as whole kilometers; e.g. distcos 2499 gives 2.499 and then "(2
			// km)".
			title += String.format("(%.0f km)", item.distcos / 1000.0);
		}
		/* 写真の名前を表示する場合 */
		if( item.photoName != null )
		{
			title += " / " + item.photoName;
		}
		final TextView shortcutTitle = (TextView)v.findViewById(R.id.contentsMapShortcutTitle);
		shortcutTitle.setText(title);
		return v;
	}

	/**
	 * サムネイル取得
	 * 
	 * @param data 	マップデータ
	 * @return		Bitmap
	 */
	protected Bitmap getThumbnailImage(final JTBMapData data) {

		// The placeholder is returned unless a resized bitmap is already cached. A resize or
		// download started here refreshes the row later.
		Bitmap image = mbmpNowLoading;
		// サムネイル取得
		final File thumbnail;
		if (data.photoURLString != null && !data.photoURLString.equals("")) {
			thumbnail = new File(mEnv.getThumbnailFilePath(data.photoURLString));
		} else {
			thumbnail = null;
        }

		if (thumbnail != null && thumbnail.exists()) {
			final String thumbnailPath = thumbnail.getAbsolutePath();

			// A null entry counts as not cached, so that thumbnail goes through the resize branch
			// again.
			if (mResizeThumbnailMap != null && mResizeThumbnailMap.containsKey(thumbnailPath) && mResizeThumbnailMap.get(thumbnailPath) != null) {
				image = mResizeThumbnailMap.get(thumbnailPath);
			// ダウンロードされていない、リサイズ処理されていない場合はリサイズ
			} else if (mDownloadingFiles.contains(data.photoURLString) || (mResizingImages != null && (mResizingImages.contains(thumbnailPath) || mResizingImages.size() + 1 >= CONTENTS_MAP_SHORTCUT_THUMBNAIL_RESIZE_MAX_NUM))) {

			} else {
				// Reached only when the URL is not downloading, the path is not already resizing,
				// and fewer than two resizes are running; e.g. with 2 in mResizingImages, 2 + 1 >=
				// 3 skips it. The path is recorded after starting, so later binds wait for the
				// result.
				AsyncResizeImage task = new AsyncResizeImage(mActivity, thumbnailPath, data);
				task.executeEx();
				mResizingImages.add(thumbnailPath);
			}
		} else {
			//ダウンロードを試みる
			downloadImage(data);
		}
		return image;
	}

	/**
	 * ファイル非同期読み込み
	 * 
	 * @param data 	マップデータ
	 */
	protected void downloadImage(final JTBMapData data) {
		// Without a URL nothing can be fetched, so any queued entry for that item is dropped
		// instead.
		if (data.photoURLString != null && !data.photoURLString.equals("")) {
			if (!mDownloadingFiles.contains(data.photoURLString)) {
				// Moves the item to the end of the list. downloadImageFromList scans from the end,
				// so the row bound most recently is fetched first.
				if (mDownLoadList.contains(data)) {
					// リストから一旦削除する
					mDownLoadList.remove(data);
				}
				mDownLoadList.add(data);
				downloadImageFromList();
			}
		} else {
			if (mDownLoadList.contains(data)) {
				// リストから削除する
				mDownLoadList.remove(data);
			}
		}
	}

	/**
	 * ファイルダウンロード
	 * 
	 */
	protected void downloadImageFromList() {
		LogEx.d("[DownloadImageFromList]Num" + mDownloadingFiles.size() + " ListNum:" + mDownLoadList.size());
		// Caps downloads at 10 at once. Requests over the cap wait in mDownLoadList until a finish
		// calls this method again.
		if (mDownloadingFiles.size() < 10) {
			JTBMapData data = null;
			// Picks the newest queued item whose URL is not already downloading. If every queued
			// URL is in progress, nothing starts.
			for (int i = mDownLoadList.size() - 1; i >= 0; i--) {
				JTBMapData chkdata = mDownLoadList.get(i);
				if (!mDownloadingFiles.contains(chkdata.photoURLString)) {
					data = chkdata;
					break;
				}
			}
			// 同時ダウンロード数上限に達していなかったらダウンロード
			if (data != null) {
				File f = new File(mEnv.getThumbnailFilePath(data.photoURLString));
				if (!f.exists()) {
					AsyncDownloadItem util = new AsyncDownloadItem(mActivity, f, data);
					util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {

						@Override
						public void downloaded(boolean isResult, Object callObject) {
							downloadImageFinished(isResult, (JTBMapData)callObject);
						}
					});
					util.executeEx(data.photoURLString);
					// The URL is marked as downloading, so getThumbnailImage and downloadImage do
					// not start it twice.
					mDownloadingFiles.add(data.photoURLString);
				} else {
					// An existing file counts as finished at once. That removes it from the queue
					// and goes on to the next queued item.
					downloadImageFinished(true, data);
				}
			}
		} else {
			LogEx.d("[DownloadImageFromList] download limit");
		}
	}

	/**
	 * スクロールステート設定
	 * 
	 * @param scrollState	スクロールステート
	 */
	public void setScrollState(int scrollState) {
		// A pending flag is only valid if it was set during scrolling, so one left while idle is
		// cleared.
		if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			isNeedNotifyDataChanged = false;
		}
		// When scrolling stops with an update still pending, the list is refreshed once more; e.g.
		// a thumbnail that arrived mid-fling is redrawn on reaching IDLE.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isNeedNotifyDataChanged) {
			notifyDataSetChanged();
			isNeedNotifyDataChanged = false;
		}
		mScrollState = scrollState;
	}

	/**
	 * 表示位置設定
	 * 
	 * @param visibleTopPosition	表示開始位置
	 * @param visibleItemCount		表示数
	 */
	public void setPosition(int visibleTopPosition, int visibleItemCount) {
		mVisibleTopPosition = visibleTopPosition;
		// The end is top plus count, and notifyListDataUpdate checks it inclusively; e.g. top 5
		// and count 4 refresh positions 5 through 9.
		mVisibleBottomPosition = visibleTopPosition + visibleItemCount;
	}

	/**
	 * 非同期読み込み終了通知
	 * 
	 * @param isResult		true：ダウンロード完了、false:ダウンロードエラー
	 * @param data			マップデータ
	 */
	public void downloadImageFinished(boolean isResult, JTBMapData data) {
		final String photoURLString = data.photoURLString;
		mDownloadingFiles.remove(photoURLString);
		mDownLoadList.remove(data);
        
		if (isResult) {
			// getPosition returns -1 for an item no longer in the adapter, and then no refresh
			// happens.
			int position = getPosition(data);
			if (position >= 0) {
				notifyListDataUpdate(position);
			}
		} else {
			// A failed URL is recorded in mNotFoundFiles and the list is not refreshed.
			mNotFoundFiles.add(photoURLString);
		}
		// Each finish, success or failure, starts the next queued download, so the queue keeps
		// draining up to the cap.
		downloadImageFromList();
	}
	
	private void notifyListDataUpdate(int position) {
		// Rows outside the last reported visible range are not refreshed. They pick up their
		// thumbnail when they are bound again.
		if (mVisibleTopPosition <= position && position <= mVisibleBottomPosition) {
			notifyDataSetChanged();
			// The refresh has already happened. While scrolling, the flag asks setScrollState for
			// one more refresh at idle.
			if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				isNeedNotifyDataChanged = false;
			} else {
				isNeedNotifyDataChanged = true;
			}
		}
    }

	/**
	 * キャッシュクリア
	 */
	public void clearCacheResizeImage() {
		// Dropping the map makes every row resize again on its next bind. onPostExecute creates a
		// new map.
		mResizeThumbnailMap = null;
	}
	
	/**
	 * Inner class that reads and writes the adapter's display size, thumbnail cache and resizing
	 * set. It decodes a resized bitmap on a worker thread and caches it when done.
	 */
	public class AsyncResizeImage extends AsyncTask<String, Void, Bitmap> {

		String mThumbnailPath;
		Context mContext;
		Object mObject;

		public AsyncResizeImage(Context context, String thumbnailPath, Object object) {
			mContext = context;
			mThumbnailPath = thumbnailPath;
			mObject = object;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			if (mDisplaySize == null) {
				mDisplaySize = new Point();
				mActivity.getWindowManager().getDefaultDisplay().getSize(mDisplaySize);
			}
			return BitmapResizeDecodeUtil.getResizeThumbnailImageFromFile(mThumbnailPath, mDisplaySize);
		}

		@SuppressLint("NewApi")
		public void executeEx() {
			// sdk levelを取得
			int sdkInt = Build.VERSION.SDK_INT;
			// From API 11 on, execute runs tasks one at a time, so the thread pool is used to let
			// resizes run in parallel.
			if(sdkInt >= 11) {
				super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				super.execute();
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Lazily recreated because clearCacheResizeImage sets the map to null.
			if (mResizeThumbnailMap == null) {
				mResizeThumbnailMap = new HashMap<String, Bitmap>();
			}
			mResizeThumbnailMap.put(mThumbnailPath, result);
			// Freeing the slot lets getThumbnailImage start another resize on the next bind.
			mResizingImages.remove(mThumbnailPath);
			notifyListDataUpdate(getPosition((JTBMapData)mObject));
    }

  }
}
