/*
 * Runs the navigation screen for one model course, drawing the course route and, on request,
 * nearby spots on a Google map or, when Google maps are unavailable but the device is online, on
 * an OSM map. On each resume it registers the low-battery receiver, rebinds the buttons, picks the
 * map provider and starts an async load of the course data. When loading finishes,
 * onGetModelcourseDataAsyncTaskComplete draws the route and frames the map. Before the camera or a
 * spot screen is opened, the map position is saved into mCameraPosition or
 * mOSMMapCenter/mOSMZoomLevel, and it is restored in place of reframing. Spot refreshes after
 * camera, scroll and zoom events pass through showSpots and are suppressed once after a marker tap
 * via isMarkerClick.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.norvemex.j2g.omotenashiIoT.geofence.GeofenceNotifyUtil;
import jp.co.norvemex.j2g.omotenashiIoT.osm.OSMFragment;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppSettingUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.Connectivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.ErrorDialogUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.InAppLocaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.InterceptTouchEventFrameLayout;
import jp.co.norvemex.j2g.omotenashiIoT.util.ModelCourseBaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.ServiceUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.TextViewUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.TintableImageButton;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.views.overlay.OverlayItem;

public class ModelCourseNaviActivity extends ModelCourseBaseActivity
{
	/**
	 * Gates showSpots: the around search runs only while this is true. Map clicks and info-window
	 * taps set it back to true.
	 */
	boolean	mAroundSerchEnable = true;
	/**
	 * Set by a marker or overlay-item tap so the next camera, scroll or zoom event skips its spot
	 * refresh once. Each of those handlers clears it afterwards.
	 */
	boolean isMarkerClick = false;	//会場地図にてオーバーレイアイテムの選択動作が行われた場合、再描画による連続動作を抑制するため
	/**
	 * Null means no saved Google camera. onResume and the data-complete handler then fall back to
	 * onResumeMapChange or to framing the course bounds.
	 */
	private CameraPosition mCameraPosition = null;		//地図の表示位置を保存、復元用
	/**
	 * Always saved together with mOSMZoomLevel. Null makes resume and data-complete use
	 * onResumeMapChange or moveOSMPosition instead.
	 */
	private IGeoPoint mOSMMapCenter = null;	//OSM地図の表示位置を保存、復元用
	/**
	 * Read only when mOSMMapCenter is non-null, and both are written together, so this starting
	 * value of 14 is replaced before it is ever applied.
	 */
	private int mOSMZoomLevel = 14;	//ZOOMレベルを保存、復元用

	protected String mModelCourseId;
	String mModelCourseName;

	/**
	 * Copied from the loaded course data once the spot list is non-empty. Until then it keeps
	 * whatever value it had before.
	 */
	protected LatLngBounds	mModelCourseLatLngBounds;
	
	private TintableImageButton	spotDispButton;
	private TintableImageButton gpsNofityButton;

    private GPSServiceStoppedReceiver mGPSServiceStoppedReceiver;  //gps service stopped通知受信用
    /**
     * The action string is built from the package name exactly as in the filter registered in
     * onResume, so the equals check matches only that broadcast. On a match the GPS button is
     * shown as off and LowBatteryDialogActivity is launched through a PendingIntent.
     */
    private class GPSServiceStoppedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(context.getPackageName() + ".LOW_BATTERY_GPS_STOPPED")) {
                gpsNofityButton.setSelected(false);
                Intent intent1 = new Intent(context, LowBatteryDialogActivity.class);
                // Request code 0 and no flags. send() starts the activity right away, and a
                // cancelled intent is only printed.
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent1, 0);
                try {
                    pIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	@SuppressLint("NewApi")
	@Override
	protected void onResume()
	{
		super.onResume();

        //gps service stopped通知の受信を開始する
        IntentFilter filter = new IntentFilter();
        // A new receiver is created and registered on every resume and unregistered in onPause, so
        // the two calls must stay paired. Registering without the matching unregister would leave
        // an extra receiver live.
        mGPSServiceStoppedReceiver = new GPSServiceStoppedReceiver();
        filter.addAction(getPackageName() + ".LOW_BATTERY_GPS_STOPPED");
        registerReceiver(mGPSServiceStoppedReceiver, filter);

		// Runs on every resume, not only on create, so listeners, button states and the map
		// provider choice are re-evaluated each time the screen returns.
		setupUIElements();

		// A fresh data object is created per resume. The task fills it and
		// onGetModelcourseDataAsyncTaskComplete reads modelCourseSpotList and the bounds from it.
		mModelCourseData = new ModelCourseData();
		
		GetModelcourseDataAsyncTask asyncTask = new GetModelcourseDataAsyncTask();
		// From Honeycomb on, AsyncTask.execute is serial, so the thread pool executor lets this
		// load run alongside other tasks. Older versions use plain execute.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { mModelCourseId });
		}
		else
		{
			asyncTask.execute(new String[] { mModelCourseId });
		}
		// Spot display always restarts off, matching the button's selected state set in
		// setupUIElements.
		mSpotDispMode = false;

		//background時を考慮して、resume時に現在地以外の地図アイコンをクリア
		if (mIsUsingOSM && mOSMItemOverlay != null) {
			// Only done when the OSM overlay exists. Google map icons are not cleared here.
			hideSpots();
		}

		//保存済みの中心座標とZOOMレベルがあれば、resume時に再展開する
		if (mIsUsingOSM) {
			if (mOSMMapCenter != null)
			{
				mOSMMapView.getController().setCenter(mOSMMapCenter);
				mOSMMapView.getController().setZoom(mOSMZoomLevel);
			}
			else {
				// With no saved OSM position, control goes to the base class's onResumeMapChange
				// with the argument 1.
				onResumeMapChange(1);
			}
		}
		else
		{
			if (mCameraPosition != null)
				mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
			else {
				onResumeMapChange(1);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

        //すべてのserviceの状態をチェックする
        ServiceUtil.checkAllService(getApplicationContext());

        //gps service stopped通知の受信を停止する
        unregisterReceiver(mGPSServiceStoppedReceiver);
	}

	@Override
	protected void setupView()
	{
		super.setupView();
		
		setContentView(R.layout.activity_model_course_navi);
		
	    Intent intent = getIntent();
	    // The course id and title come from intent extras. If they are absent, both stay null and
	    // flow into the data task and every log map.
	    mModelCourseId = intent.getStringExtra("extraContentsItemId");
	    mModelCourseName = intent.getStringExtra("extraTitle");
	}
	
	@Override
	protected void setupUIElements()
	{
		boolean isNotOnline = false;
		super.setupUIElements();

		// Logs the tap, then hands off to the base class's onClickEventUserLocation.
		Button	currentPosButton = (Button)findViewById(R.id.modelCourseNaviCurrentPosisionButton);
		 currentPosButton.setOnClickListener(new View.OnClickListener(){
		        @Override
		        public void onClick(View v) {
		        	//log用
		        	AppLogger.getInstance(ModelCourseNaviActivity.this).log(getFunctionID(), getScreenID(), 33, 1, getDataType(), getScreenID(), null, getLogModelCourseMap());
		        	onClickEventUserLocation(v);
		        }
		    });
		 
		 spotDispButton = (TintableImageButton)findViewById(R.id.modelCourseNaviSpotDispButton);
		 spotDispButton.setOnClickListener(new View.OnClickListener(){
		        @Override
		        public void onClick(View v) {
		        	//log用
		        	AppLogger.getInstance(ModelCourseNaviActivity.this).log(getFunctionID(), getScreenID(), 30, 1, getDataType(), getScreenID(), null, getLogModelCourseMap());
		        	// Toggles the current mode. With spots off, a tap turns them on and starts an
		        	// around search.
		        	setSpotDispButton(!mSpotDispMode);
		        }
		    });

		// A selected button means spots are hidden (see setSpotDispButton), which matches
		// mSpotDispMode being reset to false on resume.
		spotDispButton.setSelected(true); //画像制御
		
		 //gps notify button is not shown according to resource value(model_course_navi_gps_notify_button)
		     gpsNofityButton = (TintableImageButton)findViewById(R.id.modelCourseGPSNotifyButton);
		     // Visibility comes from a resource boolean, but the listener and selected state are
		     // set either way.
		     if(getResources().getBoolean(R.bool.model_course_navi_gps_notify_button)) {
                 gpsNofityButton.setVisibility(View.VISIBLE);
             }
             else{
                 gpsNofityButton.setVisibility(View.GONE);
             }
         // The selected state mirrors the stored GPS notify setting, so it is refreshed from
         // storage on every resume.
         gpsNofityButton.setSelected(AppSettingUtil.isUseServiceGpsNotify(this));
         gpsNofityButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 ModelCourseNaviActivity.this.gpsNofityButtonClick(v);
             }
         });
		 
		 TintableImageButton	cameraButton = (TintableImageButton)findViewById(R.id.modelCourseCameraButton);
		 //camera button is not shown according to resource value(model_course_navi_camera_button)
         if(getResources().getBoolean(R.bool.model_course_navi_camera_button)) {
             cameraButton.setVisibility(View.VISIBLE);
         }
         else{
             cameraButton.setVisibility(View.GONE);
         }
		 cameraButton.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
					//カメラ起動を計測するlog
		        	AppLogger.getInstance(ModelCourseNaviActivity.this).log(getFunctionID(), getScreenID(), 500, 1, 3, getScreenID(), null, getLogModelCourseMap());
	            	//カメラ起動前に地図位置を保存しておく
		        	if (mIsUsingOSM) {
						mOSMMapCenter = mOSMMapView.getMapCenter();
						mOSMZoomLevel = mOSMMapView.getZoomLevel();
					}
		        	else if (mMap != null)
					{
						mCameraPosition = mMap.getCameraPosition();
					}
				    Intent intent = new Intent();
				    // Opens a camera app in still-image mode. No result is returned to this
				    // activity.
				    intent.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
				    startActivity(intent);
	            }
	        });

		if (!Connectivity.isOnline(this))
		{
			//ネット非接続
			isNotOnline = true;
		}

		// Provider choice: use the Google map when Play Services reports SUCCESS and
		// isGoogleBlockedIndeed is false. Otherwise, if offline, show only a connection error and
		// no map. Otherwise switch to OSM.
		int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);//Google Play Services APKの非対応や端末状態があるかチェック
		if (result == ConnectionResult.SUCCESS && !((ApplicationShare) getApplicationContext()).isGoogleBlockedIndeed() )
		{
			//地図の読み込み状態を調べる
			mMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.modelCourseNaviMap));
			if (mMapFragment != null)
			{
				// getMap can be null while the map is not ready, and setUpMap is skipped in that
				// case.
				mMap = mMapFragment.getMap();
				if (mMap != null)
				{
					setUpMap();
				}
			}
		}
		else if (isNotOnline)
		{
			FrameLayout container = (FrameLayout) findViewById(R.id.modelCourseNaviMapContainer);
			ErrorDialogUtil.showInternetConnectionError(this, container, null);
		}
		else
		{
			//OSM地図に切り替える
			mIsUsingOSM = true;
			if (mOSMFragment == null)
			{
				mOSMFragment = new OSMFragment();
			}
			// The transaction is committed only when OSM is not already the current fragment, so
			// repeated resumes do not replace it again or rerun setupOSM.
			if (mCurFragment == null || mCurFragment != mOSMFragment)
			{
				SupportMapFragment googleFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.modelCourseNaviMap);
				if (googleFragment != null)
				{
					// The Google fragment stays attached but is hidden, so it does not show
					// through alongside the OSM map.
					googleFragment.getView().setVisibility(View.INVISIBLE);
				}
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.modelCourseNaviMapContainer, mOSMFragment);
				transaction.commit();
				mCurFragment = mOSMFragment;
				setupOSM();
			}
		}

		layoutMap = (InterceptTouchEventFrameLayout) findViewById(R.id.modelCourseNaviMapContainer);
		layoutMap.setOnDownListener(new InterceptTouchEventFrameLayout.InterceptTouchEventListener() {
			@Override
			public boolean InterceptTouchEventOnSingleTap(MotionEvent e) {
				return false;
			}

			@Override
			public boolean InterceptTouchEventOnScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// A user scroll while mMapMode is 1 sets mIsMapChangingNorthup. Returning false
				// lets the touch still reach the map.
				if (mMapMode == 1) {
					mIsMapChangingNorthup = true;
				}
				return false;
			}

			@Override
			public void finishTouch() {

			}
		});
	}


	InterceptTouchEventFrameLayout layoutMap;

    /**
     * Flips the stored GPS notify setting and mirrors it on the button. Turning it on with the
     * battery below the threshold shows a dialog and reverts the setting to off. Otherwise a toast
     * and a log entry report on or off. Proximity alerts are cleared in every case.
     */
    private void gpsNofityButtonClick(View v){
        ApplicationShare as = ((ApplicationShare) getApplicationContext());
        AppSettingUtil.setUseServiceGpsNotify(this,!AppSettingUtil.isUseServiceGpsNotify(this));
        v.setSelected(AppSettingUtil.isUseServiceGpsNotify(this));

        //on
        if(AppSettingUtil.isUseServiceGpsNotify(this)) {
            //check battery state
            if(getResources().getInteger(R.integer.low_battery_GPS_Disabled_Threshold)>as.getBatteryLevel()){
                //battery low
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The threshold integer is formatted into the message text.
                builder.setMessage(String.format(getString(R.string.low_battery_GPS_Disabled_message),getResources().getInteger(R.integer.low_battery_GPS_Disabled_Threshold)));
                builder.setTitle(getResources().getString(R.string.settings_app_setting_2_gps_notify));
                builder.setNegativeButton(
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(false);
                alert.show();

                // The revert happens as soon as the dialog is shown, not when OK is pressed,
                // because show() does not block.
                AppSettingUtil.setUseServiceGpsNotify(this,false);
                v.setSelected(AppSettingUtil.isUseServiceGpsNotify(this));
            }
            else{
                //battery okay
                Toast.makeText(this, String.format(getResources().getString(R.string.function_on), getResources().getString(R.string.settings_app_setting_2_gps_notify)), Toast.LENGTH_LONG).show();

                //ログ処理追加
                HashMap<String, String> optionParamMap = new HashMap();
                // REMARKS_INFO joins two labels and element 0 of the service array for turning on.
                // The off branch uses element 1.
                optionParamMap.put("REMARKS_INFO", getResources().getString(R.string.settings_app_setting_2_gps_notify)+" / "+getResources().getString(R.string.settings_app_setting_2_gps_notify_1)+" / "+getResources().getStringArray(R.array.array_app_setting_gps_notify_service)[0]);
                AppLogger.getInstance(this).log(11, getScreenID(), 77, 1, 9, getScreenID(), null, optionParamMap);
            }
        }
        else {
            Toast.makeText(this, String.format(getResources().getString(R.string.function_off), getResources().getString(R.string.settings_app_setting_2_gps_notify)), Toast.LENGTH_LONG).show();
            //ログ処理追加
            HashMap<String, String> optionParamMap = new HashMap();
            optionParamMap.put("REMARKS_INFO", getResources().getString(R.string.settings_app_setting_2_gps_notify)+" / "+getResources().getString(R.string.settings_app_setting_2_gps_notify_1)+" / "+getResources().getStringArray(R.array.array_app_setting_gps_notify_service)[1]);
            AppLogger.getInstance(this).log(11, getScreenID(), 77, 1, 9, getScreenID(), null, optionParamMap);
        }

        //clear gps proximity alert
        GeofenceNotifyUtil.removePromixityAlerts();
    }

	@Override
	protected void setUpMap() 
	{
		super.setUpMap();
		// Adds the my-location layer on top of the base map setup, for the Google map only.
		mMap.setMyLocationEnabled(true);
	}
	
	@Override
	public View mapInfoWindowGetInfoContentsEvent(Marker marker)
	{
		View		v = null;
		
		// A marker gets custom contents only if it is found, by MapIconInfo equality, in the
		// around list or else the course list. Otherwise null is returned, which makes Google Maps
		// use its default info window contents.
		int pos = mMapAroundIconsList.indexOf(new MapIconInfo(marker));
		if( pos >= 0 )
		{
			v = getLayoutInflater().inflate(R.layout.popup_map_infowindow, null);
			TextView	txtTitle = (TextView)v.findViewById(R.id.contentsTitle);
			TextViewUtil.setTextToTextViewWithResize(txtTitle, marker.getTitle(), getResources().getDimension(R.dimen.modelcourse_map_infowindow_text_width), txtTitle.getTextSize(), txtTitle.getTextSize());
		}
		else
		{
			pos = mMapCourceIconsList.indexOf(new MapIconInfo(marker));
			if( pos >= 0 )
			{
				v = getLayoutInflater().inflate(R.layout.popup_map_infowindow, null);
				TextView	txtTitle = (TextView)v.findViewById(R.id.contentsTitle);
				TextViewUtil.setTextToTextViewWithResize(txtTitle, marker.getTitle(), getResources().getDimension(R.dimen.modelcourse_map_infowindow_text_width), txtTitle.getTextSize(), txtTitle.getTextSize());
			}
		}
		
		return v;
	}

	public void onGetModelcourseDataAsyncTaskComplete()	//データ取得完了後の処理
	{
		super.onGetModelcourseDataAsyncTaskComplete();
		
		// An empty spot list leaves the route undrawn and the map where it is.
		if (mModelCourseData.modelCourseSpotList.size() > 0)
		{//ルートの情報取得が完了された

			if (mIsUsingOSM)
			{
				// On OSM, the route is drawn and the bounds are kept, then the saved position is
				// restored or the map is fitted to the course bounds.
				setNaviCourseOnOSM(false);
				mModelCourseLatLngBounds = mModelCourseData.modelCourseSpotLatLngBounds;
				if (mOSMMapCenter != null)
				{
					mOSMMapView.getController().setCenter(mOSMMapCenter);
					mOSMMapView.getController().setZoom(mOSMZoomLevel);
				}
				else
				{
					moveOSMPosition(mModelCourseLatLngBounds, true);
				}
			}
			else if (mMap != null)
			{
				// The Google path mirrors the OSM one: draw the route, keep the bounds, then
				// restore the saved camera or move to the bounds with the argument 1.
				setNaviCourse();
				mModelCourseLatLngBounds = mModelCourseData.modelCourseSpotLatLngBounds;
				if (mCameraPosition != null)
				{
					mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
				}
				else
				{
					moveCamera(mModelCourseData.modelCourseSpotLatLngBounds, 1);
				}
			}
		}
	}

	@Override
	public void mapOnCameraChangeEvent(CameraPosition position)
	{
		super.mapOnCameraChangeEvent(position);
		// Each camera change re-runs the around search while spots are on, except the one
		// following a marker tap. The flag is cleared unconditionally, so only that single event
		// is skipped.
		if( ! isMarkerClick && mSpotDispMode )
		{
			showSpots();
		}

		isMarkerClick = false;
	}

	@Override
	public boolean osmOnScroll(ScrollEvent scrollEvent) {
		// Also skipped while the OSM map is animating, so only a settled view triggers a search.
		// Returning true marks the scroll as handled.
		if( ! isMarkerClick && mOSMMapView != null && ! mOSMMapView.isAnimating() && mSpotDispMode )
		{
			showSpots();
		}

		isMarkerClick = false;

		return true;
	}

	@Override
	public boolean osmOnZoom(ZoomEvent zoomEvent) {
		// Same rule as osmOnScroll, applied to zoom events.
		if( ! isMarkerClick && mOSMMapView != null && ! mOSMMapView.isAnimating() && mSpotDispMode )
		{
			showSpots();
		}

		isMarkerClick = false;

		return true;
	}

	@Override
	public void mapOnMapClickEvent(LatLng point) {
		super.mapOnMapClickEvent(point);
		// Re-enables the around search after the base click handling.
		mAroundSerchEnable = true;
	}

	@Override
	public boolean mapOnMarkerClickEvent(Marker marker) {
		isMarkerClick = true;
		// Returning false keeps the map's default marker handling. The resulting camera move is
		// then the event that isMarkerClick suppresses.
		return false;  //showinfowindowを続けるため、オーバーライドする
	}

	@Override
	public boolean osmOnItemSingleTapUp(int index, OverlayItem itemOverlay) {
		// Same as the Google marker handler: flag the tap and let the default info window
		// behaviour run.
		isMarkerClick = true;
		return false;  //showinfowindowを続けるため、オーバーライドする
	}

	//Description：OSM マーカータップ⇒infowindowが表示⇒infowindowのコンテンツタップでスポット画面を表示
	@Override
	public boolean osmOnFocusedItemDescriptionTapUp(int index, OverlayItem itemOverlay) {
		// Saves the OSM view first, so returning from the spot screen restores it instead of
		// reframing the course.
		mOSMMapCenter = mOSMMapView.getMapCenter();
		mOSMZoomLevel = mOSMMapView.getZoomLevel();

		mAroundSerchEnable = true;
		// The around list is checked first, so an item in both lists is logged and opened as an
		// around spot. An item in neither list does nothing, yet true is still returned.
		int pos = mMapAroundIconsList.indexOf(new MapIconInfo(index, itemOverlay));
		if( pos != -1 )
		{//タップ
			logMapInfoWindowClicked(mMapAroundIconsList.get(pos));
			String	contentsId =  mMapAroundIconsList.get(pos).itemId;
			showSpotActivity(contentsId);
		}
		else
		{
			int pos2 = mMapCourceIconsList.indexOf(new MapIconInfo(index, itemOverlay));
			if( pos2 != -1 )
			{//タップ
				logMapInfoWindowClicked(mMapCourceIconsList.get(pos2));
				String	contentsId =  mMapCourceIconsList.get(pos2).itemId;
				showSpotActivity(contentsId);
			}
		}
		return true;
	}

	@Override
	public void mapOnInfoWindowClickEvent(Marker marker) {
		super.mapOnInfoWindowClickEvent(marker);
		
		// Saves the Google camera before opening a spot, for the same restore on return.
		mCameraPosition = mMap.getCameraPosition();
        mAroundSerchEnable = true;
        int pos = mMapAroundIconsList.indexOf(new MapIconInfo(marker));
        if( pos != -1 )
        {//タップ
			logMapInfoWindowClicked(mMapAroundIconsList.get(pos));
            String	contentsId =  mMapAroundIconsList.get(pos).itemId;
            showSpotActivity(contentsId);	// Activity起動
        }
        else
        {
            int pos2 = mMapCourceIconsList.indexOf(new MapIconInfo(marker));
            if( pos2 != -1 )
            {//タップ
				logMapInfoWindowClicked(mMapCourceIconsList.get(pos2));
                String	contentsId =  mMapCourceIconsList.get(pos2).itemId;
                showSpotActivity(contentsId);	// Activity起動
            }
        }
	}

	protected void logMapInfoWindowClicked(MapIconInfo mapIconInfo) {
		Map<String, String> optionParamMap = getLogModelCourseMap();
		// Adds to a fresh map from getLogModelCourseMap. A Google marker supplies its title
		// directly, while OSM entries have no marker and use the stored title.
		optionParamMap.put("SPOT_ID", AppLogger.getInstance(this).getSpotIDForLog(mapIconInfo.itemId));
		optionParamMap.put("REMARKS_INFO", mapIconInfo.marker != null ? mapIconInfo.marker.getTitle() : mapIconInfo.title);
		AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 23, 1, getDataType(), getScreenID(), null, optionParamMap);
	}

	@Override
	protected void mapModeChange(int newMap, boolean enabled)
	{
		super.mapModeChange(newMap, enabled);
		// Mode 1 forces spots off and disables the toggle. Other modes only re-enable the button
		// and leave spots off until the user taps it.
		if( newMap == 1)
		{
			setSpotDispButton(false);
			spotDispButton.setEnabled(false);
		}
		else
		{
			spotDispButton.setEnabled(true);
		}
	}
	
	/**
	 * The button's selected state is the inverse of the mode: selected means spots are hidden.
	 */
	public void setSpotDispButton(boolean isIconOn)
	{
			mSpotDispMode = isIconOn;
		
		if(mSpotDispMode)
		{
			showSpots();

			spotDispButton.setSelected(false);
		}
		else
		{
			hideSpots();

			spotDispButton.setSelected(true);
		}
	}
	
	protected void showSpots()
	{
		if( mAroundSerchEnable )
		{
			// Uses the base class's mMapCenterLatLng. With mAroundSerchEnable false, turning spots
			// on shows nothing new.
			mapSearchAroundData(mMapCenterLatLng);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void mapSearchAroundData(LatLng mapCenterLatLng)
	{
		if (mIsUsingOSM)
		{
			if (mOSMMapView != null)
			{
				// The OSM branch ignores the argument and builds the centre and bounds from the
				// projection's south-west and north-east corners, then focus-on-tap is enabled.
				IGeoPoint centerPoint = mOSMMapView.getMapCenter();

				IGeoPoint _low = mOSMMapView.getProjection().getSouthWest();
				IGeoPoint _top = mOSMMapView.getProjection().getNorthEast();
				LatLngBounds bounds = new LatLngBounds(new LatLng(_low.getLatitude(), _low.getLongitude()), new LatLng(_top.getLatitude(), _top.getLongitude()));

				// The course spot id list is passed along with the area for this search.
				MapSearchAroundData getData = new MapSearchAroundData(new LatLng(centerPoint.getLatitude(), centerPoint.getLongitude()), bounds, mModelCourseData.modelCourseSpotIdList4Chk);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else
				{
					getData.execute();
				}

				mOSMEnableFocusItemsOnTap = true;
			}
		}
		else if (mMap != null)
		{
			//地図の表示範囲を取得
			VisibleRegion vRegion = mMap.getProjection().getVisibleRegion();

			MapSearchAroundData getData = new MapSearchAroundData(mapCenterLatLng, vRegion.latLngBounds, mModelCourseData.modelCourseSpotIdList4Chk);
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
			{
				getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				getData.execute();
			}
		}
	}
	
	protected void hideSpots()
	{
		// Clears the spot icons through the base class's mapClearSpotIcons.
		mapClearSpotIcons();
	}

	@Override
	protected void outputAppLogOnClickMapModeChange() {
		// Writes the same log entry as the current-position button, with the course map as
		// options.
		AppLogger.getInstance(ModelCourseNaviActivity.this).log(getFunctionID(), getScreenID(), 33, 1, getDataType(), getScreenID(), null, getLogModelCourseMap());
	}

	@Override
	public int getFunctionID() {
		// This constant is passed as the function id in every log call here.
		return 5;
	}

	@Override
	public int getScreenID() {
		// This constant is used as both the screen id and the source screen id in the log calls.
		return 21;
	}

	@Override
	public int getDataType() {
		// The data type for most log calls here. The camera and GPS entries pass their own
		// literals instead.
		return 2;
	}

	@Override
	public void saveThisLogInfoForward() {
		// Stores this screen's ids and course map with setPrevInfo. Backward navigation reuses it
		// unchanged.
		AppLogger.getInstance(this).setPrevInfo(getFunctionID(), getScreenID(), getDataType(), getLogModelCourseMap());
	}

	@Override
	public void saveThisLogInfoBackward() {
		saveThisLogInfoForward();
	}

	@Override
	public Map<String, String> getLogOpenMap() {
		return getLogModelCourseMap();
	}

	@Override
	public Map<String, String> getLogBackButtonPressedMap() {
		return getLogModelCourseMap();
	}

	protected Map<String, String> getLogModelCourseMap() {
		// A new map is built on each call, so callers such as logMapInfoWindowClicked can add keys
		// without affecting other entries. CONTENT_NAME is null when the title extra was absent.
		HashMap<String, String> optionParamMap = new HashMap<>();
		optionParamMap.put("CONTENT_NAME", mModelCourseName);
		optionParamMap.put("COURSE_ID", AppLogger.getInstance(this).getModelCourseIDForLog(mModelCourseId));

		// The log language comes from the in-app locale preference, which can differ from the
		// device locale.
		Locale appLocale = InAppLocaleUtil.getLocaleFromPreference(this);
		optionParamMap.put("CONTENT_LANGUAGE", AppLogger.getInstance(this).getLogLocaleFromNativeLocale(appLocale));

		return optionParamMap;
	}
}
