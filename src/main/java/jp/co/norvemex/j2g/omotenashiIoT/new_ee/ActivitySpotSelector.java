/*
 * Shows an Android screen where the user picks a spot name and returns the chosen name to the
 * caller in a result Intent. setupView builds three fixed rows: a heading, a current-location row,
 * and a second heading. It then starts two background tasks in parallel. UpdateAddrAsyncTask
 * reverse-geocodes the device location into row 1, and SearchData appends up to 30 nearby items
 * read from the local SQLite database. mRevGEOEncodeStatus is shared between the geocoding task
 * and the tap handler and decides whether a tap on the location row is ignored, retried or
 * accepted. Tapping a row logs it and finishes with RESULT_OK; Cancel finishes with
 * RESULT_CANCELED and an empty name.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.ContentsListArrayAdapter;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LocationUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.StringUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.TextViewUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ContentsListData;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class ActivitySpotSelector extends BaseActivity {
	/**
	 * Extra key for the result: the tapped row's title on selection, or an empty string on cancel.
	 */
	public static final String ACTIVITY_SPOT_SELECTOR_RESULT_SPOT_NAME = "ActivitySpotSelectorResultSpotName";

	public static final int ACTIVITY_SPOT_SELECTOR_REQUEST_CODE = 1701;

	/**
	 * Geocoding states: while ENCODING, taps on the location row are ignored; NOT_DETERMINE makes
	 * a tap retry the lookup; ENCODED lets a tap select the address.
	 */
	private final static int REVGEOENCODE_ENCODING			= 0;
	private final static int REVGEOENCODE_ENCODED			= 1;
	private final static int REVGEOENCODE_NOT_DETERMINE		= 2;

	private Location mMyLocation;
	private AppEnvironment mEnv;

	private ArrayList<ContentsListData> mListitem;
	private SpotSelectorArrayAdapter mAdapter;
	private Button mButtonCancel = null;
	private ListView mListView = null;
	private boolean mIsSearching = false;
	/**
	 * Starts as ENCODING so a tap on the location row before the first lookup finishes does
	 * nothing.
	 */
	private int mRevGEOEncodeStatus = REVGEOENCODE_ENCODING;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	@SuppressLint("NewApi")
	public void setupView() {
		mEnv = new AppEnvironment(this);
		setContentView(R.layout.activity_spot_selector);

		// 現在地を取得
		mMyLocation = LocationUtil.getMyLocation(this);

		mButtonCancel = (Button)findViewById(R.id.TimeLineButtonCancel);
		mButtonCancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelClick();
			}
		});

		mListView = (ListView)findViewById(R.id.contentsListListView);
		mListitem = new ArrayList<ContentsListData>();
		// 1: 見出し, 2: 現在地（ジオデコード結果）
		mListitem.add(new ContentsListData(1, getResources().getString(R.string.time_line_spot_selector_now_location)));
		// Row index 1 is a placeholder; UpdateAddrAsyncTask overwrites it through
		// mListitem.get(1), so these three adds must keep this order.
		mListitem.add(new ContentsListData(2, getResources().getString(R.string.time_line_spot_selector_searching)));
		mListitem.add(new ContentsListData(1, getResources().getString(R.string.time_line_spot_selector_near_spot)));

		UpdateAddrAsyncTask geoDecode = new UpdateAddrAsyncTask(getBaseContext(), mMyLocation.getLatitude(), mMyLocation.getLongitude());
		// From Honeycomb on, the thread-pool executor lets the geocoding run alongside SearchData
		// instead of waiting behind it on the serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			geoDecode.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
		} else {
			geoDecode.execute((Void)null);
		}

		// The adapter must exist before search(), which sets its sort order and later receives the
		// result rows through mAdapter.add.
		mAdapter = new SpotSelectorArrayAdapter(this, mEnv, mListitem, mMyLocation);
		mListView.setAdapter(mAdapter);
		search();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterview, View view, int position,
					long id) {
				onItemClickEvent(adapterview, view, position, id);
			}
		});

		// リストのスクロールリスナを設定
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				onScrollStateChangedEvent(view, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				onScrollEvent(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
	}

	/**
	 * 「キャンセル」ボタンタップイベント
	 */
	private void cancelClick() {
		// An empty name tells the caller nothing was chosen.
		String result = "";
		Intent data = new Intent();
		Bundle bundle = new Bundle();

		bundle.putString(ACTIVITY_SPOT_SELECTOR_RESULT_SPOT_NAME, result);
		data.putExtras(bundle);

		// Logs the cancel with code 137, separate from the 135 and 136 codes used for selections.
		AppLogger.getInstance(this).log(
				getFunctionID(), getScreenID(), 137
				, 1, getDataType(), getScreenID(),null,null);

		setResult(RESULT_CANCELED, data);
		finish();
	}

	/**
	 * 現在地・周辺スポットテキストエリアの幅変更処理
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// 画面サイズオブジェクトを取得
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		disp.getMetrics(displayMetrics);
		float scaledDensity = getResources().getDisplayMetrics().density;

		// Example: a 1080 px wide screen at density 3.0 gives 1080 − (309 + 0.9) = 770.1, and 1080
		// − (135 + 0.9) = 944.1 for the location row.
		float nearSpotTextWidth = displayMetrics.widthPixels - (103.0f * scaledDensity + 0.9f);		// 「周辺スポット」のテキストエリアの幅 画面幅から103dip分を引いたピクセル値
		float curLocTextWidth = displayMetrics.widthPixels - (45.0f * scaledDensity + 0.9f);			// 「現在地周辺」のテキストエリアの幅 画面幅から45dip分を引いたピクセル値

		// The nearby-spot width is truncated to int (770 in the example above), while the location
		// width stays a float for text resizing.
		mAdapter.setViewTitleWidth((int)nearSpotTextWidth, curLocTextWidth, scaledDensity);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		// Stops the adapter's background downloads while the screen is not in the foreground.
		mAdapter.stopAsyncDownload();
		super.onPause();
	}

	/**
	 * リストのスクロールイベント
	 */
	public void onScrollEvent(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// アダプタに表示位置を設定
		ContentsListArrayAdapter adpter = (ContentsListArrayAdapter)view.getAdapter();
		adpter.setPosition(firstVisibleItem, visibleItemCount);
	}

	private void onScrollStateChangedEvent(AbsListView view, int scrollState) {
		ContentsListArrayAdapter adpter = (ContentsListArrayAdapter)view.getAdapter();
		adpter.setScrollState(scrollState);
	}

	/**
	 * リストタップイベント
	 */
	@SuppressLint("NewApi")
	private void onItemClickEvent(AdapterView<?> adapterview, View v, int position,
			long id) {
		ContentsListData item = (ContentsListData)adapterview.getAdapter().getItem(position);

		// Kind 2 is the current-location row; headings (kind 1) never arrive here because the
		// adapter disables them.
		if (2 == item.kind) {
			if (REVGEOENCODE_ENCODING == mRevGEOEncodeStatus) {
				// 現在検索中なので何もしない。
				return;
			} else if (REVGEOENCODE_NOT_DETERMINE == mRevGEOEncodeStatus) {
				// 再検索
				UpdateAddrAsyncTask geoDecode = new UpdateAddrAsyncTask(getBaseContext(), mMyLocation.getLatitude(), mMyLocation.getLongitude());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					geoDecode.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
				} else {
					geoDecode.execute((Void)null);
				}

				// Returns without finishing; the row text changes when the retried lookup
				// completes, and the user must tap again.
				return;
			}

			// ジオコード結果をログに保存
			HashMap<String, String> optionParamMap = new HashMap<String, String>();
			optionParamMap.put("CONTENT_NAME", item.title);
			AppLogger.getInstance(this).log(
					getFunctionID(), getScreenID(), 135
					, 1, getDataType(), getScreenID(),null,optionParamMap);
		} else {
			// アイテムクリックをログに保存
			HashMap<String, String> optionParamMap = new HashMap<String, String>();
			optionParamMap.put("CONTENT_NAME", item.title);
			AppLogger.getInstance(this).log(
					getFunctionID(), getScreenID(), 136
					, 1, getDataType(), getScreenID(),null,optionParamMap);
		}

		// For an encoded location row, the title is the composed address.
		String result = item.title;
		Intent data = new Intent();
		Bundle bundle = new Bundle();

		bundle.putString(ACTIVITY_SPOT_SELECTOR_RESULT_SPOT_NAME, result);
		data.putExtras(bundle);

		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * 検索処理
	 */
	@SuppressLint("NewApi")
	protected void search() {

		// Blocks overlapping searches; showSearchResult clears the flag once the results are
		// shown.
		if (mIsSearching) {
			return;
		}
		mIsSearching = true;

		// Uses the same sort order, 2, that is passed to SearchData.
		mAdapter.setSortOrder(2);

		String sql = createSearchSql();
		SearchData searchData = new SearchData(2);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			searchData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sql);
		} else {
			searchData.execute(sql);
		}
	}

	/**
	 * 検索用sql取得
	 * @return sql
	 */
	private String createSearchSql() {
		// distcos is the spherical law of cosines, sinφ1·sinφ2 + cosφ1·cosφ2·cos(λ1−λ2), with the
		// cosine of the longitude difference expanded into a cos·cos + sin·sin sum. It relies on
		// precomputed sin/cos columns in the table. The same point gives sin² + cos² = 1, and the
		// value falls as distance grows, so DESC puts the nearest first.
		double radlat = Math.toRadians(mMyLocation.getLatitude());
		double radlong = Math.toRadians(mMyLocation.getLongitude());

		double qsinlat = Math.sin(radlat);
		double qcoslat = Math.cos(radlat);
		double qsinlng = Math.sin(radlong);
		double qcoslng = Math.cos(radlong);

		// 距離の大小を示す値（大きい＝近い）
		String ksql =
				", (sinLatitude*"	+ String.valueOf(qsinlat) +
						" + cosLatitude*"	+ String.valueOf(qcoslat) +
						"*(cosLongitude*"	+ String.valueOf(qcoslng) +
						"+sinLongitude*"	+ String.valueOf(qsinlng) +
						")) AS distcos ";

		// where
		int searchable_type = 1;
		// Only rows of searchable_type 1 are listed.
		String insql = StringUtil.format(" WHERE searchable_type = %d ", searchable_type);
		// order
		String sqlOrder = "distcos DESC";

		// Column order fixes the cursor indexes SearchData reads: 7 is distcos, 8 and 9 are the
		// coordinates, 10 is fp.created. The LEFT JOIN keeps items without a footprint, and a
		// footprint only matches when it was created after the item was last modified.
		String sql = "SELECT searchable.itemid, searchable_type, title, detail, photo1, tagid, lastmodified "
					+ ksql
					+ ", latitude, longitude, fp.created "
					+ " FROM searchable "
					+ " LEFT OUTER JOIN foot_print fp "
					+ "  ON  fp.foot_print_type = 1 "
					+ " AND searchable.searchable_type = fp.item_type "
					+ "  AND searchable.itemid = fp.itemid "
					+ "  AND searchable.lastmodified < fp.created "
					+ insql + StringUtil.format(" ORDER BY %s ", sqlOrder) + "limit 30";

		return sql;
	}

	/**
	 * 検索表示処理
	 */
	private void showSearchResult() {
		mAdapter.notifyDataSetChanged();
		mIsSearching = false;
	}

	/**
	 * SearchData
	 *
	 */
	protected class SearchData extends AsyncTask<String, Void, Void> {
		/**
		 * Shadows the activity's list: rows are gathered here on the worker thread and handed to
		 * the adapter only in onPostExecute on the UI thread.
		 */
		private ArrayList<ContentsListData> mListitem;
		int mSortOrder;

		public SearchData(int sortOrder) {
			mSortOrder = sortOrder;
			mListitem = new ArrayList<ContentsListData>();
		}

		@Override
		protected Void doInBackground(String... sql) {
			SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
			// 検索用Cursorの取得
			Cursor cr = db.rawQuery(sql[0], null);
			boolean isRecordExists = cr.moveToFirst();
			while (isRecordExists) {
				ContentsListData data = new ContentsListData();
				data.itemId = cr.getString(0);								// ID
				data.searchableType = cr.getInt(1);							// タイプ
				// Keeps only the first line of a multi-line title.
				data.title = cr.getString(2).split("\n")[0];				// タイトル
				data.detail = cr.getString(3);								// 詳細
				data.photo1 = cr.getString(4);								// パス
				data.tags = cr.getString(5);								// タグ
				data.lastModified = cr.getString(6);						// 最終更新日
				data.distcos = cr.getDouble(7);
				data.latitude = cr.getDouble(8);
				data.longitude = cr.getDouble(9);
				// Null when no footprint row matched the join.
				data.showDetailDate = cr.getString(10);

				mListitem.add(data);
				isRecordExists = cr.moveToNext();
			}
			cr.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			for (ContentsListData item : mListitem) {
				// Appends after the three fixed rows, so the results appear below the nearby-spot
				// heading.
				mAdapter.add(item);
			}
			showSearchResult();
		}
	}

	/**
	 * 緯度・経度から住所を取得するタスク
	 */
	public class UpdateAddrAsyncTask extends AsyncTask<Void, Integer, List<Address>> {

		Context context;
		double lat;
		double lng;

		public UpdateAddrAsyncTask(Context context, double lat, double lng){
			this.context = context;
			this.lat = lat;
			this.lng = lng;
		}

		@Override
		protected void onPreExecute(){
			// Runs on the UI thread before the lookup, so a retry puts the row back into the
			// ignore-taps state.
			mRevGEOEncodeStatus = REVGEOENCODE_ENCODING;
		}

		@Override
		protected List<Address> doInBackground(Void... params){
			List<Address> addresses = null;
			try {
				Geocoder gcd = new Geocoder(context, Locale.getDefault());
				// Asks for at most one address; an IOException leaves the list null, which
				// onPostExecute treats as not determined.
				addresses = gcd.getFromLocation(lat,lng,1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return addresses;
		}

		@Override
		protected void onPostExecute(List<Address> result) {
			// Parts are joined with no separator, in this order: admin area, locality,
			// sub-locality, thoroughfare. Any null part is skipped, so with a null admin area the
			// string starts at the locality.
			String addr = "";
			if (result != null && result.size() > 0) {
				Address address = result.get(0);
				if(address.getAdminArea() != null) {
					addr = address.getAdminArea();
				}
				if(address.getLocality() != null) {
					addr += address.getLocality();
				}
				if(address.getSubLocality() != null) {
					addr += address.getSubLocality();
				}
				if(address.getThoroughfare() != null) {
					addr += address.getThoroughfare();
				}

				// An address whose four parts are all null counts the same as no result.
				if(addr.length() != 0) {
					mRevGEOEncodeStatus = REVGEOENCODE_ENCODED;
				} else {
					addr = getResources().getString(R.string.time_line_spot_selector_not_determine);
					mRevGEOEncodeStatus = REVGEOENCODE_NOT_DETERMINE;
				}
			} else {
				addr = getResources().getString(R.string.time_line_spot_selector_not_determine);
				mRevGEOEncodeStatus = REVGEOENCODE_NOT_DETERMINE;
			}
			// Writes into the placeholder row added at index 1 in setupView.
			mListitem.get(1).title = addr;
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Function, screen and data-type IDs passed to every AppLogger call on this screen.
	 */
	@Override
	public int getFunctionID() {
		return 4;
	}

	@Override
	public int getScreenID() {
		return 61;
	}
	
	@Override
	public int getDataType() {
		return 2;
	}
	/**
	 * Draws the heading and current-location rows itself and leaves kind 0 rows to the base
	 * adapter.
	 */
	private class SpotSelectorArrayAdapter extends ContentsListArrayAdapter {
		private float mCurLocWidth;
		private Context context;
		public SpotSelectorArrayAdapter(Context context, AppEnvironment env, List<ContentsListData> objects, Location location) {
			super(context, env, objects, location);
			this.context = context;
		}

		/**
		 * Disabling headings keeps them from being tapped or highlighted.
		 */
		@Override
		public boolean isEnabled(int position) {
			// 見出し行はタップ不可
			return 1 != getItem(position).kind;
	    }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (getItem(position).kind == 0 ) {
				view = super.getView(position, convertView, parent);
			} else {
				if (1 == getItem(position).kind) {

					ContentsListViewHolder holder;
					// Reuses a recycled view only when its id equals the heading layout id;
					// otherwise inflates a new heading and caches its title view in a holder tag.
					if (convertView != null && convertView.getId() == R.layout.item_contentslist_heading) {
						holder = (ContentsListViewHolder)convertView.getTag();
					} else {
						convertView = mInflater.inflate(R.layout.item_contentslist_heading, null);

						holder = new ContentsListViewHolder();
						holder.txtTitle = (TextView)convertView.findViewById(R.id.contentsListItemTextTitle);
						// Only freshly inflated heading titles are scaled.
						ViewScaleUtil.getInstance(context).alignViewRecursive(holder.txtTitle);
						convertView.setTag(holder);
					}

					holder.txtTitle.setText(getItem(position).title);
				}

				if (2 == getItem(position).kind) {

					ContentsListViewHolder holder;
					if (convertView != null && convertView.getId() == R.layout.item_contentslist_geodecode) {
						holder = (ContentsListViewHolder)convertView.getTag();
					} else {
						convertView = mInflater.inflate(R.layout.item_contentslist_geodecode, null);

						holder = new ContentsListViewHolder();
						holder.txtTitle = (TextView)convertView.findViewById(R.id.contentsListItemTextTitle);
						convertView.setTag(holder);
					}
					// Fits the address into mCurLocWidth, shrinking the text from its current size
					// down to the minimum dimension if needed. The width stays 0 until
					// onWindowFocusChanged first sets it.
					TextViewUtil.setTextToTextViewWithResize(holder.txtTitle, getItem(position).title, 
							mCurLocWidth, holder.txtTitle.getTextSize(),
							context.getResources().getDimension(R.dimen.contents_text_min_size));
				}

				view = convertView;
			}
			return view;
		}

		/**
		 * 現在地・周辺スポットテキストエリアの幅を変更
		 * @param maxwidth 周辺スポットのテキストエリアの幅
		 * @param curlocwidth 現在地周辺のテキストエリアの幅
		 */
		public void setViewTitleWidth(int maxwidth, float curlocwidth, float scaledDensity) {
			// The base adapter keeps the nearby-spot width; only the location-row width is stored
			// here.
			super.setViewTitleWidth(maxwidth, scaledDensity);
			mCurLocWidth = curlocwidth;
		}
	}

}
