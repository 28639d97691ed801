package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import jp.co.norvemex.j2g.omotenashiIoT.new_ee.PopupChooser;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.AsyncDownloadItem;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.TintableImageButton;
import jp.co.norvemex.j2g.omotenashiIoT.util.TouchCallbackWebView;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.GurunaviDetailData;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.SpotDetailData;
import jp.co.norvemex.j2g.omotenashiIoT.util.twitter.TwitterCreator;
import jp.co.norvemex.j2g.omotenashiIoT.util.twitter.TwitterForActivityProcessUtil;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;

/**
 * Contents detail screen.
 */
public class ContentsDetailActivity extends BaseActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,LocationListener{
	boolean DEBUG_FLAG = false;
	
	ArrayList<JSONObject> dataList;
	HashMap<String, String> hashReplace;
	boolean isExistDBData;
	boolean isHybrid;
	boolean mFastLoaded;
	String mCategory2;
	
	JSONObject mPageData;
	
	ProgressDialog mProgressDialog;
	ProgressBar		mProgressWebView;

	String mItemId;
	int mSearchType;
	String mSearchText;
	SpotDetailData mSeasonsSpotData;
	GurunaviDetailData mGurunaviData;
	// FreeWiFi
	JSONObject mFreeWiFiData = null;
	
	String mSpotTitle;
	
	Button mIngressButton;	//Ingressボタン

	AppEnvironment mEnv;
	Twitter mTwitter;
	String mTwitterHashTag;
	
	TintableImageButton mStampButton;
	ImageView mStampImageView;
	private TintableImageButton mButtonStreet;
	
	WebViewerFragment mWebViewerFragment;
	
	private TintableImageButton mContentsReloadButton;
	TouchCallbackWebView mWebViewContent;
	String mModelCourseId; // モデルコースid

	private static final int RESOLVE_CONNECTION_REQUEST_CODE = 9999;

	private GoogleApiClient mGoogleApiClient;
	private boolean isStampRally = false;    // スポットがスタンプラリー対象かどうか
	private TextView mDistanceTextView = null;
	private boolean isInArea = false;
	
	private PopupChooser mChooser;
	
	boolean mPhotoDownLoaderr = false;
	private final boolean photoDisplayNoHeightLimit = true;
	private final int PHOTO_DISPLAY_HEIGHT_LIMIT = 320;
	private boolean mIsGoogleBlocked = false;
	private String mStreetViewInnerURLString = null;
	private String mPDFViewURLString = null;
	private String mFujitsuSmartUrl = null;
	private Handler mHandler = null;
	private LinkedHashMap<String, photoListItem> photoList = new LinkedHashMap<>();
	private volatile int photoMaxHeight = 0;
	private volatile boolean mPhotoDownloadCompleted = false;

