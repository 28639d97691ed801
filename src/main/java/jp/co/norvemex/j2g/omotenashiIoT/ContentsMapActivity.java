/*
 * Shows spot search results on one of three interchangeable maps: a Google map, an osmdroid map in
 * OSMFragment, or a custom image map in CustomMapView. setupView picks the Google or osmdroid
 * backend from Play services status, the Google-blocked flag and a resource flag, then
 * setupUIIfNeeded wires the controls once. Camera, scroll, zoom and resume events call
 * mapSearchAroundData, which reads the centre of whichever map is active and hands it to the base
 * class search; results come back through mapShowAroundIcons. Tapping an icon stores it in
 * mClickIcon and fills and places a shared info window. Its detail, route and street view buttons
 * then read mClickIcon. The shared popup list shows either categories or areas, switched by
 * isDispAreaSearch.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.norvemex.j2g.omotenashiIoT.osm.OSMFragment;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppSettingUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.AsyncDownloadItem;
import jp.co.norvemex.j2g.omotenashiIoT.util.AsyncDownloadJsonData;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.Connectivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.ContentsBaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ErrorDialogUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.FreeWiFiPassportGetUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.GetWebImageAsyncTask;
import jp.co.norvemex.j2g.omotenashiIoT.util.GurunaviGetUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.InterceptTouchEventFrameLayout;
import jp.co.norvemex.j2g.omotenashiIoT.util.LocationUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.MapAreaUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.MapBaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.SeasonsInfoGetUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.TextViewUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.TintableImageButton;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewEnabledUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ContentsListPopupData;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ContentsMapData;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ContentsRouteInfoData;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.GurunaviDetailData;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.SpotDetailData;
import jp.co.norvemex.j2g.omotenashiIoT.util.kochizu.CustomMapFragment;
import jp.co.norvemex.j2g.omotenashiIoT.util.kochizu.CustomMapView;
import jp.co.norvemex.j2g.omotenashiIoT.util.kochizu.MappingDBOpenHelper;
import jp.co.norvemex.j2g.omotenashiIoT.util.kochizu.MappingDBUtils;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.overlay.OverlayItem;

///////////////////////////////////////////////////////////////////////////////////////////
public class ContentsMapActivity extends ContentsBaseActivity
{
	/**
	 * Areas filled by MapAreaUtil.getJTBMap in setupView. A row's position in the area popup
	 * equals its index here, so onItemClickAreaList and getAreaListPosition index this list
	 * directly.
	 */
	List<MapAreaUtil.JTBMapData> listArea = new ArrayList<MapAreaUtil.JTBMapData>();

    /**
     * Outer container of the info window. Its top padding is changed on each show to move the
     * contents next to the tapped icon.
     */
    LinearLayout        popupInfoWinfow;
    /**
     * Inner contents of the info window. Its measured height is used to work out the vertical
     * offset, and tapping it opens the detail screen.
     */
    LinearLayout        popupInfoWinfowContents;
    ViewGroup           viewErrorDialogContainer;
    InterceptTouchEventFrameLayout layoutMap;
    /**
     * True while the shared popup lists areas rather than categories. popupShowCategoryList sets
     * it when the popup is opened from contentsActionButton, and every popupHideCategoryList
     * clears it, so it decides where list item clicks are routed.
     */
    boolean             isDispAreaSearch = false;
    /**
     * Scroll position of the area list. It is saved when the list hides and restored when the list
     * is next shown, and created lazily on first use.
     */
    protected ContentsBaseActivity.ListViewScrollPosition mAreaPopupListViewPosition = null;
    /**
     * Decoded thumbnails keyed by the icon's photo1 value. A null result is stored too, so once a
     * key is cached without a file, setImageIcon keeps returning null for it for the life of the
     * activity.
     */
    HashMap<String, Bitmap> mBitmapHash = new HashMap<String, Bitmap>();
    /**
     * When set at the end of a touch, finishTouch runs a search and clears it.
     */
    boolean             mNeedUpdateCustomMapIcons = false;
    /**
     * Created on the first switch to the custom map and reused afterwards.
     * resumeCustomMapLocationListener and pauseCustomMapLocationListener register and remove it.
     */
    private LocationListener mCustomMapLocationListener = null;
    /**
     * Obtained only in setupUIElementsEnable when both map-switch resource flags are on. Otherwise
     * it stays null and the custom-map listener helpers do nothing.
     */
    private LocationManager  mLocationManager = null;

    //---------------------------------------------------
    boolean isFastSearch = true;
    /**
     * Name of the area chosen last, used to mark the checked row when the area list opens again.
     */
    private String mSelectedAreaName = "";
    /**
     * True when Play services does not report SUCCESS or ApplicationShare says Google is blocked.
     * It selects the osmdroid fallback or the blocked fragment and hides the street view button on
     * custom-map items.
     */
    boolean         mIsGoogleBlocked = false;

    //---------------------------------------------------

    // 前回周辺検索を行った位置
    static LatLng location = null;

    /**
     * Created anew in each onCreate. As a LinkedHashMap it keeps entries in insertion order.
     */
    Map<String, JSONObject> mJSONMap;
    Button buttonSearchArea;
    TintableImageButton mButtonMapChangeKochizu;
    Button mButtonUserLocation;
    /**
     * Icon whose info window was filled last, set by each setInfoWindow variant. setImageIcon, the
     * popup button handlers and the tag image callback all read it, and it is null until the first
     * tap.
     */
    MapBaseActivity.MapIconInfo mClickIcon;
    private ImageButton editTextSearchClearButton;
    /**
     * Tag image for "gurunavi" spots. It is fetched once in the background by setTagImages and
     * reused for every later spot with that tag.
     */
    private Bitmap mGurunaviTagImage = null;

	//カスタムマップ画像
	public static final String CUSTOM_MAP_ASSETS_PATH = "kochizu/kyotoMAP.jpg";

	/**
	 * Fallback point for entering the custom map when the current view cannot be placed on the
	 * image. It is a LatLng, latitude first, and is passed to MappingDBUtils.getNearestPoint.
	 */
	public static final  LatLng DEFAULT_CUSTOM_MAP_CENTER_LON_LAT = 
		new LatLng(34.985963, 135.758670);
	/**
	 * Bounds shown when leaving the custom map if its visible rectangle cannot be converted back
	 * to coordinates.
	 */
	public static final LatLngBounds DEFAULT_RETURN_MAP_AREA = 
	    new LatLngBounds(new LatLng(34.943988, 135.703116), new LatLng(35.099329, 135.843793));

	/**
	 * Guards setupUIIfNeeded so the UI is wired at most once per instance. It stays false when
	 * neither osmdroid nor Play services is usable, so every onResume tries again.
	 */
	boolean isSetupUI;

	///////////////////////////////////////////////////////////////////////////////////////
	//生成と消滅
    ///////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mJSONMap = new LinkedHashMap<String, JSONObject>();

        Intent intent = getIntent();
        // Only intents without a data URI take this branch. URL launches are handled by setMyInfo
        // from setupView instead. Missing bound extras read as 0.
        if (intent != null && intent.getDataString() == null)
        {
            // 通常マップの場合
            // 検索したスポットが表示されたマップの位置に移動する
            if (AppSettingUtil.isUseContentsMapAnimation(getApplicationContext()))
            {
                // While this flag is set, mapOnMarkerClickEvent ignores marker taps.
                mAnimateMoveMapFlg = true;
                mMaxlatitude = intent.getDoubleExtra("maxLatitude", 0);
                mMinlatitude = intent.getDoubleExtra("minlatitude", 0);
                mMaxlongitude = intent.getDoubleExtra("maxlongitude", 0);
                mMinlongitude = intent.getDoubleExtra("minlongitude", 0);
            }

            // 検索したエリアマップが開く
            int areaTag = intent.getIntExtra("extraContentsMapAreaTag", -1);
            // The default of -1 means no area was requested. Any tag of 0 or more opens an area
            // 500 ms later on mHandler, not inside onCreate.
            if (areaTag > -1)
            {
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // getAreaListPosition falls back to position 0, so a tag with no matching
                        // area opens the first area.
                        onItemClickAreaList(getAreaListPosition(areaTag));
                    }
                }, 500);
            }
        }
    }

    /** コンテンツマップタグ番号からエリアマップ番号を返す
     *
     */
    public Integer getAreaListPosition(int areaTag)
    {
        // Linear scan comparing each area's tag string with the decimal text of areaTag; the first
        // match wins. For example, 12 matches "12" but not "012". With no match the result is 0,
        // the same as a match at the first entry.
        int listPos = 0;
        for (int i = 0; i < listArea.size(); i++)
        {
            if (listArea.get(i).tag.equals(String.valueOf(areaTag)))
            {
                listPos = i;
                break;
            }
        }
        return listPos;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //イベント
    ///////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onResume()
    {
        // setupUIIfNeeded runs first so a map that failed to set up earlier can still be wired
        // before the search reads its centre.
        super.onResume();

		// マップがロードされている場合はUIを作成する
		setupUIIfNeeded();
		mapSearchAroundData();
		fromPushMsg(this);
		// The custom-map listener is registered again here because onPause removed it.
		if (isCustomMapMode()) resumeCustomMapLocationListener();
    }

    @Override
    public void onPause()
    {
    	super.onPause();
    	// Location updates are removed only in custom map mode, the only mode in which they were
    	// requested.
    	if (isCustomMapMode()) pauseCustomMapLocationListener();
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //画面制御
    ///////////////////////////////////////////////////////////////////////////////////////

	/** Viewなどの設定を行う
	 * 
	 */
	@Override
	protected void setupView()
	{
		super.setupView();
		setContentView(R.layout.activity_contentsmap);

        // インターネットにつながっていない場合はエラー
		boolean isError = false;
		// When offline an error view is shown. isError then keeps the osmdroid branch from being
		// chosen, but the Google branch can still run when Play services reports SUCCESS.
		if (!Connectivity.isOnline(this))
		{
	        viewErrorDialogContainer = (ViewGroup)findViewById(R.id.viewErrorDialogContainer);
	        ErrorDialogUtil.showInternetConnectionError(this, viewErrorDialogContainer, null);
	        isError = true;
		}

        int statusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ContentsMapActivity.this);
        boolean isGoogleBlocked = ((ApplicationShare)getApplicationContext()).isGoogleBlockedIndeed();
        // Either a non-SUCCESS Play services status or the application-level blocked flag counts
        // as blocked.
        mIsGoogleBlocked = statusCode != ConnectionResult.SUCCESS || isGoogleBlocked;

        // Googleが使えない場合はOSMを使う
        if (getResources().getBoolean(R.bool.app_function_use_osm) && mIsGoogleBlocked && !isError) {
            mIsUsingOSM = true;
            if (statusCode != ConnectionResult.SUCCESS && isGoogleBlocked == false) {
                if (GoogleApiAvailability.getInstance().isUserResolvableError(statusCode)) {
                    Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(this, statusCode, 0);
                    if (errorDialog != null) {
                        errorDialog.show();
                    }
                }
            }
            // On first use the Google fragment from the layout is hidden and the osmdroid fragment
            // replaces the content of contentMapLayout.
            if (mOSMFragment == null) {
                mOSMFragment = new OSMFragment();
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.contentsMap);
                View googleMapView = mapFragment.getView();
                googleMapView.setVisibility(View.INVISIBLE);
            }
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.contentMapLayout, mOSMFragment);
            transaction.commit();
            // mCurFragment records which map fragment is active, for code that works on the
            // current map.
            mCurFragment = mOSMFragment;

            setupUIIfNeeded();
        } else if (statusCode == ConnectionResult.SUCCESS) {
            setupUIIfNeeded();
	    }else{
			if(statusCode != ConnectionResult.SUCCESS && isGoogleBlocked == false) {
				// 対応を求められるエラーの場合は、メッセージを表示して、何もしない
				if(GoogleApiAvailability.getInstance().isUserResolvableError(statusCode)) {
                    Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(this, statusCode, 0);
					if (errorDialog != null) errorDialog.show();
				}
			}
			popupInfoWinfow = (LinearLayout)findViewById(R.id.contentsMapInfoWindow);
			mButtonMapChangeKochizu = (TintableImageButton) findViewById(R.id.contentsMapChangeButton);
			
			// Google Play services エラー画面表示
            setupUIElementsEnable(false);
	    }
		
		//エリアリスト生成
		if (listArea == null)
		{
			listArea = new ArrayList<MapAreaUtil.JTBMapData>();
		}
		// Runs on every setupView, filling listArea that the area popup and the intent-driven area
		// selection use.
		MapAreaUtil.getJTBMap(this, listArea);

        initializeSearchButton(buttonSearchAll);

        //パラメータの取得
        setMyInfo();

        // Reset so the first camera change after the view is built always triggers a search.
        isFastSearch = true;

        onResumeMapChange(0);
	}

	/*
		画面の部品のサイズを設定
	 */
	@Override
	public void adjustViewScale(View v)
	{
		//子ビューを拡大縮小の対象外にする
        LinearLayout popupInfoWinfow = (LinearLayout)findViewById(R.id.contentsMapInfoWindow);
        // The info window and error container are excluded from scaling before super scales the
        // whole tree.
        ViewScaleUtil.getInstance(this).setViewChildScalableFalse(popupInfoWinfow);
		ViewScaleUtil.getInstance(this).setViewChildScalableFalse(viewErrorDialogContainer);

		super.adjustViewScale(v);

		//最小高さになるように
		ViewScaleUtil.getInstance(this).changeViewMinimumSize(buttonSearchArea);

		ViewScaleUtil.getInstance(this).changeImageViewSize(editTextSearchClearButton);

		// The clear button starts hidden and keyboardVisilityChange shows it only while the
		// keyboard is visible.
		if(editTextSearchClearButton != null)
		{
			editTextSearchClearButton.setVisibility(View.GONE);
		}
	}
	
	/** マップの準備ができている場合に、UIを準備します。
	 * 
	 */
	@SuppressWarnings("deprecation")
	protected void setupUIIfNeeded()
	{
		if (!isSetupUI)
		{
			// The osmdroid map needs no Play services check, so setup always completes on this
			// path.
			if (mIsUsingOSM)
			{
				setupOSM();
				setupUIElements();
                setupUIElementsEnable(true);
				isSetupUI = true;
			} else {
                // Play services is checked again here. If it is still unavailable nothing is wired
                // and isSetupUI stays false, so a later onResume retries.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
                {
                    setUpMapIfNeeded();
                    setupUIElements();
                    if (mMapFragment != null) {
                        mCurFragment = mMapFragment;
                    }
                    setupUIElementsEnable(true);
                    isSetupUI = true;
                }
            }
        }
    }

	/** UIパーツ
	 *
	 */
	@Override
	protected void setupUIElements()
	{
		super.setupUIElements();

		// This layout sees touches before the map does. Its callbacks return false so gestures
		// still reach the map while popups are closed.
		layoutMap = (InterceptTouchEventFrameLayout) findViewById(R.id.contentMapLayout);
		layoutMap.setOnDownListener(new InterceptTouchEventFrameLayout.InterceptTouchEventListener()
		{
			@Override
            public boolean InterceptTouchEventOnScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				// 処理すべき指の動作と判断された場合に来ます。
				if (mMapMode == 1){
					// 北向は解除
                    mIsMapChangingNorthup = true;
                }
				popupHideCategoryList();
				hideInfoWindow();

				return false;
			}

			@Override
			public boolean InterceptTouchEventOnSingleTap(MotionEvent event) {
				popupHideCategoryList();
				// In custom map mode a single tap leaves the info window as it is.
				if (!isCustomMapMode()) hideInfoWindow();
				return false;
			}

			@Override
			public void finishTouch() {
				// Work deferred while a finger was down runs here once the touch ends. osmOnScroll
				// and osmOnZoom set mNeedUpdateSpotOnOSM instead of searching mid-gesture.
				if (mNeedUpdateCustomMapIcons)
				{
					mapSearchAroundData();
                    mNeedUpdateCustomMapIcons = false;
                }
				// マップのドラッグ処理後滑らかでない場合の対応
                if (isCustomMapMode()) mCustomMapView.updatePrecisionBitmapIfNeeded();
				if (mNeedUpdateSpotOnOSM){
					mapSearchAroundData();
					mNeedUpdateSpotOnOSM = false;
				}
            }
        });
		
		popupInfoWinfow = (LinearLayout)findViewById(R.id.contentsMapInfoWindow);
		popupInfoWinfowContents = (LinearLayout)popupInfoWinfow.findViewById(R.id.contentsMapInfoWindowContents);
		// Tapping the body of the info window acts the same as the next button and opens the
		// detail screen.
		popupInfoWinfowContents.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickEventPopupNext(v);
			}
		});
		
		viewErrorDialogContainer = (ViewGroup)findViewById(R.id.viewErrorDialogContainer);

		Button buttonPopupNext = (Button)findViewById(R.id.contentsNext);
		buttonPopupNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onClickEventPopupNext(view);
			}
		});

		Button buttonPopupRoute = (Button)findViewById(R.id.contentsRoute);
		buttonPopupRoute.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onClickEventPopupRoute(view);
			}
		});

        Button buttonPopupStreetView = (Button)findViewById(R.id.streetView);
        buttonPopupStreetView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onClickEventPopupStreetView(view);
            }
        });

        // The resource flag shows either the route button or the street view button, never both.
        if (getResources().getBoolean(R.bool.app_function_vicinity_search_streetview_use)) {
            buttonPopupRoute.setVisibility(View.GONE);
            buttonPopupStreetView.setVisibility(View.VISIBLE);
        } else {
            buttonPopupRoute.setVisibility(View.VISIBLE);
            buttonPopupStreetView.setVisibility(View.GONE);
        }

		mButtonUserLocation = (Button)findViewById(R.id.contentsUserLocationButton);
		mButtonUserLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickEventUserLocation(view);
			}
		});

		buttonSearchArea = (Button)findViewById(R.id.contentsActionButton);
		buttonSearchArea.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				onClickEventSearchArea(view);
			}
		});

        editTextSearchClearButton = (ImageButton)findViewById(R.id.contentsSearchTextClear);
        // キーボードの表示状態変化イベントを設定
        setKeyboardListener(new BaseActivity.OnKeyboardVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                keyboardVisilityChange(visible);
            }
        });

		editTextSearchClearButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				editTextSearchClear();
			}
		});
		
		mButtonMapChangeKochizu = (TintableImageButton) findViewById(R.id.contentsMapChangeButton); 
		mButtonMapChangeKochizu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickMapChangeKochizu(v);
			}
		});
		
		// initializeSearchButton also runs in setupView, so the search button is set up on both
		// paths.
		initializeSearchButton(buttonSearchAll);

        updateLogIDs();
	}

	/** URLで渡された情報から検索条件を設定する
	 *
	 */
	public void setMyInfo(){
        // Returns early until the base class search buttons exist, leaving the merge flags unset.
        if( (buttonSearchRecommendation == null) || (buttonSearchCategory == null) || (buttonSearchRecommendation == null) ) return;

        String data = getIntent().getDataString();
        boolean isURLCustomActionSet = false;
        if(data != null) {
            if (data.toLowerCase().startsWith("ogmap://category/freewifipassport")) {
                setMyInfoForFreeWifi();
                isURLCustomActionSet = true;
            } else if (data.toLowerCase().startsWith("ogmap://seasonsinfo")) {
                String categoryId = getCategoryIDString(data);
                setMyInfoForSeasonsInfo(categoryId);
                isURLCustomActionSet = true;
            } else if (data.toLowerCase().startsWith("ogapp://category") || // "ogapp://category"も受け入れる
                    data.toLowerCase().startsWith("ogmap://category")) {
                String categoryId = getCategoryIDString(data);

                // URLのパラメータが意味のあるもののときだけフラグを立てる
                setMyInfoForJ2GCategory(categoryId);
                if (!mRecommendationSelectedItemId.equals("-1")) {
                    isURLCustomActionSet = true;
                }
            }
            updateLogIDs();
        }

        // With no URI, an unknown URI or a category id that leaves the selection at "-1", the
        // config decides whether those results merge into the all-category search.
        if (!isURLCustomActionSet)
        {
            setShouldMergeGurunaviSearchToAllFromConfig(true);
            setShouldMergeSeasonsInfoSearchToAllFromConfig(true);
        }
    }

    // キーボードの表示状態変化を受信
    protected void keyboardVisilityChange(boolean visible) {

        // カテゴリリストを消す
        popupHideCategoryList();
        // 情報ウィンドウを消す
        hideInfoWindow();

        // キーボード表示時はクリアボタンを表示させる
        if (visible) {
            editTextSearchClearButton.setVisibility(View.VISIBLE);
        }else {
            editTextSearchClearButton.setVisibility(View.GONE);
        }
    }

    protected void editTextSearchClear()
    {
        editTextSearch.setText("");
    }

    /** マップがロードされている場合マップＵＩの有効化・無効化を行います
	 * 
	 * @param isEnable
	 */
	protected void setupUIElementsEnable(boolean isEnable)
	{
		// The search field is looked up here because this method also runs from the error path of
		// setupView, before setupUIElements has assigned it.
		editTextSearch = (EditText)findViewById(R.id.contentsSearchText);
		ViewEnabledUtil.setViewEnabled(editTextSearch, isEnable);
		
		// The map-switch button is offered only when both resource flags are on. The shared
		// mapping database helper and the location manager are created at the same time.
		if(getResources().getBoolean(R.bool.app_function_map_change_kochizu) &&
				getResources().getBoolean(R.bool.app_function_favorites))
		{
			mButtonMapChangeKochizu.setVisibility(View.VISIBLE);
			MappingDBOpenHelper.createSharedInstance(getApplicationContext());
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			
			 // With Google blocked and no osmdroid fallback, the switch button stays visible but
			 // disabled.
			 if (mIsGoogleBlocked == true && mIsUsingOSM == false) {
				 mButtonMapChangeKochizu.setEnabled(false);
			 }
		}
		else
		{
			mButtonMapChangeKochizu.setVisibility(View.GONE);
			// Without the switch button, the search button is pinned to the right edge of its
			// parent.
			mButtonSearch = (TintableImageButton)findViewById(R.id.contentsSearchButton);
		    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mButtonSearch.getLayoutParams();
		    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		    mButtonSearch.setLayoutParams(params);
		}
		// These steps run whatever isEnable is. In osmdroid mode the layout's Google map view is
		// hidden. When Google is blocked and osmdroid is not in use, the map area is replaced by
		// ContentsMapGoogleBlockedFragment.
		if (mIsUsingOSM) {
            SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.contentsMap);
            View googleMapView = mapFragment.getView();
            googleMapView.setVisibility(View.INVISIBLE);
		} else if (mIsGoogleBlocked) {
            SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.contentsMap);
            View googleMapView = mapFragment.getView();
            googleMapView.setVisibility(View.INVISIBLE);

			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
            ContentsMapGoogleBlockedFragment newFragment = new ContentsMapGoogleBlockedFragment();
		    transaction.replace(R.id.contentMapLayout, newFragment);
		    transaction.commit();
		}
    }

	@Override
	protected void search()
	{
		super.search();
		// After the base search, searching around the centre of the active map refreshes the icons
		// for the new conditions.
		mapSearchAroundData();
	}

	///////////////////////////////////////////////////////////////////////////////////////
	//データ
    ///////////////////////////////////////////////////////////////////////////////////////
	
	/** マップで見渡す
	 */
	protected void mapSearchAroundData()
	{
		// The current search field text goes to the base class first, so the search uses what the
		// user has typed.
		super.setSearchText(editTextSearch.getText().toString());
		if(isCustomMapMode())
		{
			// The custom map supplies its centre as a LatLng. A null centre skips the search,
			// though the popups below are still hidden.
			LatLng llCenter = mCustomMapView.getCenterLatLng();
			if(llCenter != null)
			{
				super.mapSearchAroundData(llCenter);
			}
		}
		else
		{
            if(mIsUsingOSM){
				// マップがない場合
				if(mOSMMapView == null){
					if(mOSMFragment != null)
					{
						mOSMMapView = mOSMFragment.getMapView();
					}
				}
				// マップがある場合
				if(mOSMMapView != null){
					IGeoPoint center = mOSMMapView.getMapCenter();
					super.mapSearchAroundData(new LatLng(center.getLatitude(), center.getLongitude()));
				}
			} else {
				super.mapSearchAroundData(mMapCenterLatLng);
			}
		}
		popupHideCategoryList();
		hideInfoWindow();
	}
	
	/** 周辺データをマップに表示する
	 * 
	 * @param searchDataList
	 */
	@Override
	protected void mapShowAroundIcons(LatLngBounds searchingLatLng, List<ContentsMapData> searchDataList)
	{
		super.mapShowAroundIcons(searchingLatLng, searchDataList);
		// mIsSearching is cleared only after the base class has drawn the icons.
		mIsSearching = false;
	}

	///////////////////////////////////////////////////////////////////////////////////////
	//イベント通知
    ///////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void mapOnMapClickEvent(LatLng latLng)
	{
		hideInfoWindow();
		popupHideCategoryList();
	}
	
	@Override
	public void mapOnCameraChangeEvent(CameraPosition cameraPosition)
	{
		// Searches only when the camera has stopped and around-spot icons are on, or when the
		// first forced search is pending.
		if((mMapCameraMoveing == false && isMapShowAroundSpotIcon == true) || isFastSearch)
		{
            // Without the always-display flag every qualifying camera change searches. With it, a
            // new search needs a move of more than 30 m from the last search point or an empty
            // icon list.
            if (!this.getResources().getBoolean(R.bool.app_function_vicinity_search_icon_display_allway)) {
                hideInfoWindow();
                popupHideCategoryList();
                mapSearchAroundData(cameraPosition.target);
                isFastSearch = false;
			} else {
				// 初回か否か？
				if (location == null)
				{
					hideInfoWindow();
					popupHideCategoryList();
					mapSearchAroundData(cameraPosition.target);
					location = cameraPosition.target;
					isFastSearch = false;
				} else {
					// distanceBetween writes the distance in metres to disResults[0]. For example,
					// with icons present, a 20 m move does nothing and a 35 m move searches and
					// moves location. With no icons, even a 0 m move searches. location is static,
					// so a new instance compares against the last instance's point.
					float[] disResults = new float[3];
					Location.distanceBetween(location.latitude,
						location.longitude,
						cameraPosition.target.latitude,
						cameraPosition.target.longitude,
						disResults);

					// 移動距離が30mより大きいか？
					// またはスポットが未取得か？
					// 下記の条件を満たす場合、再度、周辺スポット情報を取得して画面表示を更新します
					if ( 30.0 < disResults[0] || 0 >= mMapAroundIconsList.size())
					{
						// カメラが移動した場合は情報ウィンドウを隠す
						hideInfoWindow();
						popupHideCategoryList();
						mapSearchAroundData(cameraPosition.target);
						isFastSearch = false;
						location = cameraPosition.target;
					}
				}
            }
		}
		// The base handler runs for every camera change, whether or not a search was started.
		super.mapOnCameraChangeEvent(cameraPosition);
	}
	
	@Override
	public boolean osmOnScroll(ScrollEvent event){
		// With a finger down the search is deferred to finishTouch. During an animation nothing is
		// searched or deferred.
		if (!layoutMap.isTouching()){
			if(mOSMMapView != null && !mOSMMapView.isAnimating()){
				mapSearchAroundData();
			}
		} else {
			mNeedUpdateSpotOnOSM = true;
		}
		return true;
	}

	@Override
	public boolean osmOnZoom(ZoomEvent event){
		// Zoom follows the same rules as scroll: search now, defer to the end of the touch, or
		// skip while animating.
		if (!layoutMap.isTouching()){
			if(mOSMMapView != null && !mOSMMapView.isAnimating()){
				mapSearchAroundData();
			}
		} else {
			mNeedUpdateSpotOnOSM = true;
		}
		return true;
	}

	@Override
	public boolean mapOnMarkerClickEvent(Marker marker)
	{
		// 移動時はクリック処理を殺しておく
		if (!mAnimateMoveMapFlg)
		{
            // Markers for searched spots use the custom info window. Any other marker falls back
            // to its own snippet window.
            if (isExistsIconList(marker)) {
                setInfoWindow(marker);
                showInfowWindow(marker);
            } else {
                // スポット以外のアイコンはSnippet使う
                marker.showInfoWindow();
            }
		}
		// Returning true marks the tap as handled, so the map's default marker behaviour does not
		// also run.
		return true;
    }

	@Override
	public boolean osmOnItemSingleTapUp(final int index, final OverlayItem item){
		boolean ret = false;
		// Returns false for items not in the around-icon list, leaving the tap to osmdroid's own
		// handling.
		if(isExistsIconList(index, item))
		{
			setInfoWindow(index, item);
			showInfoWindow(index, item);
			ret = true;
		}
		return ret;
	}
	
	public void customMapOnMarkerClickEvent(MapBaseActivity.MapIconInfo iconInfo) {
		setInfoWindowForCustomMap(iconInfo);
		showInfoWindowForCustomMap(iconInfo);
	}

    ///////////////////////////////////////////////////////////////////////////////////////
	//操作と処理
    ///////////////////////////////////////////////////////////////////////////////////////
	public void showInfowWindow(Marker marker)
	{
		//情報ウィンドウ表示
		popupInfoWinfow.setVisibility(View.VISIBLE);
		//位置調整
		Point p = mMap.getProjection().toScreenLocation(marker.getPosition());
		// The offset keeps the window 50 px above the marker. For a marker at y=400 and a 200 px
		// window, the padding is 150. For a marker at y=120 the value would be -130, so the window
		// starts at the marker instead. The height is the last laid-out height, so it is 0 before
		// the first layout.
		int infoHight = popupInfoWinfowContents.getHeight();
		//infowindowがポインタの意味を持たないため補正
		int moveY = p.y -(infoHight+50);
		if(moveY < 0){
			//上部がみえなくなるため逆転
			moveY = p.y;
		}
		popupInfoWinfow.setPadding(0,moveY,0,0);
		popupInfoWinfow.bringToFront();
	}

	//表示
	public void showInfoWindow(final int index, final OverlayItem item)
	{
		//情報ウィンドウ表示
		popupInfoWinfow.setVisibility(View.VISIBLE);
		//位置調整
		Point p = mOSMMapView.getProjection().toPixels(item.getPoint(),null);
		// Same placement as the Google variant, using the osmdroid projection; passing null makes
		// toPixels return a new Point.
		int infoHight = popupInfoWinfowContents.getHeight();
		//infowindowがポインタの意味を持たないため補正
		int moveY = p.y -(infoHight+50);
		if(moveY < 0){
			//上部がみえなくなるため逆転
			moveY = p.y;
		}
		popupInfoWinfow.setPadding(0,moveY,0,0);
		popupInfoWinfow.bringToFront();
	}

	public void showInfoWindowForCustomMap(MapBaseActivity.MapIconInfo iconInfo) {
		popupInfoWinfow.setVisibility(View.VISIBLE);
		//位置調整
		Point p = new Point((iconInfo.drawnRect.left + iconInfo.drawnRect.right) / 2, iconInfo.drawnRect.bottom);
		int infoHight = popupInfoWinfowContents.getHeight();
		//infowindowがポインタの意味を持たないため補正
		int moveY = p.y -(infoHight+50);
		if(moveY < 0){
			//上部がみえなくなるため逆転
			moveY = p.y;
		}
		popupInfoWinfow.setPadding(0,moveY,0,0);
		popupInfoWinfow.bringToFront();
	}

	/** 情報ウィンドウ非表示
	 * 
	 */
	public void hideInfoWindow()
	{
		// The window is made INVISIBLE rather than GONE, so it keeps its place in the layout.
		popupInfoWinfow.setVisibility(View.INVISIBLE);
	}
	
	/** 情報ウィンドウ設定
	 * 
	 * @param marker
	 */
	public void setInfoWindow(Marker marker)
	{
		// The lookup depends on MapIconInfo equality with a wrapper built from the marker. A
		// marker not in the list gives index -1 and get throws, which is why mapOnMarkerClickEvent
		// checks isExistsIconList first.
		int iconInfoIndex = mMapAroundIconsList.indexOf(new MapBaseActivity.MapIconInfo(marker));
		mClickIcon = mMapAroundIconsList.get(iconInfoIndex);
		
		//アイテム名
		TextView textViewTitle = (TextView)findViewById(R.id.contentsTitle);
		// The title is fitted to the view width less 10 dp, shrinking between the map title size
		// and the minimum text size.
		TextViewUtil.setTextToTextViewWithResize(textViewTitle,  marker.getTitle(),
				textViewTitle.getWidth() - 10 * getResources().getDisplayMetrics().density,
				getResources().getDimension(R.dimen.contents_map_title_text_size),
				getResources().getDimension(R.dimen.contents_text_min_size));

		//詳細
		TextView textViewDetail = (TextView)findViewById(R.id.contentsDetail);
		// The pattern matches one or more spaces, so "a   b" becomes "a b" and single spaces stay
		// as they are.
		textViewDetail.setText(marker.getSnippet().replaceAll("  *", " "));
		
		//アイコン
		ImageView imageViewIcon = (ImageView) findViewById(R.id.contentsIcon);
		// Placeholder shown until the real thumbnail is loaded: the free-Wi-Fi drawable for that
		// tag, and the loading drawable otherwise.
		if(mClickIcon.tagId.equals("gurunavi"))
		{
			imageViewIcon.setImageResource(R.drawable.loading);
		}
		else if(mClickIcon.tagId.equals("free_wifi_passport"))
		{
			imageViewIcon.setImageResource(R.drawable.free_wifi);
		}
		else
		{
			imageViewIcon.setImageResource(R.drawable.loading);
		}
		
		// For "gurunavi" and "free_wifi_passport" icons, photo1 is itself the download URL and is
		// fetched on every tap; an empty photo1 keeps the placeholder. Other icons reuse the
		// cached thumbnail file or download it from the server thumbnail URL.
		File file = new File(mEnv.getThumbnailFilePath(mClickIcon.photo1));
		// グルメサーチデータまたはフリーWi-Fiスポットデータの場合
		if(mClickIcon.tagId.equals("gurunavi"))
		{
            // ぐるなびスポットの場合はPHOTO1にサムネイルのURLが格納されている
            if(mClickIcon.photo1 != null && mClickIcon.photo1.length() > 0)
			{
				AsyncDownloadItem util = new AsyncDownloadItem(this, file);
                util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
                    @Override
                    public void downloaded(boolean isResult)
                    {
                        // The download result is ignored. setImageIcon reads mClickIcon when the
                        // callback runs, so if another icon was tapped meanwhile, the newer icon's
                        // image is shown.
                        setImageIcon();
                    }
                });

				util.executeEx(mClickIcon.photo1);
            }
		}
		else if(mClickIcon.tagId.equals("free_wifi_passport"))
		{
			if(mClickIcon.photo1 != null && mClickIcon.photo1.length() > 0)
			{
				AsyncDownloadItem util = new AsyncDownloadItem(this, file);
                util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
                    @Override
                    public void downloaded(boolean isResult)
                    {
                        setImageIcon();
                    }
                });

				util.executeEx(mClickIcon.photo1);
            }
		}
		else
		{
			if(file.exists() == true)
			{
				setImageIcon();
			}
			else
			{
				AsyncDownloadItem util = new AsyncDownloadItem(this, file);
                util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
                    @Override
                    public void downloaded(boolean isResult)
                    {
                        setImageIcon();
                    }
                });

				util.executeEx(mEnv.getServerThumbnailURL(mClickIcon.photo1));
			}
		}

		//タグ
		setTagImages(mClickIcon.tagId);
	}
	
	/** 情報ウィンドウ設定
	 * 
	 * @param index
	 * @param item
	 */
	public void setInfoWindow(final int index, final OverlayItem item)
	{
		// osmdroid variant: the icon is matched by item index and overlay item, and the detail
		// text comes from the stored icon rather than a marker snippet.
		int iconInfoIndex = mMapAroundIconsList.indexOf(new MapBaseActivity.MapIconInfo(index, item));
		mClickIcon = mMapAroundIconsList.get(iconInfoIndex);
		
		//アイテム名
		TextView textViewTitle = (TextView)findViewById(R.id.contentsTitle);
		TextViewUtil.setTextToTextViewWithResize(textViewTitle, item.getTitle(),
				textViewTitle.getWidth() - 10 * getResources().getDisplayMetrics().density,
				getResources().getDimension(R.dimen.contents_map_title_text_size),
				getResources().getDimension(R.dimen.contents_text_min_size));

		//詳細
		TextView textViewDetail = (TextView)findViewById(R.id.contentsDetail);
		textViewDetail.setText(mClickIcon.detail.replaceAll("  *", " "));
		
		//アイコン
		ImageView imageViewIcon = (ImageView) findViewById(R.id.contentsIcon);
		if(mClickIcon.tagId.equals("gurunavi"))
		{
			imageViewIcon.setImageResource(R.drawable.loading);
		}
		else if(mClickIcon.tagId.equals("free_wifi_passport"))
		{
			imageViewIcon.setImageResource(R.drawable.free_wifi);
		}
		else
		{
			imageViewIcon.setImageResource(R.drawable.loading);
		}

		File file = new File(mEnv.getThumbnailFilePath(mClickIcon.photo1));
		// グルメサーチデータまたはフリーWi-Fiスポットデータの場合
		if(mClickIcon.tagId.equals("gurunavi"))
		{
			// ぐるなびスポットの場合はPHOTO1にサムネイルのURLが格納されている
			if(mClickIcon.photo1 != null && mClickIcon.photo1.length() > 0)
			{
				AsyncDownloadItem util = new AsyncDownloadItem(this, file);
				util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
					@Override
					public void downloaded(boolean isResult)
					{
						setImageIcon();						
					}
				});
				util.executeEx(mClickIcon.photo1);
			}
		}
		else if(mClickIcon.tagId.equals("free_wifi_passport"))
		{
			if(mClickIcon.photo1 != null && mClickIcon.photo1.length() > 0)
			{
				AsyncDownloadItem util = new AsyncDownloadItem(this, file);
				util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
					@Override
					public void downloaded(boolean isResult)
					{
						setImageIcon();						
					}
				});
				util.executeEx(mClickIcon.photo1);
			}
		}
		else
		{
			if(file.exists() == true)
			{
				setImageIcon();
			}
			else
			{
				AsyncDownloadItem util = new AsyncDownloadItem(this, file);
				util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
					@Override
					public void downloaded(boolean isResult)
					{
						setImageIcon();						
					}
				});
				util.executeEx(mEnv.getServerThumbnailURL(mClickIcon.photo1));
			}
		}

		//タグ
		setTagImages(mClickIcon.tagId);
		
		((Button)findViewById(R.id.streetView)).setVisibility(View.GONE);
	}

	public void setInfoWindowForCustomMap(MapBaseActivity.MapIconInfo iconInfo) {
		// Custom-map icons arrive as MapIconInfo already, so no list lookup is needed.
		mClickIcon = iconInfo;

		//アイテム名
		TextView textViewTitle = (TextView)findViewById(R.id.contentsTitle);
		TextViewUtil.setTextToTextViewWithResize(textViewTitle, mClickIcon.title,
				textViewTitle.getWidth() - 10 * getResources().getDisplayMetrics().density,
				getResources().getDimension(R.dimen.contents_map_title_text_size),
				getResources().getDimension(R.dimen.contents_text_min_size));

		//詳細
		TextView textViewDetail = (TextView)findViewById(R.id.contentsDetail);
		textViewDetail.setText(mClickIcon.detail.replaceAll("  *", " "));

		//アイコン
		ImageView imageViewIcon = (ImageView) findViewById(R.id.contentsIcon);
		if (mClickIcon.tagId.equals("gurunavi"))
		{
			imageViewIcon.setImageResource(R.drawable.loading);
		}
		else if(mClickIcon.tagId.equals("free_wifi_passport"))
		{
			imageViewIcon.setImageResource(R.drawable.free_wifi);
		}
		else
		{
			imageViewIcon.setImageResource(R.drawable.loading);
		}

		File file = new File(mEnv.getThumbnailFilePath(mClickIcon.photo1));
		// グルメサーチデータまたはフリーWi-Fiスポットデータの場合
		if(mClickIcon.tagId.equals("gurunavi"))
		{
			// ぐるなびスポットの場合はPHOTO1にサムネイルのURLが格納されている
			if(mClickIcon.photo1 != null && mClickIcon.photo1.length() > 0)
			{
				AsyncDownloadItem util = new AsyncDownloadItem(this, file);
				util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
					@Override
					public void downloaded(boolean isResult)
					{
						setImageIcon();
					}
				});
				util.executeEx(mClickIcon.photo1);
			}
		}
		else if(mClickIcon.tagId.equals("free_wifi_passport"))
		{
			if(mClickIcon.photo1 != null && mClickIcon.photo1.length() > 0)
			{
				AsyncDownloadItem util = new AsyncDownloadItem(this, file);
				util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
					@Override
					public void downloaded(boolean isResult)
					{
						setImageIcon();
					}
				});
				util.executeEx(mClickIcon.photo1);
			}
		}
		else
		{
			if(file.exists() == true)
			{
				setImageIcon();
			}
			else
			{
				AsyncDownloadItem util = new AsyncDownloadItem(this, file);
				util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
					@Override
					public void downloaded(boolean isResult)
					{
						setImageIcon();
					}
				});
				util.executeEx(mEnv.getServerThumbnailURL(mClickIcon.photo1));
			}
		}

		//タグ
		setTagImages(mClickIcon.tagId);

        // On the custom map the street view button stays visible unless Google is blocked.
        if (mIsGoogleBlocked) {
            ((Button)findViewById(R.id.streetView)).setVisibility(View.GONE);
        }
	}

	
	private void setImageIcon()
	{
		ImageView imageViewIcon = (ImageView) findViewById(R.id.contentsIcon);
		Bitmap bitmap = null;
		// The cache is keyed by photo1. The first call for a key decodes the thumbnail file if it
		// exists and caches the result, even a null one.
		if (mBitmapHash.containsKey(mClickIcon.photo1) == true)
		{
			bitmap = mBitmapHash.get(mClickIcon.photo1);
		}
		else
		{
			File file = new File(mEnv.getThumbnailFilePath(mClickIcon.photo1));
			if(file.exists() == true)
			{
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			}
			mBitmapHash.put(mClickIcon.photo1, bitmap);
		}
		imageViewIcon.setImageBitmap(bitmap);
	}
	
	
	public void onClickEventPopupNext(View v)
	{
		//ログ出力
		HashMap<String, String> optionParamMap = new HashMap<String, String>();
		optionParamMap.put("SPOT_ID", AppLogger.getInstance(this).getSpotIDForLog(mClickIcon.itemId));
		String title = ((TextView)findViewById(R.id.contentsTitle)).getText().toString();
	    optionParamMap.put("REMARKS_INFO", title);
	    optionParamMap.put("SEARCH_FREEWORD", editTextSearch.getText().toString());
		// Screen 14 is the one updateLogIDs picks when mSearchLayer is not 0, and only there is
		// category information added to the log.
		if(getScreenID() == 14)
		{
			appendCategoryInfoToLog(optionParamMap);
		}
		AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 23, 1,
			getDataType(), getScreenID(), null, optionParamMap);

		Intent intent = new Intent(this, ContentsDetailActivity.class);
		intent.putExtra("extraContentsItemId", mClickIcon.itemId);
		intent.putExtra("extraContentsSearchText", mClickIcon.searchText);
		// Type-6 items need their detail fetched first, so the detail screen starts only in the
		// download callback, and the info window is left open on this path. The other paths pass
		// search type 3, 5 or 1 and start the detail screen at once.
		if (mClickIcon.searchableType == 6) {
			intent.putExtra("extraContentsSearchType", 6);

			String url = SeasonsInfoGetUtil.getInstance(this).createSeasonsInfoSpotDetailUrl(mEnv.getLangCode(), mClickIcon.searchableId);
			AsyncDownloadJsonData SeasonsInfoSearchData = new AsyncDownloadJsonData(this);
			SeasonsInfoSearchData.setOnCallBack(new AsyncDownloadJsonData.CallBackTask() {
				@Override public void downloaded(final JSONObject resultData) {
					SeasonsInfoGetUtil util = SeasonsInfoGetUtil.getInstance(getApplicationContext());
					SpotDetailData spotDetailData = util.makeSeasonsInfoSpotData(resultData);
					intent.putExtra("extraSeasonsInfoList", spotDetailData);
					startActivity(intent);
				}
			});
			SeasonsInfoSearchData.executeEx(url);
		} else {
			if(mClickIcon.tagId.equals("gurunavi"))
			{
				intent.putExtra("extraContentsSearchType", 3);
				// ぐるなびスポットの場合
				GurunaviDetailData gurunaviData = new GurunaviDetailData();
				// The detail data is built again from the base class JSON map using the tapped
				// item's id.
				gurunaviData = GurunaviGetUtil.makeGurunaviData(this, super.getJSONMap(), mClickIcon.itemId);
				intent.putExtra("extraGurunaviList", gurunaviData);
			}
			else if(mClickIcon.tagId.equals("free_wifi_passport"))
			{
				intent.putExtra("extraContentsSearchType", 5);
				// フリーWi-Fiスポットの場合
				JSONObject freeWiFiData = FreeWiFiPassportGetUtil.makeFreeWiFiPassportData(super.getWiFiMap(), mClickIcon.itemId);
				// When no Wi-Fi JSON is found for the item, an empty string is passed as the
				// extra.
				String strtmp = "";
				if (freeWiFiData != null)
                {
                    strtmp = freeWiFiData.toString();
                }
                intent.putExtra("extraFreeWiFiPassportList", strtmp);
			}
			else
			{
				intent.putExtra("extraContentsSearchType", 1);
			}
			startActivity(intent);
			hideInfoWindow();
		}
	}

	public void onClickEventPopupRoute(View v)
	{
		//ログ出力
		HashMap<String, String> optionParamMap = new HashMap<String, String>();
		optionParamMap.put("SPOT_ID", AppLogger.getInstance(this).getSpotIDForLog(mClickIcon.itemId));
		String title = ((TextView)findViewById(R.id.contentsTitle)).getText().toString();
	    optionParamMap.put("REMARKS_INFO", title);
	    optionParamMap.put("SEARCH_FREEWORD", editTextSearch.getText().toString());
		if(getScreenID() == 14)
		{
			appendCategoryInfoToLog(optionParamMap);
		}
		AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 24, 1,
			getDataType(), getScreenID(), null, optionParamMap);
		
		// The route runs from the device's current location to the tapped icon.
		Location curLac = LocationUtil.getMyLocation(this);
		ContentsRouteInfoData origin = new ContentsRouteInfoData(curLac);
		ContentsRouteInfoData destination = new ContentsRouteInfoData(mClickIcon);
		Intent intent = new Intent(this, ContentsRouteActivity.class);
		intent.putExtra("extraRouteOriginRouteInfo", origin);
		intent.putExtra("extraRouteDestinationRouteInfo", destination);
		startActivity(intent);
		hideInfoWindow();
	}

    public void onClickEventPopupStreetView(View v)
    {
        //ログ出力
        HashMap<String, String> optionParamMap = new HashMap<String, String>();
        optionParamMap.put("SPOT_ID", AppLogger.getInstance(this).getSpotIDForLog(mClickIcon.itemId));
        String title = ((TextView)findViewById(R.id.contentsTitle)).getText().toString();
        optionParamMap.put("REMARKS_INFO", title);
        optionParamMap.put("SEARCH_FREEWORD", editTextSearch.getText().toString());
        if(getScreenID() == 14)
        {
            appendCategoryInfoToLog(optionParamMap);
        }
        AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 203, 1,
                getDataType(), getScreenID(), null, optionParamMap);

        // A resource flag chooses the in-app street view screen or an external viewer.
        if (getResources().getBoolean(R.bool.app_function_streetview_use_internal_screen))
        {
            Intent intent = new Intent(this, StreetViewActivity.class);

            try {
                double latitude;
                double longitude;
                String title_ss;
                // Icons from Google markers carry a Marker. Those from osmdroid or the custom map
                // only have latLng and title.
                if (mClickIcon.marker != null) {
                    latitude = mClickIcon.marker.getPosition().latitude;
                    longitude = mClickIcon.marker.getPosition().longitude;
                    title_ss = mClickIcon.marker.getTitle();
                } else {
                    latitude = mClickIcon.latLng.latitude;
                    longitude = mClickIcon.latLng.longitude;
                    title_ss = mClickIcon.title;
                }

                intent.putExtra("extraStreetviewLatitude", latitude);
                intent.putExtra("extraStreetviewLongitude", longitude);
                intent.putExtra("extraStreetviewSpotTitle", title_ss);
                startActivity(intent);
            }
            catch (Exception e)
            {
                // Failures are printed and ignored, and the info window is still hidden below.
                e.printStackTrace();
            }
        }
        else
        {
            // 外部アプリまたはブラウザでストリートビューを開く

            // Google mapがあるか
            boolean isInstalled = AppEnvironment.chkInstallApp(this.getPackageManager(), new Intent(Intent.ACTION_MAIN, null),
                    "com.google.android.apps.maps");

            // GoogleMapがない
            if (isInstalled == false) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                try {

                    double latitude;
                    double longitude;
                    if (mClickIcon.marker != null) {
                        latitude = mClickIcon.marker.getPosition().latitude;
                        longitude = mClickIcon.marker.getPosition().longitude;
                    } else {
                        latitude = mClickIcon.latLng.latitude;
                        longitude = mClickIcon.latLng.longitude;
                    }

                    String urlString = String.format("http://maps.google.com/maps?layer=c&cbll=%f,%f", latitude, longitude);
                    Uri uri = Uri.parse(urlString);             // &layer= ストリートビュー
                    intent.setData(uri);
                    startActivity(intent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            } else {
                // GoogleMapがある
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                try {
                    double latitude;
                    double longitude;
                    if (mClickIcon.marker != null) {
                        latitude = mClickIcon.marker.getPosition().latitude;
                        longitude = mClickIcon.marker.getPosition().longitude;
                    } else {
                        latitude = mClickIcon.latLng.latitude;
                        longitude = mClickIcon.latLng.longitude;
                    }

                    String urlString = String.format("http://maps.google.com/maps?layer=c&cbll=%f,%f", latitude, longitude);
                    Uri uri = Uri.parse(urlString);             // &layer= ストリートビュー
                    intent.setData(uri);
                    startActivity(intent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        hideInfoWindow();
    }

    /** ユーザの現在地を取得、マップ上の現在地に移動
 * 
 */
	@Override
	public void onClickEventUserLocation(View view)
	{
		// Popups close before the base class moves the map to the user's location.
		popupHideCategoryList();
		hideInfoWindow();
		super.onClickEventUserLocation(view);
	}
	
	public void onClickEventSearchArea(View view)
	{
		hideInfoWindow();
		// The area button toggles: pressed while the area list is open, it only closes the list.
		if (isDispAreaSearch)
		{
			popupHideCategoryList();
		}
		else
		{
			mPopupAdapter.setSelectedItemName(mSelectedAreaName);

	        popupHideCategoryList();
	        mClickButtonId = view.getId();

	        // The shared adapter is refilled with one row per area name, with item counts hidden.
	        mPopupAdapter.clear();
            mPopupAdapter.setCountVisible(false);
	        for (int i=0; i<listArea.size(); i++)
	        {
	            ContentsListPopupData data = new ContentsListPopupData();
	            data.name = listArea.get(i).name;
	            mPopupAdapter.add(data);
	        }

			//サイズなどを調整
	        float density = getResources().getDisplayMetrics().density;
	        LinearLayout popupView = (LinearLayout)findViewById(R.id.contentsPopupCategoryContents);
	        // Below the row limit the height is 32 dp per row plus half a row plus 10 dp. At
	        // density 2 with 3 areas that is 32·2·3.5 + 0.5 + 20 = 244 px after truncation. At or
	        // above the limit it is fixed at 250 dp, then scaled by ViewScaleUtil.
	        if (POPUP_MAX_DISPLAY_ITEM > mPopupAdapter.getCount())
	        {
	        	popupView.getLayoutParams().height = (int)((32 * density * (mPopupAdapter.getCount() + 0.5f)) + 0.5f + 10 * density);
	        }
	        else
	        {
	        	popupView.getLayoutParams().height = (int)(250 * density + 0.5f);
	        }
	        popupView.getLayoutParams().height = ViewScaleUtil.getInstance(this).getScaledValue(popupView.getLayoutParams().height);

            mPopupAdapter.setShowCheck(true);
			ListView listView = (ListView)findViewById(R.id.contentsListPopupListView);
			// The scroll position is restored only after the list has laid out. A second post then
			// checks, after the restore, whether rows are still hidden below and shows the down
			// arrow if so.
			listView.post(new Runnable()
			{
				@Override
				public void run()
				{
					// スクロール位置を復元する
					ListView listView = (ListView) findViewById(R.id.contentsListPopupListView);
					if ( mAreaPopupListViewPosition == null)
					{
						mAreaPopupListViewPosition = new ContentsBaseActivity.ListViewScrollPosition();
					}
					ContentsBaseActivity.ListViewScrollPosition pos =  mAreaPopupListViewPosition;
					listView.setSelectionFromTop(pos.getPosition(), pos.getOffset());

					listView.post(new Runnable()
					{
						@Override
						public void run()
						{
							ListView listView = (ListView)findViewById(R.id.contentsListPopupListView);

							// 最後の項目が見える状態かどうかの判定
							if (mPopupAdapter.getCount() > POPUP_MAX_DISPLAY_ITEM && listView.getLastVisiblePosition() < listView.getCount() - 1)
							{
								// 見えていない項目がある場合はダウン矢印を表示させる
								switchDisplayPopupDownArrow(View.VISIBLE);
							}
							else
							{
								switchDisplayPopupDownArrow(View.GONE);
							}
						}
					});
				}
			});
			
            popupView.requestLayout();
			//カテゴリリストを表示
        	popupShowCategoryList(view);
		}
	}
	
	public void onClickMapChangeKochizu(View view)
	{
		popupHideCategoryList();
		hideInfoWindow();
		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Switching to the custom map converts the visible map bounds into a rectangle on the
		// custom image. osmdroid bounds are microdegrees, so 34985963/1E6 gives 34.985963.
		if(!isCustomMapMode())
		{
			// カスタムマップへ切り替える
			AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 
					523, 1, getDataType(), getScreenID(), null, null);
			
			// 現在の表示範囲をカスタムマップ上の範囲へ変換する
			RectF destRect = new RectF();
			if (mIsUsingOSM) {
				BoundingBoxE6 b = mOSMMapView.getProjection().getBoundingBox();
				LatLng northEast = new LatLng((double)b.getLatNorthE6()/1E6, (double)b.getLonEastE6()/1E6);
				LatLng southWest = new LatLng((double)b.getLatSouthE6()/1E6, (double)b.getLonWestE6()/1E6);
				destRect = MappingDBUtils.getCustomMapRectFromLatLng(new LatLngBounds(southWest, northEast));
			} else if (mMap != null) {					
				VisibleRegion region = mMap.getProjection().getVisibleRegion();
				destRect = MappingDBUtils.getCustomMapRectFromLatLng(region.latLngBounds);
				// The Google fragment is dropped so a fresh one is created when returning from the
				// custom map.
				mGoogleMapFragment = null;
			}
			//カスタムマップを作成する
			if (mCustomMapFragment == null)
			{
				mCustomMapFragment = new CustomMapFragment();
				SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.contentsMap);
				View mapFragmentView = mapFragment.getView();
				mapFragmentView.setVisibility(View.INVISIBLE);
			}
			transaction.replace(R.id.contentMapLayout, mCustomMapFragment);
			transaction.commit();
			mCurFragment = mCustomMapFragment;
			buttonSearchArea.setEnabled(false);
			mButtonMapModeChange.setVisibility(View.INVISIBLE);
			// Pending transactions run at once so the custom map view exists before findViewById
			// looks it up.
			getSupportFragmentManager().executePendingTransactions();

			mCustomMapView = (CustomMapView)findViewById(R.id.contentsMapCustomMap);
			
			// An empty rectangle, for an area off the custom image or no base map, falls back to
			// the nearest image point to the default centre; a right and bottom of 0 tell
			// CustomMapView to centre that point at its default scale.
			if (destRect.isEmpty())
			{
				PointF pt = MappingDBUtils.getNearestPoint(DEFAULT_CUSTOM_MAP_CENTER_LON_LAT);
				destRect.set(pt.x, pt.y, 0, 0);
			}
			mCustomMapView.setupWithAssetsImage(this, CUSTOM_MAP_ASSETS_PATH, destRect);
			
			// 現在地表示のリスナーを設定
            if (mCustomMapLocationListener == null) {
                // Each fix moves the current-location mark on the custom map. Provider status
                // callbacks are ignored.
                mCustomMapLocationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (location != null) {
                            LatLng curLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                            mCustomMapView.setCurLocation(curLatLng);
                        }
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }
                };
            }
			resumeCustomMapLocationListener();
			// All osmdroid state is released. Returning from the custom map therefore builds a new
			// OSMFragment and runs setupOSM again.
			if (mIsUsingOSM){
				if(mOSMMapView != null){
					mOSMMapView.getOverlays().clear();
				}
				if(mOSMItemOverlay != null){
					mOSMItemOverlay.removeAllItems();
				}
				mOSMItemOverlay = null;
				mOSMMapView = null;
	            mOSMFragment = null;
	            mMyLocationOverlay = null;
			}
		} else {
			// 地図を表示させる
			AppLogger.getInstance(this).log(getFunctionID(), 86, 
					523, 1, getDataType(), 86, null, null);
			
			// Location updates stop before the custom map is replaced.
			pauseCustomMapLocationListener();
			
			// カスタムマップの表示範囲から戻り先の範囲を求める
			LatLngBounds returnMapArea = MappingDBUtils.getLatLngBoundsForCustomMapRect(mCustomMapView.getVisibleRectOnSrcBitmap());
			if (returnMapArea == null)
			{
				returnMapArea = DEFAULT_RETURN_MAP_AREA;
			}
			if (mIsUsingOSM){ 
	            if (mOSMFragment == null) {
	                mOSMFragment = new OSMFragment();
	            }
				transaction.replace(R.id.contentMapLayout, mOSMFragment);
				transaction.commit();
				mCurFragment = mOSMFragment;
				buttonSearchArea.setEnabled(true);
				getSupportFragmentManager().executePendingTransactions();
				setupOSM();
				mOSMMapView = mOSMFragment.getMapView();
				// The span is in microdegrees. For example, the default area's latitude span of
				// 0.155341 becomes 155341.
				mOSMMapView.getController().zoomToSpan(
						(int)((returnMapArea.northeast.latitude - returnMapArea.southwest.latitude) * 1e6),
						(int)((returnMapArea.northeast.longitude - returnMapArea.southwest.longitude) * 1e6));
				mOSMMapView.getController().setCenter(new GeoPoint(returnMapArea.getCenter().latitude, returnMapArea.getCenter().longitude));
			} else {				
				if (mGoogleMapFragment == null)
				{
					mGoogleMapFragment = SupportMapFragment.newInstance();
				}
				transaction.replace(R.id.contentMapLayout, mGoogleMapFragment);
				transaction.commit();
				mCurFragment = mGoogleMapFragment;
				buttonSearchArea.setEnabled(true);
				getSupportFragmentManager().executePendingTransactions();
				mMap = mGoogleMapFragment.getMap();
				setUpMap();
				mMap.setLocationSource(myMapLocationSource);
				mMap.setMyLocationEnabled(mKeptMyLocationEnabled);
				// The bounds are fitted to the map layout's current pixel size with no padding.
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(returnMapArea, layoutMap.getWidth(), layoutMap.getHeight(), 0));
			}
			mButtonMapModeChange.setVisibility(View.VISIBLE);
			// The icon search runs 500 ms after the map is rebuilt, through mHandler.
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					mapSearchAroundData();
				}
			}, 500);
		}
	}
	
	private void resumeCustomMapLocationListener() {
		// 位置情報の取得結果を受け取るためのLocationListenerを設定
        if (mLocationManager != null && mCustomMapLocationListener != null) {
            try {
                // The GPS request is wrapped because requestLocationUpdates throws
                // IllegalArgumentException for a provider the device does not have. The network
                // and passive requests have no such guard. A minimum time and distance of 0
                // deliver every update.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mCustomMapLocationListener);
            } catch (IllegalArgumentException e) {
            }
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mCustomMapLocationListener);
            mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, mCustomMapLocationListener);
        }
	}
	
	private void pauseCustomMapLocationListener() {
		if (mLocationManager != null && mCustomMapLocationListener != null) {	
			// removeUpdates drops this listener from every provider it was registered with.
			mLocationManager.removeUpdates(mCustomMapLocationListener);
		}
	}
	
	/**
	 * Public entry points that let other classes start a search or ask whether a finger is on the
	 * map.
	 */
	public void onMapSearchArroundData() {
		mapSearchAroundData();
	}
	
	public boolean isTouching() {
		return layoutMap.isTouching();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	//カテゴリ選択
    ///////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void popupOnItemClickCategoryList(AdapterView<?> parent, View view, int position, long id)
	{
		// The shared popup forwards item clicks here, and isDispAreaSearch decides whether they
		// select an area or a category.
		if(isDispAreaSearch)
		{
			onItemClickAreaList(position);
		}
		else
		{
			super.popupOnItemClickCategoryList(parent, view, position, id);
		}
	}
	private void onItemClickAreaList(int position)
	{
		// position must be a valid index into listArea.
		MapAreaUtil.JTBMapData data = listArea.get(position);

		mPopupAdapter.setSelectedItemName(data.name);
		mSelectedAreaName = data.name;

		// The area becomes a square of ±radius degrees around its centre. For example, centre
		// (35.0, 135.7) with radius 0.01 gives SW (34.99, 135.69) and NE (35.01, 135.71).
		LatLngBounds newBounds = new LatLngBounds(
				new LatLng(data.centerlat - data.radius, data.centerlon - data.radius),
				new LatLng(data.centerlat + data.radius, data.centerlon + data.radius));

		mMapDrawingState = 2;

		// Orientation-driven searches are cancelled and the map mode is reset before moving, so
		// they do not fight the area move.
		cancelOrientationSearches();
			
		mapModeChange(0);

		if (mIsUsingOSM){
			GeoPoint newPos = new GeoPoint(data.centerlat, data.centerlon);
			// osmdroid zoomToSpan takes microdegrees, so a radius of 0.01 becomes a span of 20000.
			// Any running animation is stopped first so the new zoom and pan are not overridden.
			int new_radLat = (int)(data.radius*2*1E6);
			int new_radLon = (int)(data.radius*2*1E6);
			MapController mapCont = (MapController)mOSMMapView.getController();
			mapCont.stopAnimation(true);
			mapCont.zoomToSpan(new_radLat,new_radLon);
			mapCont.animateTo(newPos);
		} else if (mMap != null) {
			mMap.stopAnimation();
			mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(newBounds, 0));
		}
		
		popupHideCategoryList();
		
        //ログデータ
        HashMap<String, String> optionParamMap = new HashMap<String, String>();
        // The log records the area's tag and name with the current search text.
        optionParamMap.put("REMARKS_CODE", data.tag);
        optionParamMap.put("REMARKS_INFO", data.name);
        optionParamMap.put("SEARCH_FREEWORD", editTextSearch.getText().toString());
        AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 34, 1,
            getDataType(), getScreenID(), null, optionParamMap);
	}

	///////////////////////////////////////////////////////////////////////////////////////
	//ツール
    ///////////////////////////////////////////////////////////////////////////////////////
	@SuppressWarnings("deprecation")
	private void setTagImages(String tagId)
	{
		// Up to four tag slots are filled. Slots without an image stay null, and every slot is
		// written at the end, so images from the previous spot are cleared.
		Bitmap[] bitmaps = {null, null, null, null}; // タグ画像は最大4つ
		Bitmap bitmapWorking = null;
		Matrix matrix = new Matrix();
		matrix.reset();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
		// Tag images are decoded as RGB_565, using less memory than the default config.
		options.inJustDecodeBounds = false;

		if (!tagId.isEmpty())
		{
			ArrayList<String> iconFileNames = null;

			// A "gurunavi" spot uses one remote tag image. Other spots read tag icon paths from
			// the database, except when the base class free-Wi-Fi passport flag is set, which
			// leaves them with no tags.
			if (tagId.equals("gurunavi"))
			{
				iconFileNames = new ArrayList<String>();
				iconFileNames.add("http://api.gnavi.co.jp/api/img/credit/api_180_60.gif");
			}
            else if(super.getFreeWiFiPassportFlg() == false)
			{
				iconFileNames = DatabaseUtil.getTagIconPath(mEnv, tagId);
			}

			if (iconFileNames != null)
			{
				for (int tagCnt = 0; tagCnt < iconFileNames.size() && (tagCnt < 4) ; tagCnt++)
				{
					bitmapWorking = null;
					// 各指定タグのためにピクチャ動的生成処理
                    if(tagId.equals( "gurunavi" )  == false) {
                        bitmapWorking = BitmapFactory.decodeFile(iconFileNames.get(tagCnt), options);
                    } else if (mGurunaviTagImage != null) {
                        bitmapWorking = mGurunaviTagImage;
                    } else {
						// The web image is fetched in the background, and the tags are drawn
						// again when it arrives while a Gurunavi spot is still shown.
						GetWebImageAsyncTask task = new GetWebImageAsyncTask(options) {
							@Override
							protected void onPostExecute(Bitmap result) {
								mGurunaviTagImage = result;
								if (result != null && mClickIcon != null && mClickIcon.tagId.equals("gurunavi")) {
									setTagImages(mClickIcon.tagId);
								}
							}
						};
						if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
						{
							 task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iconFileNames.get(0));
						} else {
                             task.execute(iconFileNames.get(0));
						}
                    }

                    // 画像が取得できなかったタグは表示しない
                    if (bitmapWorking == null) {
                        // A tag whose image failed leaves its slot null and later tags keep their
                        // positions, so slots are not compacted.
                        continue;
                    }

                    matrix.reset();
                    float rsz_ratio_h = 60.f;
                    // Each image is scaled to 60 px high, keeping its aspect ratio. A 120×40 image
                    // has ratio 1.5 and becomes 180×60.
                    float rsz_ratio = rsz_ratio_h/bitmapWorking.getHeight();
                    matrix.postScale(rsz_ratio, rsz_ratio);
                    bitmaps[tagCnt] = Bitmap.createBitmap(bitmapWorking, 0,0, bitmapWorking.getWidth(), bitmapWorking.getHeight(), matrix, true);
				}
			}
		}
		ImageView imageViewIcon1 = (ImageView)findViewById(R.id.contentsMapItemImageTag1);
		imageViewIcon1.setImageBitmap(bitmaps[0]);
		ImageView imageViewIcon2 = (ImageView)findViewById(R.id.contentsMapItemImageTag2);
		imageViewIcon2.setImageBitmap(bitmaps[1]);
		ImageView imageViewIcon3 = (ImageView)findViewById(R.id.contentsMapItemImageTag3);
		imageViewIcon3.setImageBitmap(bitmaps[2]);
		ImageView imageViewIcon4 = (ImageView)findViewById(R.id.contentsMapItemImageTag4);
		imageViewIcon4.setImageBitmap(bitmaps[3]);
	}
	
	@Override
	protected void popupShowCategoryList(View v)
	{
		super.popupShowCategoryList(v);
		// The flag is set after the base class shows the popup, and is true only when the area
		// button opened it.
		if (R.id.contentsActionButton != v.getId())
		{
			isDispAreaSearch = false;
		}
		else
		{
			isDispAreaSearch = true;
		}
	}
	
	@Override
	protected void popupHideCategoryList()
	{
		if (isDispAreaSearch)
		{
			// Closing the area list saves its scroll position and turns the check marks back on
			// for the shared adapter.
			popupHideAreaList();
            mPopupAdapter.setShowCheck(true);
		}
		else
		{
			super.popupHideCategoryList();
		}
		// Always cleared, so the next opening decides afresh which list is shown.
		isDispAreaSearch = false;
	}
	
	@Override
	public void mapChangeMapModeToHeadUP(View v)
	{
		// Popups close before the base class changes the map orientation mode.
		popupHideCategoryList();
		hideInfoWindow();
		super.mapChangeMapModeToHeadUP(v);
	}
	
	@Override
	public void mapChangeMapModeToNorthUP(View v)
	{
		popupHideCategoryList();
		hideInfoWindow();
		super.mapChangeMapModeToNorthUP(v);
	}
	
	protected void setHazardMap()
	{
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.bousaimap_08);
    	GroundOverlayOptions options = new GroundOverlayOptions();
    	options.image(bitmap);
		options.anchor(0, 0);

		// GroundOverlayOptions.position with a width and height places the image in metres: 7500
		// wide, 5450 tall, with its top-left corner at this point because of anchor (0, 0).
		options.position(new LatLng(35.1806573 , 140.2689635), 7500, 5450);

		// A transparency of 0.1 leaves the overlay 90% opaque.
		mMap.addGroundOverlay(options).setTransparency(0.1f);
	}
	
	@Override
	protected Boolean isIncludeRecommendation()
	{
		// Recommendations are never included on this screen.
		return false;
	}
	
	@Override
	protected void outputAppLogOnClickMapModeChange()
	{
		// ログ出力
		HashMap<String, String> optionParamMap = new HashMap<String, String>();
		optionParamMap.put("SEARCH_FREEWORD", editTextSearch.getText().toString());
		AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 33, 1,
			getDataType(), getScreenID(), null, optionParamMap);
	}

	@Override
	protected boolean shouldShowListSeasonsInfo()
	{
		// The seasonal-info category list needs both resource flags to be on.
		return	getResources().getBoolean(R.bool.app_function_contents_map_seasons_info_category_on_map) &&
				getResources().getBoolean(R.bool.app_function_contents_map_seasons_info_on_map);
	}

	@Override
	protected boolean shouldShowListGurunavi()
	{
		// The "gurunavi" category list also needs both of its flags to be on.
		return	getResources().getBoolean(R.bool.app_function_contents_map_gurunavi) &&
				getResources().getBoolean(R.bool.app_function_contents_map_gurunavi_category_on_map);
	}

	@Override
	protected void updateLogIDs()
	{
		// Layer 0 logs as screen 13 and deeper layers as screen 14. Function 3 and data type 2 are
		// the same for both, and screen 14 is what makes the popup handlers add category details.
		if (mSearchLayer == 0)
		{
			functionID = 3;
			screenID = 13;
			dataType = 2;
		}
		else
        {
			functionID = 3;
			screenID = 14;
			dataType = 2;
        }
	}

    @Override
    protected void onClickButtonSearchCategory(View v)
    {
        hideInfoWindow();
        super.onClickButtonSearchCategory(v);
    }

    @Override
    protected void onClickButtonSearchRecommendation(View v)
    {
        hideInfoWindow();
        // The current recommendation is marked as selected before the base class opens the list.
        mPopupAdapter.setSelectedItemName(mSelectedRecommendationName);

        super.onClickButtonSearchRecommendation(v);
    }

    private void fromPushMsg(Context context)
    {
        // A pending push message stored in the application object is shown once in a dialog.
        // Clearing it to "" keeps the next onResume from showing it again.
        ApplicationShare as = ((ApplicationShare)context.getApplicationContext());
        String maessege = as.getPushMessage();

        if (maessege != null && maessege.length() > 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(maessege);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Pressing OK writes three log entries.
                    AppLogger.getInstance(ContentsMapActivity.this).log(90, 81,
                        1, 2, 9, getScreenID(), 81, null);
                    AppLogger.getInstance(ContentsMapActivity.this).log(90, 81,
                        521, 1, 9, null, null, null);
                    AppLogger.getInstance(ContentsMapActivity.this).log(90, 81,
                        2, 2, 9, 81, getScreenID(), null);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

            as.setPushMessage("");
        }
    }

    	//エリアリストの非表示
    	private void popupHideAreaList()
    	{
    		// The position is saved only if the popup was actually visible, so closing an already
    		// hidden list does not overwrite it.
    		if(popupCategory != null && popupCategory.getVisibility() == View.VISIBLE)
    		{
    			popupCategory.setVisibility(View.INVISIBLE);
    			if ( mAreaPopupListViewPosition == null)
    			{
    				mAreaPopupListViewPosition = new ContentsBaseActivity.ListViewScrollPosition();
    			}
    			// スクロール位置を保存しておく
    			ListView listView = (ListView)findViewById(R.id.contentsListPopupListView);
    			mAreaPopupListViewPosition.setListViewScrollPosition(listView);
    		}
    	}

    @Override
    protected void setMapControlEnable(boolean val)
    {
        super.setMapControlEnable(val);
        // Each control is null-checked because this can run before setupUIElements has looked the
        // controls up.
        if (buttonSearchRecommendation != null){ buttonSearchRecommendation.setEnabled(val); }
        if (editTextSearch != null){ editTextSearch.setEnabled(val); }
        if (buttonSearchArea != null){ buttonSearchArea.setEnabled(val);}
        if (mButtonMapChangeKochizu != null){ mButtonMapChangeKochizu.setEnabled(val); }
        if (mButtonSearch != null){ mButtonSearch.setEnabled(val); }
        if (mButtonMapModeChange != null){ mButtonMapModeChange.setEnabled(val); }
    }
}
