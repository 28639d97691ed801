package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.co.norvemex.j2g.omotenashiIoT.new_ee.PopupChooser;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppSettingUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.AssetUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.AsyncDownloadItem;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.Connectivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.Const;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ErrorDialogUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.FreeWiFiPassportGetUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.InAppLocaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.IngressManager;
import jp.co.norvemex.j2g.omotenashiIoT.util.LocationUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.SeasonsInfoGetUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.StringUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.TintableImageButton;
import jp.co.norvemex.j2g.omotenashiIoT.util.TouchCallbackWebView;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewEnabledUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.WindowSizeUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.backgroundhttp.BackgroundHTTPGet;
import jp.co.norvemex.j2g.omotenashiIoT.util.backgroundhttp.BackgroundHTTPResult;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ContentsRouteInfoData;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.GurunaviDetailData;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.SpotDetailData;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;
import jp.co.norvemex.j2g.omotenashiIoT.util.twitter.TwitterCreator;
import jp.co.norvemex.j2g.omotenashiIoT.util.twitter.TwitterForActivityProcessUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;

/**
 * Contents detail screen.
 */
public class ContentsDetailActivity extends BaseActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,LocationListener{
	/**
	 * When true, setupUIElements shows the distance text for stamp-rally spots and enables an
	 * unstamped spot's button before any location fix, and onResume skips the mock-location
	 * warning. setupView resets it to false every time it runs.
	 */
	boolean DEBUG_FLAG = false;
	
	ArrayList<JSONObject> dataList;
	/**
	 * Placeholder-to-value pairs that createDetailFile substitutes into every template line.
	 * createPageData replaces the whole map, PhotoLoader adds the Facebook comment markers, and
	 * addPhotoList overwrites the photo entries once late downloads finish, so the next
	 * createDetailFile call picks up those changes.
	 */
	HashMap<String, String> hashReplace;
	/**
	 * Set by createPageData only when the chosen data getter returned a map. While it is false,
	 * the bookmark button only logs, and PhotoLoader writes no footprint.
	 */
	boolean isExistDBData;
	/**
	 * True while the hybrid page from subcolumn5 is shown in mWebViewerFragment. The template
	 * WebView's URL handler then lets every load through, and onConfigurationChanged does not open
	 * the rotation gallery. A fragment load error sets it back to false before falling back to the
	 * template page.
	 */
	boolean isHybrid;
	/**
	 * Set after PhotoLoader has loaded the generated file once. addPhotoList only reloads the
	 * WebView when this is true; before the first load there is no page on screen to refresh.
	 */
	boolean mFastLoaded;
	/**
	 * Filled only for spots on the hybrid path in loadContents, from the spot table's category2
	 * column. onClickButtonStampRally passes it to StampRally when recording a stamp, so on every
	 * other path it is null.
	 */
	String mCategory2;
	
	/**
	 * JSON copy of the item's fields plus label texts. createPageData serialises it into the
	 * __data__ placeholder, and the click handlers later read latitude, longitude, title,
	 * telephone numbers and site values from it.
	 */
	JSONObject mPageData;
	
	/**
	 * Shown while a video downloads. onPause dismisses and clears it, and the download callback
	 * only plays the video if the dialog is still showing, so pausing during a download means the
	 * video is not started.
	 */
	ProgressDialog mProgressDialog;
	ProgressBar		mProgressWebView;

	String mItemId;
	/**
	 * Chooses the data source and several button rules; setupView reads it with a default of 1
	 * when the extra is absent.
	 */
	int mSearchType;
	String mSearchText;
	SpotDetailData mSeasonsSpotData;
	GurunaviDetailData mGurunaviData;
	// FreeWiFi
	JSONObject mFreeWiFiData = null;
	
	/**
	 * Title used for logging, the street view screen and the contact page. setupView sets it from
	 * a title query or the intent data, and each data getter overwrites it with the name it
	 * loaded.
	 */
	String mSpotTitle;
	
	Button mIngressButton;	//Ingressボタン

	/**
	 * Supplies the local paths (template, generated HTML, images, thumbnails, video), the server
	 * URLs and the database handle used throughout; setupView creates it before anything else
	 * reads it.
	 */
	AppEnvironment mEnv;
	/**
	 * Recreated by TwitterCreator after a failed or cancelled login, so the next tweet-list tap
	 * starts a fresh authorisation. mTwitterHashTag is the search query built by
	 * onClickTwitterLink and reused once login completes.
	 */
	Twitter mTwitter;
	String mTwitterHashTag;
	
	TintableImageButton mStampButton;
	ImageView mStampImageView;
	private TintableImageButton mButtonStreet;
	
	/**
	 * Non-null only while the hybrid page fragment is in use; onPause and onResume forward to its
	 * WebView, and loadContents and the fallback paths set it back to null.
	 */
	WebViewerFragment mWebViewerFragment;
	
	private TintableImageButton mContentsReloadButton;
	TouchCallbackWebView mWebViewContent;
	String mModelCourseId; // モデルコースid

	/**
	 * Request code for the Play Services resolution screen started in onConnectionFailed;
	 * onActivityResult reconnects the client when that screen returns RESULT_OK.
	 */
	private static final int RESOLVE_CONNECTION_REQUEST_CODE = 9999;

	private GoogleApiClient mGoogleApiClient;
	/**
	 * loadContents sets this for spots and tours whose rally period value is 1. onStart builds the
	 * location client only when it is already true at that moment.
	 */
	private boolean isStampRally = false;    // スポットがスタンプラリー対象かどうか
	/**
	 * Distance readout written by onLocationChanged; it stays hidden unless DEBUG_FLAG is set.
	 */
	private TextView mDistanceTextView = null;
	/**
	 * Hysteresis state for the stamp button: it becomes true at 50 m or closer and false again
	 * only at 125 m or more, so jitter around one edge does not toggle the button. onResume resets
	 * it to false.
	 */
	private boolean isInArea = false;
	
	/**
	 * Popup shared by both map buttons. Each opening call replaces its items and listener, and a
	 * touch down or move on the WebView hides it.
	 */
	private PopupChooser mChooser;
	
	/**
	 * Set to true by addPhotoList whenever a photo ends in the DownloadError state.
	 */
	boolean mPhotoDownLoaderr = false;
	private final boolean photoDisplayNoHeightLimit = true;
	private final int PHOTO_DISPLAY_HEIGHT_LIMIT = 320;
	/**
	 * True when Play Services is unavailable or the application reports Google as blocked;
	 * setupUIElements then disables street view and Google route buttons instead of probing for a
	 * panorama.
	 */
	private boolean mIsGoogleBlocked = false;
	private String mStreetViewInnerURLString = null;
	/**
	 * Target of the PDF button, taken by excludePDFViewURL from a site link that starts with its
	 * prefix. The button is shown only when this is non-null and the PDF feature flag is on.
	 */
	private String mPDFViewURLString = null;
	private String mFujitsuSmartUrl = null;
	/**
	 * Created in setupView on the thread that runs it. showFujitsuSmartButtonOnNavigationBar posts
	 * through it because getSpotData may run inside PhotoLoader's background task, where views
	 * must not be touched.
	 */
	private Handler mHandler = null;
	/**
	 * Keyed by local image path and kept in photo1..photo5 order, so the slider shows photos in
	 * that order and two columns with the same file share one entry. Each value's orientation
	 * field holds a state: "empty" before processing, "NowLoading", "DownloadError", or
	 * "landscape" once sized.
	 */
	private LinkedHashMap<String, photoListItem> photoList = new LinkedHashMap<>();
	/**
	 * Tallest photo height in dp among processed entries, with 240 reserved for each loading or
	 * failed slot. Volatile because download callbacks update it outside the thread that runs
	 * createPageData.
	 */
	private volatile int photoMaxHeight = 0;
	/**
	 * True when every listed photo was already cached at makePhotoList time. addPhotoList
	 * regenerates and reloads the page only when this started false, then sets it to true.
	 */
	private volatile boolean mPhotoDownloadCompleted = false;

	/**
	 * Called when the activity becomes visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The client is built only for stamp-rally spots on devices with working Play Services,
		// and a new one is built on every onStart; onConnected then starts location updates.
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
		// Updates are removed only while connected, since requestLocationUpdates is only issued in
		// onConnected; the client is disconnected in any case so it does not stay active while the
		// screen is hidden.
		if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
			if(mGoogleApiClient != null) {
				if(mGoogleApiClient.isConnected()) {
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
			// WebView.onPause only exists from API 11, hence the version check.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
				mWebViewerFragment.getWebView().onPause();
			}
		}
		
		// Dismissing here keeps the download dialog from staying attached to a paused window;
		// clearing the field also makes the pending download callback skip playback.
		if( mProgressDialog != null) {
			if(mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}
	
	/**
	 * Handles three returns: the Play Services resolution, the Facebook login or confirmation
	 * viewer, and the Twitter login screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// RESULT_OK from the resolution screen means the connection problem may be solved, so the
		// same client is connected again.
		if(requestCode == RESOLVE_CONNECTION_REQUEST_CODE && resultCode == RESULT_OK) {
			//  Play Services との接続試行を再開
			mGoogleApiClient.connect();
		} else if((requestCode == Const.ACTIVITY_REQUESTCODE_FACEBOOK_LOGIN && resultCode == Const.ACTIVITY_RESULTCODE_FACEBOOK_LOGIN_SUCCESS) || (requestCode == Const.ACTIVITY_REQUESTCODE_FACEBOOK_CONFIRM && resultCode == Const.ACTIVITY_RESULTCODE_FACEBOOK_CONFIRM_SUCCESS)) {
				
			// After a Facebook login or confirmation in WebViewerActivity the already generated
			// detail file is loaded again so the embedded plugins render in their new state; the
			// file itself is not rewritten.
			String pageURL = "file://" + mEnv.getHtmlDetailFilePath();
			mWebViewContent.loadUrl(pageURL);
		} else if(requestCode == Const.ACTIVITY_REQUESTCODE_TWITTER_LOGIN) {
			
			// A successful Twitter login continues the pending search in mTwitterHashTag; any
			// other result, including a cancelled login, replaces mTwitter with a fresh instance.
			if(mTwitter != null && resultCode == Const.ACTIVITY_RESULTCODE_TWITTER_LOGIN_SUCCESS){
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
	
	/**
	 * Reads the intent, resolves the title for the search type, and starts the asynchronous page
	 * build through loadContents.
	 */
	@Override
	protected void setupView() {
		super.setupView();

		// The layout must exist before loadContents, because its tasks later look up the WebView,
		// buttons and containers in it.
		setContentView(R.layout.activity_contentsdetail);
		
		mChooser = new PopupChooser(this);
		
		// 環境設定読込
		mEnv = new AppEnvironment(this);
	
		// Twitter関連
		mTwitter = TwitterCreator.createTwitter(this);
	
		// A fresh JSON object, so the data getters start from an empty page model.
		mPageData = new JSONObject();
	
		DEBUG_FLAG = false;
		isExistDBData = false;
		mHandler = new Handler();
	
		// Intentから値セット
		final Intent intent = getIntent();
		// Extras: item id, search type (1 if absent), an optional model course id used only for
		// logging, and the free-text search value that is copied into the page data.
		mItemId = intent.getStringExtra("extraContentsItemId");
		mSearchType = intent.getIntExtra("extraContentsSearchType", 1);
		mModelCourseId = intent.getStringExtra("extraModelCourseID");
		mSearchText = intent.getStringExtra("extraContentsSearchText");
		// 四季データ情報取得
		if (mSearchType == 6) {
			// Types 6, 3 and 5 take their data from the intent rather than the database; a failed
			// JSON parse for type 5 leaves mFreeWiFiData null.
			mSeasonsSpotData = (SpotDetailData) intent.getSerializableExtra("extraSeasonsInfoList");
		} else if (mSearchType == 3) {
			mGurunaviData = (GurunaviDetailData)intent.getSerializableExtra("extraGurunaviList");
		} else if (mSearchType == 5) {
			try {
				mFreeWiFiData = new JSONObject( intent.getStringExtra("extraFreeWiFiPassportList") );
			} catch (JSONException e) {
				Log.e("ContentsDetail", "Free WiFi intent extra data fail to get.", e);
			}
		}
	
		// Types 6 and 3 finish the activity when their intent object is missing, since every later
		// step reads from it. Type 2 and any unknown type take the title from the tour table.
		try {
			// タイトル設定
			if (mSearchType == 1) {
				mSpotTitle = getSpotDataTitle(mItemId);
			
			} else if (mSearchType == 6) {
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
		
		// Reached only when the type's data was present; the page itself is built asynchronously
		// from here.
		loadContents();
	}

	/**
	 * 縮尺の調整
	 */

	@Override
	public void adjustViewScale(View view) {

		// The error dialog container is marked non-scalable before the base class scales the rest
		// of the tree, so the dialog keeps its own size.
		ViewGroup viewErrorDialogContainer = (ViewGroup) findViewById(R.id.viewErrorDialogContainer);
		ViewScaleUtil.getInstance(this).setViewChildScalableFalse(
				viewErrorDialogContainer);

		super.adjustViewScale(view);
	}

	/**
	 * コンテンツを読み込み
	 */
	private void loadContents() {

		// Both flags are cleared first because the reload button calls this method again on the
		// same activity.
		isHybrid = false;
		mFastLoaded = false;
		// 1: スポット, 2: ツアー
		if ( 1==mSearchType || 2==mSearchType ) {
	
			// The hybrid path applies only to spots and tours with the feature flag on; it reads
			// subcolumn5, which holds the hybrid page URL for the item.
			if (getResources().getBoolean(R.bool.app_function_contents_detail_hybrid)) {
				SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
				StringBuilder sb= new StringBuilder();
				if( 1==mSearchType ) {
					sb.append("SELECT subcolumn5,photo1,category2 FROM spot ");
				} else {
					sb.append("SELECT subcolumn5,photo1 FROM tour ");
				}
				sb.append("WHERE itemid=? ");
				String sql = sb.toString();
				// The item id is bound as a query argument rather than concatenated into the SQL.
				Cursor cr = db.rawQuery(sql, new String[] { String.valueOf(mItemId) });
				cr.moveToFirst();
				// With no matching row neither loader is started, so the screen keeps only the
				// layout set by setupView.
				if (cr.getCount() > 0) {
					String photo1path = cr.getString(1);
					if( 1==mSearchType ) {
						mCategory2 = cr.getString(2);
					}
					// Hybrid URL(subcolumn5)
					String url = cr.getString(0);
					// A non-blank URL starts ContentsLoader to check it. Meanwhile photo1 is
					// fetched into the local cache if it is missing, so the image is ready if the
					// hybrid page fails and the template page is shown instead.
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
						// A blank URL means the item has no hybrid page, so the template page is
						// built at once.
						mWebViewerFragment = null;
						new PhotoLoader().execute("");
					}
				}
				cr.close();
	
	
			} else {
				mWebViewerFragment = null;
				new PhotoLoader().execute("");
			}

			
			// Stamp-rally status is checked only for spots and tours; a period value of 1 marks
			// the rally as running, and that is what lets onStart build the location client.
			if(StampRally.isStampRallySpot(mEnv, mItemId)) {
				if( 1 == StampRally.getStampRallyPeriod(mEnv, mItemId) ) {	// 1なら期間中
					isStampRally = true;
				}
			}
	
		} else {
			// Types other than 1 and 2 always use the template page.
			mWebViewerFragment = null;
			new PhotoLoader().execute("");
		}
	
	}

    /**
     * Runs from PhotoLoader.onPostExecute or ContentsLoader.onPostExecute after createPageData,
     * because the visibility and enabled rules below read mPageData, mStreetViewInnerURLString and
     * mPDFViewURLString. A reload runs it again and re-binds the listeners on the same views.
     */
    protected void setupUIElements() {

        // レイアウトの初期化
        mWebViewContent =
                (TouchCallbackWebView) findViewById(R.id.contentsDetailWebView);
        mProgressWebView =
                (ProgressBar) findViewById(R.id.contentsDetailWebViewProgressBar);
        mDistanceTextView = (TextView) findViewById(R.id.contentsDetailDistance);

        // The template page needs JavaScript, for example for the height_list and height_slider
        // statements injected through __photoHeightListCss__.
        mWebViewContent.getSettings().setJavaScriptEnabled(true);
        mWebViewContent.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    String url) {
                // In hybrid mode the WebView loads links itself; otherwise
                // shouldOverrideUrlLoadingWebView decides, and it returns true for every URL, so
                // the template page never navigates on its own.
                return !isHybrid
                        ? shouldOverrideUrlLoadingWebView(view, url)
                        : false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The progress bar shown before loadUrl is hidden when any page finishes, then
                // onPageFinishedWebView updates the reload button and footprints.
                mProgressWebView.setVisibility(View.INVISIBLE);
                onPageFinishedWebView(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Like and unlike calls of the embedded Facebook plugin arrive here as resource
                // loads rather than navigations, so they can only be logged from this hook.
                if (url.contains("facebook.com/v2.0/plugins/like/connect") ||
                        url.contains("facebook.com/v2.0/plugins/like/disconnect")) {
                    HashMap<String, String> optionParamMap = getSpotInfoForLog();
                    AppLogger.getInstance(ContentsDetailActivity.this).log(getFunctionID(),
                            getScreenID(),
                            67,
                            1,
                            getDataType(),
                            getScreenID(),
                            null, optionParamMap);
                }
            }
        });

