/*
 * Shows a travel route between an origin and a destination passed in the intent, drawn on either a
 * Google map or an OpenStreetMap fragment, and lets the user swap the two points, choose car or
 * walking, pick spots from the map, or reload a saved route. setupUIIfNeeded decides once whether
 * the screen uses Google Maps, falls back to OSM, or shows a blocked or offline fragment, and it
 * builds the matching directions client. The first search runs after setup completes, triggered by
 * window focus for Google or by the OSM map's first layout. Each search sets isRouteSearching,
 * stores the request as a footprint and asks the directions client for a route; the result
 * callbacks draw it and clear the flag. Spot icons around the map centre can be toggled and tapped
 * to fill either end of the route.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.norvemex.j2g.omotenashiIoT.osm.OSMDirectionsJS;
import jp.co.norvemex.j2g.omotenashiIoT.osm.OSMFragment;
import jp.co.norvemex.j2g.omotenashiIoT.osm.OSMItemOverlay;
import jp.co.norvemex.j2g.omotenashiIoT.osm.OSMSimpleLocationOverlay;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppSettingUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.Connectivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.ContentsBaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ErrorDialogUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.GoogleDirectionsJS;
import jp.co.norvemex.j2g.omotenashiIoT.util.GoogleDirectionsOption;
import jp.co.norvemex.j2g.omotenashiIoT.util.InterceptTouchEventFrameLayout;
import jp.co.norvemex.j2g.omotenashiIoT.util.LocationUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.MapBaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.MapLocationSource;
import jp.co.norvemex.j2g.omotenashiIoT.util.StringUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.TextViewUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.TintableImageButton;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ContentsRouteInfoData;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * ルート検索を行う画面
 */
public class ContentsRouteActivity extends ContentsBaseActivity {
	
	/**
	 * Request code for the route-history screen; onActivityResult reads a returned route only when
	 * this code matches.
	 */
	protected int INTENT_REQUEST_CODE_ROOTHISTORY = 1;

	/**
	 * Cleared once the first search has run, or when setup decides no map can show a route, so
	 * later focus and resume events do not search again.
	 */
	boolean isNeedFirstRouteSearch = true;
	/**
	 * Set after the first window focus; onResume runs the first search only when focus has already
	 * been gained once.
	 */
	boolean isGotFocus;
	/**
	 * Guards setupUIIfNeeded so map and button setup runs once; searchFirstRouteIfNeeded does
	 * nothing until it is true.
	 */
	boolean isSetupUI;
	/**
	 * Set when a non-route Google marker is tapped so the next camera or OSM move skips the spot
	 * search; each camera, scroll or zoom event resets it.
	 */
	boolean isMarkerClick = false;

	/**
	 * Marker drawn when the route has a single point; clicks on it are consumed by
	 * mapOnMarkerClickEvent.
	 */
	Marker routeMarker;
	/**
	 * Google marker whose info window opened the origin/destination dialog; read when the user
	 * picks a side.
	 */
	Marker popupMarker;
	/**
	 * True from the start of a search until a success, failure or offline-error callback clears
	 * it; both search methods and the mode buttons do nothing while it is set.
	 */
	boolean isRouteSearching;

	/**
	 * Straight-line bounds of origin and destination for the current search; the Google success
	 * handler widens them with the route's own bounds.
	 */
	LatLngBounds routeLatLngBounds;
	/**
	 * Last bounds the map was fitted to, reused by onResume and by the offline camera reset.
	 */
	LatLngBounds drawMapLatLngBounds;
	
	/**
	 * Created on the main thread in setupView, so the runnables posted to it touch the map and
	 * dialogs on that thread.
	 */
	Handler mHandler;

	ContentsRouteInfoData mRouteInfoOrigin; // 出発地
	ContentsRouteInfoData mRouteInfoDestination; // 到着地
	int mRouteInfoTransferMethod; // 輸送手段

	String mRouteTravelMode; // 移動体の種類
	/**
	 * Google directions client, created only when the Google map is used; null on the OSM path.
	 */
	GoogleDirectionsJS directions;
	/**
	 * Options of the current or most recently reloaded route; holds the saved history JSON fields
	 * as well as the travel mode.
	 */
	GoogleDirectionsOption routeHistoryDirections;

	ImageButton btnCar;
	ImageButton btnWalk;
	TintableImageButton btnIconOnOff;
	/**
	 * Single dialog instance reused for every spot tap; isAdded checks keep it from being shown
	 * twice.
	 */
	DialogFragment dialog;
	TextView mTextViewOrigin;
	TextView mTextViewDestination;
	/**
	 * Replaced for each online search; the old one is dismissed first if still showing.
	 */
	ProgressDialog progressDialog;
	ViewGroup viewErrorDialogContainer;

	// 以下、OSM用
	Polyline mRoutePolyline = null;
	// ルートを示すピンのItem
	OverlayItem mRouteItem = null;
	/**
	 * OSM directions client, created only on the OSM path; its callback draws the polyline.
	 */
	OSMDirectionsJS mOSMDirections = null;
	/**
	 * OSM item whose description tap opened the origin/destination dialog.
	 */
	OverlayItem mPopupItem = null;

