/*
 * Binds ContentsListData rows to list cells, choosing for each a category icon, a title fitted to
 * the available width, a distance or date label, a NEW badge, a thumbnail and up to four tag
 * images. A thumbnail missing from local storage is drawn with a placeholder and queued. At most
 * ten downloads run at once, and each completion drops its item from the queue, refreshes the list
 * if the row is visible and the list is idle, then starts the next queued item. The hosting screen
 * feeds setPosition, setScrollState and setViewTitleWidth so refreshes can wait out scrolling and
 * titles fit. A row whose itemId is "-1" becomes a paging cell that asks the ContentsListActivity
 * for the next page.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import jp.co.norvemex.j2g.omotenashiIoT.ContentsListActivity;
import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ContentsListData;

public class ContentsListArrayAdapter extends ArrayAdapter<ContentsListData>{
	/**
	 * getView shows the next arrow in LISTMODE_SELECT and the delete button in any other mode.
	 */
	public final static int LISTMODE_DELETABLE = 1;
	public final static int LISTMODE_SELECT = 0;
	
	protected LayoutInflater mInflater;
	private AppEnvironment mEnv = null;
    /**
     * mbmpNowLoading and mGurunavi are decoded from the same loading resource; getThumbnailImage
     * uses mGurunavi as the placeholder for searchableType 3 and mbmpNowLoading for types other
     * than 3 and 5.
     */
    Bitmap mbmpNowLoading = null;
    Bitmap mGurunavi = null;
    Bitmap gurunaviTagImage = null;
    Bitmap mFreeWiFiImage = null;
    Bitmap mFreeWiFiTagImage = null;
    Bitmap mSeasonsInfoDefaultImage = null;
    /**
     * Set when the searchableType 3 tag image fetch starts, so that fetch is started at most once
     * per adapter, even if it returns null.
     */
    private GetWebImageAsyncTask mGurunaviTagTask = null;
 	/**
 	 * Multiplies the 24-unit category icon width; stays 1 until setViewTitleWidth supplies the
 	 * real density.
 	 */
 	float mDensity = 1;
 	int mListMode = LISTMODE_SELECT;
 	
	//非同期ダウンロード制御用
	private HashSet<String> mNotFoundFiles;
	/**
	 * Holds the photo1 names of downloads in flight; its size, capped at 10, decides whether
	 * another download may start.
	 */
	private HashSet<String> mDownloadingFiles;
	/**
	 * Download queue: items are appended at the end and picked from the end, so the most recently
	 * requested thumbnail is fetched first.
	 */
	private List<ContentsListData> mDownLoadList;
	/**
	 * Zero until setViewTitleWidth is called, so titles bound before then get no width to fit
	 * into.
	 */
	private int mViewTitleWidth;
	private Context mContext;
	/**
	 * Start of the "new" period; stays null if the stored date string cannot be parsed.
	 */
	private Date mNewestPeriod;
	//変数を宣言
	int mSortOrder;
	int mVisibleTopPosition;
	/**
	 * One past the last visible position, because it is top plus count; downloadImageFinished
	 * compares against it inclusively.
	 */
	int mVisibleBottomPosition;
	int mScrollState;
	int mScreenMode;
	/**
	 * Set when a refresh was due during scrolling; setScrollState or onTagImageLoaded performs it
	 * once the list is idle.
	 */
	boolean isNeedNotifyDataChanged;//ListView非表示時の通知保持
	// DB日時の書式
	private DateFormat mDateFormatDBDate;
	/**
	 * Only the Location constructor sets the current position; otherwise both stay 0.0, and type 6
	 * distances are measured from latitude 0, longitude 0.
	 */
	private double mCurrentLatitude;
	private double mCurrentLongitude;
	ClickHandler mClickHandler;
	
	/**
	 * Base constructor that all the other constructors delegate to; it parses the newest-period
	 * date and decodes the shared placeholder bitmaps once, so getView does not decode them for
	 * every row.
	 */
	public ContentsListArrayAdapter(Context context, AppEnvironment env, List<ContentsListData> objects) {
		super(context, 0, objects);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mEnv = env;
		mNotFoundFiles = new HashSet<String>();
		mDownloadingFiles = new HashSet<String>();
		mDownLoadList = new ArrayList<ContentsListData>();
		mViewTitleWidth = 0;
		mContext = context;
		try {
			String newestPeriod = DatabaseUtil.getNewestPeriodDate(context);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			mNewestPeriod = sdf.parse(newestPeriod);
		} catch (ParseException e) {
			LogEx.d(e.getMessage());
		}
		mScreenMode = 0;
		// Pattern used to parse lastModified and showDetailDate in getVisibilityNewIcon.
		mDateFormatDBDate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);;
		mbmpNowLoading = BitmapFactory.decodeResource(mContext. getResources(), R.drawable.loading);
		mGurunavi = BitmapFactory.decodeResource(mContext. getResources(), R.drawable.loading);
	    mSeasonsInfoDefaultImage = BitmapFactory.decodeResource(mContext. getResources(), R.drawable.seasons_info);
		mFreeWiFiImage = BitmapFactory.decodeResource(mContext. getResources(), R.drawable.free_wifi);
		}
	//リストのタイプをセットする
	public void setContentsListMode(int mode){
		mListMode = mode;
	}
	/**
	 * Leaves mScreenMode at 0, so distances and dates are shown; the stored coordinates feed the
	 * sort-order-0 distance for type 6 rows.
	 */
	public ContentsListArrayAdapter(Context context,
			AppEnvironment env,List<ContentsListData> objects,Location myLocate) {
		this(context, env,objects);
		//現在地取得
		mCurrentLatitude = myLocate.getLatitude();
		mCurrentLongitude = myLocate.getLongitude();
		mClickHandler = null;
	}
	/**
	 * A nonzero screenMode stops getView from setting the option text and showing the NEW badge.
	 */
	public ContentsListArrayAdapter(Context context,
			AppEnvironment env,List<ContentsListData> objects,int screenMode) {
		this(context, env,objects);
		mScreenMode = screenMode;
		mListMode = LISTMODE_SELECT;
		mClickHandler = null;
	}
	public ContentsListArrayAdapter(Context context,
			AppEnvironment env,List<ContentsListData> objects,int screenMode,ClickHandler handler) {
		this(context, env,objects);
		mScreenMode = screenMode;
		mListMode = LISTMODE_SELECT;
		mClickHandler = handler;
	}
	/**
	 * In getView, 1 shows the date for types other than 3 and 5; for type 6, 2 shows distcos as
	 * metres and 0 computes the distance from the current location.
	 */
	public void setSortOrder(int sortOrder){
		mSortOrder = sortOrder;
	}
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ContentsListViewHolder holder;

		// A new cell is inflated when no view is recycled or the view's id differs from the cell
		// layout id; otherwise the holder kept in its tag is reused.
		if ((view == null) || (view.getId() != R.layout.item_contentslist_cell)) {
			holder = new ContentsListViewHolder();
			view = mInflater.inflate(R.layout.item_contentslist_cell, null);
			holder.imgIcon = (ImageView)view.findViewById(R.id.contentsListItemImageIcon);
			holder.imgNew = (ImageView)view.findViewById(R.id.contentsListItemImageNew);
			holder.categoryIcon = (ImageView)view.findViewById(R.id.contentsListCategoryImage);
			holder.txtTitle = (TextView)view.findViewById(R.id.contentsListItemTextTitle);
			holder.txtDetail = (TextView)view.findViewById(R.id.contentsListItemTextViewDetail);
			holder.txtOption = (TextView)view.findViewById(R.id.contentsListItemTextViewOption);
			holder.imgTag1 = (ImageView)view.findViewById(R.id.contentsListItemImageTag1);
			holder.imgTag2 = (ImageView)view.findViewById(R.id.contentsListItemImageTag2);
			holder.imgTag3 = (ImageView)view.findViewById(R.id.contentsListItemImageTag3);
			holder.imgTag4 = (ImageView)view.findViewById(R.id.contentsListItemImageTag4);
			holder.imgNext = (ImageView)view.findViewById(R.id.contentsListItemImageDetail);
			holder.imgDelete = (ImageButton)view.findViewById(R.id.contentsListItemImageButtonDelete);
			// The listener is attached once per inflated cell, so it reads the title and id from
			// the holder at click time instead of capturing them at bind time; that keeps it
			// correct when cells are recycled.
			holder.imgDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//クリックイベントを取得
					if(mClickHandler != null) {
						// 親を３つ遡ってViewHolderを取得する
						View parentView = (View) v.getParent().getParent().getParent();
						ContentsListViewHolder holder = (ContentsListViewHolder) parentView.getTag();
						// 取得したデータのタイトルとidを指定するメソッドが呼ばれるようにする						
						mClickHandler.onClickDeleteButton(holder.itemTitle,holder.id);
					}
				}
			});
			view.setTag(holder);
		} else {
			holder = (ContentsListViewHolder)view.getTag();
		}
		ContentsListData data = getItem(position);
		
		if(data.itemId.equals("-1")){
			// The paging cell is inflated anew on every bind instead of being recycled.
			view = mInflater.inflate(R.layout.item_contentslist_paging_cell, null);
			Button btn=(Button)view.findViewById(R.id.searchNextPageButton);
			btn.setOnClickListener(new View.OnClickListener(){
			@Override
				public void onClick(View v) {
					((ContentsListActivity)mContext).searchNextData();
				}
			});
			view.setTag(holder);
		}else{
			//スポット名セット
			float viewTitleWidth = mViewTitleWidth;//指定したテキストエリアの幅
			//CP取得スポットはタイプアイコンを表示する（スイッチ）
			if ((data.searchableType == 1 || data.searchableType == 6)
					&& mContext.getResources().getBoolean(R.bool.app_function_list_category_icon_visible)){
				if(data.icon != null){
					holder.categoryIcon.setVisibility(View.VISIBLE);
					Bitmap categoryIcon = null;
					if (data.searchableType == 6){
						try {
							// Type 6 icons come from the map returned by getIconImages, keyed by
							// icon name; an exception or a missing key falls back to
							// mSeasonsInfoDefaultImage.
							categoryIcon = SeasonsInfoGetUtil.getInstance(mContext).getIconImages().get(data.icon);
						} catch (Exception e) {
							categoryIcon = mSeasonsInfoDefaultImage;
						}
						//取得できなかった場合はデフォルトで表示
						if(categoryIcon == null){
							categoryIcon = mSeasonsInfoDefaultImage;
						}
					} else {
						// Type 1 icons are decoded from local files and may be null when the file
						// is absent, which leaves the icon view empty but still visible.
						categoryIcon = getCategoryIcon(data.icon);
					}
					holder.categoryIcon.setImageBitmap(categoryIcon);
					viewTitleWidth = viewTitleWidth - (mDensity*24);//アイコン24幅
				}else{
					holder.categoryIcon.setVisibility(View.GONE);
				}
			}else{
				holder.categoryIcon.setVisibility(View.GONE);
			}

			TextViewUtil.setTextToTextViewWithResize(
					holder.txtTitle,data.title,viewTitleWidth,
					mContext.getResources().getDimension(R.dimen.contents_map_title_text_size),
					mContext.getResources().getDimension(R.dimen.contents_text_min_size));
			// deleteボタンが押されたとき用にタイトルを保持する
			holder.itemTitle = data.title;
			//説明文セット
			holder.txtDetail.setText(data.detail);
			// ViewHolderにidを保持させる
			holder.id = data.itemId;
			// Defaults are empty text and a hidden badge; setText runs only in screen mode 0, so
			// other modes never update txtOption.
			String option = "";
			int newVisibility = View.GONE;
			if(mScreenMode == 0){
				//距離または日付セット
				if(mSortOrder == 1 && data.searchableType != 3  && data.searchableType != 5){
					//最終更新日順の場合は、時分秒を取り除いた日付を表示
					String lastMod = data.lastModified.substring(0,10).replace("-", "/");//yyyy-MM-dd hh:mm:ss→yyyy/MM/dd
					option = lastMod;
				}else if(data.searchableType == 1 || data.searchableType == 3  || data.searchableType == 5){
					// 現在地からの距離を設定
					option = getDistance(data.distcos);
				}else if(data.searchableType == 6){
					if(mSortOrder == 2){
						NumberFormat nfNum = NumberFormat.getNumberInstance();
						// Here distcos is taken as metres already and truncated, so 1234.7 prints
						// as "1,234 m" under a locale that groups by thousands.
						option = nfNum.format((int)data.distcos)+ " m";
					}else if(mSortOrder == 0){
						// Spherical law of cosines: cos c = sin φ1 sin φ2 + cos φ1 cos φ2 cos(λ1 −
						// λ2), with the cosine of the longitude difference expanded as cosλ1cosλ2
						// + sinλ1sinλ2.
						double radlat = Math.toRadians(mCurrentLatitude);
						double radlong = Math.toRadians(mCurrentLongitude);
						double sinlat = Math.sin(radlat);
						double coslat = Math.cos(radlat);
						double sinlng = Math.sin(radlong);
						double coslng = Math.cos(radlong);
						double spotRadlat = Math.toRadians(data.latitude);
						double spotRadlong = Math.toRadians(data.longitude);
						double spotSinlat = Math.sin(spotRadlat);
						double spotCoslat = Math.cos(spotRadlat);
						double spotSinlng = Math.sin(spotRadlong);
						double spotCoslng = Math.cos(spotRadlong);
						//球面三角法
						double distcos = (sinlat*spotSinlat + coslat*spotCoslat * (coslng*spotCoslng + sinlng*spotSinlng));
						// A result of "0 m", such as a spot at the current position, is shown as
						// blank text; a type 6 row with any other sort order also gets blank text.
						if(getDistance(distcos).equals("0 m")){
							option = "";
						}else{
							option = getDistance(distcos);
						}
					}
				}
				holder.txtOption.setText(option);
				// 新着NEW表示を決める searchableType 6 のNEWアイコンは常に非表示
				if(data.searchableType != 6){
					newVisibility = getVisibilityNewIcon(data);
				}
			}
			//画像セット
			Bitmap image = getThumbnailImage(data);
			holder.imgIcon.setImageBitmap(image);
			holder.imgNew.setVisibility(newVisibility);
			if (mListMode == LISTMODE_SELECT) {
				// リストのモードが選択モードだった場合、次ボタンを表示し削除ボタンは非表示にする
				holder.imgNext.setVisibility(View.VISIBLE);
				holder.imgDelete.setVisibility(View.GONE);
			} else {
				// リストのモードが削除モードだった場合、削除ボタンを表示し次ボタンは非表示にする
				holder.imgNext.setVisibility(View.GONE);
				holder.imgDelete.setVisibility(View.VISIBLE);
			}
			//タグ画像セット
			setTagImages(holder,data.tags,data.searchableType);
		}
		return view;
	}
	/**
	 * acos turns the cosine into the central angle in radians, and multiplying by 6371 km gives
	 * the arc length. Adding 0.1 m before truncating absorbs tiny errors: 4.95 m becomes 5.05 and
	 * prints "5 m". A cosine just above 1 makes acos return NaN, and (int) NaN is 0, so the result
	 * is "0 m".
	 */
	private String getDistance(double distcos){
		  // 地球の半径を6371kmとする
		  double distance = 6371d * Math.acos(distcos);
		  String result=null;
		  //距離表示のフォーマットはm、切り捨てで小数点なし
		  double DistanceRounded = distance*1000 + 0.1f;
		  NumberFormat nfNum = NumberFormat.getNumberInstance();
		  result = nfNum.format((int)DistanceRounded)+ " m";
		  return result;
	}
	/**
	 * カテゴリアイコンを取得する
	 * @param iconFile アイコンファイル名
	 */
	protected Bitmap getCategoryIcon(String iconFile){
		Bitmap iconImage = null;
		
		Resources mres = mContext.getResources();
		float dencity = mres.getDisplayMetrics().density;
		//画像のデータ状に合わせ最適化
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		File icon = new File(mEnv.getIconFilePath(iconFile));
		if (icon.exists()) {
			// 画像サイズの取得(2回目の読み込みメモリ確保を無くす)
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(icon.getAbsolutePath(),options);
			float sampleSize = 24*dencity;//アイコンサイズ
			options.inSampleSize = MapBaseActivity.ImageResize(options,(int) sampleSize,(int) sampleSize);// リサイズ
			options.inJustDecodeBounds = false;
			iconImage = BitmapFactory.decodeFile(icon.getAbsolutePath(),options);
		}
		return iconImage;
	}
	/**
	 * サムネイル画像を設定する
	 * リストに取得済のものがなければ非同期処理で取得する
	 */
	protected Bitmap getThumbnailImage(ContentsListData data) {
		Bitmap image = null;
		
		File thumbnail = null;
		if ((data.photo1 != null) && !data.photo1.equals("")) {
			thumbnail = new File(mEnv.getThumbnailFilePath(data.photo1));
		}
		if(data.searchableType == 3) {

			if (thumbnail == null) {
				// URLが無いなら標準画像
				image = mGurunavi;
			} else {
				if (thumbnail.exists()) {
					image = BitmapFactory.decodeFile(thumbnail.getAbsolutePath());
				} else {
					// 画像が未取得の場合は初期画像をセットして、非同期で画像を取得するキューに設定
					image = mGurunavi;
					downloadImage(data);
				}
			}
		} else if (data.searchableType == 5) {
			if (thumbnail == null) {
				// URLが無いなら標準画像
				image = mFreeWiFiImage;
			} else {
				if (thumbnail.exists()) {
					image = BitmapFactory.decodeFile(thumbnail.getAbsolutePath());
				} else {
					// 画像が未取得の場合は初期画像をセットして、非同期で画像を取得するキューに設定
					image = mFreeWiFiImage;
					downloadImage(data);
				}
			}
		} else {
			if (thumbnail != null && thumbnail.exists()){
				image = BitmapFactory.decodeFile(thumbnail.getAbsolutePath());
			} else {
				// 画像が未取得の場合は初期画像をセットして、非同期で画像を取得するキューに設定
				image = mbmpNowLoading;
				downloadImage(data);
			}
		}
		return image;
	}

	/**
	 * サムネイル画像のダウンロードのキューに加える
	 */
	protected void downloadImage(ContentsListData data) {
		// An item already in flight is skipped. Otherwise it is removed and re-appended, which
		// moves it to the end of the queue so it is picked next; contains and remove depend on
		// ContentsListData equality.
		if ((data.photo1 != null) && !data.photo1.equals("")) {
			// ダウンロード中でないならダウンロードリストに追加
			if (!mDownloadingFiles.contains(data.photo1)) {
				if (mDownLoadList.contains(data)) {
					mDownLoadList.remove(data);
				}
				//リストについた順にダウンロード
				mDownLoadList.add(data);
				//ダウンロード上限の場合は逐次終了時に様子を見て実行する
				if(mDownloadingFiles.size() < 10){
					downloadImageFromList();
				}
			}
		} else {
			// ファイルパスが無い場合は、ダウンロードキューからはずす
			if(mDownLoadList.contains(data)){
				mDownLoadList.remove(data);
			}
		}
	}

	/**
	 * ダウンロードのキューからダウンロードを開始する
	 */
	protected void downloadImageFromList () {
		LogEx.d("[DownloadImageFromList]Num"+ mDownloadingFiles.size()+ " ListNum:" + mDownLoadList.size());
		//ダウンロードが上限内か判定
		if (mDownloadingFiles.size() < 10) {
			ContentsListData data = null;
			// ダウンロードするアイテムを決定
			for(int i = mDownLoadList.size()-1; i >= 0; i--){
				ContentsListData chkdata  = mDownLoadList.get(i);
				if (!mDownloadingFiles.contains(chkdata.photo1)) {
					data  = chkdata;
					break;
				}
			}
			if (data != null) {
				File f = new File(mEnv.getThumbnailFilePath(data.photo1));
				//ローカルにファイルが無い場合はファイルを取得
				if (!f.exists()) {
					// For type 3, photo1 is itself the URL; other types map photo1 to a server URL
					// through getServerThumbnailURL.
					if(data.searchableType == 3) {// グルメ情報
						AsyncDownloadItem util = new AsyncDownloadItem(
								mContext,f,data);
						util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
									@Override
									public void downloaded(boolean isResult,
															Object callObject) {
										// The callback casts callObject back to ContentsListData
										// and hands it on, so the in-flight set and the queue are
										// cleaned up by photo1 and by item.
										downloadImageFinished(isResult,
												(ContentsListData) callObject);
									}
								});
						//　直接URLから取得
						util.executeEx(data.photo1);
						// Marked as in flight after the start, so the cap check and the
						// end-of-queue scan skip this item until it finishes; the item also stays
						// in mDownLoadList until then.
						mDownloadingFiles.add(data.photo1);
					} else {
						// 非同期ダウンロードしてファイルを取得
						AsyncDownloadItem util = new AsyncDownloadItem(
								mContext,f,data);
						util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
									@Override
									public void downloaded(boolean isResult,
															Object callObject) {
										downloadImageFinished(isResult,
												(ContentsListData) callObject);
									}
								});
						//　サーバから取得
						util.executeEx(mEnv.getServerThumbnailURL(data.photo1));
						mDownloadingFiles.add(data.photo1);
					}
				}else{
					//ファイルが存在するならダウンロード完了として処理
					downloadImageFinished(true,data);
				}
			}
		}else{
			//上限以上なら何もしない
			LogEx.d("[DownloadImageFromList] download limit");
		}
	}

	/**
	 * 可視部分の幅の設定
	 */
	public void setViewTitleWidth(int viewTitleWidth, float density) {
		// Should be called before rows are bound, because getView reads both values on every bind.
		mViewTitleWidth = viewTitleWidth;
		mDensity = density;
		LogEx.d("setViewTitleWidth:" + viewTitleWidth);
	}

	/**
	 * リストの可視部分を設定
	 */
	public void setPosition(int visibleTopPosition,int visibleItemCount) {
		// Feeds the visibility check in downloadImageFinished; for example, top 5 and count 6 give
		// the range 5 to 11 inclusive.
		mVisibleTopPosition = visibleTopPosition;
		mVisibleBottomPosition = visibleTopPosition + visibleItemCount;
	}

	/**
	 * リストの状態を設定
	 */
	public void setScrollState(int scrollState) {
		// If the list was already idle, any pending flag is cleared first, so only a change into
		// idle (0) while a refresh is pending triggers notifyDataSetChanged.
		if (mScrollState == 0) {
			isNeedNotifyDataChanged = false;
		}

		if ((scrollState == 0) && isNeedNotifyDataChanged) {
			this.notifyDataSetChanged();//表示データ変化を通知し画面更新
			isNeedNotifyDataChanged = false;
		}
		mScrollState = scrollState;
		LogEx.d("ScrollState:"+scrollState);
	}

	/**
	 * ダウンロード終了更新か否かを判定し、次のダウンロードを開始する
	 */
	public void downloadImageFinished(boolean isResult, ContentsListData callObject) {
		// Both are removed before anything else, so the in-flight count drops and the next call to
		// downloadImageFromList can start another download.
		mDownloadingFiles.remove(callObject.photo1);
		mDownLoadList.remove(callObject);

		if (isResult) {
			// getPosition returns −1 for an item no longer in the adapter, and no refresh is made
			// for such an item or for one outside the visible range.
			int position = getPosition(callObject);
			if ((position >= 0)
					&& (mVisibleTopPosition <= position && position <= mVisibleBottomPosition)) {
				// スクロールしていなければ更新
				if (mScrollState == 0) {
					notifyDataSetChanged();//表示データ変化を通知し画面更新
					isNeedNotifyDataChanged = false;
				} else {
					isNeedNotifyDataChanged = true;
				}
			}
		} else {
			//失敗したら以後取得しないように保持
			mNotFoundFiles.add(callObject.photo1);
		}
		// 現在はダウンロードしていないアイテムの先頭をダウンロードする
		downloadImageFromList();
	}
	/**
	 * ダウンロード中画像取得ループを停止させるメソッド
	 * 画面の切り替わりタイミングで呼び出される
	 */
	public void stopAsyncDownload() {
		// 画像取得ループが動いているかわからないため、毎回クリアする
		mDownLoadList.clear();
	}
	/**
	 * 共通リソースファイルを使用した
	 * タグ画像セットメソッド
	 */
	private void setTagImages(ContentsListViewHolder holder, String tags,int searchableType){
    	Bitmap[] image = { null, null, null, null };
    	ImageView[] imgTag = { holder.imgTag1, holder.imgTag2, holder.imgTag3, holder.imgTag4 };
    	BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
	    options.inJustDecodeBounds = false;
	    ArrayList<String> iconPath = new ArrayList<String>();
    	if(!tags.isEmpty()){
			if(searchableType == 3) {// グルメ情報は特殊対応
				iconPath.add("http://api.gnavi.co.jp/api/img/credit/api_180_60.gif");
			}else if(searchableType == 5){//無料Wi-Fi
			}else{
				//通常の取得配列
				iconPath = DatabaseUtil.getTagIconPath(mEnv, tags);
			}
    		if(iconPath != null){
    			float rsz_ratio_h = 60;//共通リソース画像を使用するのでサイズ固定 ここから縮尺を決める
    			Matrix matrix = null;
    			matrix = new Matrix();
    			//タグ画像の数で取得判定
    			ArrayList<Bitmap> bmpArr = new ArrayList<Bitmap>();
    			// Stops after four paths, one per ImageView slot.
    			for(int tagCnt = 0;tagCnt < iconPath.size();tagCnt++){
    				if(tagCnt >= 4){
    					break;//配列の最大値はIDの数と同じ4つまで
    				}
    				Bitmap tagImage = null;
    				if(searchableType == 3  ){
    					// Until the fetch finishes, tagImage is null, so this row shows no tag;
    					// onPostExecute stores the result and refreshes, and later binds use the
    					// cached bitmap.
    					if(gurunaviTagImage == null && mGurunaviTagTask == null){
    						//Web上画像取得・・非同期処理にてVM接続処理を実行
    						GetWebImageAsyncTask task = new GetWebImageAsyncTask(options) {
    							@Override
    							public void onPostExecute(Bitmap result) {
    								super.onPostExecute(result);
    								ContentsListArrayAdapter.this.gurunaviTagImage = result;
    								onTagImageLoaded(result);
    							}
    						};
    						mGurunaviTagTask = task;
    						//Honeycomb以上のバージョンで対応 並列処理の例外対応
    						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    							//SDKが3.0以上
    							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iconPath.get(0));
    						} else {
    							//SDKが3.0未満
    							task.execute(iconPath.get(0));
    						}
    						// The result is stored in the field when the task finishes and the
    						// list is refreshed; the task is started once per adapter.
    					}
    					tagImage = gurunaviTagImage;
    				}else if(searchableType == 5){//無料Wi-Fi
    					if(mFreeWiFiTagImage == null){
    						//Web上画像取得・・非同期処理にてVM接続処理を実行
    						GetWebImageAsyncTask task = new GetWebImageAsyncTask(options);
    						//Honeycomb以上のバージョンで対応 並列処理の例外対応
    						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    							//SDKが3.0以上
    							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iconPath.get(0));
    						} else {
    							//SDKが3.0未満
    							task.execute(iconPath.get(0));
    						}
    						try {
    							mFreeWiFiTagImage = task.get();
    						} catch (Exception e) {
    							e.printStackTrace();
    						}
    					}
    					tagImage = mFreeWiFiTagImage;
    				}else{
    					//ファイル化しているのでbmpindexは考慮不要
    					tagImage  = BitmapFactory.decodeFile(iconPath.get(tagCnt),options);
    				}
    				//画像が取得できなかった場合は表示しない
    				if(tagImage == null){
    					continue;
    				}
    				//最大値は同じなのでリセット
    				matrix.reset();
    				//比率を算出し拡大・縮小
    				float rsz_ratio = rsz_ratio_h / tagImage.getHeight();
    				//画面上から縮尺
    				matrix.postScale(rsz_ratio, rsz_ratio);
    				//決定したサイズ
    				bmpArr.add(Bitmap.createBitmap(tagImage,0,0,tagImage.getWidth(),tagImage.getHeight(),matrix,true));
    			}
    			// Skipped null images leave no gaps, because bmpArr holds only the decoded images
    			// and fills the slots in order.
    			for(int tagCnt = 0; tagCnt < bmpArr.size(); tagCnt++) {
    				image[tagCnt] = bmpArr.get(tagCnt);
    			}
    		}
    	}
    	// All four slots are set on every call, so a recycled cell loses the tags of its previous
    	// row, and a null image hides its slot.
    	for(int i = image.length-1; i >= 0; i--) {
            imgTag[i].setImageBitmap(image[i]);
            if(image[i] == null) {
                imgTag[i].setVisibility(View.GONE);
            } else {
                imgTag[i].setVisibility(View.VISIBLE);
            }
        }
    }
	private void onTagImageLoaded(Bitmap result) {
		// A null result triggers no refresh, and since mGurunaviTagTask stays set, the fetch is
		// not retried.
		if (result == null) {
			return;
		}
		// Unlike downloadImageFinished, there is no visibility check; the whole list refreshes now
		// if idle, or after scrolling stops.
		if (mScrollState == 0) {
			notifyDataSetChanged();
			isNeedNotifyDataChanged = false;
		} else {
			isNeedNotifyDataChanged = true;
		}
	}
	/**
	 * 新着表示用アイコンメソッド
	 */
	protected int getVisibilityNewIcon(ContentsListData data){
		int newVisibility=View.INVISIBLE;
		try {
			Date lastModified = mDateFormatDBDate.parse(data.lastModified);
			//最終更新日が新着期間の日付以降・・・新着内容
			if(lastModified.compareTo(mNewestPeriod)>0){
				if(data.showDetailDate==null){
					// 詳細画面遷移日時がnull・・・一度も詳細画面へ遷移していない
					newVisibility=View.VISIBLE;
				}else{
					// 既読判定
					Date showDatailDate = mDateFormatDBDate.parse(data.showDetailDate);
					//詳細画面遷移の日付が新着期間の日付より古い・・・未読扱い
					if(mNewestPeriod.compareTo(showDatailDate)>0){
						newVisibility=View.VISIBLE;
					}
				}
			}
		} catch (ParseException e) {
			LogEx.d(e.getMessage());
		}
		return newVisibility;
	}
	/**
	 * Receives the title and id of the row whose delete button was clicked; only the constructor
	 * that takes a handler sets it, and with no handler clicks do nothing.
	 */
	public abstract static class ClickHandler {
		public abstract void onClickDeleteButton(String title,String id);
	}
	/**
	 * Stored as each cell's tag; id and itemTitle are rewritten on every bind so the delete
	 * listener reports the row currently shown.
	 */
	public class ContentsListViewHolder {
		public ImageView imgIcon;
		public ImageView imgNew;
		public ImageView categoryIcon;
		public TextView txtTitle;
		public TextView txtDetail;
		public TextView txtOption;
		// 削除したい項目のIdを保持しておく
		public String id;
		public ImageView imgTag1;
		public ImageView imgTag2;
		public ImageView imgTag3;
		public ImageView imgTag4;
		public ImageView imgNext;
		public ImageButton imgDelete;
		public String itemTitle;
	}
}