        mWebViewContent.setOnTouchEventCallback(new TouchCallbackWebView.OnTouchEventCallback() {
            @Override
            public void onTouchStateChanged(int state) {
                // Touching or scrolling the page closes the route chooser, so the popup does not
                // float over moving content.
                switch (state) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        if (mChooser.isShow()) {
                            mChooser.hide();
                        }
                        break;
                }
            }
        });

        mStampImageView = (ImageView) findViewById(R.id.contentDetailStampRallyImageView);
        mStampButton = (TintableImageButton) findViewById(R.id.contentsDetailImageButtonStampRally);
        // The stamp button starts disabled; onLocationChanged enables it once the device is within
        // 50 m of the spot, or DEBUG_FLAG enables it below for unstamped spots.
        mStampButton.setEnabled(false);
        mStampButton.setClickable(true);
        mStampButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonStampRally(v);
            }
        });

        // Rally controls are shown only when the item is a rally spot and its period value is 1.
        if (!StampRally.isStampRallySpot(mEnv, mItemId)
                || 1 != StampRally.getStampRallyPeriod(mEnv, mItemId)) {
            mDistanceTextView.setVisibility(View.GONE);
            mStampButton.setVisibility(View.GONE);
            mStampImageView.setVisibility(View.GONE);
        } else {
            mStampButton.setVisibility(View.VISIBLE);
            if (DEBUG_FLAG) {
                mDistanceTextView.setVisibility(View.VISIBLE);
            } else {
                mDistanceTextView.setVisibility(View.GONE);
            }
        }

        // An already stamped spot shows the stamp image and a selected, disabled button; otherwise
        // the button state waits for a location fix.
        if (0 != StampRally.getStampRallyStampedSpot(mEnv, mItemId)) {
            mStampButton.setSelected(true);
            mStampButton.setEnabled(false);
            mStampImageView.setVisibility(View.VISIBLE);
        } else {
            mStampButton.setSelected(false);
            if (DEBUG_FLAG) {
                mStampButton.setEnabled(true);
            }
            mStampImageView.setVisibility(View.GONE);
        }

        mButtonStreet = (TintableImageButton) findViewById(R.id.contentsDetailImageButtonStreetView);
        mButtonStreet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonStreetview(v);
            }
        });

        TintableImageButton buttonMap = (TintableImageButton) findViewById(R.id.contentsDetailImageButtonMap);
        buttonMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonMap(v);
            }
        });

        TintableImageButton buttonMapGoogle = (TintableImageButton) findViewById(R.id.contentsDetailImageButtonMapGoogle);
        buttonMapGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonMapGoogle(v);
            }
        });

        TintableImageButton buttonContact = (TintableImageButton) findViewById(R.id.contentsDetailImageButtonContactPerson);
        buttonContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonContactPerson(v);
            }
        });

        TintableImageButton buttonBookMark = (TintableImageButton) findViewById(R.id.contentsDetailImageButtonBookmark);
        buttonBookMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonBookMark(v);
            }
        });

        TintableImageButton buttonShare = (TintableImageButton) findViewById(R.id.contentsDetailImageButtonShare);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonShare(v);
            }
        });

        TintableImageButton buttonPDF = (TintableImageButton) findViewById(R.id.contentsDetailImageButtonPDF);
        buttonPDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonPDF(v);
            }
        });

        // コンテンツ再読み込みボタン
        mContentsReloadButton = (TintableImageButton) findViewById(R.id.contentsDetailImageButtonReload);
        // Reload clears this item's cached media and rebuilds the whole page through loadContents,
        // so the deleted files are downloaded again.
        mContentsReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgressWebView.setVisibility(View.VISIBLE);
                mContentsReloadButton.setEnabled(false);
                // キャッシュ削除処理
                try {
                    // For photo1 to photo5 each image file is deleted, then its parent directory;
                    // File.delete only removes an empty directory, so a folder still holding other
                    // files stays. photo1 also loses its thumbnail.
                    for (int i = 1; i < 6; i++) {
                        // コンテンツ画像
                        String imagename = mPageData.getString(String.format("photo%d", i));
                        if (imagename.length() > 0) {
                            File f = new File(mEnv.getImageFilePath(imagename));
                            f.delete();
                            f.getParentFile().delete();
                            if (i == 1) {
                                //サムネイル画像
                                File thum = new File(mEnv.getThumbnailFilePath(imagename));
                                thum.delete();
                                thum.getParentFile().delete();
                            }
                        }
                    }
                    // コンテンツ動画
                    String videoname =
                            mPageData.getString("videoname");
                    if (videoname.length() > 0) {
                        File f = new File(mEnv.getVideoFilePath(videoname));
                        f.delete();
                        f.getParentFile().delete();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loadContents();
            }
        });
        // Kept disabled until onPageFinishedWebView enables it for non-expired data, so a reload
        // cannot start while the first page is still loading.
        mContentsReloadButton.setEnabled(false);

        // ingressボタン
        mIngressButton = (Button) findViewById(R.id.contentsDetailIngress);
        // Display mode 1 shows the button when the "ingress" preference is "1"; mode 2 shows it
        // when the page data carries a restriction id; tours never show it.
        int ingress_display = getResources().getInteger(R.integer.contents_ingress_display);
        boolean visibleIngress = false;
        // 設定による表示非表示切替
        if (ingress_display == 1 && "1".equals(getPrefs().getString("ingress", null))) {
            visibleIngress = true;
        }
        // 入場制限対応。入場制限IDを持っているか否かで表示切替
        boolean visibleIngressRestrict = false;
        if (ingress_display == 2 && IngressManager.getInstance(this).isVisibleIngressRestrictFromJson(mPageData)) {
            visibleIngressRestrict = true;
        }
        /* ingressボタン表示の判断 */
        if ((visibleIngress || visibleIngressRestrict) && mSearchType != 2) {
            mIngressButton.setVisibility(View.VISIBLE);
            mIngressButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickButtonIngress(v);
                }
            });
        } else {
            mIngressButton.setVisibility(View.GONE);
        }

        /* ぶっくまーくボタン表示状態の判断 */
        if (getResources().getBoolean(R.bool.app_function_contents_detail_add_favorites)
                && getResources().getBoolean(R.bool.app_function_favorites)
                && mSearchType != 3
                && mSearchType != 5) {
            // Bookmarks need both feature flags and are not offered for types 3 and 5, whose data
            // does not come from the local tables.
            buttonBookMark.setVisibility(View.VISIBLE);
        } else {
            buttonBookMark.setVisibility(View.GONE);
        }

        if (getResources().getBoolean(R.bool.app_function_contents_detail_map_navi)) {
            buttonMap.setVisibility(View.VISIBLE);
        } else {
            buttonMap.setVisibility(View.GONE);
        }

        // Street view's final visibility is set further down by shouldDisplayStreetView, which
        // replaces what this flag decides.
        if (getResources().getBoolean(R.bool.app_function_contents_detail_map_streetview)) {
            mButtonStreet.setVisibility(View.VISIBLE);
        } else {
            mButtonStreet.setVisibility(View.GONE);
        }

        if (getResources().getBoolean(R.bool.app_function_contents_detail_google_map_navi)) {
            buttonMapGoogle.setVisibility(View.VISIBLE);
        } else {
            buttonMapGoogle.setVisibility(View.GONE);
        }

        // The contact button is never shown for types 3 and 6.
        if (getResources().getBoolean(R.bool.app_function_contents_detail_contact_center)
                && mSearchType != 3
                && mSearchType != 6) {
            buttonContact.setVisibility(View.VISIBLE);
        } else {
            buttonContact.setVisibility(View.GONE);
        }

        if (getResources().getBoolean(R.bool.app_function_contents_detail_share)) {
            buttonShare.setVisibility(View.VISIBLE);
        } else {
            buttonShare.setVisibility(View.GONE);
        }

        /* PDFボタン */
        if (getResources().getBoolean(R.bool.app_function_contents_detail_pdf) && mPDFViewURLString != null) {
            // The PDF URL is only extracted by getSpotData, so this button can appear for spots
            // only.
            buttonPDF.setVisibility(View.VISIBLE);
        } else {
            buttonPDF.setVisibility(View.GONE);
        }

        /* 上記以外の検索種別では マップボタン と 共有ボタンを消す */
        if (mSearchType != 1
                && mSearchType != 6
                && mSearchType != 3
                && mSearchType != 5) {
            // Type 2 and any unknown type lose both map buttons and sharing; only the listed types
            // are given the coordinate handling below.
            buttonMapGoogle.setVisibility(View.GONE);
            buttonMap.setVisibility(View.GONE);
            buttonShare.setVisibility(View.GONE);
        }

        /* ストリートビュー　 */
        mButtonStreet.setVisibility(shouldDisplayStreetView() ? View.VISIBLE : View.GONE);

        mContentsReloadButton.setVisibility(View.VISIBLE);
        mContentsReloadButton.setEnabled(false);

        // Google Play Services の使用可能チェック
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // An unavailable Play Services or the application-level block marks Google features
        // unusable for this screen.
        mIsGoogleBlocked = resultCode != ConnectionResult.SUCCESS
                || ((ApplicationShare) getApplicationContext()).isGoogleBlockedIndeed();

        // When Google is usable the panorama probe runs instead, and it can still disable the
        // street view button later.
        if (mIsGoogleBlocked) {
            mButtonStreet.setEnabled(false);
            // The internal map button is disabled only when routing is switched off for the
            // alternative map setup; otherwise it keeps working without Google.
            if (getResources().getBoolean(R.bool.app_function_disable_routing_for_osm)) {
                buttonMap.setEnabled(false);
            }
            buttonMapGoogle.setEnabled(false);
            // In display mode 2 the button opens a restriction page that does not depend on
            // Google, so it stays enabled.
            if (getResources().getInteger(R.integer.contents_ingress_display) != 2) {
                mIngressButton.setEnabled(false);
            }
        } else {
            // ストリートビューの利用可否を非同期でチェック
            evalCanShowStreetViewAsync(mButtonStreet);
        }

        // The expired flag comes from getSeasonsData; it disables every action that would act on
        // the outdated item.
        if (mPageData.has("expired")) {
            mButtonStreet.setEnabled(false);
            buttonMapGoogle.setEnabled(false);
            mIngressButton.setEnabled(false);
            mContentsReloadButton.setEnabled(false);
            buttonBookMark.setEnabled(false);
            buttonContact.setEnabled(false);
            buttonShare.setEnabled(false);
            if (getResources().getBoolean(R.bool.app_function_disable_routing_for_osm)) {
                buttonMap.setEnabled(false);
            }
        }
    }

    /** ストリートビューの利用可否を非同期で判断する。
     */
    private void evalCanShowStreetViewAsync(final ImageButton buttonStreet) {
        // The probe runs only for a visible, enabled button with no inner URL, since an inner URL
        // is shown through a web page instead of the Maps panorama API.
        if (buttonStreet.isEnabled()
                && buttonStreet.getVisibility() == View.VISIBLE
                && mStreetViewInnerURLString == null) {    // 内部URLの指定がある場合は、Google MapsのAPIを利用しない

            // A headless panorama fragment is added only to ask whether a panorama exists at the
            // spot; it is removed after the first answer or on failure.
            final SupportStreetViewPanoramaFragment pf = new SupportStreetViewPanoramaFragment();
            final FragmentManager fm = getSupportFragmentManager();

            fm.beginTransaction().add(pf, "streetview").commit();
            pf.getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
                @Override
                public void onStreetViewPanoramaReady(StreetViewPanorama spv) {

                    spv.setOnStreetViewPanoramaChangeListener(
                            new StreetViewPanorama.OnStreetViewPanoramaChangeListener() {

                                @Override
                                public void onStreetViewPanoramaChange(
                                        StreetViewPanoramaLocation location) {
                                    // A null location means no panorama near the coordinates, so
                                    // the button is disabled.
                                    if (location == null) {
                                        // ストリートビューが利用不可の場合
                                        buttonStreet.setEnabled(false);
                                    }
                                    // commitAllowingStateLoss is used because the answer may
                                    // arrive after the activity has saved its state.
                                    fm.beginTransaction().remove(pf)
                                            .commitAllowingStateLoss();
                                }
                            });

                    // Missing or non-numeric coordinates throw here; the fragment is then removed
                    // and the button keeps its state.
                    try {
                        double latitude = mPageData.getDouble("latitude");
                        double longitude = mPageData.getDouble("longitude");
                        LatLng currentLatLonPos = new LatLng(latitude, longitude);

                        spv.setPosition(currentLatLonPos);

                    } catch (Exception e) {
                        // 失敗時はフラグメントを破棄して終了する
                        fm.beginTransaction().remove(pf).commitAllowingStateLoss();
                    }
                }
            });
        }
    }

    private void showFujitsuSmartButtonOnNavigationBar() {
        // Posted through mHandler because getSpotData, its caller, may run on PhotoLoader's
        // background thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                TintableImageButton fujitsuSmartButton
                        = (TintableImageButton) findViewById(R.id.contentsDetailImageButtonFujitsuSmart);

                if (mFujitsuSmartUrl != null) {
                    fujitsuSmartButton.setVisibility(View.VISIBLE);

                    fujitsuSmartButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickButtonFujitsuSmart(v);
                        }
                    });
                } else {
                    fujitsuSmartButton.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     *  ストリートビューの表示可否を判断する。
     *  コンテンツIDと公開カテゴリを突き合わせて判断する。
     *
     * @return    true / false　ストリートビューの表示可否
     */
    private boolean shouldDisplayStreetView() {
        boolean result = false;
        // An inner street view URL always shows the button; otherwise the decision depends on the
        // search type.
        if (null != mStreetViewInnerURLString) {
            // 内部URLが存在する場合は表示させる
            result = true;
        }
        else {

            switch (mSearchType) {
                case 1: {
                    // Spots use the category_attribute of their child category; a missing, empty
                    // or non-numeric value leaves the result false.
                    HashMap<String, String> spotInfo = DatabaseUtil.getChildCategoryBySpotItemId(mEnv, mItemId);

                    if (0 < spotInfo.size()
                            && spotInfo.containsKey("category_attribute")
                            && null != spotInfo.get("category_attribute")
                            && !spotInfo.get("category_attribute").isEmpty()) {
                        try {
                            // Bit value 8 selects street view: an attribute of 9 gives 9 & 8 = 8
                            // and shows the button, while 5 gives 5 & 8 = 0 and hides it.
                            int category_attribute = Integer.valueOf(spotInfo.get("category_attribute"));
                            // ストリートビュー表示の属性ビット
                            result = (0 != (category_attribute & 8));
                        } catch (Exception e) {
                            // 変換失敗時は何もしない。
                        }
                    }
                    break;
                }
                case 3:
                case 5:
                case 6:
                    try {
                        SparseArray<String> allowTableMap = new SparseArray<>();
                        // Types 3, 6 and 5 read their switch from an asset JSON file; the key for
                        // the current type must hold exactly "1", and a missing key or unreadable
                        // file leaves the button hidden.
                        JSONObject loadedData = new JSONObject(AssetUtil.readAssetFile(this, "appDefinitions/api/streetView.json"));
                        if (null != loadedData) {
                            allowTableMap.put(3, loadedData.getString("gurunavi"));
                            allowTableMap.put(6, loadedData.getString("seasonsinfo"));
                            allowTableMap.put(5, loadedData.getString("freewifipassport"));
                        }

                        if (null != allowTableMap.get(mSearchType)
                                && allowTableMap.get(mSearchType).equals("1")) {
                            result = true;
                        }
                    } catch (Exception e) {
                        // 取り込み失敗時は何もしない
                    }
                    break;

                // Tours and unknown types show street view only when an inner URL was found.
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * 変数値を置き換えたHTMLファイルを作成する
     */
    private synchronized void createDetailFile() {
        // Synchronized because it runs both from PhotoLoader.onPostExecute and from download
        // callbacks through addPhotoList, and both write the same output file.
        try {
            // Iterating over a copy keeps the loop stable if another path puts entries into
            // hashReplace at the same time.
            HashMap<String, String> hash = new HashMap<>();
            hash.putAll(hashReplace);
            String srcFilePath = mEnv.getHtmlTemplateFilePath(
                    getResources().getString(R.string.app_function_contents_detail_format));
            String destFilePath = mEnv.getHtmlDetailFilePath();
            BufferedReader br = new BufferedReader(new FileReader(srcFilePath));
            BufferedWriter bw = new BufferedWriter(new FileWriter(destFilePath));
            String str;
            // Every key is replaced in every template line: with "__title__" mapped to "Museum"
            // the line "<h1>__title__</h1>" becomes "<h1>Museum</h1>". Keys with null values are
            // skipped, leaving their placeholder text in the output.
            while ((str = br.readLine()) != null) {
                for (String key : hash.keySet()) {
                    if (hash.get(key) != null) {
                        str = str.replace(key, hash.get(key));
                    }
                }
                bw.write(str);
                bw.newLine();
            }
            // A read or write failure is only logged, so the WebView then shows whatever the
            // destination file holds.
            bw.close();
            br.close();
        } catch (FileNotFoundException e) {
            LogEx.d(e.getMessage());
        } catch (IOException e) {
            LogEx.d(e.getMessage());
        }
    }

	/**
	 * Runs on PhotoLoader's background thread, or on the main thread from
	 * ContentsLoader.onPostExecute, and fills both mPageData and a new hashReplace for the
	 * template.
	 */
	private void createPageData() {

		try {
			hashReplace = new HashMap<String, String>();

			// 共通テキスト定義
			mPageData.put("title_summary", getResources().getString(R.string.detail_title_summary));
			// Section titles, item labels and button texts come from string resources, so the
			// template itself needs no localised text.
			mPageData.put("title_detail", getResources().getString(R.string.detail_title_detail));
			mPageData.put("title_contact", getResources().getString(R.string.detail_title_contact));

			mPageData.put("item_servicemenu", getResources().getString(R.string.detail_item_servicemenu));
			mPageData.put("item_note", getResources().getString(R.string.detail_item_note));
			mPageData.put("item_businesshour", getResources().getString(R.string.detail_item_businesshour));
			mPageData.put("item_access", getResources().getString(R.string.detail_item_access));
			mPageData.put("item_parking", getResources().getString(R.string.detail_item_parking));
			mPageData.put("item_card", getResources().getString(R.string.detail_item_card));
			mPageData.put("item_etc", getResources().getString(R.string.detail_item_etc));
			mPageData.put("item_companyname", getResources().getString(R.string.detail_item_companyname));
			mPageData.put("item_postcode", getResources().getString(R.string.detail_item_postcode));
			mPageData.put("item_address", getResources().getString(R.string.detail_item_address));
			mPageData.put("item_tel", getResources().getString(R.string.detail_item_tel));
			mPageData.put("item_mail", getResources().getString(R.string.detail_item_mail));
			mPageData.put("item_telreserve", getResources().getString(R.string.detail_item_telreserve));
			mPageData.put("item_urlreserve", getResources().getString(R.string.detail_item_urlreserve));
			mPageData.put("item_website", getResources().getString(R.string.detail_item_website));

			mPageData.put("button_address", getResources().getString(R.string.detail_button_address));
			mPageData.put("button_tel", getResources().getString(R.string.detail_button_tel));
			mPageData.put("button_mail", getResources().getString(R.string.detail_button_mail));
			mPageData.put("button_telreserve", getResources().getString(R.string.detail_button_telreserve));
			mPageData.put("button_urlreserve", getResources().getString(R.string.detail_button_urlreserve));

			HashMap<String, String> hashData = null;

			// The search type picks the getter; each one also writes its fields into mPageData and
			// returns null when its data is missing or invalid.
			if (mSearchType == 1) {

				hashData = getSpotData(mItemId);

			} else if (mSearchType == 6) {
				hashData = getSeasonsData(mItemId);
			} else if (mSearchType == 3) {
				hashData = getGurunaviData(mItemId);
			} else if (mSearchType == 5) {
				hashData = getFreeWiFiData(mItemId);
			} else {
				// その他はTourと同じ処理にする
				hashData = getTourData(mItemId);
			}

			// With a null map hashReplace stays empty, so createDetailFile copies the template
			// with its placeholders untouched and isExistDBData stays false.
			if (hashData != null) {

				isExistDBData = true;

				hashReplace.put("__locale__",
						getResources().getString(R.string.facebook_locale));
				hashReplace
						.put("__language__", getResources().getString(R.string.twitter_language));
				// When per-item Facebook URLs are off, every item shares the default SNS URL
				// instead of its own snsurl.
				if(!getResources().getBoolean(R.bool.app_function_contents_detail_snsurl_facebook)){
					hashData.put("snsurl", getResources().getString(R.string.sns_default_url));
				}
				hashReplace.put("__snsUrl__", hashData.get("snsurl"));

				if (hashData.get("snsurl") != null
						&& hashData.get("snsurl").length() != 0) {
					hashReplace.put("__facebookSnsVisibility__", "visible");
				} else {
					hashReplace.put("__facebookSnsVisibility__", "hidden");
				}

				// The tweet link and hashtag are URL-encoded because the template places them
				// inside link query strings.
				try {
					if (hashData.get("twitterSnsUrl") != null) {
						hashReplace.put(
								"__tweetUrlLink__",
								URLEncoder.encode(
										hashData.get("twitterSnsUrl"), "utf-8")); // twitter:リンクURL
					}
				} catch (UnsupportedEncodingException e) {
				}
				try {
					if (hashData.get("hashtag") != null) {
						hashReplace.put(
								"__hashtag__",
								URLEncoder.encode(hashData.get("hashtag"),
										"utf-8")); // twitter:ハッシュタグ
					}
				} catch (UnsupportedEncodingException e) {
				}
				hashReplace.put("__fbAppId__",
						getResources().getString(R.string.app_id));
				if (hashData.get("snsurl") != null) {
					try {
						hashReplace.put("__snsUrlEncoded__", URLEncoder.encode(hashData.get("snsurl"), "utf-8"));
					} catch (UnsupportedEncodingException e) {
					}
				}

				// makePhotoList must run first: it fills photoList and photoMaxHeight, from which
				// every photo placeholder below is computed.
				makePhotoList(hashData);

				
				hashReplace.put("__moviecontrol__",makeMovieControlStringIfNeeded());
				hashReplace.put("__photoareaheight__",makePhotoAreaHeightString());
				hashReplace.put("__maximageheight__",StringUtil.format("%d", photoMaxHeight));
				hashReplace.put("__photoimages__", makePhotoImageString());
				hashReplace.put("__photoimagecontrol__",makePhotoImageControlString());
				hashReplace.put("__photoHeightListCss__",makePhotoHeightListCssString());
				// スライダー無効時は画像表示部とスライダー間の隙間を消す
				hashReplace.put("__enableTouchSliderFrom__", hashData.size() == 0 ? "<!--" : "");
				hashReplace.put("__enableTouchSliderUntil__", hashData.size() == 0 ? "-->" : "");

				// Spots take the title from spotname; the other types from the title their getter
				// copied into mPageData.
				if (mSearchType == 1) {
					hashReplace.put("__title__",(String) mPageData.get("spotname"));
				} else {
					hashReplace.put("__title__", (String) mPageData.get("title"));
				}
				int titleBGColor = getResources().getColor(R.color.app_theme_color);
				// Only the low 24 bits are kept, dropping alpha: a colour of 0xFF1A2B3C becomes
				// "#1a2b3c".
				String titleBGColorStering = "#"+ String.format("%06x", 0xFFFFFF & titleBGColor);
				hashReplace.put("__titleBackgroundColor__",titleBGColorStering);
				
				// Types 3 and 5 and expired items hide the tweet block and the whole SNS row;
				// other items hide each service according to its feature flag.
				if(mSearchType == 3||mSearchType == 5||mPageData.has("expired")){
					hashReplace.put("<!-- __use_twitter_start__ -->", "<!--");
					hashReplace.put("<!-- __use_twitter_end__ -->", "-->");
					hashReplace.put("<!-- __display_sns_style__ -->" , " style=\"display: none;\"");
				} else {
					if(!getResources().getBoolean(R.bool.app_function_contents_detail_facebook)){
						hashReplace.put("<!-- __use_facebook_start__ -->","<!--");
						hashReplace.put("<!-- __use_facebook_end__ -->","-->");
					}
					if(!getResources().getBoolean(R.bool.app_function_contents_detail_twitter)){
						hashReplace.put("<!-- __use_twitter_start__ -->","<!--");
						hashReplace.put("<!-- __use_twitter_end__ -->","-->");						
					}
					// The SNS row stays visible when Facebook is enabled and the item has a
					// non-empty snsurl, or when Twitter is enabled.
					if((getResources().getBoolean(R.bool.app_function_contents_detail_facebook)&&hashData.get("snsurl") != null && hashData.get("snsurl").length() > 0)
							||getResources().getBoolean(R.bool.app_function_contents_detail_twitter)){
						hashReplace.put("<!-- __display_sns_style__ -->" , "");
					}
					else {
						hashReplace.put("<!-- __display_sns_style__ -->" , " style=\"display: none;\"");
					}
				}
				
				// If category name is exist, set to replace parameter.
				String category_name1 = "";
				// Missing or blank category names become empty strings, so the placeholders never
				// show their raw key.
				if (mPageData.get("category1") != null && mPageData.get("category1").toString().trim().length() > 0) {
					category_name1 = (String) mPageData.get("category1");
					hashReplace.put("__category1_name__", category_name1);
				} else {
					hashReplace.put("__category1_name__", "");
				}
				
				String category_name2 = "";
				if (mPageData.get("category2") != null && mPageData.get("category2").toString().trim().length() > 0) {
					category_name2 = (String) mPageData.get("category2");
					hashReplace.put("__category2_name__", category_name2);
				} else {
					hashReplace.put("__category2_name__", "");
				}
				
				String disableDisplayCategoryOnSummary = "";
				if (!getResources().getBoolean(R.bool.app_function_contents_detail_category)) {
					// With the category feature off the marker becomes "// ", which starts a
					// JavaScript line comment where the template puts the marker.
					disableDisplayCategoryOnSummary = "// ";
				}
				hashReplace.put("<!-- disableDisplayCategoryOnSummary -->", disableDisplayCategoryOnSummary);
				
				// relatedSites is written just before mPageData is serialised, so the page script
				// finds it in __data__.
				mPageData.put("relatedSites", hasRelatedSites());
				
				// __data__ is a snapshot taken here; addPhotoList later refreshes only the photo
				// placeholders, not this JSON.
				hashReplace.put("__data__", mPageData.toString());
				String backgroundcolor_str = getBackgroundColor();
				hashReplace.put("__backgroundcolor__", backgroundcolor_str);
				String cssfilename_str = getCSSFileName();
				// For coupon tours the value closes an HTML comment, adds an extra stylesheet link
				// and reopens the comment, so its effect depends on where the template puts
				// __cssfilename__.
				if(mPageData.optBoolean("sbgiftcoupon")){
					cssfilename_str="--><link rel='stylesheet' type='text/css' href='../css/sbgiftcoupon.css' /><!--";
				}
				hashReplace.put("__cssfilename__", cssfilename_str);
			}
		} catch (JSONException e) {
			LogEx.d(e.getMessage());
		}
	}
	
	private boolean hasRelatedSites() throws JSONException{
		// A related site counts only when both its URL and its label are non-empty; site2 set with
		// label2 empty and no other pairs gives false.
		return (hasPageDataValue("site1") && hasPageDataValue("label1")) ||
				(hasPageDataValue("site2") && hasPageDataValue("label2")) ||
				(hasPageDataValue("site3") && hasPageDataValue("label3"));
	}
	
	private boolean hasPageDataValue(String column) throws JSONException {
		return mPageData.has(column) && mPageData.getString(column) != null && !mPageData.getString(column).isEmpty();
	}
	
	/**
	 * Preference value 1 selects the female colour; 0, unset or any other value keeps the male
	 * colour. The result is formatted as #rrggbb like the title colour.
	 */
	private String getBackgroundColor(){
		// 男性
		int backgroundColor = getResources().getColor(R.color.contents_detail_background_color_male);
		// 女性
		if(getPrefs().getInt("keyUserSettingSex", 0)==1){
			backgroundColor = getResources().getColor(R.color.contents_detail_background_color_female);
		}
		return "#"+ String.format("%06x", 0xFFFFFF & backgroundColor);
	}

	private String getCSSFileName(){
		// デフォルト
		String cssfilename_str = "bootstrap-1.1.0.css";

		// 年齢別CSS
		int age = getPrefs().getInt("keyUserSettingAge", -1);
		// Age preference values 0–1, 2–3 and 4–5 select one of three stylesheets; -1 when unset,
		// and any other value, keeps the default bootstrap file.
		switch (age) {
		case 0:
		case 1:
			cssfilename_str = "age_0.css";
			break;

		case 2:
		case 3:
			cssfilename_str = "age_2.css";
			break;

		case 4:
		case 5:
			cssfilename_str = "age_5.css";
			break;

		default:
			break;
		}
		return cssfilename_str;
	}

	/**
	 * 画像の存在有無に応じて、画像をダウンロードする機能
	 * 
	 * @param hashData
	 *            写真URL情報(hashData.get("photo1") ...)
	 */
	private void makePhotoList(HashMap<String, String> hashData) {
		// Starts true and drops to false if any listed photo is missing locally; addPhotoList uses
		// that to decide whether to rewrite the page once all downloads end.
		mPhotoDownloadCompleted = true;

		// photo1～photo5をループ
		for (int i = 1; i <= 5; i++) {
			// Photo○のURLがあるかチェック
			String photoName = StringUtil.format("photo%d", i);
			String urlString = hashData.get(photoName);
			if (urlString != null && urlString.length() != 0) {
				// 写真ファイルのパス
				String filePath = mEnv.getImageFilePath(urlString);
				// Every non-empty photo column gets an "empty" entry first, so the second loop and
				// the pending count see all photos before any download can finish.
				photoList.put(filePath, new photoListItem("empty", urlString));
				File f = new File(filePath);
				if (!f.exists()) {
					mPhotoDownloadCompleted = false;
				}
			}
		}
		for (final Map.Entry<String, photoListItem> entries : photoList
				.entrySet()) {
			final String filePath = entries.getKey();
			LogEx.d(filePath);
			File f = new File(filePath);
			// A cached file is sized immediately; a missing one starts a download and is marked
			// NowLoading, which reserves a 240 dp slot until the callback sizes it or marks it
			// failed.
			if (f.exists()) {
				addPhotoList(filePath, true, false);
				LogEx.d("cache hit");
			} else {
				AsyncDownloadItem util = new AsyncDownloadItem(this, f);
				util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
					public void downloaded(boolean isResult) {
						super.downloaded(isResult);
						photoMaxHeight = 0; // photoMaxHeightを初期化
						addPhotoList(filePath, true, !isResult);
						LogEx.d("Download Finished");
					}
				});
				util.executeEx(entries.getValue().getResourceUrl());
				addPhotoList(filePath, false, false);
				LogEx.d(entries.getValue().getResourceUrl());
			}
		}
	}

	/**
	 * photo情報用TouchSliderタグを出力する HTMLのreplaceに使う文字列を作成する
	 * 
	 * @return 作成した文字列
	 */
	private String makePhotoImageString() {

		// Builds one div per photo for the slider; "empty" entries produce nothing.
		String photoImageString = "";
		for (Map.Entry<String, photoListItem> list : photoList.entrySet()) {
			String type = list.getValue().mResourceUrl;
			String filePath = mEnv.getImageFilePath(type);

			if ("DownloadError".equals(list.getValue().getOrientation())) {
				
				if (mSearchType == 5) {
					int screenWidth = WindowSizeUtil.getWindowDPWidth(this);
					// Placeholder images are 320 dp wide and centred: a 360 dp window gives (360 -
					// 320) / 2 = 20 px of margin on each side.
					int sideMargin  = (screenWidth - 320) /2;
					photoImageString = photoImageString
							+ StringUtil.format(
									"<div style=\"margin:%dpx %dpx %dpx %dpx\">\n"
											+ "<img src=\"../images/free_wifi_large.jpg\" class=\"empty\"/>\n"
											+ "</div>\n", 0,
											sideMargin,   // right
									0,
									sideMargin);   // left
				} else {
					// ダウンロードエラー時
					int screenWidth = WindowSizeUtil.getWindowDPWidth(this);
					int sideMargin = (screenWidth - 320) /2;
					photoImageString = photoImageString
							+ StringUtil.format(
									"<div style=\"margin:%dpx %dpx %dpx %dpx\">\n"
											+ "<img src=\"../images/notdownload.png\" class=\"empty\"/>\n"
											+ "</div>\n", 0,
											sideMargin,   // right
									0,
									sideMargin); // left
				}
			} else if ("NowLoading".equals(list.getValue().getOrientation())) {
				// ロード中の時
				int screenWidth = WindowSizeUtil.getWindowDPWidth(this);
				int sideMargin  = (screenWidth - 320) /2;
				photoImageString = photoImageString
						+ StringUtil.format(
								"<div style=\"margin:%dpx %dpx %dpx %dpx\">\n"
										+ "<img src=\"../images/loading.png\" class=\"empty\"/>\n"
										+ "</div>\n", 0,
										sideMargin,   // right
								0,
								sideMargin); // left
			} else if ("empty".equals(list.getValue().getOrientation())) {
				// 未設定時は出力しない
			} else {
				// Loaded photos fill the window width with zero margins; the timestamp query makes
				// the WebView read the file again after a reload instead of its cached copy.
				photoImageString = photoImageString
						+ StringUtil
								.format("<div style=\"margin:%dpx %dpx %dpx %dpx\">\n"
										+ "<img src=\"file://%s?%s\" width=\"%d\" height=\"%d\" class=\"%s\"/>\n"
										+ "</div>\n", 0, list.getValue()
										.getRightMargin(), 0, list.getValue()
										.getLeftMargin(), filePath,
										System.currentTimeMillis(), list
												.getValue().getImageWidth(),
										list.getValue().getImageHeight(),
										list.getValue().getOrientation());

			}

		}
		LogEx.d(photoImageString);

		return photoImageString;
	}

	/**
	 * 写真の高さリストを設定するスクリプトを作成する HTMLのreplaceに使う文字列を作成する
	 * 
	 * @return 作成した文字列
	 */
	private String makePhotoHeightListCssString() {

		String photoHeightListCssString = "";

		int contentHeight;
		// empty以外の写真枚数を取得
		int photoCount = photoList.size();
		for (photoListItem item : photoList.values()) {
			if ("empty".equals(item.getOrientation())) {
				photoCount--;
			}
		}

		// Two or more real photos add 60 to each slider height to leave room for the nav dots; one
		// or none add 10. Photos 270 and 180 dp tall give height_list 270, 180 and height_slider
		// 330, 240.
		if (1 < photoCount) { // 写真2枚以上のとき
			contentHeight = 60;
		} else {// 写真1枚以下のとき
			contentHeight = 10;
		}

		for (Map.Entry<String, photoListItem> list : photoList.entrySet()) {

			// A failed type 5 photo uses the 320 dp placeholder image, so its slot is 320 tall
			// instead of the 240 used for other placeholders.
			if ("DownloadError".equals(list.getValue().getOrientation()) && mSearchType == 5) {
				// Free Wi-Fiのダウンロードエラー時
				int photoHeight = 320;
			    photoHeightListCssString = photoHeightListCssString
				            + String.format("height_list.push(%d);%n", photoHeight);
			    photoHeightListCssString = photoHeightListCssString
				            + String.format("height_slider.push(%d);%n", photoHeight + contentHeight);

			} else if ("DownloadError".equals(list.getValue()
					.getOrientation())
					|| "NowLoading".equals(list.getValue().getOrientation())) {
				int photoHeight = 240;
				photoHeightListCssString = photoHeightListCssString
						+ String.format("height_list.push(%d);%n", photoHeight);
				photoHeightListCssString = photoHeightListCssString
						+ String.format("height_slider.push(%d);%n", photoHeight
								+ contentHeight);
			} else if ("empty".equals(list.getValue().getOrientation())) {
				// 未設定時は出力しない
			} else {
				// ダウンロード正常時
				int photoHeight = list.getValue().getImageHeight();
				photoHeightListCssString = photoHeightListCssString
						+ String.format("height_list.push(%d);%n", photoHeight);
				photoHeightListCssString = photoHeightListCssString
						+ String.format("height_slider.push(%d);%n", photoHeight
								+ contentHeight);
			}
		}
		LogEx.d(photoHeightListCssString);

		return photoHeightListCssString;
	}

	private String makePhotoImageControlString() {
		// One nav dot per non-empty photo, the first marked current: three photos give one current
		// dot and two plain ones, while a single photo gives no dots at all.
		String photoImageControlString = "";

		// empty以外の写真枚数を取得
		int photoCount = photoList.size();
		for (photoListItem item : photoList.values()) {
			if ("empty".equals(item.getOrientation())) {
				photoCount--;
			}
		}

		if (1 < photoCount) { // 写真2枚以上のとき(1枚目はカレントなので出力)
			photoImageControlString = "<span class=\"touchslider-nav-item touchslider-nav-item-current\"></span>";
		}

		for (int i = 2; i <= photoCount; i++) {
			photoImageControlString += "<span class=\"touchslider-nav-item\"></span>";
		}

		return photoImageControlString;
	}

	/**
	 * Matches the slider padding: with no photos the area is photoMaxHeight + 10, otherwise + 60;
	 * a tallest photo of 270 dp gives "330".
	 */
	private String makePhotoAreaHeightString() {
		// photoAreaの高さ枠指定用
		// empty以外の写真枚数を取得
		int photoCount = photoList.size();
		for (photoListItem item : photoList.values()) {
			if ("empty".equals(item.getOrientation())) {
				photoCount--;
			}
		}

		String photoAreaHeightString = "";
		if (photoCount == 0) { // 写真枚数=0枚のとき
			photoAreaHeightString = StringUtil.format("%d", photoMaxHeight + 10);
		} else { // 写真枚数=1枚以上のとき
			photoAreaHeightString = StringUtil.format("%d", photoMaxHeight + 60);
		}

		return photoAreaHeightString;
	}

	private String makeMovieControlStringIfNeeded() {

		// The play button appears only when online and the item has a video name; a missing
		// videoname key is logged and an empty string returned.
		String movieControlString = "";
		// 端末がオンライン時のみ(動画ファイル情報がある場合)
		if (Connectivity.isOnline(this)) {
			try {
				// 動画ファイル再生ボタン制御
				if (mPageData.getString("videoname").length() > 0) {
					// The 54 px icon is centred over the photo area: a 360 dp window and
					// photoMaxHeight 240 give left 153 and top 93. Locale.US keeps the digits
					// ASCII in the CSS.
					int videoPlayerCenterX = WindowSizeUtil.getWindowDPWidth(this) / 2 - 27; // "-27"はアイコン幅を半分にした値
					int videoPlayerCenterY = photoMaxHeight / 2 - 27; // "-27"はアイコン高さを半分にした値
					movieControlString = String.format(
							Locale.US,
							"<a href=\"ogapp://video\" style=\"position: absolute; display: block;"
									+ " top: %dpx; left: %dpx;\" >\n"
									+ "<img src='../images/movie.png' />\n" + "</a>\n",
									videoPlayerCenterY,
									videoPlayerCenterX);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return movieControlString;
	}

	/**
	 * 写真リストにデータを追加する処理
	 * 
	 * @param filePath 写真ファイルのパス
	 */
	private void addPhotoList(final String filePath, boolean isDownLoad,
			boolean isError) {
		// 写真情報にデータを設定
		int w = WindowSizeUtil.getWindowDPWidth(this);
		// Only entries still "empty" or "NowLoading" change, so a photo already sized or failed is
		// not overwritten by a later call. The path must already be a key in photoList.
		if ("empty".equals(photoList.get(filePath).getOrientation())
				|| "NowLoading".equals(photoList.get(filePath).getOrientation())) {
			File f = new File(filePath);
			// A download was just started: the slot is marked NowLoading and 240 dp of height is
			// reserved.
			if (!isDownLoad) {
				photoListItem item = photoList.get(filePath);
				item.setOrientation("NowLoading");
				photoList.put(filePath, item);
				photoMaxHeight = Math.max(photoMaxHeight, 240);
			} else if (!isError && f.exists())// ダウンロード済みかチェック
			{
				// Only the bounds are decoded, so learning the size costs no bitmap memory.
				BitmapFactory.Options options = new BitmapFactory.Options();
				// デコードを行う前に、寸法だけをロードします。
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, options);

				// The height is scaled to the window width: an 800 x 600 image in a 360 dp window
				// gives 600 * 360 / 800 = 270.
				int h = options.outHeight;
				int width = options.outWidth;

				// 画面幅に合わせて高さを計算し直す
				int y = h * w / width;
				h = y;

				photoListItem item = photoList.get(filePath);
				int left = 0;
				int right = 0;
				int width_new = w;

				item.setOrientation("landscape");
				item.setLeftMargin(left);
				item.setRightMargin(right);
				item.setImageHeight(h);
				item.setImageWidth(width_new);
				photoList.put(filePath, item);
				photoMaxHeight = Math.max(h, photoMaxHeight);

			} else {
				// A failed download, or a file still missing after the callback, becomes
				// DownloadError with a 240 dp slot.
				photoListItem item = photoList.get(filePath);
				item.setOrientation("DownloadError");
				// ダウンロードエラー
				mPhotoDownLoaderr = true;
				photoList.put(filePath, item);
				photoMaxHeight = Math.max(photoMaxHeight, 240);
			}
			// 未ロードの写真枚数を数える
			int s = 0;
			// Counts photos still waiting; once none remain the page can be finalised.
			for (photoListItem item : photoList.values()) {
				if ("empty".equals(item.getOrientation())
						|| "NowLoading".equals(item.getOrientation())) {
					s++;
				}
			}
			// 全部ロードされた場合
			if (s == 0) {
				LogEx.d("Download Completed");
				// Only when some photo was missing at makePhotoList time are the photo
				// placeholders rebuilt and the file rewritten; a page already loaded is stopped
				// and reloaded so it shows the final images.
				if (!mPhotoDownloadCompleted) {
					hashReplace.put("__moviecontrol__", makeMovieControlStringIfNeeded());
					hashReplace.put("__photoareaheight__", makePhotoAreaHeightString());
					hashReplace.put("__maximageheight__", StringUtil.format("%d", photoMaxHeight));
					hashReplace.put("__photoimages__", makePhotoImageString());
					hashReplace.put("__photoimagecontrol__", makePhotoImageControlString());
					hashReplace.put("__photoHeightListCss__", makePhotoHeightListCssString());
					createDetailFile();
					if (mFastLoaded) {
						mWebViewContent.stopLoading();
						mWebViewContent.reload();
					}
				}
				mPhotoDownloadCompleted = true;
			}
		}
	}
	
	/*
	 * スポットのタイトルをDBから取得する
	 */
	private String getSpotDataTitle(String itemid) throws JSONException {
		// Returns null when no row matches the id.
		String title = null;

		// itemidはバインド引数で渡す
		String queryStr = "SELECT spotname FROM spot "
				+ "WHERE itemid=? ";
		Cursor cr = DatabaseUtil.getDataBase(mEnv).rawQuery(queryStr, new String[] { String.valueOf(itemid) });
		if (cr.moveToFirst()) {
			title = cr.getString(0);
		}
		cr.close();

		return title;
	}

	private HashMap<String, String> getSpotData(String itemid)
			throws JSONException {

		HashMap<String, String> spotHash = new HashMap<String, String>();

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM spot ");
		sb.append("WHERE itemid=? ");

		String sql = sb.toString();
		
		SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
		Cursor cr = db.rawQuery(sql, new String[] { String.valueOf(itemid) });
		// No matching row returns null, which makes createPageData skip all replacements.
		if (cr.getCount() == 0) {
			spotHash = null;
			return spotHash;
		}

		boolean isRecordExists = cr.moveToFirst();
		if (isRecordExists) {
			for (int i = 0; i < cr.getColumnCount(); i++) {
				String key = cr.getColumnName(i);
				String val = cr.getString(i);
				// SQL nulls become empty strings, so later length() checks on these columns need
				// no null test.
				if (val == null || val.length() <= 0) {
					val = "";
				}


				// Coordinates are re-read as doubles so their text is a Java decimal such as
				// "35.0".
				if (key.equals("latitude") || key.equals("longitude")) {
					double latlng = cr.getDouble(i);
					val = Double.toString(latlng);
				}


				val = replaceNewBR(key, val);
				spotHash.put(key, val);

				if (!key.startsWith("label") && !key.startsWith("site")) {

					mPageData.put(key, val);
				}
			}
			// The page shows the local copy of photo1, with a timestamp query so a reload bypasses
			// the WebView cache.
			String imageUrl = "file://" + mEnv.getImageFilePath(spotHash.get("photo1"));
			imageUrl += "?" + System.currentTimeMillis();
			mPageData.put("photo", imageUrl);
			mPageData.put("photoLinkMessage", createPhotoLink(spotHash));
			createTagIconLink(spotHash.get("tagid"));


			mPageData.put("title", spotHash.get("spotname"));
			mSpotTitle = spotHash.get("spotname");

			mPageData.put("detail", spotHash.get("spotexplain"));

			{
				StringBuffer sbAddress = new StringBuffer();
				// For the JP language code the address runs from postal code down to building,
				// space separated; otherwise it runs from building up, comma separated, ending in
				// "JAPAN". Building "Hall", locality "Kyoto" and postal code "600-0000" give
				// "Hall, Kyoto, 600-0000, JAPAN".
				if (mEnv.getLangCode().equals("JP")) {
					if(spotHash.get("postalcode").length() > 0){
						sbAddress.append(spotHash.get("postalcode") + "<br/>");
					}
					if (spotHash.get("administrative_area_name").length() > 0)
						sbAddress
								.append(spotHash.get("administrative_area_name")
										+ " ");
					if (spotHash.get("sub_administrative_area_name").length() > 0)
						sbAddress
								.append(spotHash
										.get("sub_administrative_area_name")
										+ " ");
					if (spotHash.get("locality_name").length() > 0)
						sbAddress.append(spotHash.get("locality_name") + " ");
					if (spotHash.get("dependent_locality_name").length() > 0)
						sbAddress
								.append(spotHash.get("dependent_locality_name")
										+ " ");
					if (spotHash.get("thoroughfare_name").length() > 0)
						sbAddress
								.append(spotHash.get("thoroughfare_name") + " ");
					if (spotHash.get("building_name").length() > 0)
						sbAddress.append(spotHash.get("building_name") + " ");
				} else {
					//海外の場合追加情報をいれる
					if (spotHash.get("building_name").trim().length() > 0)
						sbAddress.append(spotHash.get("building_name") + ", ");
					if (spotHash.get("thoroughfare_name").trim().length() > 0)
						sbAddress
								.append(spotHash.get("thoroughfare_name") + ", ");
					if (spotHash.get("dependent_locality_name").trim().length() > 0)
						sbAddress
								.append(spotHash.get("dependent_locality_name")
										+ ", ");
					if (spotHash.get("locality_name").trim().length() > 0)
						sbAddress.append(spotHash.get("locality_name") + ", ");
					if (spotHash.get("sub_administrative_area_name").trim().length() > 0)
						sbAddress
								.append(spotHash
										.get("sub_administrative_area_name")
										+ ", ");
					if (spotHash.get("administrative_area_name").trim().length() > 0)
						sbAddress
								.append(spotHash.get("administrative_area_name")
										+ ", ");
					if (spotHash.get("postalcode").trim().length() > 0)
						sbAddress.append(spotHash.get("postalcode") + ", ");
					sbAddress.append("JAPAN");
				}

				mPageData.put("address", sbAddress.toString());
			}


			//SNSURLの追加
			spotHash.put("twitterSnsUrl", getResources().getString(R.string.sns_default_url));



			String hashTag = spotHash.get("hashtag");
			if (hashTag.length() == 0) {
				hashTag = getResources().getString(R.string.sns_default_hashtag);

			}
			spotHash.put("hashtag", hashTag.replace("#", ""));

			//ツイートリストURL
			String tweetUrl = "ogapp://tweetlist/"+hashTag;
			//ハッシュタグが指定されていない場合は、URL無効化
			if(hashTag.length()==0) {
				// Only reached when the default hashtag resource is itself empty; the tweet-list
				// link is then switched off.
				mPageData.put("tweetUrl", "");
			} else {
				mPageData.put("tweetUrl", tweetUrl);
			}



			// isExistsNotes is only ever set to "true"; its absence means the page has no notes
			// section.
			if(spotHash.get("businesshour").length() > 0 || spotHash.get("access").length() > 0 || spotHash.get("parking").length() > 0 || spotHash.get("cards").length() > 0 || spotHash.get("note").length() > 0){
				mPageData.put("isExistsNotes", "true");
			}

			mPageData.put("tweetMessage", getResources().getString(R.string.detail_item_tweetList));

			for (int i = 1; i <= 3; i++) {
				String siteKey = String.format("site%d", i);
				String labelKey = String.format("label%d", i);
				String siteValue = spotHash.get(siteKey);


				if (null != siteValue) {
					if (siteValue.startsWith("fujitsusmart://")) {
						mFujitsuSmartUrl = siteValue.substring("fujitsusmart://".length());
						showFujitsuSmartButtonOnNavigationBar();

					} else {
						mPageData.put(siteKey, siteValue);
						mPageData.put(labelKey, spotHash.get(labelKey));
					}
				}

			}


		} // if eof
		cr.close();

		//
		// カテゴリの取得
		//
		String catName1 = "";
		String catName2 = "";
		
		// 大カテゴリ
        String []reqColumns = {"name"};
        String select = "itemid = ?";
        
        // Category names come from spot_category by id; no match leaves an empty name.
        String []selectArg1 = {spotHash.get("category1")};
		Cursor crCat1 = db.query("spot_category",
						reqColumns, 
						select, 
						selectArg1, 
						null, 
						null, 
						null);
		if(crCat1.moveToFirst())
			catName1 = crCat1.getString(0);
		crCat1.close();
    	
		// 小カテゴリ
		String []selectArg2 = {spotHash.get("category2")};
		Cursor crCat2 = db.query("spot_category",
				reqColumns,
				select,
				selectArg2,
				null,
				null,
				null);
		if(crCat2.moveToFirst())
			catName2 = crCat2.getString(0);
		crCat2.close();

		mPageData.put("category1", catName1);
		mPageData.put("category2", catName2);

		
		//
		// CSS Content
		//
		mPageData.put("detail", spotHash.get("spotexplain"));
		mPageData.put("category_code1", spotHash.get("category1"));
		mPageData.put("category_code2", spotHash.get("category2"));

		mPageData.put("searchableType", mSearchType);
		mPageData.put("searchText", mSearchText);


		// Inner street view and PDF links are extracted after every site value is in mPageData,
		// and both kinds are removed from the related-site list.
		excludeStreetViewInnerURL(spotHash);
		excludePDFViewURL(spotHash);

		return spotHash;
	}


	/**
	 * スポット詳細画面から、ストリートビュー用URLを除去
	 * @param spotHash 　すぽっとデータ
	 */
	private void excludeStreetViewInnerURL(HashMap<String, String> spotHash) throws JSONException {

		// Missing site keys read as "", which never starts with the prefix.
		String[] relatedSiteURLs = new String[3]; // 関連サイト URL欄はSite1・Site2・Site3の3つ
		relatedSiteURLs[0] = mPageData.has("site1") ? mPageData.getString("site1") : "";
		relatedSiteURLs[1] = mPageData.has("site2") ? mPageData.getString("site2") : "";
		relatedSiteURLs[2] = mPageData.has("site3") ? mPageData.getString("site3") : "";

		String[] ss = {"site1", "site2", "site3"};

		String streetViewPrefix = "streetview://";

		// サイトURLがstreetviewで始まれば、内部URLを取得してサイト欄から除去する
		for (int i = 0; i < relatedSiteURLs.length; i++) {
			String siteURL = relatedSiteURLs[i];
			// streetview を含む場合
			if (null != siteURL && siteURL.startsWith(streetViewPrefix)) {
				if(this.mStreetViewInnerURLString == null){
					this.mStreetViewInnerURLString = siteURL.substring(streetViewPrefix.length());
				}
				mPageData.remove(ss[i]);
				spotHash.remove(ss[i]);
			}
		}
	}

	/**
	 * スポット詳細画面からPDFVIEW用のURLを除去
	 * @param spotHash 　すぽっとデータ
	 */
	private void excludePDFViewURL(HashMap<String, String> spotHash) throws JSONException {

		String[] relatedSiteURLs = new String[3]; // 関連サイト URL欄はSite1・Site2・Site3の3つ
		relatedSiteURLs[0] = mPageData.has("site1") ? mPageData.getString("site1") : "";
		relatedSiteURLs[1] = mPageData.has("site2") ? mPageData.getString("site2") : "";
		relatedSiteURLs[2] = mPageData.has("site3") ? mPageData.getString("site3") : "";

		String[] ss = {"site1", "site2", "site3"};

		String pdfViewPrefix = "pokemongo://";

		// サイトURLがpdfView用の接頭辞で始まれば、内部URLを取得してサイト欄から除去する
		for (int i = 0; i < relatedSiteURLs.length; i++) {
			String siteURL = relatedSiteURLs[i];
			// pdfView を含む場合
			if (null != siteURL && siteURL.startsWith(pdfViewPrefix)) {
				// Same rule as the street view links: the first match gives the URL and each match
				// is removed from both maps.
				if(this.mPDFViewURLString == null){
					this.mPDFViewURLString = siteURL.substring(pdfViewPrefix.length());
				}
				mPageData.remove(ss[i]);
				spotHash.remove(ss[i]);
			}
		}
	}

    private String getTourDataTitle(String itemid) throws JSONException { 

        String sql = "SELECT title FROM tour ";
		String s = "WHERE itemid=? ";
        sql += s;

        
        String res = null;
        
        SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
        
        Cursor cr = db.rawQuery(sql, new String[] { String.valueOf(itemid) });
        if (cr.moveToFirst()) {
        	res = cr.getString(0);
		} // if eof
        cr.close();

        return res;
    }
    
    
	private HashMap<String, String> getTourData(String itemid)
			throws JSONException {

		// Unlike getSpotData, every column including site and label goes into mPageData, and a
		// title column also updates mSpotTitle.
		HashMap<String, String> tourHash = new HashMap<String, String>();

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM tour ");
		sb.append("WHERE itemid=? ");

		String sql = sb.toString();
		
		SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
		Cursor cr = db.rawQuery(sql, new String[] { String.valueOf(itemid) });
		if (cr.getCount() == 0) {
			tourHash = null;
			return tourHash;
		}

		boolean isRecordExists = cr.moveToFirst();
		if (isRecordExists) {
			for (int i = 0; i < cr.getColumnCount(); i++) {
				String key = cr.getColumnName(i);
				String val = cr.getString(i);
				if (val == null || val.length() <= 0) {
					val = "";
				}
				val = replaceNewBR(key, val);
				tourHash.put(key, val);
				mPageData.put(key, val);



				if (key.equals("title")) {
					mSpotTitle = val;
				}
			}
			String imageUrl = "file://" + mEnv.getImageFilePath(tourHash.get("photo1"));
			imageUrl += "?" + System.currentTimeMillis();
			mPageData.put("photo", imageUrl);
			mPageData.put("photoLinkMessage", createPhotoLink(tourHash));
			createTagIconLink(tourHash.get("tagid"));

			mPageData.put("detail", tourHash.get("tourexplain"));

			tourHash.put("twitterSnsUrl", getResources().getString(R.string.sns_default_url));
			String hashTag = tourHash.get("hashtag");
			// The '#' is stripped only when the default hashtag is used; an item's own hashtag is
			// kept as stored.
			if (hashTag.length() == 0) {
				hashTag = getResources().getString(R.string.sns_default_hashtag);
                tourHash.put("hashtag", hashTag.replace("#", ""));

			}
			//ツイートリストURL
			String tweetUrl = "ogapp://tweetlist/"+hashTag;
			mPageData.put("tweetUrl", tweetUrl);

			//tourのnoteにデータがある場合
			if(tourHash.get("note").length() > 0){
				mPageData.put("isExistsNotes", "true");
			}

			mPageData.put("tweetMessage", getResources().getString(R.string.detail_item_tweetList));

		} // if eof
		cr.close();

		//
		// カテゴリの取得
		//
		String catName = "";
		
        String []reqColumns = {"name"};
        String select = "itemid = ?";
        
        // The tour's category name comes from tour_category; category1 is always the fixed
        // recommendation label.
        String []selectArg = {tourHash.get("category")};
		Cursor crCat = db.query("tour_category",
				reqColumns, 
				select, 
				selectArg, 
				null, 
				null, 
				null);
        if (crCat.moveToFirst()) {
        	catName = crCat.getString(0);
        }
        crCat.close();

        
		// checkCouponInnerURL runs after these puts, when all site columns are already in
		// mPageData.
		mPageData.put("category1", getResources().getString(R.string.recommendation));
		mPageData.put("category2", catName);

		// Couponの対策処理
		checkCouponInnerURL();
		
		return tourHash;
	}


	/**
	 * CouponInnerURLが登録されて居るかをチェック
	 */
	private void checkCouponInnerURL() throws JSONException {
		String[] relatedSiteURLs = new String[3]; // 関連サイト URL欄はSite1・Site2・Site3の3つ
		relatedSiteURLs[0] = mPageData.has("site1") ? mPageData.getString("site1") : "";
		relatedSiteURLs[1] = mPageData.has("site2") ? mPageData.getString("site2") : "";
		relatedSiteURLs[2] = mPageData.has("site3") ? mPageData.getString("site3") : "";

		String[] ss = {"site1", "site2", "site3"};

		boolean isCouponURL = false;
		String couponPrefix = "coupon";

		// サイトURLにクーポン用URLがあるかを判定する
		for (int i = 0; i < relatedSiteURLs.length; i++) {
			String siteURL = relatedSiteURLs[i];
			// couponで始まる場合
			if (null != siteURL && siteURL.startsWith(couponPrefix)) {
				isCouponURL = true;
			}
		}

		mPageData.put("sbgiftcoupon", isCouponURL);
		// For coupon tours the website label is blanked, and createPageData switches the
		// stylesheet through sbgiftcoupon.
		if (isCouponURL) {
			mPageData.put("item_website", "");
		}
	}

	/**
	 * SQLiteから取得した文字列の改行を<br/>に変換する処理
	 * 
	 * @param key
	 * @param value
	 * @return 改行をbrに変換した文字列
	 */
	private String replaceNewBR(String key, String value) {
		// Null or empty values are returned unchanged.
		String retValue = value;
		if (null != retValue && retValue.length() > 0) {
			// For multi-line text fields, line breaks become <br/>. For every other field, "\n"
			// becomes "&nbsp;" on the next line, and "\r" is removed from all fields. So "a\r\nb"
			// turns into "a\r<br/>b" and then "a<br/>b".
			if (key.equals("spotexplain") || key.equals("tourexplain") || key.equals("businesshour") || key.equals("access") || key.equals("servicemenu") || key.equals("note")) {
				retValue = value.replaceAll("\n", "<br/>");  //detailのところの改行処理
			}
			retValue = retValue.replaceAll("\n", "&nbsp;").replaceAll("\r", ""); //改行削除処理
		}

		return retValue;
	}

    private HashMap<String, String> getSeasonsData(String itemid) {

        HashMap<String, String> spotHash = new HashMap<String, String>();

        try {
            // A description equal to the not-opened resource string marks the item expired, which
            // later disables actions and removes it from footprints.
            if (mSeasonsSpotData.getSpotexplain()
                                .equals(getResources().getString(R.string.contents_detail_not_opened_information))) {
                spotHash.put("expired", "1");
                mPageData.put("expired", "1");
            }

            // Every field is written to both the page JSON and the returned map, so the page
            // script and the Java code see the same values; text shown on several lines passes
            // through replaceNewBR.
            mPageData.put("id", mSeasonsSpotData.getId());
            spotHash.put("id", mSeasonsSpotData.getId());
            mPageData.put("appid", mSeasonsSpotData.getAppid());
            spotHash.put("appid", mSeasonsSpotData.getAppid());
            mPageData.put("itemid", mSeasonsSpotData.getItemid());
            spotHash.put("itemid", mSeasonsSpotData.getItemid());
            mPageData.put("language", mSeasonsSpotData.getLanguage());
            spotHash.put("language", mSeasonsSpotData.getLanguage());
            mPageData.put("category1", SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoCategoryName());
            spotHash.put("category1", SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoCategoryName());
            mPageData.put("category2", SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoSubCategoryName(
                    mSeasonsSpotData.getCategory2()));
            spotHash.put("category2", SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoSubCategoryName(
                    mSeasonsSpotData.getCategory2()));
            mPageData.put("spotname", mSeasonsSpotData.getSpotname());
            spotHash.put("spotname", mSeasonsSpotData.getSpotname());
            mPageData.put("latitude", Double.toString(mSeasonsSpotData.getLatitude()));
            spotHash.put("latitude", Double.toString(mSeasonsSpotData.getLatitude()));
            mPageData.put("longitude", Double.toString(mSeasonsSpotData.getLongitude()));
            spotHash.put("longitude", Double.toString(mSeasonsSpotData.getLongitude()));
            mPageData.put("photo1", mSeasonsSpotData.getPhoto1());
            spotHash.put("photo1", mSeasonsSpotData.getPhoto1());
            mPageData.put("photo2", mSeasonsSpotData.getPhoto2());
            spotHash.put("photo2", mSeasonsSpotData.getPhoto2());
            mPageData.put("photo3", mSeasonsSpotData.getPhoto3());
            spotHash.put("photo3", mSeasonsSpotData.getPhoto3());
            mPageData.put("photo4", mSeasonsSpotData.getPhoto4());
            spotHash.put("photo4", mSeasonsSpotData.getPhoto4());
            mPageData.put("photo5", mSeasonsSpotData.getPhoto5());
            spotHash.put("photo5", mSeasonsSpotData.getPhoto5());
            mPageData.put("spotexplain", replaceNewBR("spotexplain", mSeasonsSpotData.getSpotexplain()));
            spotHash.put("spotexplain", replaceNewBR("spotexplain", mSeasonsSpotData.getSpotexplain()));
            mPageData.put("videoname", mSeasonsSpotData.getVideoname());
            spotHash.put("videoname", mSeasonsSpotData.getVideoname());
            mPageData.put("servicemenu", replaceNewBR("servicemenu", mSeasonsSpotData.getServicemenu()));
            spotHash.put("servicemenu", replaceNewBR("servicemenu", mSeasonsSpotData.getServicemenu()));
            mPageData.put("postalcode", mSeasonsSpotData.getPostalcode());
            spotHash.put("postalcode", mSeasonsSpotData.getPostalcode());
            mPageData.put("country_name", mSeasonsSpotData.getCountryName());
            spotHash.put("country_name", mSeasonsSpotData.getCountryName());
            mPageData.put("administrative_area_name", mSeasonsSpotData.getAdministrativeAreaName());
            spotHash.put("administrative_area_name", mSeasonsSpotData.getAdministrativeAreaName());
            mPageData.put("sub_administrative_area_name", mSeasonsSpotData.getSubAdministrativeAreaName());
            spotHash.put("sub_administrative_area_name", mSeasonsSpotData.getSubAdministrativeAreaName());
            mPageData.put("locality_name", mSeasonsSpotData.getLocalityName());
            spotHash.put("locality_name", mSeasonsSpotData.getLocalityName());
            mPageData.put("dependent_locality_name", mSeasonsSpotData.getDependentLocalityName());
            spotHash.put("dependent_locality_name", mSeasonsSpotData.getDependentLocalityName());
            mPageData.put("thoroughfare_name", mSeasonsSpotData.getThoroughfareName());
            spotHash.put("thoroughfare_name", mSeasonsSpotData.getThoroughfareName());
            mPageData.put("building_name", mSeasonsSpotData.getBuildingName());
            spotHash.put("building_name", mSeasonsSpotData.getBuildingName());
            mPageData.put("telno", mSeasonsSpotData.getTelno());
            spotHash.put("telno", mSeasonsSpotData.getTelno());
            mPageData.put("label1", mSeasonsSpotData.getLabel1());
            spotHash.put("label1", mSeasonsSpotData.getLabel1());
            mPageData.put("label2", mSeasonsSpotData.getLabel2());
            spotHash.put("label2", mSeasonsSpotData.getLabel2());
            mPageData.put("label3", mSeasonsSpotData.getLabel3());
            spotHash.put("label3", mSeasonsSpotData.getLabel3());
            mPageData.put("site1", mSeasonsSpotData.getSite1());
            spotHash.put("site1", mSeasonsSpotData.getSite1());
            mPageData.put("site2", mSeasonsSpotData.getSite2());
            spotHash.put("site2", mSeasonsSpotData.getSite2());
            mPageData.put("site3", mSeasonsSpotData.getSite3());
            spotHash.put("site3", mSeasonsSpotData.getSite3());
            mPageData.put("searchkeyword", mSeasonsSpotData.getSearchkeyword());
            spotHash.put("searchkeyword", mSeasonsSpotData.getSearchkeyword());
            mPageData.put("businesshour", replaceNewBR("businesshour", mSeasonsSpotData.getBusinesshour()));
            spotHash.put("businesshour", replaceNewBR("businesshour", mSeasonsSpotData.getBusinesshour()));
            mPageData.put("access", replaceNewBR("access", mSeasonsSpotData.getAccess()));
            spotHash.put("access", replaceNewBR("access", mSeasonsSpotData.getAccess()));
            mPageData.put("cards", mSeasonsSpotData.getCards());
            spotHash.put("cards", mSeasonsSpotData.getCards());
            mPageData.put("parking", mSeasonsSpotData.getParking());
            spotHash.put("parking", mSeasonsSpotData.getParking());
            mPageData.put("note", replaceNewBR("note", mSeasonsSpotData.getNote()));
            spotHash.put("note", replaceNewBR("note", mSeasonsSpotData.getNote()));
            mPageData.put("mailaddress", mSeasonsSpotData.getMailaddress());
            spotHash.put("mailaddress", mSeasonsSpotData.getMailaddress());
            mPageData.put("telreserve", mSeasonsSpotData.getTelreserve());
            spotHash.put("telreserve", mSeasonsSpotData.getTelreserve());
            mPageData.put("urlreserve", mSeasonsSpotData.getUrlreserve());
            spotHash.put("urlreserve", mSeasonsSpotData.getUrlreserve());
            mPageData.put("publishingbegin", mSeasonsSpotData.getPublishingbegin());
            spotHash.put("publishingbegin", mSeasonsSpotData.getPublishingbegin());
            mPageData.put("publishingcomplete", mSeasonsSpotData.getPublishingcomplete());
            spotHash.put("publishingcomplete", mSeasonsSpotData.getPublishingcomplete());
            mPageData.put("snsurl", mSeasonsSpotData.getSnsurl());
            spotHash.put("snsurl", mSeasonsSpotData.getSnsurl());
            mPageData.put("cssid", mSeasonsSpotData.getCssid());
            spotHash.put("cssid", mSeasonsSpotData.getCssid());
            mPageData.put("tagid", mSeasonsSpotData.getTagid());
            spotHash.put("tagid", mSeasonsSpotData.getTagid());
            mPageData.put("hashtag", mSeasonsSpotData.getHashtag());
            spotHash.put("hashtag", mSeasonsSpotData.getHashtag());
            mPageData.put("subcolumn5", mSeasonsSpotData.getSubcolumn5());
            spotHash.put("subcolumn5", mSeasonsSpotData.getSubcolumn5());
            mPageData.put("seqid", mSeasonsSpotData.getSeqid());
            spotHash.put("seqid", mSeasonsSpotData.getSeqid());
            mPageData.put("course", mSeasonsSpotData.getCourse());
            spotHash.put("course", mSeasonsSpotData.getCourse());
            mPageData.put("gpsnotice", mSeasonsSpotData.getGpsnotice());
            spotHash.put("gpsnotice", mSeasonsSpotData.getGpsnotice());
            mPageData.put("radius", mSeasonsSpotData.getRadius());
            spotHash.put("radius", mSeasonsSpotData.getRadius());
            mPageData.put("accuracy", mSeasonsSpotData.getAccuracy());
            spotHash.put("accuracy", mSeasonsSpotData.getAccuracy());
            mPageData.put("gpsmessage", mSeasonsSpotData.getGpsmessage());
            spotHash.put("gpsmessage", mSeasonsSpotData.getGpsmessage());
            mPageData.put("lastmodified", mSeasonsSpotData.getLastmodified());
            spotHash.put("lastmodified", mSeasonsSpotData.getLastmodified());
            // tags holds the spot name for this type.
            mPageData.put("tags", mSeasonsSpotData.getSpotname());
            spotHash.put("tags", mSeasonsSpotData.getSpotname());

            mPageData.put("photo",
                    "file://" + mEnv.getImageFilePath(spotHash.get("photo1")) + "?" + System.currentTimeMillis());

            mPageData.put("photoLinkMessage", createPhotoLink(spotHash));

            createTagIconLink(spotHash.get("tagid"));

            mPageData.put("title", spotHash.get("spotname"));
            mSpotTitle = spotHash.get("spotname");
            mPageData.put("detail", spotHash.get("spotexplain"));

            StringBuffer sbAddress = new StringBuffer();

            if (spotHash.get("postalcode") != null && spotHash.get("postalcode").length() > 0) {
                sbAddress.append(spotHash.get("postalcode"));
            }
            if (spotHash.get("administrative_area_name") != null
                    && spotHash.get("administrative_area_name").length() > 0) {
                sbAddress.append(spotHash.get("administrative_area_name") + " ");
            }
            if (spotHash.get("sub_administrative_area_name") != null
                    && spotHash.get("sub_administrative_area_name").length() > 0) {
                sbAddress.append(spotHash.get("sub_administrative_area_name") + " ");
            }
            if (spotHash.get("locality_name") != null && spotHash.get("locality_name").length() > 0) {
                sbAddress.append(spotHash.get("locality_name") + " ");
            }
            if (spotHash.get("dependent_locality_name") != null
                    && spotHash.get("dependent_locality_name").length() > 0) {
                sbAddress.append(spotHash.get("dependent_locality_name") + " ");
            }
            if (spotHash.get("thoroughfare_name") != null && spotHash.get("thoroughfare_name").length() > 0) {
                sbAddress.append(spotHash.get("thoroughfare_name") + " ");
            }
            if (spotHash.get("building_name") != null && spotHash.get("building_name").length() > 0) {
                sbAddress.append(spotHash.get("building_name") + " ");
            }
            mPageData.put("address", sbAddress.toString());

            // Twitter用のURLは空にする
            spotHash.put("twitterSnsUrl", "");

            // Twitter用のハッシュタグは空にする
            spotHash.put("hashtag", "");
            // Items of this type carry no tweet data: the URL, hashtag and tweet-list link are all
            // blank.
            mPageData.put("tweetUrl", "");

            if ((spotHash.get("businesshour") != null && spotHash.get("businesshour").length() > 0)
                    || (spotHash.get("access") != null && spotHash.get("access").length() > 0)
                    || (spotHash.get("parking") != null && spotHash.get("parking").length() > 0)
                    || (spotHash.get("cards") != null && spotHash.get("cards").length() > 0)
                    || (spotHash.get("note") != null && spotHash.get("note").length() > 0)) {
                mPageData.put("isExistsNotes", "true");
            }
            mPageData.put("tweetMessage", "");

            mPageData.put("searchableType", mSearchType);
            mPageData.put("searchText", mSearchText);

        } catch (JSONException e) {
            // Any JSON failure discards the partial map, so createPageData treats the item as
            // missing.
            e.printStackTrace();
            spotHash = null;
        }

        return spotHash;
    }

	private HashMap<String, String> getGurunaviData(String itemid) {
		HashMap<String, String> spotHash = new HashMap<String, String>();
		try {
			mPageData.put("id", mGurunaviData.getId());
			spotHash.put("id", mGurunaviData.getId());
			mPageData.put("appid", mGurunaviData.getAppid());
			spotHash.put("appid", mGurunaviData.getAppid());
			mPageData.put("itemid", mGurunaviData.getItemid());
			spotHash.put("itemid", mGurunaviData.getItemid());
			mPageData.put("language", mGurunaviData.getLanguage());
			spotHash.put("language", mGurunaviData.getLanguage());
			mPageData.put("category1", mGurunaviData.getCategory1());
			spotHash.put("category1", mGurunaviData.getCategory1());

			mPageData.put("category2", mGurunaviData.getCategory2());
			spotHash.put("category2", mGurunaviData.getCategory2());

			mPageData.put("spotname", mGurunaviData.getSpotname());
			spotHash.put("spotname", mGurunaviData.getSpotname());

			mPageData.put("latitude", Double.toString(mGurunaviData.getLatitude()));
			spotHash.put("latitude", Double.toString(mGurunaviData.getLatitude()));

			mPageData.put("longitude", Double.toString(mGurunaviData.getLongitude()));
			spotHash.put("longitude", Double.toString(mGurunaviData.getLongitude()));

			int endpoint = mGurunaviData.getPhoto1().indexOf("?");
			if (endpoint == -1) {
				mPageData.put("photo1", mGurunaviData.getPhoto1());
				spotHash.put("photo1", mGurunaviData.getPhoto1());
			} else {
				mPageData.put("photo1", mGurunaviData.getPhoto1().substring(0, endpoint));
				spotHash.put("photo1", mGurunaviData.getPhoto1().substring(0, endpoint));
			}

			mPageData.put("photo2", mGurunaviData.getPhoto2());
			spotHash.put("photo2", mGurunaviData.getPhoto2());

			mPageData.put("photo3", mGurunaviData.getPhoto3());
			spotHash.put("photo3", mGurunaviData.getPhoto3());

			mPageData.put("photo4", mGurunaviData.getPhoto4());
			spotHash.put("photo4", mGurunaviData.getPhoto4());

			mPageData.put("photo5", mGurunaviData.getPhoto5());
			spotHash.put("photo5", mGurunaviData.getPhoto5());

			mPageData.put("spotexplain", replaceNewBR("spotexplain", mGurunaviData.getSpotexplain()));
			spotHash.put("spotexplain", replaceNewBR("spotexplain", mGurunaviData.getSpotexplain()));

			mPageData.put("videoname", mGurunaviData.getVideoname());
			spotHash.put("videoname", mGurunaviData.getVideoname());

			mPageData.put("servicemenu", replaceNewBR("servicemenu", mGurunaviData.getServicemenu()));
			spotHash.put("servicemenu", replaceNewBR("servicemenu", mGurunaviData.getServicemenu()));

			mPageData.put("postalcode", mGurunaviData.getPostalcode());
			spotHash.put("postalcode", mGurunaviData.getPostalcode());

			mPageData.put("country_name", mGurunaviData.getCountry_name());
			spotHash.put("country_name", mGurunaviData.getCountry_name());

			mPageData.put("administrative_area_name", mGurunaviData.getAdministrative_area_name());
			spotHash.put("administrative_area_name", mGurunaviData.getAdministrative_area_name());

			mPageData.put("sub_administrative_area_name", mGurunaviData.getSub_administrative_area_name());
			spotHash.put("sub_administrative_area_name", mGurunaviData.getSub_administrative_area_name());

			mPageData.put("locality_name", mGurunaviData.getLocality_name());
			spotHash.put("locality_name", mGurunaviData.getLocality_name());

			mPageData.put("dependent_locality_name", mGurunaviData.getDependent_locality_name());
			spotHash.put("dependent_locality_name", mGurunaviData.getDependent_locality_name());

			mPageData.put("thoroughfare_name", mGurunaviData.getThoroughfare_name());
			spotHash.put("thoroughfare_name", mGurunaviData.getThoroughfare_name());

			mPageData.put("building_name", mGurunaviData.getBuilding_name());
			spotHash.put("building_name", mGurunaviData.getBuilding_name());

			mPageData.put("telno", mGurunaviData.getTelno());
			spotHash.put("telno", mGurunaviData.getTelno());

			mPageData.put("label1", mGurunaviData.getLabel1());
			spotHash.put("label1", mGurunaviData.getLabel1());

			mPageData.put("label2", mGurunaviData.getLabel2());
			spotHash.put("label2", mGurunaviData.getLabel2());

			mPageData.put("label3", mGurunaviData.getLabel3());
			spotHash.put("label3", mGurunaviData.getLabel3());

			mPageData.put("site1", mGurunaviData.getSite1());
			spotHash.put("site1", mGurunaviData.getSite1());

			mPageData.put("site2", mGurunaviData.getSite2());
			spotHash.put("site2", mGurunaviData.getSite2());

			mPageData.put("site3", mGurunaviData.getSite3());
			spotHash.put("site3", mGurunaviData.getSite3());

			mPageData.put("searchkeyword", mGurunaviData.getSearchkeyword());
			spotHash.put("searchkeyword", mGurunaviData.getSearchkeyword());

			mPageData.put("businesshour", replaceNewBR("businesshour", mGurunaviData.getBusinesshour()));
			spotHash.put("businesshour", replaceNewBR("businesshour", mGurunaviData.getBusinesshour()));

			mPageData.put("access", mGurunaviData.getAccess());
			spotHash.put("access", mGurunaviData.getAccess());

			mPageData.put("cards", mGurunaviData.getCards());
			spotHash.put("cards", mGurunaviData.getCards());

			mPageData.put("parking", mGurunaviData.getParking());
			spotHash.put("parking", mGurunaviData.getParking());

			mPageData.put("note", replaceNewBR("note", mGurunaviData.getNote()));
			spotHash.put("note", replaceNewBR("note", mGurunaviData.getNote()));

			mPageData.put("mailaddress", mGurunaviData.getMailaddress());
			spotHash.put("mailaddress", mGurunaviData.getMailaddress());

			mPageData.put("telreserve", mGurunaviData.getTelreserve());
			spotHash.put("telreserve", mGurunaviData.getTelreserve());

			mPageData.put("urlreserve", mGurunaviData.getUrlreserve());
			spotHash.put("urlreserve", mGurunaviData.getUrlreserve());

			mPageData.put("publishingbegin", mGurunaviData.getPublishingbegin());
			spotHash.put("publishingbegin", mGurunaviData.getPublishingbegin());

			mPageData.put("publishingcomplete", mGurunaviData.getPublishingcomplete());
			spotHash.put("publishingcomplete", mGurunaviData.getPublishingcomplete());

			mPageData.put("snsurl", mGurunaviData.getSnsurl());
			spotHash.put("snsurl", mGurunaviData.getSnsurl());

			mPageData.put("cssid", mGurunaviData.getCssid());
			spotHash.put("cssid", mGurunaviData.getCssid());

			mPageData.put("tagid", mGurunaviData.getTagid());
			spotHash.put("tagid", mGurunaviData.getTagid());

			mPageData.put("hashtag", mGurunaviData.getHashtag());
			spotHash.put("hashtag", mGurunaviData.getHashtag());

			mPageData.put("subcolumn5", mGurunaviData.getSubcolumn5());
			spotHash.put("subcolumn5", mGurunaviData.getSubcolumn5());

			mPageData.put("seqid", mGurunaviData.getSeqid());
			spotHash.put("seqid", mGurunaviData.getSeqid());

			mPageData.put("course", mGurunaviData.getCourse());
			spotHash.put("course", mGurunaviData.getCourse());

			mPageData.put("gpsnotice", mGurunaviData.getGpsnotice());
			spotHash.put("gpsnotice", mGurunaviData.getGpsnotice());

			mPageData.put("radius", mGurunaviData.getRadius());
			spotHash.put("radius", mGurunaviData.getRadius());

			mPageData.put("accuracy", mGurunaviData.getAccuracy());
			spotHash.put("accuracy", mGurunaviData.getAccuracy());

			mPageData.put("gpsmessage", mGurunaviData.getGpsmessage());
			spotHash.put("gpsmessage", mGurunaviData.getGpsmessage());

			mPageData.put("lastmodified", mGurunaviData.getLastmodified());
			spotHash.put("lastmodified", mGurunaviData.getLastmodified());

			mPageData.put("tags", mGurunaviData.getSpotname());
			spotHash.put("tags", mGurunaviData.getSpotname());

			mPageData.put("photo", "file://" + mEnv.getImageFilePath(spotHash.get("photo1")) + "?" + System.currentTimeMillis());

			mPageData.put("photoLinkMessage", createPhotoLink(spotHash));

			// A fixed tag value makes createTagIconLink show its single built-in credit icon
			// instead of a database lookup.
			createTagIconLink("gurunavi");

			/*****************[ディテイル画面用項目追加(詳細あり)   STR];******************/

			mPageData.put("title", spotHash.get("spotname"));
			mSpotTitle = spotHash.get("spotname");

			// category1 is overwritten with the fixed type label after the original value was
			// copied above.
			mPageData.put("category1",  getResources().getString(R.string.catname_gurunavi));

			mPageData.put("detail", spotHash.get("spotexplain"));

			StringBuffer sbAddress= new StringBuffer();
			if (spotHash.get("postalcode") != null
					&& spotHash.get("postalcode").length()> 0) {
				sbAddress.append(spotHash.get("postalcode"));
			}

			if (spotHash.get("administrative_area_name") != null
					&& spotHash.get("administrative_area_name").length() > 0) {
				sbAddress.append(spotHash.get("administrative_area_name")+" ");
			}
			if (spotHash.get("sub_administrative_area_name") != null
					&& spotHash.get("sub_administrative_area_name").length() > 0) {
				sbAddress.append(spotHash.get("sub_administrative_area_name")+" ");
			}
			if (spotHash.get("locality_name") != null
					&& spotHash.get("locality_name").length() > 0) {
				sbAddress.append(spotHash.get("locality_name")+" ");
			}
			if (spotHash.get("dependent_locality_name") != null
					&& spotHash.get("dependent_locality_name").length() > 0) {
				sbAddress.append(spotHash.get("dependent_locality_name")+" ");
			}
			if (spotHash.get("thoroughfare_name") != null
					&& spotHash.get("thoroughfare_name").length() > 0) {
				sbAddress.append(spotHash.get("thoroughfare_name")+" ");
			}
			if (spotHash.get("building_name") != null
					&& spotHash.get("building_name").length() > 0) {
				sbAddress.append(spotHash.get("building_name")+" ");
			}
			mPageData.put("address", sbAddress.toString());

			// ツイート関連の項目は空で渡す
			spotHash.put("twitterSnsUrl", "");
			spotHash.put("hashtag", "");
			mPageData.put("tweetUrl", "");

			if ((spotHash.get("businesshour")!= null && spotHash.get("businesshour").length() > 0)
					|| (spotHash.get("access")!= null && spotHash.get("access").length() > 0)
					|| (spotHash.get("parking")!= null && spotHash.get("parking").length() > 0)
					|| (spotHash.get("cards")!= null && spotHash.get("cards").length() > 0)
					|| (spotHash.get("note")!= null && spotHash.get("note").length() > 0)) {

				mPageData.put("isExistsNotes","true");
			}

			mPageData.put("tweetMessage", "");

			mPageData.put("searchableType", mSearchType);

			/*****************[ディテイル画面用項目追加(詳細あり)   END];******************/

		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		return spotHash;
	}

	private HashMap<String, String> getFreeWiFiData(String itemid) {
		HashMap<String, String> spotHash = new HashMap<String, String>();
		try {
			// Property, Name, Geometry, Uid and Address are required, and their absence makes the
			// method return null; Category, CatchCopy and Tel1 are optional and default to "".
			JSONObject propertyObj = mFreeWiFiData.getJSONObject("Property");

			String id = propertyObj.getString("Uid");
			mPageData.put("id", id);
			spotHash.put("id", id);

			mPageData.put("appid", "");
			spotHash.put("appid", "");

			mPageData.put("itemid", id);
			spotHash.put("itemid", id);

			mPageData.put("language", "");
			spotHash.put("language", "");

			mPageData.put("category1", getString(R.string.free_wifi_passport));
			spotHash.put("category1", getString(R.string.free_wifi_passport));

			String category = "";
			try {
				category = mFreeWiFiData.getString("Category");
				// A quoted category keeps the text between the first and last quote: ["Cafe"]
				// gives Cafe.
				if (category.contains("\"")) {
					category = category.substring(category.indexOf("\"") + 1, category.lastIndexOf("\""));
				}
			} catch (JSONException e) {
				;
			}


			mPageData.put("category2", category);
			spotHash.put("category2", category);

			mPageData.put("spotname", mFreeWiFiData.getString("Name"));
			spotHash.put("spotname", mFreeWiFiData.getString("Name"));

			String lat="";
			String lon="";
			JSONObject geometryObj = mFreeWiFiData.getJSONObject("Geometry");
			// Point coordinates are "longitude,latitude": "139.70,35.66" gives latitude "35.66"
			// and longitude "139.70". Other geometry types leave both empty, which
			// onClickButtonShare treats as no location.
			if (geometryObj.getString("Type").equals("point")) {
				String coordinatesStr = geometryObj.getString("Coordinates");
				String[] temp = coordinatesStr.split(",");
				lat = temp[1];
				lon = temp[0];
			}
			mPageData.put("latitude", lat);
			spotHash.put("latitude", lat);

			mPageData.put("longitude", lon);
			spotHash.put("longitude", lon);

			//写真の取得
			String photoUrl = FreeWiFiPassportGetUtil.getImageUrl(propertyObj);
			if (photoUrl == null || photoUrl.length() == 0 ) {
				photoUrl = "file://" + mEnv.getImageFilePath("free_wifi_large.jpg");
			}

			mPageData.put("photo1", photoUrl);
			spotHash.put("photo1", photoUrl);

			mPageData.put("photo2", "");
			spotHash.put("photo2", "");

			mPageData.put("photo3", "");
			spotHash.put("photo3", "");

			mPageData.put("photo4", "");
			spotHash.put("photo4", "");

			mPageData.put("photo5", "");
			spotHash.put("photo5", "");

			String copy = "";
			try {
				copy = propertyObj.getString("CatchCopy");
			} catch (JSONException e) {
				;
			}


			mPageData.put("spotexplain", copy);
			spotHash.put("spotexplain", copy);

			mPageData.put("videoname", "");
			spotHash.put("videoname", "");

			mPageData.put("servicemenu", "");
			spotHash.put("servicemenu", "");

			mPageData.put("postalcode", "");
			spotHash.put("postalcode", "");

			mPageData.put("country_name", "");
			spotHash.put("country_name", "");

			mPageData.put("administrative_area_name", propertyObj.getString("Address"));
			spotHash.put("administrative_area_name", propertyObj.getString("Address"));

			mPageData.put("sub_administrative_area_name", "");
			spotHash.put("sub_administrative_area_name", "");

			mPageData.put("locality_name", "");
			spotHash.put("locality_name", "");

			mPageData.put("dependent_locality_name", "");
			spotHash.put("dependent_locality_name", "");

			mPageData.put("thoroughfare_name", "");
			spotHash.put("thoroughfare_name", "");

			mPageData.put("building_name", "");
			spotHash.put("building_name", "");

			String tel = "";
			try {
				tel = propertyObj.getString("Tel1");
			} catch (JSONException e) {
				;
			}

			mPageData.put("telno", tel);
			spotHash.put("telno", tel);

			// site1 and site2 always hold the fixed how-to and video links from resources.
			mPageData.put("label1", getString(R.string.free_wifi_how_to_use));
			spotHash.put("label1", getString(R.string.free_wifi_how_to_use));

			mPageData.put("label2", "Youtube");
			spotHash.put("label2", "Youtube");

			mPageData.put("label3", "");
			spotHash.put("label3", "");

			mPageData.put("site1", getString(R.string.free_wifi_how_to_use_url));
			spotHash.put("site1", getString(R.string.free_wifi_how_to_use_url));

			mPageData.put("site2", getString(R.string.free_wifi_youtube_url));
			spotHash.put("site2", getString(R.string.free_wifi_youtube_url));

			mPageData.put("site3", "");
			spotHash.put("site3", "");

			mPageData.put("searchkeyword", "");
			spotHash.put("searchkeyword", "");

			mPageData.put("businesshour", "");
			spotHash.put("businesshour", "");

			mPageData.put("access", FreeWiFiPassportGetUtil.getNearStationString(this, propertyObj));
			spotHash.put("access", FreeWiFiPassportGetUtil.getNearStationString(this, propertyObj));

			mPageData.put("cards", "");
			spotHash.put("cards", "");

			mPageData.put("parking", "");
			spotHash.put("parking", "");

			mPageData.put("note", "");
			spotHash.put("note", "");

			mPageData.put("mailaddress", "");
			spotHash.put("mailaddress", "");

			mPageData.put("telreserve", "");
			spotHash.put("telreserve", "");

			mPageData.put("urlreserve", "");
			spotHash.put("urlreserve", "");

			mPageData.put("publishingbegin", "");
			spotHash.put("publishingbegin", "");

			mPageData.put("publishingcomplete", "");
			spotHash.put("publishingcomplete", "");

			mPageData.put("snsurl", "");
			spotHash.put("snsurl", "");

			mPageData.put("cssid", "");
			spotHash.put("cssid", "");

			mPageData.put("tagid", "");
			spotHash.put("tagid", "");

			mPageData.put("hashtag", "");
			spotHash.put("hashtag", "");

			mPageData.put("subcolumn5", "");
			spotHash.put("subcolumn5", "");

			mPageData.put("seqid", "");
			spotHash.put("seqid", "");

			mPageData.put("course", "");
			spotHash.put("course", "");

			mPageData.put("gpsnotice", "");
			spotHash.put("gpsnotice", "");

			mPageData.put("radius", "");
			spotHash.put("radius", "");

			mPageData.put("accuracy", "");
			spotHash.put("accuracy", "");

			mPageData.put("gpsmessage", "");
			spotHash.put("gpsmessage", "");

			mPageData.put("lastmodified", "");
			spotHash.put("lastmodified", "");

			mPageData.put("tags", "free_wifi_passport");
			spotHash.put("tags", "free_wifi_passport");

			mPageData.put("photo", "file://"+ mEnv.getImageFilePath(spotHash.get("photo1")) + "?" + System.currentTimeMillis());

			mPageData.put("photoLinkMessage", createPhotoLink(spotHash));

			// The fixed tag value yields an empty icon array in createTagIconLink.
			createTagIconLink("free_wifi");

			// 次画面へ渡す項目に対しての処理

			mPageData.put("title", spotHash.get("spotname"));
			mSpotTitle = spotHash.get("spotname");

			mPageData.put("detail", spotHash.get("spotexplain"));

			mPageData.put("address", spotHash.get("administrative_area_name"));
			spotHash.put("twitterSnsUrl", "");
			spotHash.put("hashtag", "");
			mPageData.put("tweetUrl", "");
			mPageData.put("tweetMessage", "");

			mPageData.put("searchableType", mSearchType);

		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		return spotHash;
	}

	/**
	 * Joins each Genre entry's Name with ", ": [{Name: A}, {Name: B}] gives "A, B"; any JSON error
	 * returns "".
	 */
	private String getGenreString(JSONObject propertyObj) {
		String genreStr = "";

		try {
			JSONArray genreArray = propertyObj.getJSONArray("Genre");

			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < genreArray.length(); i++) {
				if (i != 0) {
					buf.append(", ");
				}

				String name = genreArray.getJSONObject(i).getString("Name");
				buf.append(name);
			}
			genreStr = buf.toString();

		} catch (JSONException e) {
			Log.e("ContentsDetailActivity", "Fail to make genre string", e);
		}

		return genreStr;
	}

	/**
	 * Counts non-empty photo1..photo5 values into the label: three photos give "<label>(3)". All
	 * five keys must be present, since a missing one reads as null.
	 */
	private String createPhotoLink(HashMap<String ,String> hashData) {
		int photoCnt = 0;
		for (int i=1;i <= 5; i++) {
			String photo = hashData.get("photo" + i);
			if (photo.length() > 0 ) {
				photoCnt++;
			}
		}
		return getResources().getString(R.string.detail_item_allphotos) + "("+ photoCnt +")";
	}

	private void createTagIconLink(String tagid) throws JSONException {
		// No tag id means no tagIcons key in the page data.
		if (tagid == null || tagid.isEmpty()) return;

		JSONArray tagicons = new JSONArray();
		ArrayList<String> icons = new ArrayList<String>();
		// One fixed tag value uses a built-in credit image, free_wifi yields an empty array, and
		// others load icon paths from the database; a null list from the database leaves tagIcons
		// unset.
		if ( tagid.equals("gurunavi")) {
			icons.add("http://api.gnavi.co.jp/api/img/credit/api_180_60.gif");	// デフォルトアイコンリンク作成
		} else if (! tagid.equals("free_wifi")) {
			icons = DatabaseUtil.getTagIconPath(mEnv, tagid);
		}
		if (icons != null) {
			for (int i=0; i < icons.size(); i++) {
				// A timestamp query makes the page load each icon fresh.
				tagicons.put( icons.get(i) + "?" + System.currentTimeMillis() );
			}
			mPageData.put("tagIcons", tagicons);
		}
	}

	protected void onPageFinishedWebView(WebView view, String url) {
		// Called by both the template WebView and the hybrid fragment when a page finishes.
		boolean isExpired = mPageData.has("expired");

		boolean dispSeasonsInfo = (getResources().getBoolean(R.bool.app_function_list_seasons_info) &&
				(getResources().getBoolean(R.bool.app_function_contents_map_seasons_info_on_map)));

		mContentsReloadButton.setEnabled(!isExpired);

		// Expired items are removed from both footprint kinds and from the stored footprint data;
		// for type 6 with both seasons flags on, the current data is saved for footprints instead.
		if (isExpired) {
			// 期限切れデータを足跡から削除
			DatabaseUtil.delFootPrint(mEnv, mItemId, 2);
			DatabaseUtil.delFootPrint(mEnv, mItemId, 1);
			SeasonsInfoGetUtil.getInstance(this.getApplicationContext()).removeDataForFootPrint(mItemId);
		} else if (dispSeasonsInfo && mSearchType == 6) {
			// 季節情報のスポットデータを足跡用に保持
			SeasonsInfoGetUtil.getInstance(this.getApplicationContext()).saveDataForFootPrint(mSeasonsSpotData);
		}
	}

    public boolean shouldOverrideUrlLoadingWebView(WebView view, String url) {
        // Fields are compared with indexOf, and an empty string is found at index 0 of every URL;
        // "*" stands in for empty or missing fields so they only match URLs that contain "*".
        String ReservationPhoneNumber = "*";    // telreserve
        String PhoneNumber = "*";               // telno
        String RelatedSitesURL1 = "*";          // site1
        String RelatedSitesURL2 = "*";          // site2
        String RelatedSitesURL3 = "*";          // site3
        String ReservationSiteURL = "*";        // urlreserve

        // A missing key throws and leaves the remaining fields at "*".
        try {
            ReservationPhoneNumber = mPageData.getString("telreserve");
            PhoneNumber = mPageData.getString("telno");
            if (mPageData.has("site1")) {
                RelatedSitesURL1 = mPageData.getString("site1");
            }
            if (mPageData.has("site2")) {
                RelatedSitesURL2 = mPageData.getString("site2");
            }
            if (mPageData.has("site3")) {
                RelatedSitesURL3 = mPageData.getString("site3");
            }
            ReservationSiteURL = mPageData.getString("urlreserve");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 文字列が含まれているかの判定のために空の場合は文字列が入っていないものに置き換える
        if (0 == ReservationPhoneNumber.length()) ReservationPhoneNumber = "*";
        if (0 == PhoneNumber.length()) PhoneNumber = "*";
        if (0 == RelatedSitesURL1.length()) RelatedSitesURL1 = "*";
        if (0 == RelatedSitesURL2.length()) RelatedSitesURL2 = "*";
        if (0 == RelatedSitesURL3.length()) RelatedSitesURL3 = "*";
        if (0 == ReservationSiteURL.length()) ReservationSiteURL = "*";

        // tel: links are logged as the main or reservation number by substring match, then opened
        // in the dialer only if some activity handles ACTION_DIAL; otherwise a toast says the
        // number is not supported.
        if (url.startsWith("tel:")) {
            if (-1 != url.indexOf(PhoneNumber)) {
                // 電話番号
                HashMap<String, String> optionParamMap = getSpotInfoForLog();
                optionParamMap.put("REMARKS_INFO",getResources().getString(R.string.detail_item_tel));
                AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 70, 1, getDataType(), getScreenID(), null, optionParamMap);
            }else if (-1 != url.indexOf(ReservationPhoneNumber)){
                // 予約時電話番号
                HashMap<String, String> optionParamMap = getSpotInfoForLog();
                optionParamMap.put("REMARKS_INFO",getResources().getString(R.string.detail_item_telreserve));
                AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 72, 1, getDataType(), getScreenID(), null, optionParamMap);
            }

            // 遷移
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            PackageManager pm = getPackageManager();
            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
            if(resolveInfoList != null && resolveInfoList.size() > 0) {
                startActivity(intent);
            }else{
                Toast.makeText(this, getString(R.string.contents_detail_not_supported_phone_number_message),
                        Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (url.startsWith("mailto")) {
            // メール
            HashMap<String, String> optionParamMap = getSpotInfoForLog();
            optionParamMap.put("REMARKS_INFO",getResources().getString(R.string.detail_item_mail));
            AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 71, 1, getDataType(), getScreenID(), null, optionParamMap);

            // 遷移
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            startActivity(intent);
            return true;
        } else if (url.startsWith("maps:")) {
            // 住所(マップ起動)
            HashMap<String, String> optionParamMap = getSpotInfoForLog();
            optionParamMap.put("REMARKS_INFO",getResources().getString(R.string.detail_item_address));
            AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 69, 1, getDataType(), getScreenID(), null, optionParamMap);

            // 遷移
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com?" + url.substring("maps:".length())));
            startActivity(intent);
            return true;

        } else if (url.contains("m.facebook.com/v2.0/dialog")) {
            // FaceBook 起動

            // FaceBook 起動 ログ
            HashMap<String, String> optionParamMap = getSpotInfoForLog();
            // Facebook dialogs open in WebViewerActivity with hooking on; the result returns to
            // onActivityResult, which reloads the detail page.
            AppLogger.getInstance(ContentsDetailActivity.this).log(getFunctionID(), getScreenID(),
                    67,
                    1, getDataType(), getScreenID(), null, optionParamMap);
            Intent intent = new Intent(this, WebViewerActivity.class);
            intent.setData(Uri.parse(url));
            intent.putExtra("extraWebViewerIsHookFacebook", true);
            intent.putExtra("extraScreenID", -1);
            startActivityForResult(intent, Const.ACTIVITY_REQUESTCODE_FACEBOOK_LOGIN);
            return true;

        } else if (url.contains("www.facebook.com/v2.0/plugins/error/confirm/like")) {
            // FaceBook 戻りページ(閲覧)
            Intent intent = new Intent(this, WebViewerActivity.class);
            intent.setData(Uri.parse(url));
            intent.putExtra("extraWebViewerIsHookFacebook", true);
            intent.putExtra("extraScreenID", -1);
            startActivityForResult(intent, Const.ACTIVITY_REQUESTCODE_FACEBOOK_CONFIRM);
            return true;

        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // YouTube embeds and maps route links open outside the app, Twitter opens in the
            // in-app viewer, and reservation and related sites are logged and opened in the
            // viewer. An http(s) URL matching none of these is not loaded.
            if (url.contains("youtube") || url.contains("maps.google.com/maps?")) {
                // Youtube(埋め込み画像), ルート名称(地図起動)
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                startActivity(intent);
                return true;

            } else if (url.contains("twitter.com")) {
                // Twitter リンク

                // Twitter リンク tap Log
                HashMap<String, String> optionParamMap = getSpotInfoForLog();
                AppLogger.getInstance(ContentsDetailActivity.this).log(getFunctionID(), getScreenID(),
                        68,
                        1, getDataType(), getScreenID(), null, optionParamMap);
                Intent intent = new Intent(this, WebViewerActivity.class);
                intent.setData(Uri.parse(url));
                intent.putExtra("extraScreenID", -1);
                startActivity(intent);
                return true;

            } else if (-1 != url.indexOf(ReservationSiteURL)) {
                // 予約URL遷移
                HashMap<String, String> optionParamMap = getSpotInfoForLog();
                optionParamMap.put("REMARKS_INFO", getResources().getString(R.string.detail_item_urlreserve));
                optionParamMap.put("REMARKS_URL", url);
                optionParamMap.put("WEB_SITE_TYPE", Integer.toString(2));
                AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 73, 1, getDataType(), getScreenID(), null, optionParamMap);

                // 遷移
                Intent intent = new Intent(this, WebViewerActivity.class);
                intent.setData(Uri.parse(url));
                intent.putExtra("extraAppLogOptionParamMap", getSpotInfoForLog());
                startActivity(intent);
                return true;
            } else if (-1 != url.indexOf(RelatedSitesURL1) ||
                       -1 != url.indexOf(RelatedSitesURL2) ||
                       -1 != url.indexOf(RelatedSitesURL3)) {
                // 関連サイトURL遷移
                HashMap<String, String> optionParamMap = getSpotInfoForLog();
                optionParamMap.put("REMARKS_INFO", getResources().getString(R.string.detail_item_website));
                optionParamMap.put("REMARKS_URL", url);
                optionParamMap.put("WEB_SITE_TYPE", Integer.toString(2));
                AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 74, 1, getDataType(), getScreenID(), null, optionParamMap);

                // 遷移
                Intent intent = new Intent(this, WebViewerActivity.class);
                intent.setData(Uri.parse(url));
                intent.putExtra("extraAppLogOptionParamMap", getSpotInfoForLog());
                startActivity(intent);
                return true;
            }

        } else if (url.startsWith("coupon://") || url.startsWith("coupons://")) {
            // クーポンページ(閲覧)

            // get keyAppLoggerInstallID
            String couponURL;
            if (url.startsWith("coupons://")) {
                couponURL = url.replace("coupons://", "https://");
            } else {
                couponURL = url.replace("coupon://", "http://");
            }
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // キーが存在しないない場合・値が空の場合→固有キー生成・保持
            if (false == preferences.contains("keyAppLoggerInstallID") ||
                    0 == preferences.getString("keyAppLoggerInstallID", "").length()) {
                // The install id is created once and stored, so every coupon link from this
                // install carries the same value.
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                preferencesEditor.putString("keyAppLoggerInstallID", UUID.randomUUID().toString());
                preferencesEditor.commit();
            }
            // パラメータ付与
            couponURL += preferences.getString("keyAppLoggerInstallID", "").replace("-", "");

            // クーポンページ(閲覧) Log
            HashMap<String, String> optionParamMap = getSpotInfoForLog();
            optionParamMap.put("REMARKS_INFO",getResources().getString(R.string.detail_item_website));
            optionParamMap.put("REMARKS_URL", couponURL);
            optionParamMap.put("WEB_SITE_TYPE", Integer.toString(2));
            AppLogger.getInstance(ContentsDetailActivity.this).log(getFunctionID(), getScreenID(),
                    539,
                    1, getDataType(), getScreenID(), null, optionParamMap);

            Intent intent = new Intent(this, WebViewerActivity.class);
            intent.setData(Uri.parse(couponURL));
            intent.putExtra("extraAppLogOptionParamMap", getSpotInfoForLog());
            startActivity(intent);

            return true;
        } else if (url.toLowerCase().startsWith("ogapp://photo")) {
            HashMap<String, String> optionParamMap = getSpotInfoForLog();

            AppLogger.getInstance(this).log(
                    getFunctionID(),
                    getScreenID(),
                    27,
                    1,
                    getDataType(),
                    getScreenID(),
                    null,
                    optionParamMap);

            // 遷移
            Intent intent = new Intent(this, ContentsGalleryActivity.class);
            intent.putExtra("extraContentsGalleryType", 1);
            intent.putExtra("extraContentsItemId", mItemId);
            intent.putExtra("extraContentsSearchType", mSearchType);
            // A photo is passed for the web sources (types 6, 3 and 5), whose gallery shows that
            // one photo. A missing "photo1" just leaves the extra out.
            if (mSearchType == 6 || mSearchType == 3 || mSearchType == 5) {
                try {
                    intent.putExtra("extraPhoto", mPageData.getString("photo1"));
                } catch (Exception e) {
                }
            }
            startActivity(intent);

        } else if (url.toLowerCase().startsWith("ogapp://video")) {
            onClickVideoLink();
        } else if (url.toLowerCase().startsWith("ogapp://tweetlist")) {
            // Log出力
            HashMap<String, String> optionParamMap = getSpotInfoForLog();
            AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 75
                    , 1, getDataType(), getScreenID(), null, optionParamMap);

            // 遷移
            String hashTag = url.substring("ogapp://tweetlist".length() + 1);
            LogEx.d("HashTag: " + hashTag);
            onClickTwitterLink(hashTag);
        }

        // Every URL reaching this point is consumed, so the template page itself never navigates.
        return true;
    }

    protected void onClickVideoLink() {
        try {
            LogEx.d("ContentsDetailActivity: Video Playback Start");
            final String videoName = mPageData.getString("videoname");
            LogEx.d("ContentsDetailActivity: Video Playback: "+mEnv.getVideoFilePath(videoName));
            File f = new File(mEnv.getVideoFilePath(videoName));
            // A missing video is downloaded first under a cancelable dialog; playback only follows
            // if the activity is alive and the dialog still showing, so pausing during the
            // download skips it.
            if(!f.exists()) {
                mProgressDialog = ProgressDialog.show(this, "", getString(R.string.str25_1));
                mProgressDialog.setCancelable(true);
                AsyncDownloadItem util = new jp.co.norvemex.j2g.omotenashiIoT.util.AsyncDownloadItem
                        (ContentsDetailActivity.this, f);
                util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
                                       @Override
                                       public void downloaded(boolean isResult) {
                                           super.downloaded(isResult);
                                           LogEx.d("Download Finished");
                                           if(!isFinishing() && mProgressDialog!=null && mProgressDialog.isShowing()) {
                                               mProgressDialog.dismiss();
                                               mProgressDialog = null;
                                               if(isResult) {
                                                   playVideo(videoName);
                                               } else {
                                                   showErrorDialog();
                                               }
                                           }
                                       }
                                   }
                );
                util.executeEx(mEnv.getServerVideoURL(videoName));
            }else{
                playVideo(videoName);
            }
        } catch (JSONException e) {
        }
    }

    protected void showErrorDialog() {
        // The WebView is disabled while the error dialog is visible so taps cannot reach the page
        // behind it.
        ErrorDialogUtil.showFileNotFoundError(ContentsDetailActivity.this,
                (ViewGroup)findViewById(R.id.viewErrorDialogContainer), new ErrorDialogUtil.ErrorDialogHandler() {

            @Override
            public void onErrorDialogShown(View viewErrorDialog) {
                ViewEnabledUtil.setWebViewEnabled(mWebViewContent, false);
            }

            @Override
            public void onErrorDialogHidden(View viewErrorDialog) {
                ViewEnabledUtil.setWebViewEnabled(mWebViewContent, true);
            }

        });
    }

    protected void playVideo(String videoName) {
        Intent intent = new Intent(
                ContentsDetailActivity.this,
                VideoPlayerActivity.class);
        // Playback goes through the app's content provider, addressed by the authority resource
        // and the video file name.
        intent.setData(Uri.parse("content://"+getString(R.string.video_content_provider_authorities)+"/"+videoName));
        startActivity(intent);
    }

    protected void onClickTwitterLink(String hashTag) {
        // Tags lose '#' and are joined with OR: "#kyoto,gion" gives "#kyoto OR #gion", and an
        // empty tag searches "#tweetlist". Without authorisation the login flow starts and
        // onActivityResult continues the search afterwards.
        mTwitterHashTag =  hashTag.replace("#","");
        if (0 != mTwitterHashTag.length()) {
            mTwitterHashTag = "#" + mTwitterHashTag.replaceAll(",", " OR #");
        }else{
            mTwitterHashTag = "#tweetlist";
        }

        // 認証済みの場合
        if (mTwitter.getAuthorization().isEnabled()) {
            // Go to Twitter Timeline Screen
            TwitterForActivityProcessUtil.gotoSearchTimeline(this, mTwitterHashTag, getSpotInfoForLog());
        } else {
            // Twitterにアクセス
            TwitterForActivityProcessUtil.doTwitterAuth(this, mTwitter);
        }
    }

    public void onClickButtonMapGoogle(View v) {
        // A second tap closes the open chooser instead of reopening it.
        if (mChooser.isShow()) {
            mChooser.hide();
        } else {
            // Three fixed labels map to values 0, 1 and 2, which GoogleMapNavi uses as indexes
            // into its travel-mode letters.
            mChooser.setup(new String[]{"\u81ea\u52d5\u8eca", "\u516c\u5171\u4ea4\u901a\u6a5f\u95a2", "\u5f92\u6b69"},
                    new int[]{0, 1, 2},
                    getResources().getInteger(R.integer.contents_google_route_navi_default_means));
            mChooser.setShowCheck(false);
            mChooser.setListener(new PopupChooser.PopupChooserListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }

                @Override
                public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
                    PopupChooser.PopupChoose item = (PopupChooser.PopupChoose)adapterview.getItemAtPosition(i);

                    GoogleMapNavi(item.value);

                    mChooser.hide();
                }
            });
            mChooser.show(this, v);
        }
    }

    private void GoogleMapNavi(int TransferMethod) {
        // Values 3 and above fall back to the configured default.
        if (TransferMethod >= 3) {
            TransferMethod = getResources().getInteger(R.integer.contents_google_route_navi_default_means);
        }
        // Travel-mode letters for dirflg, indexed by the chooser value: 0 gives "d", 1 "r", 2 "w".
        String means[] = {"d", "r", "w"};
        boolean result = false;

        // インストールされているアプリを取得
        PackageManager packageManager = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = packageManager.queryIntentActivities(mainIntent, 0);

        // リスト内の要素間でループ
        if(list != null) {
            // The maps app counts only if it is in the launcher list and its enabled setting is
            // default or enabled; otherwise the same URL is opened by whatever handles
            // ACTION_VIEW.
            for (ResolveInfo resolveInfo : list) {
                LogEx.d("queryIntentActivities:" + resolveInfo.activityInfo.packageName);
                if("com.google.android.apps.maps".equals(resolveInfo.activityInfo.packageName)){
                    int status = 0;
                    status = packageManager.getApplicationEnabledSetting("com.google.android.apps.maps");
                    if(status == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ||
                       status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED){
                        result = true;
                        break;
                    }
                }
            }
        }

        if(!result) {
            // 無効の場合なブラウザ経由にする
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            try {
                double latitude = mPageData.getDouble("latitude");
                double longitude = mPageData.getDouble("longitude");
                String ROAD_MAP_STR = "http://maps.google.com/maps?daddr=%f,%f&dirflg=%s";
                // %f follows the default locale: 35.6 and 139.7 with mode 2 give
                // "daddr=35.600000,139.700000&dirflg=w" in an English locale.
                String naviURL = String.format(ROAD_MAP_STR, latitude, longitude, means[TransferMethod]);
                intent.setData(Uri.parse(naviURL));
                startActivity(intent);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // 有効の場合はGoogle Mapアプリ経由にする
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Same URL, sent directly to the maps app's activity.
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

            try {
                double latitude = mPageData.getDouble("latitude");
                double longitude = mPageData.getDouble("longitude");

                String ROAD_MAP_STR = "http://maps.google.com/maps?daddr=%f,%f&dirflg=%s";
                String naviURL = String.format(ROAD_MAP_STR, latitude, longitude, means[TransferMethod]);
                intent.setData(Uri.parse(naviURL));

                startActivity(intent);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void onClickButtonStampRally(View v) {
        // The stamp is recorded first and then read back, so the button reflects what StampRally
        // actually stored.
        StampRally.setStampRallySpotStamp(mEnv, mItemId, mCategory2);

        HashMap<String, String> logParam = getSpotInfoForLog();
        AppLogger.getInstance(this).log(
                getFunctionID(),
                getScreenID(),
                505,
                1,
                getDataType(),
                getScreenID(),
                null, logParam);

        if (0 != StampRally.getStampRallyStampedSpot(mEnv, mItemId)) {
            mStampButton.setSelected(true);
            mStampButton.setEnabled(false);
            mStampImageView.setVisibility(View.VISIBLE);
            Animation stampAnim = AnimationUtils.loadAnimation(this, R.anim.stamp_anim);
            mStampImageView.setAnimation(stampAnim);

            // The pattern waits 500 ms, then vibrates 200 ms; -1 means no repeat.
            long[] pattern = {500, 200};
            Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(pattern, -1);
        } else {
            mStampButton.setSelected(false);
            mStampButton.setEnabled(true);
            mStampImageView.setVisibility(View.GONE);
        }
    }

    public void onClickButtonMap(View v) {
        // With the popup flag on, item 2 opens the transfer-guide web page and the others open the
        // route screen with their value; with it off, the default means goes straight to the route
        // screen.
        if (this.getResources().getBoolean(R.bool.contents_route_navi_select_pop)) {
            if (mChooser.isShow()) {
                mChooser.hide();
            } else {
                mChooser.setup(getResources().getStringArray(R.array.moving_methods_list_for_navigation),
                               new int[]{0, 1, 2},
                               getResources().getInteger(R.integer.contents_route_navi_default_means));
                mChooser.setShowCheck(false);
                mChooser.setListener(new PopupChooser.PopupChooserListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }

                    @Override
                    public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
                        if (i == 2) {
                            SpotNorikaeAnnai();
                        } else {
                            PopupChooser.PopupChoose item = (PopupChooser.PopupChoose)adapterview.getItemAtPosition(i);
                            SpotMapNavi(item.value);
                        }

                        mChooser.hide();
                    }
                });
                mChooser.show(this, v);
            }
        } else {
            SpotMapNavi(getResources().getInteger(R.integer.contents_route_navi_default_means));
        }
    }

    private void SpotMapNavi(int TransferMethod) {
        // ログ出力
        HashMap<String, String> logParam = getSpotInfoForLog();
        AppLogger.getInstance(this).log(
                getFunctionID(),
                getScreenID(),
                25,
                1,
                getDataType(),
                getScreenID(),
                null, logParam);

        // 目的地設定
        try {
            // The origin is the current location; the destination title keeps only its first line.
            Location MyLocation = LocationUtil.getMyLocation(this);
            ContentsRouteInfoData from = new ContentsRouteInfoData(MyLocation);

            double latitude = mPageData.getDouble("latitude");
            double longitude = mPageData.getDouble("longitude");
            String title = mPageData.getString("title").split("\n")[0];
            ContentsRouteInfoData to = new ContentsRouteInfoData(
                    mItemId,
                    title,
                    latitude,
                    longitude);

            Intent intent = new Intent(ContentsDetailActivity.this, ContentsRouteActivity.class);
            intent.putExtra("extraRouteOriginRouteInfo", from);
            intent.putExtra("extraRouteDestinationRouteInfo", to);
            intent.putExtra("extraRouteTransferMethod", TransferMethod);
            startActivity(intent);

        } catch (JSONException e) {
            LogEx.d(e.getMessage());
        }
    }

    /**
     * 乗り換え連携ボタン表示用
     */
    public void SpotNorikaeAnnai() {
        // ログを残す
        HashMap<String, String> optionParamMap = getSpotInfoForLog();
        AppLogger.getInstance(this).log(getFunctionID(),
                getScreenID(),
                25,
                1,
                getDataType(),
                getScreenID(),
                null,
                optionParamMap);

        // 乗り換え連携URL作成
        double dstLatitude = 0.0;
        // Coordinates default to 0.0 and the name to null, so the link is only built when both
        // reads succeed.
        double dstLongitude = 0.0;
        try {
            // 到着地情報
            dstLatitude = mPageData.getDouble("latitude");
            dstLongitude = mPageData.getDouble("longitude");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String dstName = null;
        try {
            // 地名は改行以降を削除
            dstName = mPageData.getString("title");
            dstName = dstName.split("\n")[0];
            dstName = URLEncoder.encode(dstName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // A latitude or longitude of exactly 0.0 counts as missing and nothing opens.
        if (dstLatitude != 0.0 && dstLongitude != 0.0 && dstName != null) {
            Location myLocation = LocationUtil.getCurrentLocation(getApplicationContext());
            double srcLatitude = 0.0;
            double srcLongitude = 0.0;
            if (myLocation != null) {
                srcLatitude = myLocation.getLatitude();
                srcLongitude = myLocation.getLongitude();
            }

            /* URLエンコード */
            String curLocStr = getString(R.string.current_location);
            try {
                curLocStr = URLEncoder.encode(curLocStr, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // ロケール取得
            Locale curLocale = InAppLocaleUtil.getLocaleFromPreference(this);
            // Language codes for the transfer-guide URL: ja 0, en 1, zh_CN 2, zh_TW 3, ko 4, th 5;
            // any other locale, including other zh regions, uses 0.
            int langForNorikae = 0;  // 言語設定
            if (curLocale.getLanguage().equals("ja")) {
                // 日本語の場合
                langForNorikae = 0;
            } else if (curLocale.getLanguage().equals("en")) {
                // en言語の場合
                langForNorikae = 1;
            } else if (curLocale.getLanguage().equals("zh")) {
                // zh言語の場合
                if (curLocale.getCountry().equals("CN")) {
                    langForNorikae = 2;
                } else if (curLocale.getCountry().equals("TW")) {
                    langForNorikae = 3;
                }
            } else if (curLocale.getLanguage().equals("ko")) {
                // ko言語の場合
                langForNorikae = 4;
            } else if (curLocale.getLanguage().equals("th")) {
                // th言語の場合
                langForNorikae = 5;
            }

            Intent intent = new Intent(this, WebViewerActivity.class);
            String url;
            // With a location the URL carries origin and destination; without one the origin
            // parameters are left out.
            if (myLocation != null) {
                url = String.format(Locale.US,
                        "https://visit.jorudan.co.jp/VisitBasic/?ak=%s&tp=1&catf=9&fr=%s&frlatlon=%s&frd=1&frm=1&catt=9&to=%s&tolatlon=%s&tod=1&tom=1&lang=%d",
                        getString(R.string.norikaeannai_license_code),
                        curLocStr,
                        Double.toString(srcLatitude) + ":" + Double.toString(srcLongitude),
                        dstName,
                        Double.toString(dstLatitude) + ":" + Double.toString(dstLongitude), langForNorikae);
            } else {
                // 現在位置が取得できない場合、はじめの地名（出発地）は省略
                url = String.format(Locale.US,
                        "https://visit.jorudan.co.jp/VisitBasic/?ak=%s&catt=9&to=%s&tolatlon=%s&tod=1&tom=1&lang=%d",
                        getString(R.string.norikaeannai_license_code),
                        dstName,
                        Double.toString(dstLatitude) + ":" + Double.toString(dstLongitude), langForNorikae);
            }
            intent.setData(Uri.parse(url));
            // Fixed log identifiers handed to the viewer screen opened here.
            intent.putExtra("extraFunctionID", 11);
            intent.putExtra("extraScreenID", 83);
            intent.putExtra("extraDataType", 5);
            intent.putExtra("extraAppLogOptionParamMap", getSpotInfoForLog());
            startActivity(intent);
        }
    }

    /**
     * ブックマークボタンアクション定義
     */
    public void onClickButtonBookMark(View v) {

        // ログを残す
        HashMap<String, String> optionParamMap = getSpotInfoForLog();
        AppLogger.getInstance(this).log(getFunctionID(),
                getScreenID(),
                26,
                1,
                getDataType(),
                getScreenID(),
                null,
                optionParamMap);

        // Adds the item as a kind-2 footprint and trims that list to the saved-history limit;
        // nothing is added when the item's data was not found.
        if (isExistDBData) {
            // お気に入りに追加
            int limitNum = AppSettingUtil.getSaveHistoryNum(this);
            DatabaseUtil.setFootPrint(mEnv, 2, mItemId, mSearchType);
            DatabaseUtil.deleteOldFootPrint(mEnv, 2, limitNum);
            if (getResources().getBoolean(R.bool.app_function_gps_notify_favorite)) {
                Toast.makeText(this, String.format(getResources().getString(R.string.contents_detail_add_favorites1), getResources().getString(R.string.menu6)), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, String.format(getResources().getString(R.string.contents_detail_add_favorites2), getResources().getString(R.string.menu6)), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * ストリートビューボタンアクション定義
     */
    public void onClickButtonStreetview(View v) {
        // Nexus 6P(Android 7.0)の場合はWebViewを使用しない
        if ((mStreetViewInnerURLString != null) && Build.MODEL.equals("Nexus 6P") && Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            // On one device model at API 24 the inner URL is cleared, so StreetViewActivity
            // receives no web URL there.
            mStreetViewInnerURLString = null;
        }

        // ログを残す
        HashMap<String, String> optionParamMap = getSpotInfoForLog();
        AppLogger.getInstance(this).log(getFunctionID(),
                getScreenID(),
                203,
                1,
                getDataType(),
                getScreenID(),
                null,
                optionParamMap);

        // 内部画面でストリートビューを表示する設定の場合のみ表示する
        if (getResources().getBoolean(R.bool.app_function_streetview_use_internal_screen)) {
            // With the internal-screen flag off, the tap is only logged.
            Intent intent = new Intent(this, StreetViewActivity.class);
            try {
                intent.putExtra("extraStreetviewLatitude", mPageData.getDouble("latitude"));
                intent.putExtra("extraStreetviewLongitude", mPageData.getDouble("longitude"));
                intent.putExtra("extraStreetviewSpotTitle", mSpotTitle);
                if (mStreetViewInnerURLString != null) {
                    intent.putExtra("extraStreetviewWebURL", mStreetViewInnerURLString);
                }
                startActivity(intent);
            } catch (JSONException e) {
                // Missing coordinates show the error dialog instead of the street view screen.
                streetviewFailed(getResources().getString(R.string.error_streetview_info_err));
            }
        }
    }

    /**
     * ストリートビュー表示のエラー
     */
    public void streetviewFailed(String message) {
        // ストリートビュー呼び出しにエラー発生
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.streetview_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The OK button starts an Intent with no action or component, using the
                // activity context; if nothing can handle it, the dialog just closes.
                Intent intent = new Intent();
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogEx.d(e.getMessage());
                }
            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * お問い合わせアクション定義
     */
    public void onClickButtonContactPerson(View v) {

        // ログを残す
        HashMap<String, String> optionParamMap = getSpotInfoForLog();
        AppLogger.getInstance(this).log(getFunctionID(),
                getScreenID(),
                17,
                1,
                getDataType(),
                getScreenID(),
                null,
                optionParamMap);


        // お問い合わせ用の画面を開く
        Intent intent = new Intent(ContentsDetailActivity.this, FirstTierWebViewerActivity.class);
        // The contact page receives the item id, type and title so it knows which item the enquiry
        // concerns.
        String url = getResources().getString(R.string.contact_center_url);
        intent.setData(Uri.parse(url));
        intent.putExtra("extraMode", "extraModeContactCenter");
        intent.putExtra("extraSpotInfoItemId", mItemId);
        intent.putExtra("extraContentsSearchType", mSearchType);
        intent.putExtra("extraSpotInfoTitle", mSpotTitle);
        startActivity(intent);
    }

    /**
     * インテルマップ見る
     */
    public void onClickButtonIngress(View v) {
        // In display mode 2 an offline device gets the connection error instead of the page.
        if (getResources().getInteger(R.integer.contents_ingress_display) == 2 && !Connectivity.isOnline(this)) {
            ViewGroup viewErrorDialogContainer = (ViewGroup) findViewById(R.id.viewErrorDialogContainer);
            ErrorDialogUtil.showInternetConnectionError(this, viewErrorDialogContainer, null);
        } else {

            // ログを残す
            HashMap<String, String> optionParamMap = getSpotInfoForLog();
            AppLogger.getInstance(this).log(getFunctionID(),
                    getScreenID(),
                    17,
                    1,
                    getDataType(),
                    getScreenID(),
                    null,
                    optionParamMap);

            // インテルマップを呼び出す
            Intent intent = new Intent(ContentsDetailActivity.this, FirstTierWebViewerActivity.class);

            try {
                double latitude = mPageData.getDouble("latitude");
                double longitude = mPageData.getDouble("longitude");
                int ingressZoom = 17;
                // The map URL centres on the spot at zoom 17, for example
                // "?ll=35.000000,135.000000&z=17" in an English locale.
                String url = String.format(getResources().getString(R.string.ingress_intelMap_url) + "?ll=%f,%f&z=%d",latitude,longitude,ingressZoom);
                LogEx.d("IngressURL:"+url);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 共有ボタンアクション定義
     */
    public void onClickButtonShare(View v) {
        // Any exception in building the share data, such as a null title for encoding, ends the
        // tap silently without a dialog.
        try {
            // タイトル
            String spotName = mSpotTitle;
            // 緯度・経度
            String latitude;
            // Coordinates stay as the strings in mPageData; both must be non-empty for the item to
            // count as a place.
            if (mPageData.has("latitude")) {
                latitude = mPageData.getString("latitude");
            } else {
                latitude = "";
            }
            String longitude;
            if (mPageData.has("longitude")) {
                longitude = mPageData.getString("longitude");
            } else {
                longitude = "";
            }

            boolean isSpot = false;
            // 緯度・経度が空か否か
            if (latitude != null && !latitude.equals("") &&
                    longitude != null && !longitude.equals("")) {
                // 緯度・経度が空でない場合、
                isSpot = true;
            } else {
                // 緯度・経度が空の場合、
                isSpot = false;
            }
            // URLエンコードしたタイトル
            String encodedTitle = URLEncoder.encode(spotName, "utf-8");

            String googleMapURL;
            if (isSpot) {
                // Map links use zoom 16 and the URL-encoded title as the query; without
                // coordinates both links are empty.
                googleMapURL = String.format(getString(R.string.contents_detail_share_google_map_url_base) + "&z=16&q=%s&ll=%s,%s", encodedTitle, latitude, longitude);
            } else {
                googleMapURL = "";
            }

            String openStreetMapURL;
            if (isSpot) {
                openStreetMapURL = String.format("https://www.openstreetmap.org/?mlat=%s&mlon=%s&zoom=16", latitude, longitude);
            } else {
                openStreetMapURL = "";
            }
            final ShareInfoItem shareInfoItem = new ShareInfoItem();
            shareInfoItem.setSpotName(spotName);
            shareInfoItem.setLatitude(latitude);
            shareInfoItem.setLongitude(longitude);
            shareInfoItem.setEncodedTitle(encodedTitle);
            shareInfoItem.setGoogleMapURL(googleMapURL);
            shareInfoItem.setOpenStreetMapURL(openStreetMapURL);

            // 地図のスキーム
            if (mSearchType == 1 || mSearchType == 6 || mSearchType == 3 || mSearchType == 5) {
                // 短縮URLを作成する
                String apiEndPoint = String.format("https://tinyurl.com/api-create.php?url=%s", URLEncoder.encode(googleMapURL, "utf-8"));
                // For types 1, 6, 3 and 5 the map URL is shortened by a web request first and the
                // share dialog opens from its callback; other types share with an empty map URL.
                BackgroundHTTPGet httpGet = new BackgroundHTTPGet(getApplicationContext());
                httpGet.setGetListener(new BackgroundHTTPGet.BackgroundGetPostListener() {
                    @Override
                    public boolean BackgroundGetPostCallback(BackgroundHTTPResult result) {
                        String shortenMapURL = result.responseData;

                        // 地図レイヤのURLを設定する
                        // Locale 情報を取得します
                        Locale curLocale = InAppLocaleUtil.getLocaleFromPreference(getApplicationContext());
                        String mapURL = null;
                        // zh_CN users always get the OpenStreetMap link; others get the short URL,
                        // or the full map URL when shortening returned nothing.
                        if (curLocale.getLanguage().equals("zh") && curLocale.getCountry().equals("CN")) {
                            // zh_CNの場合
                            mapURL = shareInfoItem.getOpenStreetMapURL();
                        } else {
                            // それ以外
                            if (shortenMapURL != null && !shortenMapURL.equals("")) {
                                // 短縮URLが作成された場合
                                mapURL = shortenMapURL;
                            } else {
                                // 失敗した場合
                                mapURL = shareInfoItem.getGoogleMapURL();
                            }
                        }

                        shareInfoItem.setMapURL(mapURL);

                        createShareDialog(shareInfoItem);
                        return false;
                    }
                });
                // From API 11 the request runs on the thread pool so it is not queued behind other
                // AsyncTasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    httpGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{apiEndPoint, null, null});
                } else {
                    httpGet.execute(new String[]{apiEndPoint, null, null});
                }
            } else {
                // 地図URLはブランクとする
                shareInfoItem.setMapURL("");
                // 共有ダイアログ表示
                createShareDialog(shareInfoItem);
            }
        } catch (Exception e) {
        }
    }

    /**
     * PDF連携画面ボタンアクション定義
     */
    public void onClickButtonPDF(View v) {
        // URLが空の場合は表示しない。
        if (mPDFViewURLString == null || mPDFViewURLString.isEmpty()) {
            return;
        }

        // PDFビューアを呼び出す
        Intent intent = new Intent(this, WebViewerActivity.class);
        intent.setData(Uri.parse(mPDFViewURLString));
        // The PDF viewer is opened in landscape.
        intent.putExtra("extraWebViewerIsLandscape", true);
        startActivity(intent);
    }

    /**
     * 共有Dialogの作成
     */
    public void createShareDialog(final ShareInfoItem shareInfoItem) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("text/plain");

        // 表示可能なアプリ一覧を取得
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);

        // With no app accepting plain-text sends nothing is shown or logged.
        if (!resInfo.isEmpty()) {
            List<Intent> shareIntentList = new ArrayList<Intent>();

            // アプリ個別の処理
            for (ResolveInfo info : resInfo) {
                // Each target gets its own copy of the base intent pointed at that app, with a
                // template chosen by package; a null text leaves that app out of the list.
                Intent shareIntent = (Intent) intent.clone();
                shareIntent.setClassName(info.activityInfo.packageName,
                        info.activityInfo.name);

                if (info.activityInfo.packageName.equals("com.google.android.gm")) {
                    // GMailの場合
                    String shareText = createShareTextMail(shareInfoItem);
                    if (shareText == null) continue;
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contents_detail_share_mail_subject));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                } else if (info.activityInfo.packageName.equals("com.twitter.android")) {
                    // Twitterの場合
                    String shareText = createShareTextTwitter(shareInfoItem);
                    if (shareText == null) continue;
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                } else if (info.activityInfo.packageName.equals("com.sina.weibo")) {
                    // Weiboの場合
                    String shareText = createShareTextWeibo(shareInfoItem);
                    if (shareText == null) continue;
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                } else if (info.activityInfo.packageName.equals("com.facebook.katana")) {
                    // Facebookの場合
                    String shareText = createShareTextFacebook(shareInfoItem);
                    if (shareText == null) continue;
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                } else if (info.activityInfo.packageName.equals("com.tencent.mm")) {
                    // Wechatの場合
                    String shareText = createShareTextWechat(shareInfoItem);
                    if (shareText == null) continue;
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                } else {
                    // それ以外の場合
                    String shareText = createShareTextOther(shareInfoItem);
                    if (shareText == null) continue;
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                }
                shareIntentList.add(shareIntent);
            }

            // The first collected intent becomes the chooser's target and the rest are passed as
            // initial intents, so all apps appear in one chooser.
            Intent chooserIntent = Intent.createChooser(shareIntentList.remove(0), "");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    shareIntentList.toArray(new Intent[0]));
            startActivity(chooserIntent);
            // ログを残す
            HashMap<String, String> optionParamMap = getSpotInfoForLog();
            AppLogger.getInstance(this).log(getFunctionID(),
                    getScreenID(),
                    531,
                    1,
                    getDataType(),
                    getScreenID(),
                    null,
                    optionParamMap);
        }
    }

    /**
     * Reads a share template from assets, fills its placeholders and picks one section. Any
     * failure, including a null field in shareInfoItem, returns null, which makes
     * createShareDialog skip that app.
     */
    private String createShareText(String templateFileName, ShareInfoItem shareInfoItem) {
        String s = null;
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        try {
            AssetManager as = this.getResources().getAssets();
            String assetPath = getString(R.string.contents_detail_share_template_path);
            is = as.open(assetPath + templateFileName);
            bos = new ByteArrayOutputStream();
            // Reads in 256-byte chunks until read returns 0 or -1, then decodes all collected
            // bytes as UTF-8.
            byte[] buff = new byte[256];
            int length;
            while (true) {
                if ((length = is.read(buff)) > 0) {
                    bos.write(buff, 0, length);
                } else {
                    String template = new String(bos.toByteArray(), "utf-8");
                    // "__title__" does not occur inside "__title_encoded__", so replacing it first
                    // leaves the encoded placeholder intact. A template may hold two sections
                    // split by the separator line: the first is used with coordinates, the second
                    // without, and a one-section template is used in both cases.
                    String[] separatedValue = template.replace("__title__", shareInfoItem.getSpotName())
                            .replace("__title_encoded__", shareInfoItem.getEncodedTitle())
                            .replace("__latitude__", shareInfoItem.getLatitude())
                            .replace("__longitude__", shareInfoItem.getLongitude())
                            .replace("__mapURL__", shareInfoItem.getMapURL()).split("----- osusume from here -----");

                    // 緯度・経度が空か否か
                    if (!shareInfoItem.getLatitude().equals("") &&
                            !shareInfoItem.getLongitude().equals("")) {
                        // 緯度・経度が空でない場合、
                        s = separatedValue[0];
                    } else {
                        // 緯度・経度が空の場合、
                        if (separatedValue.length > 1) {
                            s = separatedValue[1];
                        } else {
                            s = separatedValue[0];
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            s = null;
        } finally {
            // Both streams are closed on every path; close failures are ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                }
            }
        }
        return s;
    }

    private String createShareTextMail(final ShareInfoItem shareInfoItem) {
        return createShareText("share_mail.txt", shareInfoItem);
    }

    private String createShareTextTwitter(final ShareInfoItem shareInfoItem) {
        return createShareText("share_twitter.txt", shareInfoItem);
    }

    private String createShareTextWeibo(final ShareInfoItem shareInfoItem) {
        return createShareText("share_weibo.txt", shareInfoItem);
    }

    private String createShareTextFacebook(final ShareInfoItem shareInfoItem) {
        return createShareText("share_facebook.txt", shareInfoItem);
    }

    private String createShareTextWechat(final ShareInfoItem shareInfoItem) {
        return createShareText("share_wechat.txt", shareInfoItem);
    }

    private String createShareTextOther(final ShareInfoItem shareInfoItem) {
        return createShareText("share_others.txt", shareInfoItem);
    }

    public void onClickButtonFujitsuSmart(View view) {
        // ログを残す
        HashMap<String, String> optionParamMap = getSpotInfoForLog();
        // The log records the opened URL with a site type of 2.
        optionParamMap.put("REMARKS_URL", mFujitsuSmartUrl);
        optionParamMap.put("WEB_SITE_TYPE", Integer.toString(2));
        AppLogger.getInstance(this).log(getFunctionID(),
                getScreenID(),
                522,
                1,
                getDataType(),
                getScreenID(),
                null,
                optionParamMap);

        // 次階層WebViewを起動
        Intent intent = new Intent(this, WebViewerActivity.class);
        // 次階層WebViewURLを設定する
        intent.setData(Uri.parse(mFujitsuSmartUrl));
        // 次階層のログ出力を行わない
        intent.putExtra("extraScreenID", -1);
        intent.putExtra("extraAppLogOptionParamMap", getSpotInfoForLog());
        startActivity(intent);
    }

    /**********************************************************************************************
     * サーバにある写真画像をファイルに保存する
     */
    public void checkExistPhotoImage() {
        try {
            String photoName = mPageData.getString("photo1");

            // For types other than 3, a missing photo1 is downloaded and the page reloaded once it
            // arrives.
            if (mSearchType != 3) {
                File f = new File(mEnv.getImageFilePath(photoName));
                if (!f.exists()) {
                    AsyncDownloadItem util = new AsyncDownloadItem(this, f);

                    util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
                        @Override
                        public void downloaded(boolean isResult) {
                            super.downloaded(isResult);
                            LogEx.d("Download Finished");
                            if (isResult) {
                                mWebViewContent.stopLoading();
                                mWebViewContent.reload();
                            }
                        }
                    });

                    // サーバから画像をダウンロード
                    util.executeEx(mEnv.getServerImageURL(photoName));
                }
            } else {
                File f = new File(mEnv.getImageFilePath(photoName));
                AsyncDownloadItem util = new AsyncDownloadItem(this, f);

                util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
                    @Override
                    public void downloaded(boolean isResult) {
                        super.downloaded(isResult);
                        LogEx.d("Download Finished");
                        if (isResult) {
                            mWebViewContent.stopLoading();
                            mWebViewContent.reload();
                        }
                    }
                });
            }
        } catch (JSONException e1) {

        }
    }

	/**
	 * Carries the share values from onClickButtonShare into the asynchronous shortening callback
	 * and the share templates; mapURL is the last field set, just before createShareDialog.
	 */
	private class ShareInfoItem
	{
		private String spotName;
		private String latitude;
		private String longitude;
		private String encodedTitle;
		private String openStreetMapURL;
		private String googleMapURL;
		private String mapURL;
		
		public String getSpotName() {
			return spotName;
		}
		public void setSpotName(String spotName) {
			this.spotName = spotName;
		}
		public String getLatitude() {
			return latitude;
		}
		public void setLatitude(String latitude) {
			this.latitude = latitude;
		}
		public String getLongitude() {
			return longitude;
		}
		public void setLongitude(String longitude) {
			this.longitude = longitude;
		}
		public String getEncodedTitle() {
			return encodedTitle;
		}
		public void setEncodedTitle(String encodedTitle) {
			this.encodedTitle = encodedTitle;
		}
		public String getOpenStreetMapURL() {
			return openStreetMapURL;
		}
		public void setOpenStreetMapURL(String openStreetMapURL) {
			this.openStreetMapURL = openStreetMapURL;
		}
		public String getGoogleMapURL() {
			return googleMapURL;
		}
		public void setGoogleMapURL(String googleMapURL) {
			this.googleMapURL = googleMapURL;
		}
		public String getMapURL() {
			return mapURL;
		}
		public void setMapURL(String mapURL) {
			this.mapURL = mapURL;
		}

	}
	
	/**
	 * One slider photo. The orientation string is its state: "empty", "NowLoading",
	 * "DownloadError", or "landscape" with size and margins filled by addPhotoList. mResourceUrl
	 * is the photo name used both to download and to compute the local path.
	 */
	private class photoListItem
	{
        private String mOrientation     = "";
        private String mResourceUrl     = "";
        private int mImageHeight        = 0;
        private int mImageWidth         = 0;
        private int mLeftMargin         = 0;
        private int mRightMargin        = 0;
        
        public photoListItem(String orientation, String resourceUrl) {
            this.mOrientation = orientation;
            this.mResourceUrl = resourceUrl;
            this.mImageHeight = 0;
            this.mImageWidth  = 0;
            this.mLeftMargin  = 0;
            this.mRightMargin = 0;
        }

        public void setOrientation(String orientation){
            this.mOrientation = orientation;
        }
        public void setResourceUrl(String resourceUrl){
            this.mResourceUrl = resourceUrl;
        }
        public String getOrientation(){
            return this.mOrientation;
        }
        public String getResourceUrl(){
            return this.mResourceUrl;
        }
        public int getImageHeight() {
            return mImageHeight;
        }
        public void setImageHeight(int mImageHeight) {
            this.mImageHeight = mImageHeight;
        }
        public int getImageWidth() {
            return mImageWidth;
        }
        public void setImageWidth(int imageWidth) {
            this.mImageWidth = imageWidth;
        }
        public int getLeftMargin() {
            return mLeftMargin;
        }
        public void setLeftMargin(int leftMargin) {
            this.mLeftMargin = leftMargin;
        }
        public int getRightMargin() {
            return mRightMargin;
        }
        public void setRightMargin(int rightMargin) {
            this.mRightMargin = rightMargin;
        }
    }

    // ServiceLogのScreenIDを取得する
    @Override
    public int getScreenID(){
    	// Fixed screen, function and data-type values passed with every log call from this screen.
    	return 10;
    }
    // ServiceLogのFunctionIDを取得する
    @Override
    public int getFunctionID(){
    	return 2;
    }
    // ServiceLogのDatatypeを取得する
    @Override
    public int getDataType()
    {
    	return 1;
    }
    
    // 共通：To get log data for visitor information
    protected HashMap<String,String> getSpotInfoForLog() {
    	// A new map on each call, so callers can add their own keys without touching other log
    	// entries.
    	HashMap<String,String> optionParamMap     = new HashMap<String,String>();
    	
    	// Type 1 logs the spot id; every other type, including 3, 5 and 6, goes through the tour
    	// id conversion.
    	if (this.mSearchType == 1) {
    		optionParamMap.put( "SPOT_ID",          AppLogger.getInstance(this).getSpotIDForLog(mItemId) );
    	} else {
    		optionParamMap.put( "SPOT_ID",          AppLogger.getInstance(this).getTourIDForLog(mItemId) );
    	}
    	
    	optionParamMap.put( "CONTENT_NAME",     mSpotTitle                       );
    	
    	Locale appLocale = InAppLocaleUtil.getLocaleFromPreference(this);
    	optionParamMap.put( "CONTENT_LANGUAGE", AppLogger.getInstance(this).
    			getLogLocaleFromNativeLocale(appLocale) );
    	
    	// COURSE_ID is added only when the screen was opened from a model course.
    	if (this.mModelCourseId != null) {
    		optionParamMap.put( "COURSE_ID", AppLogger.getInstance(this).
    				getModelCourseIDForLog(this.mModelCourseId)         );
    	}
    	return optionParamMap;
    }
    
	@Override
	public Map<String,String> getLogOpenMap(){
		return getSpotInfoForLog();
	}
	
	@Override
	public void saveThisLogInfoForward(){
		AppLogger.getInstance(this).setPrevInfo(
				getFunctionID(),
				getScreenID(),
				getDataType(),
				getSpotInfoForLog()
				);
	}
	@Override
	public void saveThisLogInfoBackward(){
		// Going back records the same data as going forward.
		saveThisLogInfoForward();
	}
	
	@Override
	public Map<String,String> getLogBackButtonPressedMap(){
		return getSpotInfoForLog();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Turning to landscape on the template page opens the rotation gallery; a hybrid page
        // stays.
        if (!isHybrid && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            HashMap<String,String> optionParamMap = getSpotInfoForLog();
            AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 27, 1, getDataType(), getScreenID(), null, optionParamMap);
            Intent intent = new Intent(this, ContentsGalleryRotationActivity.class);
            intent.putExtra("extraContentsGalleryType", 1);
            intent.putExtra("extraContentsGalleryCallFromContentsDetail", true);
            intent.putExtra("extraContentsItemId", mItemId);
            intent.putExtra("extraContentsSearchType", mSearchType);
            // Types 6, 3 and 5 have no local photo table, so photo1 is passed directly; a missing
            // key just leaves the extra out.
            if (mSearchType == 6 || mSearchType == 3 || mSearchType == 5) {
            	try {
            		intent.putExtra("extraPhoto",        mPageData.getString("photo1"));
				} catch (Exception e) {
				}
            }
            startActivity(intent);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // 横向きで再開した場合はギャラリー画面へ遷移する
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            // Resuming in landscape also opens the gallery, and unlike onConfigurationChanged this
            // path does not check isHybrid.
            HashMap<String,String> optionParamMap = getSpotInfoForLog();
            AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 27, 1, getDataType(), getScreenID(), null, optionParamMap);
            Intent intent = new Intent(this, ContentsGalleryRotationActivity.class);
            intent.putExtra("extraContentsGalleryType", 1);
            intent.putExtra("extraContentsGalleryCallFromContentsDetail", true);
            intent.putExtra("extraContentsItemId", mItemId);
            intent.putExtra("extraContentsSearchType", mSearchType);
            if (mSearchType == 6 || mSearchType == 3 || mSearchType == 5) {
            	try {
            		intent.putExtra("extraPhoto",        mPageData.getString("photo1"));
				} catch (Exception e) {
				}
            }
            startActivity(intent);
        }
        // Rally spots show the mock-location warning on each resume unless DEBUG_FLAG is set.
        if (!DEBUG_FLAG && StampRally.isStampRallySpot(mEnv, mItemId)) {
            StampRally.mockLoationWarning(this);
        }
        // The stamp button is disabled and re-evaluated from the last known location, so returning
        // to the screen does not keep an outdated enabled state.
        if (mStampButton != null) {
            // スタンプ可否は位置情報から判定し直す
            mStampButton.setEnabled(false);
            isInArea = false;
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                onLocationChanged(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient));
            }
        }
        if (mWebViewerFragment != null) {
            mWebViewerFragment.getWebView().onResume();
        }
        // A pending push message is shown now and then cleared.
        fromPushMsg(this);
    }

    /**
     * photoのイメージファイル取得
     */
    public void getGurunaviPhotoImage()
    {
        try {
            String photoName = mPageData.getString("photo1");

            File f = new File(mEnv.getImageFilePath(photoName));
            // Downloads photo1 only when missing and reloads the page after a successful download.
            if (!(f.exists())) {
                AsyncDownloadItem util = new AsyncDownloadItem(this, f);
                util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
                    @Override
                    public void downloaded(boolean isResult) {
                        super.downloaded(isResult);
                        LogEx.d("Download Finished");
                        if (isResult == true) {
                            mWebViewContent.stopLoading();
                            mWebViewContent.reload();
                        }
                    }
                });
                util.executeEx(mEnv.getServerImageURL(photoName));
            }
        } catch (org.json.JSONException e) {
        }

        return;
    }

    // URLの応答コードを確認するAsyncTask（リダイレクトは追いかける）
    private class ContentsLoader extends AsyncTask< Void, Void, Integer>{
        // HTTPの取得先のURL
        private String mUrl = null;
        private Context     mContext            = null;
        private ViewGroup   mViewErrorDialogContainer  = null;

        /**
         * mUrl is updated to each redirect target, so after a 200 it holds the final URL that
         * onPostExecute hands to the fragment.
         */
        public ContentsLoader(Context context, ViewGroup viewErrorDialogContainer, String url)
        {
            mContext = context;
            mViewErrorDialogContainer = viewErrorDialogContainer;
            mUrl = url;
        }

        /**
         * From API 11 the task runs on the thread pool rather than the serial executor.
         */
        @SuppressLint("NewApi")
        public void execute()
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
            }else{
                this.execute((Void)null);
            }
        }


        // バックグランドの処理
        @Override
        protected Integer doInBackground(Void... params)
        {
            int httpStatus = -1;
            // The same resource timeout is used for connecting and for reading.
            int conTimeout = getResources().getInteger(R.integer.contents_connection_timeout);;
            
            //! Load URL
            try {
                URL url = null;
                // Every requested URL is recorded, so a chain A → B → A stops at the second A with
                // -1.
                Set<String> visitedUrls = new HashSet<String>();
                visitedUrls.add(mUrl);
                for (;;) {
                    url = new URL(mUrl);
                    URLConnection conn = url.openConnection(); 
                    ((HttpURLConnection)conn).setRequestMethod("GET");
                    conn.setDoOutput(false);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setConnectTimeout(conTimeout);
                    conn.setReadTimeout(conTimeout);

                    conn.connect();
                    httpStatus = ((HttpURLConnection)conn).getResponseCode();
                    // Any 3xx status is followed by re-requesting the Location header. A redirect
                    // back to a URL already requested, or a 3xx without Location (mUrl null, so
                    // new URL(null) throws), makes the result -1.
                    if (300 <= httpStatus && 399 >= httpStatus) {
                        mUrl = conn.getHeaderField("Location");
                        if (!visitedUrls.add(mUrl)) {
                            throw new IOException("Redirect loop: " + mUrl);
                        }
                        continue;
                    }
                    break;
                }
            } catch (MalformedURLException e) {//! no proccess
                httpStatus = -1;
            } catch (UnknownHostException e) {//! no proccess
                httpStatus = -1;
            } catch (IOException e) {
                httpStatus = -1;
            }
            return httpStatus;

        }

        //! 非同期処理が終わった後の画面制御など
        @Override
        protected void onPostExecute(Integer result)
        {
            // Only HTTP 200 switches to the hybrid page; createPageData runs here on the main
            // thread because setupUIElements needs its results right away.
            if (HttpURLConnection.HTTP_OK == result) {
                createPageData();

                isHybrid = true;
                // Hybrid pages are locked to portrait.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setupUIElements();
                // The template WebView is hidden while the fragment is added into the container.
                mProgressWebView.setVisibility(View.VISIBLE);
                mWebViewContent.setVisibility(View.GONE);

                mWebViewerFragment = new WebViewerFragmentLink();
                WebViewerFragment fragment = mWebViewerFragment;

                fragment.setFirstTier(true);
                fragment.setEnableCache(false);

                WebViewerFragment.OnWebViewLoadStateChangedHandler onloadhander = new WebViewerFragment.OnWebViewLoadStateChangedHandler() {
                    @Override
                    public void onInitialized(WebView view) {
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        onPageFinishedWebView(view, url);
                    }

                    // A load error detaches the fragment, shows the connection error when offline,
                    // and falls back to the template page through PhotoLoader with the WebView
                    // visible again.
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        isHybrid = false;
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction tran = fragmentManager.beginTransaction();
                        tran.detach(mWebViewerFragment);
                        tran.commit();
                        if (!Connectivity.isOnline(mContext)) {
                            ErrorDialogUtil.showInternetConnectionError(mContext, mViewErrorDialogContainer, null);
                        }
                        //! なにか問題があった場合はDBにあるデータ（スポットのみ)
                        //! を画面表示させる。
                        PhotoLoader photoLoader = new PhotoLoader();
                        photoLoader.execute("");
                        mProgressWebView.setVisibility(View.VISIBLE);
                        mWebViewContent.setVisibility(View.VISIBLE);
                    }
                };

                FragmentManager fragmentManager = getSupportFragmentManager();
                fragment.setOnWebViewLoadStateChangedHandler(onloadhander);
                // mUrl is the URL after redirects.
                if (null != mUrl) {
                    fragment.setWebPageURL(mUrl);
                }

                FragmentTransaction tran = fragmentManager.beginTransaction();
                tran.add(R.id.contentsFlagmentContainer, fragment);
                tran.commit();
                // The hybrid page counts as a kind-1 footprint visit.
                DatabaseUtil.setFootPrint(mEnv, 1, mItemId, mSearchType);
            } else {
                // Any other status, or -1 for a network failure or redirect loop, falls back to
                // the template page.
                isHybrid = false;
                mWebViewerFragment = null;
                PhotoLoader photoLoader = new PhotoLoader();
                photoLoader.execute("");

                if (!Connectivity.isOnline(mContext)) {
                    ErrorDialogUtil.showInternetConnectionError(mContext, mViewErrorDialogContainer, null);
                }
            }

        }
    }
    ;
    /**
     * Builds the template page: the data work runs in the background, the UI and file work in
     * onPostExecute.
     */
    private class PhotoLoader extends AsyncTask<String, String, String>
    {
        
        public PhotoLoader()
        {
        }
        
        /**
         * createPageData runs off the main thread here, including its database queries and the
         * photo list setup.
         */
        @Override
        protected String doInBackground(String ...params)
        {
        	
            // スポットデータの詳細処理に付いてはここにままとめて作成
            createPageData();

            // Facebookが使えない場合はHTMLのFacebook部分をコメントアウトする
            if(3 != mSearchType){
                // Type 3 always hides the Facebook block; other types probe a configured URL when
                // the probe flag is on and hide the block unless it answers 200, or, with the flag
                // off, hide it only when offline.
                if (getResources().getBoolean(R.bool.content_detail_facebook_confirmation_survival_method)) {
                    int responce = -1;
                    int conTimeout = getResources().getInteger(R.integer.contents_connection_timeout);
                    String likeurl = getResources().getString(R.string.content_detail_facebook_confirmation_survival);
                   
                    // Same redirect handling as ContentsLoader: a repeated URL ends the chain with
                    // -1.
                    try {
                        URL url = null;
                        Set<String> visitedUrls = new HashSet<String>();
                        visitedUrls.add(likeurl);
                        for (;;) {
                            url = new URL(likeurl);
                            URLConnection conn = url.openConnection(); 
                            ((HttpURLConnection)conn).setRequestMethod("GET");
                            conn.setDoOutput(false);
                            conn.setDoInput(true);
                            conn.setUseCaches(false);
                            conn.setConnectTimeout(conTimeout);
                            conn.setReadTimeout(conTimeout);

                            conn.connect();
                            responce = ((HttpURLConnection)conn).getResponseCode();
                            if (300 <= responce && 399 >= responce) {
                                likeurl = conn.getHeaderField("Location");
                                if (!visitedUrls.add(likeurl)) {
                                    throw new IOException("Redirect loop: " + likeurl);
                                }
                                continue;
                            }
                            break;
                        }
                    } catch (MalformedURLException e) {//! no proccess
                        responce = -1;
                    } catch (UnknownHostException e) {//! no proccess
                        responce = -1;
                    } catch (IOException e) {
                        responce = -1;
                    }
                    if (HttpURLConnection.HTTP_OK != responce) {
                        hashReplace.put("<!-- __use_facebook_start__ -->", "<!--");
                        hashReplace.put("<!-- __use_facebook_end__ -->", "-->");
                    }
                } else if (!Connectivity.isOnline(mEnv.getContext())) {
                    hashReplace.put("<!-- __use_facebook_start__ -->", "<!--");
                    hashReplace.put("<!-- __use_facebook_end__ -->", "-->");
                }
            } else {
                hashReplace.put("<!-- __use_facebook_start__ -->", "<!--");
                hashReplace.put("<!-- __use_facebook_end__ -->", "-->");
            }

            
            return null;
        }
        @Override
        protected void onPostExecute(String result)
        {
            // UI setup follows createPageData, the file is written next, and loading starts last
            // so the WebView reads the finished file.
            setupUIElements();
        	
            // HTMLテンプレートの処理の終わりにfileに書き出しと言う
            // 非同期の処理の塊の中に入れる
            createDetailFile();

            // setupUIElementsとかで情報を収集してからこの初期化の処理に入る
            String pageURL = "file://" + mEnv.getHtmlDetailFilePath();
            mProgressWebView.setVisibility(View.VISIBLE);
            mWebViewContent.loadUrl(pageURL);
            
            // Marks the page as loaded, so photos that finish later trigger a reload.
            mFastLoaded = true;

            // A kind-1 footprint is written only when the item's data was found.
            if (isExistDBData) {
                DatabaseUtil.setFootPrint(mEnv, 1, mItemId, mSearchType);
            }
        }
        /**
         * A single String argument selects this overload over the varargs execute, so new
         * PhotoLoader().execute("") always goes through the API check.
         */
        @SuppressLint("NewApi")
        protected void execute(String url)
        {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
            {
                super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
            else
            {
                super.execute(url);
            }
        }
    }
    ;

    @Override
	public void onConnected(Bundle connectionHint) {
		// High-accuracy updates every 5 seconds, requested only while connected.
		LocationRequest locationRequest = LocationRequest.create()
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
				.setInterval(5000);   //観測頻度：5sec

		// 位置情報リクエストをする
		if (mGoogleApiClient.isConnected() == true) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        }
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

		// A resolvable failure opens the Play Services screen, whose result returns to
		// onActivityResult with RESOLVE_CONNECTION_REQUEST_CODE; otherwise the standard error
		// dialog is shown.
		if (connectionResult.hasResolution()) {
			try {
				// Google Play Services のエラー画面へ遷移
				connectionResult.startResolutionForResult(this, RESOLVE_CONNECTION_REQUEST_CODE);
			} catch (IntentSender.SendIntentException e) {
                // Nothing
			}
		} else {
			GoogleApiAvailability.getInstance().getErrorDialog(this, connectionResult.getErrorCode(), 0).show();
		}
	}

	@Override
	   public void onConnectionSuspended(int cause) {
		LogEx.d(String.format("onConnectionSuspended.:%d", cause));
	}

	@Override
	public void onLocationChanged(Location location) {

		// Null locations, such as getLastLocation before any fix during onResume, are ignored.
		if (location != null) {

		    // Values the fix does not carry are logged as -1, and extras are listed as (key,value)
		    // pairs.
		    float accuracy = -1;
		    double alttude = -1;
		    float bearing  = -1;
		    float speed    = -1;
		    String extras  = "null";

		    {	// Log用情報
		        if (location.hasAccuracy() == true) {
                    accuracy = location.getAccuracy();
		        }
		        if (location.hasAltitude() == true) {
		            alttude = location.getAltitude();
		        }
		        if (location.hasBearing() == true) {
		            bearing = location.getBearing();
		        }
		        if (location.hasSpeed() == true) {
		            speed = location.getSpeed();
		        }
		        if (location.getExtras() != null) {
		            extras = "";
		            Set<String> keys = location.getExtras().keySet();
		            for (String key : keys) {
		                extras = extras + "(" + key + "," +location.getExtras().get(key)+  ")," ;
		            }
		        }
		    }
		    String log = StringUtil.format(
		                    "StampRally:provider:%s, altitude:%f, latitude:%f, longitude:%f, " +
		                    "bearing:%f, accuracy:%f, speed:%f, gpsTimestamp:%d, extras:%s" ,
                              location.getProvider(),
                              alttude,
                              location.getLatitude(),
                              location.getLongitude(),
                              bearing,
                              accuracy,
                              speed,
                              location.getTime(),
                              extras
                             );

		    LogEx.d(log);
		    try {
                double spotlatitude  = mPageData.getDouble("latitude");
                double spotlongitude = mPageData.getDouble("longitude");
                float[] results = new float[3];
                // results[0] is the distance in metres between the fix and the spot coordinates
                // from mPageData.
                Location.distanceBetween(
                                         location.getLatitude(), location.getLongitude(),
                                         spotlatitude, spotlongitude, results
                        );
                LogEx.d(StringUtil.format("StampRally:distance:%f", results[0]));
                mDistanceTextView.setText(results[0] + "m");

                // Only unstamped spots react. Outside the area, 50 m or less enables the button;
                // inside, 125 m or more disables it. So 40 m enables it, a later 90 m keeps it
                // enabled, and 130 m disables it.
                if (StampRally.getStampRallyStampedSpot(mEnv, mItemId) == 0) {
                    if (isInArea == false) {
                        if (results[0] <= 50) {
                            isInArea = true;
                            mStampButton.setEnabled(true);
                        }
                    } else {
                        if (results[0] >= 125) {
                            isInArea = false;
                            mStampButton.setEnabled(false);
                        }
                    }
                }
		    } catch (JSONException e) {
                e.printStackTrace();
		    }
		}
	}

	/**
	 * プッシュ通知のメッセージがあればダイアログで表示する。
	 */
	private void fromPushMsg(Context c) {

		// The push message is stored in the application object; it is shown once and then cleared
		// to "".
		ApplicationShare as = (ApplicationShare) c.getApplicationContext();
		String msg = as.getPushMessage();

		if (null != msg && msg.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(c);
			builder.setMessage(msg);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							{
								// Pressing OK writes three fixed log entries.
								AppLogger logger = AppLogger.getInstance(ContentsDetailActivity.this);
								logger.log(90, 81, 1, 2, 9, ContentsDetailActivity.this.getScreenID(), 81 , null);
								logger.log(90, 81, 521, 1, 9, null, null , null);
								logger.log(90, 81, 2, 2, 9, 81, 10 , null);
							}
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();

			as.setPushMessage("");
		}
	}
}
