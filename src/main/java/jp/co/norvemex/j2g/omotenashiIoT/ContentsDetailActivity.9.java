package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.AsyncDownloadItem;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.Connectivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ErrorDialogUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.InAppLocaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.StringUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.TintableImageButton;
import jp.co.norvemex.j2g.omotenashiIoT.util.TouchCallbackWebView;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentsDetailActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
		
    boolean DEBUG_FLAG = false;
    HashMap<String, String> hashReplace;
    boolean isExistDBData;
    boolean isHybrid;
    AppEnvironment mEnv;
    boolean mFastLoaded;
    private GoogleApiClient mGoogleApiClient;
    String mItemId;
    String mModelCourseId;
    JSONObject mPageData;
    ProgressBar mProgressWebView;
    int mSearchType;
    String mSpotTitle;
    TintableImageButton mStampButton;
    TouchCallbackWebView mWebViewContent;
    WebViewerFragment mWebViewerFragment;
    private TextView mDistanceTextView = null;
    private boolean isInArea = false;
    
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
    	HashMap<String,String> optionParamMap     = new HashMap<String,String>();
    	
    	// Search type 1 logs the item as a spot ID; every other type logs it as a tour ID.
    	if (this.mSearchType == 1) {
    		optionParamMap.put( "SPOT_ID",          AppLogger.getInstance(this).getSpotIDForLog(mItemId) );
    	} else {
    		optionParamMap.put( "SPOT_ID",          AppLogger.getInstance(this).getTourIDForLog(mItemId) );
    	}
    	
    	optionParamMap.put( "CONTENT_NAME",     mSpotTitle                       );
    	
    	Locale appLocale = InAppLocaleUtil.getLocaleFromPreference(this);
    	optionParamMap.put( "CONTENT_LANGUAGE", AppLogger.getInstance(this).
    			getLogLocaleFromNativeLocale(appLocale) );
    	
    	// Course ID is added only when the screen was opened from a model course.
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
		// Going back records the same previous-screen info as going forward.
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
        // Hybrid (remote web) pages are locked to portrait in ContentsLoader, so only local pages
        // hand landscape off to the gallery screen.
        if (!isHybrid && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            HashMap<String,String> optionParamMap = getSpotInfoForLog();
            AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 27, 1, getDataType(), getScreenID(), null, optionParamMap);
            Intent intent = new Intent(this, ContentsGalleryRotationActivity.class);
            intent.putExtra("extraContentsGalleryType", 1);
            intent.putExtra("extraContentsGalleryCallFromContentsDetail", true);
            intent.putExtra("extraContentsItemId", mItemId);
            intent.putExtra("extraContentsSearchType", mSearchType);
            // Only these search types carry a "photo1" entry to forward; a missing key is ignored
            // and the gallery starts without the photo extra.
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
            HashMap<String,String> optionParamMap = getSpotInfoForLog();
            AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 27, 1, getDataType(), getScreenID(), null, optionParamMap);
            Intent intent = new Intent(this, ContentsGalleryRotationActivity.class);
            intent.putExtra("extraContentsGalleryType", 1);
            intent.putExtra("extraContentsGalleryCallFromContentsDetail", true);
            intent.putExtra("extraContentsItemId", mItemId);
            intent.putExtra("extraContentsSearchType", mSearchType);
            if (mSearchType == 3) {
            	try {
            		intent.putExtra("extraPhoto",        mPageData.getString("photo1"));
				} catch (Exception e) {
				}
            }
            startActivity(intent);
        }
        if (!DEBUG_FLAG && StampRally.isStampRallySpot(mEnv, mItemId)) {
            StampRally.mockLoationWarning(this);
        }
        if (mStampButton != null) {
            // スタンプ可否は位置情報から判定し直す
            mStampButton.setEnabled(false);
            // Stamp state is re-evaluated from scratch on every resume: the button stays disabled
            // until a fresh location proves the user is within 50 m.
            isInArea = false;
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                // Uses the last known fix so the button can re-enable immediately instead of
                // waiting up to one 5-second update interval.
                onLocationChanged(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient));
            }
        }
        if (mWebViewerFragment != null) {
            mWebViewerFragment.getWebView().onResume();
        }
        fromPushMsg(this);
    }

    /**
     * photoのイメージファイル取得
     */
    public void getGurunaviPhotoImage()
    {
        try {
            String photoName = mPageData.getString("photo1");

            // Downloads the photo only when no local copy exists; on success the web view reloads
            // to show it. A missing "photo1" key skips the whole step.
            File f = new File(mEnv.getImageFilePath(photoName));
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

        public ContentsLoader(Context context, ViewGroup viewErrorDialogContainer, String url)
        {
            mContext = context;
            mViewErrorDialogContainer = viewErrorDialogContainer;
            mUrl = url;
        }

        @SuppressLint("NewApi")
        public void execute()
        {
            // From Honeycomb on, plain execute() runs tasks one at a time; the thread pool lets
            // this task run alongside other AsyncTasks.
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
            // The same value, read from resources, is used as both the connect timeout and the
            // read timeout, in milliseconds as URLConnection expects.
            int conTimeout = getResources().getInteger(R.integer.contents_connection_timeout);;
            
            //! Load URL
            try {
                URL url = null;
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
                    // Any 3xx status is followed by re-requesting the Location header. There is no
                    // hop limit, so a redirect loop never ends. A 3xx without Location makes mUrl
                    // null, new URL(null) throws, and the result becomes -1.
                    if (300 <= httpStatus && 399 >= httpStatus) {
                        mUrl = conn.getHeaderField("Location");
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
            // -1 means no HTTP response at all; onPostExecute treats anything other than 200 as
            // "fall back to local DB data".
            return (Integer)httpStatus;

        }

        //! 非同期処理が終わった後の画面制御など
        @Override
        protected void onPostExecute(Integer result)
        {
            if (200 == result) {
                // Page data is built here as well, because the hybrid path never runs PhotoLoader,
                // and location and logging code read mPageData.
                createPageData();

                isHybrid = true;
                // Orientation is locked before the fragment is added, so this screen never rotates
                // into the gallery while showing remote content.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setupUIElements();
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

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // Falls back to the local rendering path on a web error: the fragment is
                        // detached and PhotoLoader builds the page from DB data. isHybrid is
                        // cleared first, so landscape rotation goes to the gallery again.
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
                // mUrl holds the final URL after redirects, so the fragment loads the resolved
                // address rather than the original.
                if (null != mUrl) {
                    fragment.setWebPageURL(mUrl);
                }

                FragmentTransaction tran = fragmentManager.beginTransaction();
                tran.add(R.id.contentsFlagmentContainer, fragment);
                tran.commit();
                // Footprint is recorded on the hybrid path without checking isExistDBData, unlike
                // the local path in PhotoLoader.
                DatabaseUtil.setFootPrint(mEnv, 1, mItemId, mSearchType);
            } else {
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
    private class PhotoLoader extends AsyncTask<String, String, String>
    {
        
        public PhotoLoader()
        {
        }
        
        @Override
        protected String doInBackground(String ...params)
        {
        	
            // スポットデータの詳細処理に付いてはここにままとめて作成
            createPageData();

            // Facebookが使えない場合はHTMLのFacebook部分をコメントアウトする
            if(3 != mSearchType){
                // With this resource flag on, reachability is checked by a real HTTP probe;
                // otherwise only device connectivity is tested.
                if (getResources().getBoolean(R.bool.content_detail_facebook_confirmation_survival_method)) {
                    int responce = -1;
                    int conTimeout = getResources().getInteger(R.integer.contents_connection_timeout);
                    String likeurl = getResources().getString(R.string.content_detail_facebook_confirmation_survival);
                   
                    try {
                        URL url = null;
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
                    // Turning the start and end markers into "<!--" and "-->" comments out the
                    // Facebook block in the HTML template when the probe does not return exactly
                    // 200, including on any exception.
                    if (200 != responce) {
                        hashReplace.put("<!-- __use_facebook_start__ -->", "<!--");
                        hashReplace.put("<!-- __use_facebook_end__ -->", "-->");
                    }
                } else if (!Connectivity.isOnline(mEnv.getContext())) {
                    hashReplace.put("<!-- __use_facebook_start__ -->", "<!--");
                    hashReplace.put("<!-- __use_facebook_end__ -->", "-->");
                }
            } else {
                // Search type 3 never shows the Facebook block, whatever the connectivity.
                hashReplace.put("<!-- __use_facebook_start__ -->", "<!--");
                hashReplace.put("<!-- __use_facebook_end__ -->", "-->");
            }

            
            return null;
        }
        @Override
        protected void onPostExecute(String result)
        {
            // setupUIElements and createDetailFile run on the UI thread after createPageData and
            // the hashReplace edits finish in the background, so the template sees the final
            // replacements.
            setupUIElements();
        	
            // HTMLテンプレートの処理の終わりにfileに書き出しと言う
            // 非同期の処理の塊の中に入れる
            createDetailFile();

            // setupUIElementsとかで情報を収集してからこの初期化の処理に入る
            String pageURL = "file://" + mEnv.getHtmlDetailFilePath();
            mProgressWebView.setVisibility(View.VISIBLE);
            mWebViewContent.loadUrl(pageURL);
            
            // Marks that the local detail file has been loaded at least once.
            mFastLoaded = true;

            // Footprint is recorded only when the item was found in the DB, so a missing item
            // leaves no visit record.
            if (isExistDBData) {
                DatabaseUtil.setFootPrint(mEnv, 1, mItemId, mSearchType);
            }
        }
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
		// High-accuracy updates every 5 s drive the stamp distance check; updates are requested
		// only while the client is connected.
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

		if (connectionResult.hasResolution()) {
			try {
				// Google Play Services のエラー画面へ遷移
				connectionResult.startResolutionForResult(this, 9999);
			} catch (IntentSender.SendIntentException e) {
                // Nothing
			}
		} else {
			// With no resolution available, Google Play Services shows its own error dialog;
			// request code 0 is passed.
			GoogleApiAvailability.getInstance().getErrorDialog(this, connectionResult.getErrorCode(), 0).show();
		}
	}

	@Override
	   public void onConnectionSuspended(int cause) {
		LogEx.d(String.format("onConnectionSuspended.:%d", cause));
	}

	@Override
	public void onLocationChanged(Location location) {

		// getLastLocation may return null when no fix exists yet, and onResume passes its result
		// straight in, so a null location must be ignored here.
		if (location != null) {

		    // -1 marks a value the fix did not report, so the log line can tell "absent" apart
		    // from a real zero.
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
		                // Builds "(key,value)," for every extras entry for the log line only; the
		                // trailing comma is left in.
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
                // Throws JSONException when the page data lacks numeric latitude/longitude; the
                // catch below then skips the distance display and stamp gating for this update.
                double spotlatitude  = mPageData.getDouble("latitude");
                double spotlongitude = mPageData.getDouble("longitude");
                float[] results = new float[3];
                Location.distanceBetween(
                                         location.getLatitude(), location.getLongitude(),
                                         spotlatitude, spotlongitude, results
                        );
                LogEx.d(StringUtil.format("StampRally:distance:%f", results[0]));
                // results[0] is the distance in metres from Location.distanceBetween; the array
                // needs length at least 1, and 3 also leaves room for the initial and final
                // bearings.
                mDistanceTextView.setText(results[0] + "m");

                // Distance gating applies only while the spot is not yet stamped (stamped value
                // 0); once stamped, location updates leave the button state untouched.
                if (StampRally.getStampRallyStampedSpot(mEnv, mItemId) == 0) {
                    if (isInArea == false) {
                        if (results[0] <= 50) {
                            isInArea = true;
                            mStampButton.setEnabled(true);
                        }
                    } else {
                        // Hysteresis: the button enables at 50 m or closer but disables only at
                        // 125 m or farther, so GPS jitter around one threshold cannot toggle it.
                        // Between 50 and 125 m the previous state is kept.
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

		// The push message is held application-wide, so whichever screen resumes first shows it.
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
								AppLogger logger = AppLogger.getInstance(ContentsDetailActivity.this);
								logger.log(90, 81, 1, 2, 9, ContentsDetailActivity.this.getScreenID(), 81 , null);
								logger.log(90, 81, 521, 1, 9, null, null , null);
								logger.log(90, 81, 2, 2, 9, 81, 10 , null);
							}
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();

			// Clears the message after showing it, so the dialog appears only once per message; an
			// empty string counts as "no message".
			as.setPushMessage("");
		}
	}

}