	/**
	 * Resets the focus and marker-click flags before the base class runs its setup.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isGotFocus = false;
		isMarkerClick = false;
	}

	/**
	 * On the Google path the first search waits for window focus; OSM waits for the map's first
	 * layout because its map view is not available earlier.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (isNeedFirstRouteSearch && !mIsUsingOSM) {
			searchFirstRouteIfNeeded();
		}
		isGotFocus = true;
	}
	
	/**
	 * Retries setup for a screen that was offline during setupView, then restores the last drawn
	 * bounds, or passes 1 to onResumeMapChange when nothing has been drawn yet.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setupUIIfNeeded();
		if (isGotFocus && isNeedFirstRouteSearch) {
			searchFirstRouteIfNeeded();
		}
		if (drawMapLatLngBounds != null) {
			onResumeMapChange(drawMapLatLngBounds);
		} else {
			onResumeMapChange(1);
		}
	}

	/**
	 * Removes the success and fail handlers before dropping the Google client so this activity no
	 * longer receives its callbacks.
	 */
	protected void onDestroy() {
		if (directions != null) {
			directions.setOnSuccessHandler(null);
			directions.setOnFailHandler(null);
			directions = null;
		}
		if (mOSMDirections != null) {
			mOSMDirections = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Reads the route ends and transfer method from the intent extras; origin and destination must
	 * be present because searches and logging read their fields without null checks. When offline,
	 * only the error view is shown and setup is left to onResume.
	 */
	protected void setupView() {
		super.setupView();
		setContentView(R.layout.activity_contentsroute);
		
		// 出発地、到着地のコンテンツ詳細情報を取得
		Intent intent = getIntent();
		mRouteInfoOrigin = 
			(ContentsRouteInfoData)intent.getSerializableExtra(
				"extraRouteOriginRouteInfo");
		mRouteInfoDestination =
			(ContentsRouteInfoData)intent.getSerializableExtra(
				"extraRouteDestinationRouteInfo");
		mRouteInfoTransferMethod =
			intent.getIntExtra("extraRouteTransferMethod", getResources().getInteger(R.integer.contents_route_navi_default_means));


		if (!Connectivity.isOnline(this)) {
			// オフライン表示
	        viewErrorDialogContainer = 
	        	(ViewGroup)findViewById(R.id.viewErrorDialogContainer);
			ErrorDialogUtil.showInternetConnectionError(
					this, viewErrorDialogContainer, null);
		}
		else {
			setupUIIfNeeded();
		}
		
		mHandler = new Handler();
	}

	/**
	 * Views are looked up here if still null because this may run before setupUIElements has
	 * assigned them. The error container's children are marked non-scalable before the base class
	 * scales the view tree.
	 */
	@Override
	public void adjustViewScale(View view) {
		ViewScaleUtil
				.getInstance(this).setViewChildScalableFalse(viewErrorDialogContainer);
		super.adjustViewScale(view);
		ImageView btnWalkImg = (ImageView) findViewById(R.id.contentsRouteWalkButtonImg);
		ImageView btnCarImg = (ImageView) findViewById(R.id.contentsRouteCarButtonImg);
		if(btnWalk==null){
			btnWalk = (ImageButton) findViewById(R.id.contentsRouteWalkButton);	
		}
		if(btnCar==null){
			btnCar = (ImageButton) findViewById(R.id.contentsRouteCarButton);
		}
		if(mTextViewOrigin==null){
			mTextViewOrigin = (TextView) findViewById(R.id.contentsRouteTextDeparture);
		}
		if(mTextViewDestination==null){
			mTextViewDestination = (TextView) findViewById(R.id.contentsRouteTextArrival);
		}
		ViewScaleUtil
				.getInstance(this).changeImageViewSize(btnWalk);
		ViewScaleUtil
				.getInstance(this).changeImageViewSize(btnCar);
		ViewScaleUtil
				.getInstance(this).changeImageViewSize(btnWalkImg);
		ViewScaleUtil
				.getInstance(this).changeImageViewSize(btnCarImg);
		ViewScaleUtil
				.getInstance(this).changeImageViewSize(mTextViewOrigin);
		ViewScaleUtil
				.getInstance(this).changeImageViewSize(mTextViewDestination);
	}

	/**
	 * Runs only after setup; fills both text views from the route info before searching because
	 * the search uses their text as marker titles.
	 */
	public void searchFirstRouteIfNeeded() {
		if (isSetupUI) {
			// テキスト設定
			setTextvewRouteInfo(mTextViewOrigin, mRouteInfoOrigin);
			setTextvewRouteInfo(mTextViewDestination, mRouteInfoDestination);
			
			if (mIsUsingOSM) {
				// ルート検索
				searchRouteOSM();
			} else {
				// ルート検索
				searchRoute();
			}
			isNeedFirstRouteSearch = false;
		}
	}

	/**
	 * Chooses how the map is shown. Offline: a blocked fragment in not-online mode and no first
	 * search. Google blocked or Play Services unavailable: OSM when the resource flag enables it,
	 * otherwise the blocked fragment (only when blocked) and no search. Otherwise: the Google map
	 * and buttons.
	 */
	protected void setupUIIfNeeded() {
		if (!isSetupUI) {
			int googleResult = 
				GoogleApiAvailability.getInstance().
					isGooglePlayServicesAvailable(this);
			boolean googleBlocked = 
				((ApplicationShare)getApplicationContext()).
					isGoogleBlockedIndeed();
			boolean isNotOnline = (!Connectivity.isOnline(this));
			if (isNotOnline) {
				// 接続無し
				FragmentTransaction fragmentTransaction =
					getSupportFragmentManager().beginTransaction();
				ContentsMapGoogleBlockedFragment googleBlockedFragment = 
					new ContentsMapGoogleBlockedFragment();
				fragmentTransaction.replace(
					R.id.contentsRouteMapContainer, googleBlockedFragment);
				fragmentTransaction.commit();
				googleBlockedFragment.setShowNotOnline();
				// Marking setup done here stops onResume from retrying, so the screen stays in its
				// offline state until it is recreated.
				isNeedFirstRouteSearch = false;
				isSetupUI = true;
			} else if (googleBlocked || googleResult != ConnectionResult.SUCCESS) {
				if (getResources().getBoolean(R.bool.app_function_use_osm)) {
					// 地図ブロック、または、Google Play Serviceが使えないの場合
					mIsUsingOSM = true;
					// The Play Services resolution dialog is offered only when services are the
					// problem; if the map is blocked, nothing can be resolved.
					if (googleResult != ConnectionResult.SUCCESS && !googleBlocked) {
						if (GoogleApiAvailability.getInstance().
								isUserResolvableError(googleResult)) {
							Dialog dialog = GoogleApiAvailability.
								getInstance().getErrorDialog(
										this, googleResult, 0);
							if (dialog != null) {
								dialog.show();
							}
						}
					}
					// OpenStreetMap表示用Fragment
					if (mOSMFragment == null) {
						mOSMFragment = new OSMFragment();
						mOSMFragment.addOnFirstLayoutListener(
							new MapView.OnFirstLayoutListener() {
								public void onFirstLayout(
									View view, int left, int top, int right, int bottom) {
									mOSMMapView = mOSMFragment.getMapView();
									searchFirstRouteIfNeeded();
								}
							});
						// Google Map表示用Fragmentを隠す
						SupportMapFragment mf = 
							((SupportMapFragment)
								getSupportFragmentManager().
								findFragmentById(R.id.contentsMap));
						mf.getView().setVisibility(View.INVISIBLE);
					}
					FragmentTransaction fragmentTransaction =
						getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(
						R.id.contentsRouteMapContainer, mOSMFragment);
					fragmentTransaction.commit();
					mOSMEnableFocusItemsOnTap = true;
					setupOSM();
					setupUIElements();
					isSetupUI = true;
				} else {
					if (googleBlocked) {
						FragmentTransaction fragmentTransaction =
							getSupportFragmentManager().beginTransaction();
						ContentsMapGoogleBlockedFragment googleBlockedFragment = 
							new ContentsMapGoogleBlockedFragment();
						fragmentTransaction.replace(
							R.id.contentsRouteMapContainer, googleBlockedFragment);
						fragmentTransaction.commit();
					}
					// With no usable map the first search is cancelled, and setupUIElements is not
					// run, so the route buttons get no listeners.
					isNeedFirstRouteSearch = false;
					isSetupUI = true;
				}
			} else {
				setUpMapIfNeeded();
				setupUIElements();
				isSetupUI = true;
			}
		}
	}
	
	@SuppressLint("NewApi")	
	@Override
	protected void setupUIElements() {
		super.setupUIElements();
		// UI部品を初期化
		mTextViewOrigin = (TextView) findViewById(R.id.contentsRouteTextDeparture);
		mTextViewDestination = (TextView) findViewById(R.id.contentsRouteTextArrival);
		if (mIsUsingOSM) {
			mOSMDirections = new OSMDirectionsJS(
					this, 
					new OSMDirectionsJS.RoutingCompletionCallback(){

						// OSM routing result: hides the progress dialog and clears the searching
						// flag first, so a failure can start another search once its error dialog
						// closes.
						@Override
						public void done(Polyline roadOverlay) {
							// プログレスダイアログを殺す
							progressDialog.hide();
							isRouteSearching = false;
							if (roadOverlay != null) {
								mRoutePolyline = roadOverlay;
								if (mOSMMapView != null) {
									// Inserting at index 0 makes osmdroid draw the route before
									// the pins and location overlays, leaving them on top.
									mOSMMapView.getOverlays().
										add(0, mRoutePolyline);
									mOSMMapView.invalidate();
								}
							} else {
								// A null overlay is reported with no exception, which sends
								// routeOnFailEvent down its error-dialog branch.
								String errorString =
									StringUtil.format("%s", getString(R.string.error_routemap_failed));
								routeOnFailEvent(errorString, null);	
							}
						}
					});
		} else {
			directions = new GoogleDirectionsJS(this);
			directions.setOnSuccessHandler(new GoogleDirectionsJS.OnSuccessHandler() {
				public void onSuccess(JSONObject jsonObj) {
					routeOnSuccessEventJavaScriptAPI(jsonObj);
				}
			});
			directions.setOnFailHandler(new GoogleDirectionsJS.OnFailHandler() {
				public void onFail(String errorString, Exception e) {
					routeOnFailEvent(errorString, e);
				}
			});
		}

		viewErrorDialogContainer = 
        		(ViewGroup)findViewById(R.id.viewErrorDialogContainer);
		
		// ボタン表示
		Button btnReplace = (Button) findViewById(R.id.contentsRouteReplaceButton);
		btnReplace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickEventReplace(v);
			}
		});
		ImageView btnBookmark = (ImageView) findViewById(R.id.contentsRouteBookButton);
		btnBookmark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogger.getInstance(ContentsRouteActivity.this).log(getFunctionID(), getScreenID(), 
						31, 
						1, getDataType(), getScreenID(), null,getSpotInfoForLog());
				onClickEventBookmark(v);
			}
		});
		
		// エフェクトなしのボタンを設定
		btnCar = (ImageButton) findViewById(R.id.contentsRouteCarButton);
		btnCar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogger.getInstance(ContentsRouteActivity.this).log(getFunctionID(), getScreenID(), 
						28, 
						1, getDataType(), getScreenID(), null,getSpotInfoForLog());
				onClickEventCar(v);
			}
		});
		btnWalk = (ImageButton) findViewById(R.id.contentsRouteWalkButton);
		btnWalk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogger.getInstance(ContentsRouteActivity.this).log(getFunctionID(), getScreenID(), 
						29, 
						1, getDataType(), getScreenID(), null,getSpotInfoForLog());
				onClickEventWalk(v);
			}
		});
		// 0 selects car; every other value, including the resource default when that is nonzero,
		// selects walking.
		if (mRouteInfoTransferMethod == 0) {
			initializeRouteMode(btnCar);
		} else {
			initializeRouteMode(btnWalk);
		}

		btnIconOnOff = 
			(TintableImageButton) findViewById(R.id.contentsIconButton);
		btnIconOnOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogger.getInstance(ContentsRouteActivity.this).log(getFunctionID(), getScreenID(), 
						30, 
						1, getDataType(), getScreenID(), null,getSpotInfoForLog());
				onClickEventIconOnOff(v);
			}
		});
		onClickEventIconOnOff(btnIconOnOff, false);
		
		TintableImageButton btnRouteSearch =
			(TintableImageButton) findViewById(R.id.contentsRouteSearchButton);
		btnRouteSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogger.getInstance(ContentsRouteActivity.this).log(getFunctionID(), getScreenID(), 
						86, 
						1, getDataType(), getScreenID(), null,getSpotInfoForLog());
				onClickEventRouteSearch(v);
			}
		});
		
		dialog = new RoutePointDialogFragment();
		
		
		// GoogleMap表示用WebView
		mGoogleMapView = (WebView)findViewById(R.id.viewGoogleMap);
		mGoogleMapView.getSettings().setJavaScriptEnabled(true);
        mGoogleMapView.getSettings().setUseWideViewPort(true);
        mGoogleMapView.getSettings().setSupportZoom(true);
        mGoogleMapView.getSettings().setBuiltInZoomControls(true);
        mGoogleMapView.getSettings().setLoadWithOverviewMode(true);		
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mGoogleMapView.getSettings().setDisplayZoomControls(false);
        }
        // Returning false lets the WebView load URLs itself. After a page finishes or an error
        // arrives, the client stops loading, detaches itself, removes the JavaScript interface on
        // API 11 and later, and destroys the view.
        mGoogleMapView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				return;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				view.stopLoading();
				view.setWebViewClient(null);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					view.removeJavascriptInterface("JSInterface"); 
				}
			    view.destroy();
				return; 
			}
			
			@Override
		    public void onReceivedError(WebView view, int errorCode, String description, String url) {
				// エラー発生時の処理
				view.stopLoading();
				view.setWebViewClient(null);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					view.removeJavascriptInterface("JSInterface"); 
				}
			    view.destroy();
				return; 
			}
         	
     	});

        mGoogleMapView.getSettings().setDomStorageEnabled(true);
	    // キャッシュモードの設定
	    mGoogleMapView.getSettings().setAppCacheEnabled(false);

	    mGoogleMapView.getSettings().setAllowFileAccess(true);	    
	    // 32*1024*1024 is 33,554,432 bytes; the app cache is disabled above and the cache mode is
	    // LOAD_NO_CACHE.
	    mGoogleMapView.getSettings().setAppCacheMaxSize(32*1024*1024);
	    mGoogleMapView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

	    String appCachePath = 
	    	getApplicationContext().getCacheDir().getAbsolutePath();
	    mGoogleMapView.getSettings().setAppCachePath(appCachePath);
	    
	    // Google Map表示用WebViewに被っているFrameLayout
	    layoutMap = 
	    	(InterceptTouchEventFrameLayout)
	    		findViewById(R.id.contentsRouteMapContainer);
	    // Any scroll while the map is in mode 1 sets mIsMapChangingNorthup; the scroll and tap
	    // callbacks always return false.
	    layoutMap.setOnDownListener(
	    	new InterceptTouchEventFrameLayout.InterceptTouchEventListener() {
	    		public boolean InterceptTouchEventOnScroll(
	    				MotionEvent e1, MotionEvent e2, 
	    				float distanceX, float distanceY) {
	    			if (mMapMode == 1) {
	    				mIsMapChangingNorthup = true;
	    			}
	            	return false;
	            }
	    		public void finishTouch() {
	    		}
	            public boolean InterceptTouchEventOnSingleTap(MotionEvent tapped) {
	            	return false;
	            }
	    	});
	}
	// Google Map表示用WebView
	WebView mGoogleMapView;
	// Google Map表示用WebViewに被っているFrameLayout
    InterceptTouchEventFrameLayout layoutMap;
    
	/**
	 * Replaces the map's location source with MapLocationSource before turning on the my-location
	 * layer, so the dot follows that source.
	 */
	@Override
	protected void setUpMap() {
		super.setUpMap();
		myMapLocationSource = new MapLocationSource(this);
		mMap.setLocationSource(myMapLocationSource);
		mMap.setMyLocationEnabled(true);
    }
    
	/**
	 * A history entry returns its route as JSON with "lat,lng" strings; for example "35.68,139.76"
	 * becomes latitude 35.68 and longitude 139.76. The existing route-info objects are updated in
	 * place and the texts and travel-mode buttons are refreshed, but no search is started.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == INTENT_REQUEST_CODE_ROOTHISTORY && data != null) {
            String jsonStr = data.getStringExtra("extraRouteJSONdirection");
            // 足跡から選択されたルートを反映する
            if (jsonStr != null) {
            	routeHistoryDirections = new GoogleDirectionsOption(jsonStr);
        		// 出発地、目的地の設定
            	String[] origin = routeHistoryDirections.getOrigin().split(",");
            	mRouteInfoOrigin.spotID = routeHistoryDirections.getOriginSpotID();
            	mRouteInfoOrigin.pointname = routeHistoryDirections.getOriginTitle();
            	mRouteInfoOrigin.latitude = Double.parseDouble(origin[0]);
            	mRouteInfoOrigin.longitude = Double.parseDouble(origin[1]);
        		String[] dest = routeHistoryDirections.getDestination().split(",");
        		mRouteInfoDestination.spotID = routeHistoryDirections.getDestinationSpotID();
        		mRouteInfoDestination.pointname = routeHistoryDirections.getDestinationTitle();
            	mRouteInfoDestination.latitude = Double.parseDouble(dest[0]);
            	mRouteInfoDestination.longitude = Double.parseDouble(dest[1]);
        		// 移動体の種類設定
        		mRouteTravelMode = routeHistoryDirections.getTravelMode();
        		// Only the exact WALKING string selects walking; any other stored mode falls back
        		// to car.
        		if (mRouteTravelMode.equals("google.maps.DirectionsTravelMode.WALKING")) {
        			initializeRouteMode(btnWalk);
        		} else {
        			initializeRouteMode(btnCar);
        		}
        		setTextvewRouteInfo(mTextViewOrigin, mRouteInfoOrigin);
        		setTextvewRouteInfo(mTextViewDestination, mRouteInfoDestination);
            }
		}
	}
	
	
	/**
	 * Searches for spots around the current map centre only while spot icons are switched on.
	 */
	protected void mapSearchAroundData() {
		if (mSpotDispMode) {
			super.mapSearchAroundData(mMapCenterLatLng);
		}
	}
	
	/**
	 * Skips the spot search for the camera move that follows a marker tap, then resets the flag
	 * for the next move.
	 */
	@Override
	public void mapOnCameraChangeEvent(CameraPosition cameraPosition) {
		super.mapOnCameraChangeEvent(cameraPosition);
		if (!isMarkerClick) {
			mapSearchAroundData();
		}
		isMarkerClick = false;
	}

	/**
	 * Keeps mMapCenterLatLng in step with the OSM map so the icon toggle and spot search use the
	 * current centre; searches are skipped during animation or right after a marker tap.
	 */
	public boolean osmOnScroll(ScrollEvent event) {
		IGeoPoint center = mOSMMapView.getMapCenter();
		mMapCenterLatLng = new LatLng(center.getLatitude(), center.getLongitude());
		if (!isMarkerClick && !mOSMMapView.isAnimating() && mSpotDispMode) {
			mapSearchAroundData();
		}
		isMarkerClick = false;
		return true;
	}

	public boolean osmOnZoom(ZoomEvent event) {
		if (!isMarkerClick && !mOSMMapView.isAnimating() && mSpotDispMode) {
			mapSearchAroundData();
		}
		isMarkerClick = false;
		return true;
	}

	/**
	 * Taps on markers other than the single-point route marker set isMarkerClick and return false;
	 * the route marker returns true and leaves the flag unchanged.
	 */
	@Override
	public boolean mapOnMarkerClickEvent(Marker marker) {
		if (!marker.equals(routeMarker)) {
			isMarkerClick = true;
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Only markers found in the around-icons list open the dialog, so taps on the origin and
	 * destination pins do nothing here.
	 */
	@Override
	public void mapOnInfoWindowClickEvent(Marker marker) {
		super.mapOnInfoWindowClickEvent(marker);
		if (isExistsIconList(marker)) {
			popupMarker = marker;
			if (!dialog.isAdded()) {
				dialog.show(getSupportFragmentManager(), null);
			}
		}
	}

	/**
	 * OSM counterpart of the info-window handler; always returns true, whether or not the item is
	 * a listed spot.
	 */
	public boolean osmOnFocusedItemDescriptionTapUp(int index, OverlayItem item) {
		if (isExistsIconList(index, item)) {
			mPopupItem = item;
			if (!dialog.isAdded()) {
				dialog.show(getSupportFragmentManager(), null);
			}
		}
		return true;
	}
	
	
	/**
	 * 出発地、到着地 入れ替えボタン
	 * @param v
	 */
	public void onClickEventReplace(View v) {
		// Swaps only the two route-info references and their texts; the route is redrawn on the
		// next search.
		ContentsRouteInfoData tmpRouteInfo = mRouteInfoOrigin;
		mRouteInfoOrigin = mRouteInfoDestination;
		mRouteInfoDestination = tmpRouteInfo;
		setTextvewRouteInfo(mTextViewOrigin, mRouteInfoOrigin);
		setTextvewRouteInfo(mTextViewDestination, mRouteInfoDestination);
	}

	/**
	 * ブックマークボタン
	 * @param v
	 */
	public void onClickEventBookmark(View v) {
		Intent intent = new Intent(this, ContentsRouteHistoryActivity.class);
		startActivityForResult(intent, INTENT_REQUEST_CODE_ROOTHISTORY);
	}

	/**
	 * 車ボタン
	 * @param v
	 */
	public void onClickEventCar(View v) {
		onClickEventRouteMode((ImageButton)v);
	}
	
	/**
	 * 歩きボタン
	 * @param v
	 */
	public void onClickEventWalk(View v) {
		onClickEventRouteMode((ImageButton)v);
	}
	
	/**
	 * Ignored while a search is running; otherwise it updates the selected mode and searches at
	 * once.
	 */
	protected void onClickEventRouteMode(ImageButton view) {
		if (!isRouteSearching) {
			initializeRouteMode(view);
			if (mIsUsingOSM) {
				searchRouteOSM();
			} else {
				searchRoute();
			}
		}
	}

	/**
	 * Any button other than btnWalk counts as car, so both buttons must be looked up before this
	 * runs.
	 */
	protected void initializeRouteMode(ImageButton view) {
		if (view.equals(btnWalk)) {
			// 歩き
			btnWalk.setSelected(true);
			btnCar.setSelected(false);
			mRouteTravelMode = "google.maps.DirectionsTravelMode.WALKING";
		} else {
			// 車
			btnWalk.setSelected(false);
			btnCar.setSelected(true);
			mRouteTravelMode = "google.maps.DirectionsTravelMode.DRIVING";
		}
	}
	
	/**
	 * アイコン表示ボタン
	 * @param v
	 */
	public void onClickEventIconOnOff(View v) {
		onClickEventIconOnOff(((TintableImageButton)v), (!mSpotDispMode));
	}
	
	/**
	 * アイコン表示ボタン
	 * @param view
	 * @param isIconOn
	 */
	public void onClickEventIconOnOff(TintableImageButton view, boolean isIconOn) {
		if (isIconOn && mMapCenterLatLng == null) {
			return;
		}
		mSpotDispMode = isIconOn;
		if (mSpotDispMode) {
			view.setSelected(false);
			mapSearchAroundData();
		} else {
			view.setSelected(true);
			mapClearSpotIcons();
		}
	}
	
	/**
	 * ルート検索ボタン
	 * @param v
	 */
	public void onClickEventRouteSearch(View v) {
		if (mIsUsingOSM) {
			searchRouteOSM();
		} else {
			searchRoute();
		}
	}
	
	/**
	 * ポップアップからの出発地処理
	 * @param v
	 */
	public void dialogDepeartureOnClickEvent(View v) {
		if (mIsUsingOSM) {
			mRouteInfoOrigin = new ContentsRouteInfoData(findMapListIcon(mPopupItem));
		} else {
			mRouteInfoOrigin = new ContentsRouteInfoData(findMapListIcon(popupMarker));
		}
		setTextvewRouteInfo(mTextViewOrigin, mRouteInfoOrigin);
		dialog.dismiss();
	}

	/**
	 * ポップアップからの到着地処理
	 * @param v
	 */
	public void dialogArrivalOnClickEvent(View v) {
		if (mIsUsingOSM) {
			mRouteInfoDestination = new ContentsRouteInfoData(findMapListIcon(mPopupItem));
		} else {
			mRouteInfoDestination = new ContentsRouteInfoData(findMapListIcon(popupMarker));
		}
		setTextvewRouteInfo(mTextViewDestination, mRouteInfoDestination);
		dialog.dismiss();
	}

	/**
	 * 出発地・到着地の選択ダイアログ. The fragment manager shows and re-creates only a public static
	 * fragment class, so the buttons reach the screen through getActivity().
	 */
	public static class RoutePointDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// The host activity is read at dialog creation, so the button handlers reach the
			// instance currently showing the fragment.
			final ContentsRouteActivity activity = (ContentsRouteActivity) getActivity();
			View contentsView = activity.getLayoutInflater()
					.inflate(R.layout.popup_contentsroute_dialog, null, false);

			Button btnDepearture = (Button) contentsView.findViewById(R.id.contentsRouteDepearture);
			btnDepearture.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.dialogDepeartureOnClickEvent(v);
				}
			});
			Button btnArrival = (Button) contentsView.findViewById(R.id.contentsRouteArrival);
			btnArrival.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.dialogArrivalOnClickEvent(v);
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(
					activity);
			builder.setTitle(R.string.instruction_please_select);
			// A null listener on the cancel button only closes the dialog.
			builder.setNegativeButton(R.string.cancel, null);
			builder.setView(contentsView);
			return builder.create();
		}
	}

	/**
	 * ポップアップ処理
	 * @param marker
	 * @return 見つかったらMapIconInfo。見つからなかったらnull。
	 */
	protected MapBaseActivity.MapIconInfo findMapListIcon(Marker marker) {
		for (MapBaseActivity.MapIconInfo info : mMapAroundIconsList) {
			if (info.marker.equals(marker)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * ポップアップ処理
	 * @param item
	 * @return 見つかったらMapIconInfo。見つからなかったらnull。
	 */
	protected MapBaseActivity.MapIconInfo findMapListIcon(OverlayItem item) {
		for (MapBaseActivity.MapIconInfo info : mMapAroundIconsList) {
			if (info.item.equals(item)) {
				return info;
			}
		}
		return null;
	}
	
	/**
	 * Only listed spot markers get the custom layout with the title fitted to the width dimension;
	 * for other markers it returns null. The current text size is passed for both size arguments.
	 */
	@Override
    public View mapInfoWindowGetInfoContentsEvent(Marker marker) {
		View v = null;
		if (isExistsIconList(marker)) {
			v = getLayoutInflater().inflate(R.layout.popup_map_infowindow, null);
			TextView txtTitle = (TextView) v.findViewById(R.id.contentsTitle);
			TextViewUtil.setTextToTextViewWithResize(
					txtTitle, 
					marker.getTitle(), 
					getResources().getDimension(R.dimen.contents_route_infowindow_text_width), 
					txtTitle.getTextSize(), 
					txtTitle.getTextSize());
	    }
	    return v;
	}

	/**
	 * マップの表示モードを変更する。
	 * @param newMapMode
	 * @param isEnable
	 */
	@Override
	protected void mapModeChange(int newMapMode, boolean isEnable) {
		super.mapModeChange(newMapMode, isEnable);
		if (newMapMode == 1) {
			btnIconOnOff.setEnabled(false);
			onClickEventIconOnOff(btnIconOnOff, false); 
		} else {
			btnIconOnOff.setEnabled(true);
		}
	}

	/**
	 * ルート検索実行
	 */
	protected void searchRoute() {
		LogEx.d("Route Search");
		if (!isRouteSearching) {
			isRouteSearching = true;
			mapForceModeChangeNorthup();
			mMap.clear();
			routeMarker = null;
			System.gc();

			LatLng latlngOrigin = mRouteInfoOrigin.getLatLng();
			LatLng latlngDestination = mRouteInfoDestination.getLatLng();

			mMap.addMarker(new MarkerOptions()
					.position(latlngOrigin).title(mTextViewOrigin.getText().toString())
					.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
			mMap.addMarker(new MarkerOptions()
					.position(latlngDestination).title(mTextViewDestination.getText().toString())
					.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));

			LatLngBounds newLatLngBounds = getLatLngBounds(latlngOrigin, latlngDestination);

			moveCamera(newLatLngBounds, 1);

			routeLatLngBounds = newLatLngBounds;
			drawMapLatLngBounds = newLatLngBounds;
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (Connectivity.isOnline(this)) {
			    // プログレスダイアログ表示
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getResources().getString(R.string.str28_1));
				progressDialog.setCancelable(false);
				// Returning true from the key listener consumes every key, including Back, so the
				// dialog stays until the result callback closes it.
				progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(
							DialogInterface dialog, int keyCode, KeyEvent event) {
						return true;
					}
				});
				progressDialog.show();

				searchRouteJavaScriptAPI();
			} else {
				// Offline: the searching flag is cleared only when the error dialog is hidden, and
				// the camera fit is posted again so it applies after the dialog work.
				ErrorDialogUtil.showInternetConnectionError(
					this, 
					viewErrorDialogContainer, 
					new ErrorDialogUtil.ErrorDialogHandler() {
						@Override
						public void onErrorDialogShown(View viewErrorDialog) {
						}
						@Override
						public void onErrorDialogHidden(View viewErrorDialog) {
							isRouteSearching = false;
						}
					});
				mHandler.post(new Runnable() {
                    @Override
                    public void run() {
    					moveCamera(drawMapLatLngBounds, 1);
                    }
				});			
			}
		}
	}

	/**
	 * マップ情報処理
	 */
	protected void searchRouteJavaScriptAPI() {
		// ルート情報保持用の取得
		routeHistoryDirections = new GoogleDirectionsOption();
		routeHistoryDirections.setOrigin(mRouteInfoOrigin.getLatLngString());
		routeHistoryDirections.setOriginTitle(mRouteInfoOrigin.pointname);
		routeHistoryDirections.setOriginSpotID(mRouteInfoOrigin.spotID);
		routeHistoryDirections.setDestination(mRouteInfoDestination.getLatLngString());
		routeHistoryDirections.setDestinationTitle(mRouteInfoDestination.pointname);
		routeHistoryDirections.setDestinationSpotID(mRouteInfoDestination.spotID);
		// 移動体の種類設定
		routeHistoryDirections.setTravelMode(mRouteTravelMode);
		DatabaseUtil.setFootPrintDirections(mEnv, routeHistoryDirections.toJSONString());
		// 設定表示数
		int limitNum = AppSettingUtil.getSaveHistoryNum(this);
		// バナー文言:足跡
		DatabaseUtil.deleteOldFootPrint(mEnv, 3, limitNum);
		
		// ルート検索
		directions.route(routeHistoryDirections);
	}

	/**
	 * ルート検索成功時
	 * @param jsonObj
	 */
	public void routeOnSuccessEventJavaScriptAPI(JSONObject jsonObj) {
		JSONObject route = GoogleDirectionsJS.getRoute(jsonObj);
		LogEx.d("route"+route);
		HashMap<String, String> directionLatLngMap = GoogleDirectionsJS.boundsFromRoute(route);
		
		double northLatitude = routeLatLngBounds.northeast.latitude;
		double southLatitude = routeLatLngBounds.southwest.latitude;
		double eastLongitude = routeLatLngBounds.northeast.longitude;
		double westLongitude = routeLatLngBounds.southwest.longitude;
		LogEx.d("route northLatitude:"+northLatitude);
		LogEx.d("route rtnNorthLatitude:"+Double.parseDouble(directionLatLngMap.get("north")));
		LogEx.d("route southLatitude:"+southLatitude);
		LogEx.d("route rtnSouthLatitude2:"+Double.parseDouble(directionLatLngMap.get("south")));
		LogEx.d("route eastLongitude:"+eastLongitude);
		LogEx.d("route rtnEastLongitude2:"+Double.parseDouble(directionLatLngMap.get("east")));
		LogEx.d("route westLongitude:"+westLongitude);
		LogEx.d("route rtnWestLongitude2:"+Double.parseDouble(directionLatLngMap.get("west")));

		if (northLatitude < Double.parseDouble(directionLatLngMap.get("north"))) {
			northLatitude = Double.parseDouble(directionLatLngMap.get("north"));
		}
		if (southLatitude > Double.parseDouble(directionLatLngMap.get("south"))) {
			southLatitude = Double.parseDouble(directionLatLngMap.get("south"));
		}
		if (eastLongitude < Double.parseDouble(directionLatLngMap.get("east"))) {
			eastLongitude = Double.parseDouble(directionLatLngMap.get("east"));
		}
		if (westLongitude > Double.parseDouble(directionLatLngMap.get("west"))) {
			westLongitude = Double.parseDouble(directionLatLngMap.get("west"));
		}
		
		LatLngBounds newLatLngBounds = new LatLngBounds(
				new LatLng(southLatitude, westLongitude), 
				new LatLng(northLatitude, eastLongitude));

		routeMapping(GoogleDirectionsJS.pathLocationsFromRoute(route), newLatLngBounds);

		try {
			LogEx.d("copyrights"+route.getString("copyrights"));
			String msg = "";
			if (route.getString("copyrights").length() < 21) {
				msg = route.getString("copyrights");
			} else {
				msg = route.getString("copyrights").substring(0, 20) + "\n" + route.getString("copyrights").substring(20);
			}
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		} catch(JSONException e) {
		}
	}
	
	/**
	 * ルート検索実行 自前の経路探索
	 */
	protected void searchRouteOSM() {
		if (!isRouteSearching) {
			isRouteSearching = true;
			if (mIsUsingOSM && mOSMItemOverlay == null) {
				mOSMItemOverlay = new OSMItemOverlay<OverlayItem>(
					new ArrayList<OverlayItem>(),
					new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
						public boolean onItemSingleTapUp(int index, OverlayItem item) {
							return osmOnItemSingleTapUp(index, item);
						}
						public boolean onItemLongPress(int index, OverlayItem itme) {
							return false;
						}
					},
					new OSMItemOverlay.OnFocusedItemDescriptionTapListener<OverlayItem>() {
						public boolean onFocusedItemDescriptionTapUp(
							int index, OverlayItem item) {
							return osmOnFocusedItemDescriptionTapUp(index, item);
						}
					},
					new ResourceProxyImpl(this));
				mOSMItemOverlay.setFocusItemsOnTap(mOSMEnableFocusItemsOnTap);
				mOSMItemOverlay.setDrawFocusedItem(false);
				mOSMMapView.getOverlays().add(mOSMItemOverlay);
				// 現在地オーバーレイの設定
				mMyLocationOverlay = new OSMSimpleLocationOverlay(this);
				mMyLocationOverlay.setLocation(new GeoPoint(LocationUtil.getCurrentLocation(this)));
				mOSMMapView.getOverlays().add(mMyLocationOverlay);
			}
			if (mRoutePolyline != null) {
				mOSMMapView.getOverlays().remove(mRoutePolyline);
				mRoutePolyline = null;
			}
			mOSMItemOverlay.unSetFocusedItem();
			mOSMItemOverlay.removeAllItems();
			mRouteItem = null;
			System.gc();

			LatLng latlngOrigin = mRouteInfoOrigin.getLatLng();
			LatLng latlngDestination = mRouteInfoDestination.getLatLng();
			
			GeoPoint originPoint =
				new GeoPoint(latlngOrigin.latitude, latlngOrigin.longitude);
			GeoPoint destinationPoint =
				new GeoPoint(latlngDestination.latitude, latlngDestination.longitude);

			OverlayItem originItem =new OverlayItem(
				mTextViewOrigin.getText().toString(), "", originPoint);
			originItem.setMarker(getResources().getDrawable(R.drawable.osm_pin_green));
			mOSMItemOverlay.addItem(originItem);
			
			OverlayItem destinationItem = new OverlayItem(
				mTextViewDestination.getText().toString(), "", destinationPoint);
			destinationItem.setMarker(getResources().getDrawable(R.drawable.osm_pin_red));
			mOSMItemOverlay.addItem(destinationItem);

			LatLngBounds newLatLngBounds = getLatLngBounds(latlngOrigin, latlngDestination);

			moveOSMPosition(newLatLngBounds, true);

			routeLatLngBounds = newLatLngBounds;
			drawMapLatLngBounds = newLatLngBounds;
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (Connectivity.isOnline(this)) {
			    // プログレスダイアログ表示
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getResources().getString(R.string.str28_1));
				progressDialog.setCancelable(false);
				progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(
							DialogInterface dialog, int keyCode, KeyEvent event) {
						return true;
					}
				});
				progressDialog.show();
			} else {
				ErrorDialogUtil.showInternetConnectionError(
					this, 
					viewErrorDialogContainer, 
					new ErrorDialogUtil.ErrorDialogHandler() {
						@Override
						public void onErrorDialogShown(View viewErrorDialog) {
						}
						@Override
						public void onErrorDialogHidden(View viewErrorDialog) {
							isRouteSearching = false;
						}
					});
				mHandler.post(new Runnable() {
                    @Override
                    public void run() {
    					moveOSMPosition(drawMapLatLngBounds, true);        
                    }
				});			
				// Returning before searchRouteByRoadManager means an offline attempt is not saved
				// as a footprint.
				return;
			}
			
			searchRouteByRoadManager();
		}
	}

	/**
	 * Same footprint saving as the Google path, then the OSM client is asked for the route; its
	 * completion callback draws the polyline.
	 */
	private void searchRouteByRoadManager() {
		// ルート情報保持用の取得
		routeHistoryDirections = new GoogleDirectionsOption();
		routeHistoryDirections.setOrigin(mRouteInfoOrigin.getLatLngString());
		routeHistoryDirections.setOriginTitle(mRouteInfoOrigin.pointname);
		routeHistoryDirections.setOriginSpotID(mRouteInfoOrigin.spotID);
		routeHistoryDirections.setDestination(mRouteInfoDestination.getLatLngString());
		routeHistoryDirections.setDestinationTitle(mRouteInfoDestination.pointname);
		routeHistoryDirections.setDestinationSpotID(mRouteInfoDestination.spotID);
		// 移動体の種類設定
		routeHistoryDirections.setTravelMode(mRouteTravelMode);
		DatabaseUtil.setFootPrintDirections(mEnv, routeHistoryDirections.toJSONString());
		// 設定表示数
		int limitNum = AppSettingUtil.getSaveHistoryNum(this);
		// バナー文言:足跡
		DatabaseUtil.deleteOldFootPrint(mEnv, 3, limitNum);
		mOSMDirections.route(routeHistoryDirections);		
	}

	/**
	 * ルート検索失敗時
	 * @param errorString
	 * @param e
	 */
	public void routeOnFailEvent(final String errorString, Exception e) {
		progressDialog.dismiss();
		if (e != null) {
			LogEx.d(e.getMessage());
			isRouteSearching = false;
		} else {
			mHandler.post(new Runnable() {
	            @Override
	            public void run() {
	        		ErrorDialogUtil.showError(
	        			getApplicationContext(),
	        			errorString,
	        			viewErrorDialogContainer,
	        			new ErrorDialogUtil.ErrorDialogHandler() {
	        				@Override
	        				public void onErrorDialogShown(View viewErrorDialog) {
	        				}
	        				@Override
	        				public void onErrorDialogHidden(View viewErrorDialog) {
	        					isRouteSearching = false;
	        					float latlngrange =
	        						getResources().
	        							getInteger(R.integer.contents_route_not_found_map_zoom) / 10000f;
	        					LatLngBounds mapArea = new LatLngBounds(
	        						new LatLng(
	        								mRouteInfoDestination.latitude - latlngrange,
	        								mRouteInfoDestination.longitude - latlngrange),
	        						new LatLng(
	        								mRouteInfoDestination.latitude + latlngrange,
	        								mRouteInfoDestination.longitude + latlngrange));
	        					moveCamera(mapArea, 1);
	        				}
		        		});
	            }
			});
		}
	}

	/**
	 * ルートをマッピングする
	 * @param latlngList
	 * @param newLatLngBounds
	 */
	public void routeMapping(List<LatLng> latlngList, final LatLngBounds newLatLngBounds) {
		LogEx.d("routeMapping:"+latlngList.size());
		drawMapLatLngBounds = newLatLngBounds;
		if (latlngList.size() == 1) {
			// 経路情報として返ってきたものが1点だった場合はアイコンのみ表示
			LatLng latlng = latlngList.get(0);

			Bitmap bmp = ViewUtil.createBitmapFromShape(getResources(), 
						R.drawable.xml_map_contents_route);
			final BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(bmp);
			
			final MarkerOptions opt = 
				new MarkerOptions().position(latlng).icon(markerIcon);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					routeMarker  = mMap.addMarker(opt);
					moveCamera(newLatLngBounds, 1);
					progressDialog.dismiss();
					isRouteSearching = false;
					System.gc();		
				}
			});
			
		} else {
			// 経路情報で複数地点返ってきた場合はラインとして表示
			PolylineOptions polyOpt = new PolylineOptions();
			int color = getResources().getColor(R.color.contents_route_route_line_color);
			int width = getResources().getInteger(R.integer.contents_route_route_line_width);
			polyOpt.color(color);
			polyOpt.width(width);
			polyOpt.addAll(latlngList);

			final PolylineOptions fPolyOpt = polyOpt; 
			mHandler.post(new Runnable() {
                @Override
                public void run() {
					mMap.addPolyline(fPolyOpt);
					moveCamera(newLatLngBounds, 1);
					progressDialog.dismiss();
					isRouteSearching = false;
					System.gc();
                }
			});			
		}		
	}

	/**
	 * 出発地、到着地の表示UI用
	 * @param view
	 * @param data
	 */
	public void setTextvewRouteInfo(TextView view, ContentsRouteInfoData data) {
		view.setHorizontallyScrolling(true);
		view.setEllipsize(TextUtils.TruncateAt.END);
		view.setText(data.pointname);
	}

	
	/**
	 * ラインの表示間、ズームレベル調整用
	 * @param latlng1
	 * @param latlng2
	 * @return
	 */
	public LatLngBounds getLatLngBounds(LatLng latlng1, LatLng latlng2) {
		// 北方向
		double newNorthLatitude = 0;
		// 南方向
		double newSouthLatitude = 0;
		newNorthLatitude = latlng2.latitude;
		newSouthLatitude = latlng1.latitude;
		if (latlng1.latitude > latlng2.latitude) {
			newNorthLatitude = latlng1.latitude;
			newSouthLatitude = latlng2.latitude;
		}
		// 東方向
		double newEastLongitude = 0;
		// 西方向
		double newWestLongitude = 0;
		newEastLongitude  = latlng2.longitude;
		newWestLongitude = latlng1.longitude;
		if (latlng1.longitude > latlng2.longitude) {
			newEastLongitude = latlng1.longitude;
			newWestLongitude = latlng2.longitude;
		}
		
		LatLngBounds newLatLngBounds = 
			new LatLngBounds(
				new LatLng(newSouthLatitude, newWestLongitude), 
				new LatLng(newNorthLatitude, newEastLongitude));
		return newLatLngBounds;
	}
	
	/**
	 * マップの表示モードのロギングを行う
	 */
	@Override
	protected void outputAppLogOnClickMapModeChange(){
		AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 
				33, 
				1, getDataType(), getScreenID(), null,getSpotInfoForLog());
	}
	/**
	 * ログに出力するスポット情報を取得する
	 * @return スポット情報
	 */
	public HashMap<String,String> getSpotInfoForLog(){
		// Built fresh on each call, so after a swap or dialog pick it reflects the current ends:
		// the destination fills SPOT_ID and CONTENT_NAME, and the origin fills the REMARKS keys.
		HashMap<String, String> resultMap = new HashMap<String,String>();
		//Logマスタにあるitemのput
		//SPOT_ID 目的地のspotID
		resultMap.put("SPOT_ID", AppLogger.getInstance(this).getSpotIDForLog(mRouteInfoDestination.spotID) );
		//CONTENT_NAME 目的地
		resultMap.put("CONTENT_NAME", mRouteInfoDestination.pointname );
		//REMARKS_CODE 出発地のspotID
		resultMap.put("REMARKS_CODE", AppLogger.getInstance(this).getSpotIDForLog(mRouteInfoOrigin.spotID) );
		//REMARKS_INFO 出発地
		resultMap.put("REMARKS_INFO", mRouteInfoOrigin.pointname );
		return resultMap;
	}

	@Override
	public int getFunctionID() {
		return 3;
	}
	@Override
	public int getScreenID() {
		return 11;
	}
	@Override
	public int getDataType() {
		return 2;
	}
	/**
	 * The screen-open and back-button logs carry the same spot map as the button logs.
	 */
	@Override
	public Map<String, String> getLogOpenMap() {
		return getSpotInfoForLog();
	}
	@Override
	public void saveThisLogInfoForward() {
		AppLogger.getInstance(this).setPrevInfo(
				getFunctionID(), getScreenID(), getDataType(),
				getSpotInfoForLog());
	}
	@Override
	public void saveThisLogInfoBackward() {
		//画面呼び出し直後の画面データと同じ。
		saveThisLogInfoForward();
	}
	@Override
	public Map<String, String> getLogBackButtonPressedMap() {
		return getSpotInfoForLog();
	}
}