	/**
	 * Called when the activity becomes visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The location client is built only for a spot whose stamp rally is in its period and only
		// when Play Services is usable; otherwise mGoogleApiClient stays null, which onStop checks
		// for.
		if(isStampRally && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
			GoogleApiClient.Builder googleApiClientBuilder = new GoogleApiClient.Builder(this);
			googleApiClientBuilder.addApi(LocationServices.API);
			googleApiClientBuilder.addOnConnectionFailedListener(this);
			googleApiClientBuilder.addConnectionCallbacks(this);
			mGoogleApiClient = googleApiClientBuilder.build();
			mGoogleApiClient.connect();
		}
	}

	/**
	 * Called when the activity is no longer visible.
	 */
	@Override
	protected void onStop() {
		if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
			if(mGoogleApiClient != null) {
				if(mGoogleApiClient.isConnected()) {
					// Location updates may only be removed while connected; disconnect then runs
					// even if the connection never completed.
					LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
				}
				mGoogleApiClient.disconnect();
			}
		}
		super.onStop();
	}

	/**
	 * WebViewを一時停止し、表示中のプログレスダイアログを閉じる
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		super.onPause();

		if( mWebViewerFragment != null ) {
			if( Build.VERSION.SDK_INT >= 11 ) {
				mWebViewerFragment.getWebView().onPause();
			}
		}
		
		if( mProgressDialog != null) {
			if(mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// RESOLVE_CONNECTION_REQUEST_CODE comes back after the user resolves a Play Services
		// connection failure, so connecting again retries with the fixed state.
		if(requestCode == RESOLVE_CONNECTION_REQUEST_CODE && resultCode == RESULT_OK) {
			//  Play Services との接続試行を再開
			mGoogleApiClient.connect();
		} else if((requestCode == 101 && resultCode == 201) || (requestCode == 801 && resultCode == 901)) {
				
			String pageURL = "file://" + mEnv.getHtmlDetailFilePath();
			mWebViewContent.loadUrl(pageURL);
		} else if(requestCode == 301) {
			
			// Result 401 from request 301 runs the post-authorization step; any other result, or a
			// null client, rebuilds the Twitter client instead, and so does a failed
			// post-authorization step.
			if(mTwitter != null && resultCode == 401){
				TwitterForActivityProcessUtil.afterAuthProcess(this, mTwitter, mTwitterHashTag, getSpotInfoForLog(), new TwitterForActivityProcessUtil.AfterAuthProcessFailedHandler() {
					@Override
					public void onAfterAuthProcessFailed() {
						// Twitter生成
						mTwitter = TwitterCreator.createTwitter(ContentsDetailActivity.this);
					}
					
				});
			}else{
				// Twitter生成
				mTwitter = TwitterCreator.createTwitter(this);
			}
		}
	}
	
	@Override
	protected void setupView() {
		super.setupView();

		setContentView(R.layout.activity_contentsdetail);
		
		mChooser = new PopupChooser(this);
		
		// 環境設定読込
		mEnv = new AppEnvironment(this);
	
		// Twitter関連
		mTwitter = TwitterCreator.createTwitter(this);
	
		// mPageData, the Twitter client and mEnv must exist before loadContents runs at the end of
		// this method.
		mPageData = new JSONObject();
	
		DEBUG_FLAG = false;
		isExistDBData = false;
		mHandler = new Handler();
	
		// Intentから値セット
		final Intent intent = getIntent();
		mItemId = intent.getStringExtra("extraContentsItemId");
		// Search type defaults to 1 (spot) when the extra is absent. Types 6, 3 and 5 carry their
		// data in the intent; the others are looked up by mItemId.
		mSearchType = intent.getIntExtra("extraContentsSearchType", 1);
		mModelCourseId = intent.getStringExtra("extraModelCourseID");
		mSearchText = intent.getStringExtra("extraContentsSearchText");
		// 四季データ情報取得
		if (mSearchType == 6) {
			mSeasonsSpotData = (SpotDetailData) intent.getSerializableExtra("extraSeasonsInfoList");
		} else if (mSearchType == 3) {
			mGurunaviData = (GurunaviDetailData)intent.getSerializableExtra("extraGurunaviList");
		} else if (mSearchType == 5) {
			// If the JSON fails to parse, mFreeWiFiData stays null and the title lookup for type 5
			// below will throw before loadContents.
			try {
				mFreeWiFiData = new JSONObject( intent.getStringExtra("extraFreeWiFiPassportList") );
			} catch (JSONException e) {
				Log.e("ContentsDetail", "Free WiFi intent extra data fail to get.", e);
			}
		}
	
		try {
			// タイトル設定
			if (mSearchType == 1) {
				mSpotTitle = getSpotDataTitle(mItemId);
			
			} else if (mSearchType == 6) {
				// Types 6 and 3 cannot continue without their intent data, so the screen closes
				// and loadContents is never reached.
				if(mSeasonsSpotData == null){
					Log.e("ContentsDetailActivity", "mSeasonsInfoData is null");
					finish();
					return ;
				}
	
				mSpotTitle = mSeasonsSpotData.getSpotname();
			
			} else if (mSearchType == 3) {
				if(mGurunaviData == null){
					Log.e("ContentsDetailActivity", "mGurunaveData is null");
					finish();
					return ;
				}
			
				mSpotTitle = mGurunaviData.getSpotname();
		
		} else if (mSearchType == 5) {
		mSpotTitle = mFreeWiFiData.getString("Name"); 
		} else {
				mSpotTitle = getTourDataTitle(mItemId);
	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		loadContents();
	}

	/**
	 * 縮尺の調整
	 */

	@Override
	public void adjustViewScale(View view) {

		// The error dialog container is excluded from scaling before the base class scales the
		// rest of the view.
		ViewGroup viewErrorDialogContainer = (ViewGroup) findViewById(R.id.viewErrorDialogContainer);
		ViewScaleUtil.getInstance(this).setViewChildScalableFalse(
				viewErrorDialogContainer);

		super.adjustViewScale(view);
	}

	/**
	 * コンテンツを読み込み
	 */
	private void loadContents() {

		isHybrid = false;
		mFastLoaded = false;
		// 1: スポット, 2: ツアー
		if ( 1==mSearchType || 2==mSearchType ) {
	
			// The hybrid path shows a web page when the row's subcolumn5 holds a URL; otherwise,
			// or with hybrid off, only the photo loader runs.
			if (getResources().getBoolean(R.bool.app_function_contents_detail_hybrid)) {
				SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
				StringBuilder sb= new StringBuilder();
				if( 1==mSearchType ) {
					// Only the spot table has category2, so column index 2 is read only for search
					// type 1.
					sb.append("SELECT subcolumn5,photo1,category2 FROM spot ");
				} else {
					sb.append("SELECT subcolumn5,photo1 FROM tour ");
				}
				sb.append("WHERE itemid=? ");
				String sql = sb.toString();
				Cursor cr = db.rawQuery(sql, new String[] { String.valueOf(mItemId) });
				cr.moveToFirst();
				// No matching row means neither the web content nor the photo loader starts.
				if (cr.getCount() > 0) {
					String photo1path = cr.getString(1);
					if( 1==mSearchType ) {
						mCategory2 = cr.getString(2);
					}
					// Hybrid URL(subcolumn5)
					String url = cr.getString(0);
					// The header photo is downloaded only if its local file is missing, so a
					// cached image is reused.
					if( url.trim().length()!=0 ) {
						ContentsLoader task = new ContentsLoader( ContentsDetailActivity.this, (ViewGroup)findViewById(R.id.viewErrorDialogContainer), url );
						task.execute();
						File f = new File(mEnv.getImageFilePath(photo1path));
						if( !f.exists() ) {
							AsyncDownloadItem util = new AsyncDownloadItem(this, f);
							util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
								@Override
								public void downloaded(boolean isResult) {
									super.downloaded(isResult);
									LogEx.d("Download Finished");
								}
							});
							util.executeEx(
									mEnv.getServerImageURL(photo1path) 
									);
						}
					} else {
						mWebViewerFragment = null;
						new PhotoLoader().execute("");
					}
				}
				cr.close();
	
	
			} else {
				mWebViewerFragment = null;
				new PhotoLoader().execute("");
			}

			
			// Stamp rally is checked after the content load has been started; period value 1 means
			// the rally is running, and any other value leaves isStampRally false, so onStart
			// creates no location client.
			if(StampRally.isStampRallySpot(mEnv, mItemId)) {
				if( 1 == StampRally.getStampRallyPeriod(mEnv, mItemId) ) {	// 1なら期間中
					isStampRally = true;
				}
			}
	
		} else {
			// Search types other than 1 and 2 always use the photo loader, with no web content.
			mWebViewerFragment = null;
			new PhotoLoader().execute("");
		}
	
	}
	
}
