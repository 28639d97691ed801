/*
 * Shows one day of recorded movement on a map, with the route coloured by activity, timeline icons
 * and nearby photo thumbnails, and can replay the day as a camera tour. Setup uses Google Maps
 * when Play services report success and the application's blocked flag is off; otherwise it uses
 * an OSM fragment or a blocked-map fragment, and the inherited mIsUsingOSM flag splits the map
 * work into two parallel branches. loadData empties the map and both icon lists, then
 * GetEmotionalData reads the location and timeline tables off the UI thread. showSearchResult
 * draws that result and stores mCameraRoute and mMapLatLngBounds, which playback walks with
 * mCameraRouteIndex, driven by Google camera callbacks or by Handler posts on OSM. Map moves start
 * GetMediaImageData for the visible bounds, and icon taps open editors whose results
 * onActivityResult writes back to the database before reloading.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.norvemex.j2g.omotenashiIoT.ApplicationShare;
import jp.co.norvemex.j2g.omotenashiIoT.ContentsGalleryRotationActivity;
import jp.co.norvemex.j2g.omotenashiIoT.ContentsMapGoogleBlockedFragment;
import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.WebViewerActivity;
import jp.co.norvemex.j2g.omotenashiIoT.osm.OSMFragment;
import jp.co.norvemex.j2g.omotenashiIoT.osm.OSMItemOverlay;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppSettingUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.Connectivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.ContentsBaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.FileUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.InterceptTouchEventFrameLayout;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.MediaStoreUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ServiceUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.TextViewUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.TintableImageButton;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Its CancelableCallback and OnMapLoadedCallback methods drive Google Maps playback: each
 * animateCamera passes this activity as callback, onFinish registers the map-loaded callback
 * again, and onMapLoaded starts the next step. mMap, mOSMMapView, mOSMFragment, mOSMItemOverlay,
 * mCurFragment and mMapCameraMoveing are inherited from the superclass, not declared here.
 */
public class ActivityTimeLineMap extends ContentsBaseActivity implements GoogleMap.CancelableCallback, GoogleMap.OnMapLoadedCallback{
	public static final int ACTIVITY_TIME_LINE_MAP_REQUEST_CODE                    = 1601;

	/**
	 * Request code for the history screen opened by onClickEventNextButton; its result carries a
	 * new date under the same extra key, which onActivityResult shows and reloads.
	 */
	protected static final int INTENT_REQUEST_CODE_EMOTIONAL_SETTINGS = 1;   
    
	private Context mContext;

	private TextView txtDate;
	private TintableImageButton buttonNext;
	private TintableImageButton buttonInfo;
	private TintableImageButton buttonEmotionalExperience;
	private TintableImageButton mTimelinePlayerButton;;

	Handler mHandler;
	/**
	 * Day being shown; its millisecond value is the start of the 24-hour window both background
	 * queries read, and it is handed back to the caller in onBackPressed.
	 */
	Calendar mTargetDate;	
	/**
	 * True while the popup menu is open; taps or scrolls on the map, taps on the container, and
	 * the home and player buttons close it first.
	 */
	private boolean mIsMenuShowing = false;
	private PopupChooser mChooser;
	/**
	 * Camera steps built by GetEmotionalData and stored by showSearchResult; playback starts only
	 * when it is non-null and has at least one entry.
	 */
	private CameraRoute mCameraRoute = null;
	/**
	 * Position in mCameraRoute's list during playback; reset to 0 at start and advanced once per
	 * step by onMapLoaded or osmNextPlay, which end the tour when it reaches the list size.
	 */
	private int mCameraRouteIndex = 0;
	/**
	 * Bounds of the day's data, set in showSearchResult; playback refuses to start while it is
	 * null, and the home button and cancel handling frame the map with it.
	 */
	LatLngBounds mMapLatLngBounds;
	LatLng mMapCenterLatLngBackup;
	ProgressBar mMapProgress;
	/**
	 * Set once setupUIIfNeeded has bound the views, so later calls from onResume return at once.
	 */
	boolean isSetupUI;
	/**
	 * Set when loadData or playback disables the controls; showSearchResult re-enables them only
	 * while it is true.
	 */
	boolean isBtnUIDisable;
	/**
	 * Toggled by the raw button, which setupUIElements hides; when true, showSearchResult also
	 * draws every accepted location point and the filtered route as extra thin lines.
	 */
	boolean isDisplayRawLine;
	boolean isDisplayAccuracy;
	boolean isMoveMap;
	private boolean mIsGoogleBlocked = false;
	/**
	 * Photo thumbnails currently on the map, rebuilt by showThumbnailOnMap; list positions are the
	 * indexes startContentsGallery reads.
	 */
	protected List<MapPhotoIconInfo> mMapPhotoIcons = new ArrayList<MapPhotoIconInfo>();
	/**
	 * Timeline icons currently on the map, each pairing its marker or overlay item with the
	 * TimeLineItem it shows; tap handlers find entries with indexOf and a probe object.
	 */
	protected List<MapTimeLineIconInfo> mMapTimeLineIcons = new ArrayList<MapTimeLineIconInfo>();
	InterceptTouchEventFrameLayout layoutMap;
	private Button mRawButton;
	
	/**
	 * Marker drawn when the day has a single location point; taps on it are consumed without
	 * action.
	 */
	Marker routeMarker;
	
	/**
	 * Start of today from DatabaseUtilNewEE, set in setupUIElements; a null date falls back to a
	 * copy of it, and the home button compares against it.
	 */
	Calendar mToday;
	private TintableImageButton mHomeImageButton;
	private TintableImageButton mMenuTintableImageButton;

	// OSM
	protected final int OSM_PLAYING_ZOOM_LEVEL = 16;
	/**
	 * OSM playback sets zoom 16 once at the start and then advances one step every 1500 ms through
	 * mHandler, whereas the Google path waits for animation and map-loaded callbacks.
	 */
	protected final long OSM_PLAYING_INTERVAL = 1500l;
	/**
	 * OSM counterpart of routeMarker, set for a single-point day and ignored on tap; loadData
	 * resets it.
	 */
	OverlayItem mRouteItem;
	/**
	 * Viewport captured when OSM playback starts and restored when the tour ends or is stopped.
	 */
	BoundingBoxE6 mOSMLastBoundingBox = null;

	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	// The date is read before super.onCreate so any setup the superclass runs from there
    	// already sees it; a missing extra leaves null, which setFootPrintDate replaces with
    	// today.
    	mContext = this;
    	mTargetDate = (Calendar)getIntent().getSerializableExtra("extraEmotionalExperienceDate");
        super.onCreate(savedInstanceState);
        
        mHandler = new Handler();
    }

    @Override
	protected void onResume() {
		super.onResume();
        // Runs the one-time setup if setupView has not completed it; once isSetupUI is set this
        // returns immediately.
        setupUIIfNeeded();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Returns the date currently shown so the caller can follow a date picked on this screen.
		Intent intent = new Intent();
    	intent.putExtra("extraEmotionalExperienceDate", mTargetDate);    	
        setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Cancelled results change nothing; each handled code below reads its values from the
	    // returned extras, so an OK result is expected to carry them.
	    if(resultCode != RESULT_OK){
	    	return;
	    }
	    
	    // Each branch writes one edited value into the timeline row whose id went out and came
	    // back in the extras, then reloads so the icons and route redraw; the keys match those the
	    // tap handlers put in their Bundles.
	    if(requestCode == INTENT_REQUEST_CODE_EMOTIONAL_SETTINGS){
    		Calendar selectDate = (Calendar)data.getSerializableExtra("extraEmotionalExperienceDate");
    		setFootPrintDate(selectDate);
    		loadData();
    	} else if (requestCode == ActivityWetherSelect.ACTIVITY_WEATHER_SELECT_MODEFY_REQUEST_CODE){
    		Bundle b = data.getExtras();
    		int wether = b.getInt("KeyWeatherSelectResultWether");
    		long id = b.getLong("KeyWeatherSelectWaetherModefyId");
    		DatabaseUtilNewEE.updateTimeLineWether(this, id, wether);
    		loadData();
    	} else if (requestCode == ActivityMemoEdit.ACTIVITY_MEMO_EDIT_MODEFY_PLASE_REQUEST_CODE){
    		Bundle b = data.getExtras();
    		String memo = b.getString("KeyMemoEditText");
    		long id = b.getLong("KeyMemoEditModefyId");
    		DatabaseUtilNewEE.updateTimeLineSpot(this, id, memo);
    		loadData();
    	} else if (requestCode == ActivityMemoEdit.ACTIVITY_MEMO_EDIT_MODEFY_REQUEST_CODE){
    		Bundle b = data.getExtras();
    		String memo = b.getString("KeyMemoEditText");
    		long id = b.getLong("KeyMemoEditModefyId");
    		DatabaseUtilNewEE.updateTimeLineMemo(this, id, memo);
    		loadData();
    	} else if (requestCode == ActivityMemoEdit.ACTIVITY_MEMO_EDIT_MODEFY_STAY_REQUEST_CODE){
    		Bundle b = data.getExtras();
    		String memo = b.getString("KeyMemoEditText");
    		long id = b.getLong("KeyMemoEditModefyId");
    		DatabaseUtilNewEE.updateTimeLineActivityStayName(this, id, memo);
    		loadData();
	    }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}	
	
	@Override
	protected void setupView() {
		super.setupView();
		mMapCenterLatLngBackup = null;
        
		setContentView(R.layout.activity_emotionalexperience);
		isDisplayRawLine = false;
		
		// Setup runs right after the layout is inflated because it binds the buttons and progress
		// bar that the blocked-map check below touches.
		setupUIIfNeeded();
		
		layoutMap = (InterceptTouchEventFrameLayout)findViewById(R.id.TimeLineContentMap);
		// Both intercept hooks only close the popup menu and return false, so the map still
		// receives the tap or scroll.
		layoutMap.setOnDownListener(new InterceptTouchEventFrameLayout.InterceptTouchEventListener() {		
			@Override
			public void finishTouch() {
			}
			
			@Override
			public boolean InterceptTouchEventOnSingleTap(MotionEvent event) {
				if(mIsMenuShowing == true) hideMenu();
				return false;
			}
			
			@Override
			public boolean InterceptTouchEventOnScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				if(mIsMenuShowing == true) hideMenu();
				return false;
			}
		});
        
		// With Google blocked and no OSM map (offline, or OSM switched off by resource) loadData
		// never ran, so the progress bar is hidden and the controls stay off.
		if(mIsGoogleBlocked && !mIsUsingOSM){
			mMapProgress.setVisibility(View.GONE);
			mTimelinePlayerButton.setEnabled(false);
			setEnableUI(false);
		}
}
	
	@Override
	public void adjustViewScale(View adjustView) {

    	// The raw button is excluded before the superclass scales the rest of the view tree.
    	ViewScaleUtil.getInstance(this).setViewChildScalableFalse(mRawButton);
    	
		super.adjustViewScale(adjustView);
	}
	
	/**
	 * Chooses the map backend and does the first setup. On the Google path it binds the views,
	 * shows the date and loads. Otherwise it may offer an error dialog, hides the Google fragment,
	 * and puts a not-online fragment, the OSM fragment or a blocked-map fragment into the map
	 * container; views are bound in each case, but data loads only with OSM.
	 */
	protected void setupUIIfNeeded() {
		if(isSetupUI) return; 
		boolean noOnline = !Connectivity.isOnline(this);
		int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		// Google counts as blocked when Play services report anything but SUCCESS or when the
		// application object reports it blocked.
		mIsGoogleBlocked = (result != ConnectionResult.SUCCESS || ((ApplicationShare)getApplicationContext()).isGoogleBlockedIndeed());
        if(!mIsGoogleBlocked){
        	setupUIElements();
    		setFootPrintDate(mTargetDate);    
        	loadData();    
    		isSetupUI = true;
        }
        else{
			//Google Play Serviceが有効か？
        	if(result != ConnectionResult.SUCCESS && !noOnline 
        	   && !((ApplicationShare)getApplicationContext()).isGoogleBlockedIndeed() 
        	   && GoogleApiAvailability.getInstance().isUserResolvableError(result)){
        		// The resolution dialog is offered only when Play services themselves are the
        		// problem, the device is online, the application flag is off and the error is
        		// user-resolvable.
        		Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, result, 0);
        		if(dialog != null) dialog.show();
        	}		

        	
        	// マップView画面を非表示にする
        	SupportMapFragment mapFragment = null;
        	// The Google fragment stays in the layout but is made invisible; the replacement goes
        	// into the TimeLineContentMap container.
        	mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.contentsMap);
        	mapFragment.getView().setVisibility(View.INVISIBLE);
    		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        	if(noOnline){
        		ContentsMapGoogleBlockedFragment fragment = new ContentsMapGoogleBlockedFragment();
        		transaction.replace(R.id.TimeLineContentMap, fragment);
    			transaction.commit();	
        		fragment.setShowNotOnline();
        	}
        	else{
	    		// A boolean resource selects OSM; the fragment is created once and replaced in
	    		// only when it is not already current, so repeated calls do not stack
	    		// transactions.
	    		if(getResources().getBoolean(R.bool.app_function_use_osm)){
	    			mIsUsingOSM = true;
	    			
	    			if(mOSMFragment == null){
		    			mOSMFragment = new OSMFragment();
	    			}
	    			
	    			if(mCurFragment == null || mCurFragment != mOSMFragment){
	    				transaction.replace(R.id.TimeLineContentMap, mOSMFragment);
	    				transaction.commit();
	    				mCurFragment = mOSMFragment;
	    			}
	    		} else {
	        		ContentsMapGoogleBlockedFragment fragment = new ContentsMapGoogleBlockedFragment();
	        		transaction.replace(R.id.TimeLineContentMap, fragment);
	        		transaction.commit();
	    		}
        	}
        	
    		// Views are bound in both fallbacks so the date label and buttons work, but only OSM
    		// has a map to load data into.
    		setupUIElements();
    		setFootPrintDate(mTargetDate);
    		
    		if(mIsUsingOSM){
    			loadData();
    		}
    		
    		isSetupUI = true;
        }
    }

	/**
	 * Covers six controls but not the player button, which callers enable and select separately.
	 */
	protected void setEnableUI(boolean en) {
		buttonNext.setEnabled(en);
		buttonInfo.setEnabled(en);
		buttonEmotionalExperience.setEnabled(en);
        mMenuTintableImageButton.setEnabled(en);
        mHomeImageButton.setEnabled(en);
        mRawButton.setEnabled(en);
    }
    
    /**
     * Starts a reload for mTargetDate: disables the controls, shows progress, empties overlays and
     * both icon lists, then runs GetEmotionalData, whose onPostExecute calls showSearchResult. On
     * Google nothing starts while mMap is null, so the controls stay disabled and the progress bar
     * stays visible.
     */
    protected void loadData() {
		isBtnUIDisable = true;
		setEnableUI(false);
		mTimelinePlayerButton.setEnabled(false);
		mMapProgress.setVisibility(View.VISIBLE);
		if (mIsUsingOSM) {
			isMoveMap = false;

			// The OSM map view is taken from the fragment on first use; if it is still null, only
			// the lists are cleared.
			if (mOSMMapView == null) {
				mOSMMapView = mOSMFragment.getMapView();
			}

			if (mOSMMapView != null) {
				if (mOSMItemOverlay != null) {
					mOSMItemOverlay.removeAllItems();
				}
			}
			mMapPhotoIcons.clear();
			mMapTimeLineIcons.clear();
			mRouteItem = null;

			GetEmotionalData emotional = new GetEmotionalData();
			// From Honeycomb on, the pool executor runs the task alongside other AsyncTasks rather
			// than queued behind them on the default serial executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				emotional.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				emotional.execute();
			}
		} else {
			if (mMap != null) {
				isMoveMap = false;
				// clear removes every marker and polyline, photo thumbnails included, which is why
				// the lists are emptied here without removing entries one by one.
				mMap.clear();
				mMapPhotoIcons.clear();
				mMapTimeLineIcons.clear();
				routeMarker = null;
				if (mMap.isBuildingsEnabled()) {
					LogEx.d("isBuildingsEnabled true");
				} else {
					LogEx.d("isBuildingsEnabled false");
				}
				GetEmotionalData emotional = new GetEmotionalData();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					emotional.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					emotional.execute();
				}
			}
		}
    }
    
    private void emotionExperienceClick(View view) {
    	// This toggles the stored setting, then reads it back so that the button state, the toast
    	// and the logged action all agree. Action 98 means switched on and 97 means switched off.
    	// As on the timeline, a start or stop row is written and the recorders follow the setting.
    	AppSettingUtil.setUseServiceEmotionalExperience(this, !AppSettingUtil.isUseServiceEmotionalExperience(this));    		
    	buttonEmotionalExperience.setSelected(AppSettingUtil.isUseServiceEmotionalExperience(this));
    	ServiceUtil.checkAllService(this);
    	if(AppSettingUtil.isUseServiceEmotionalExperience(this)){
    		DatabaseUtilNewEE.insertTimeLineStart(this);
    		Toast.makeText(this, 
    				String.format(getResources().getString(R.string.function_on), getResources().getString(R.string.menu3)), 
    				Toast.LENGTH_LONG).show();
    		AppLogger.getInstance(this).log(
    				getFunctionID(), 
    				getScreenID(), 
    				98, 
    				1,
    				getDataType(),
    				getScreenID(),
    				null, 
    				null);
    	} else {
    		DatabaseUtilNewEE.insertTimeLineStop(this);
    		Toast.makeText(this, 
    				String.format(getResources().getString(R.string.function_off), getResources().getString(R.string.menu3)), 
    				Toast.LENGTH_LONG).show();
    		AppLogger.getInstance(this).log(
    				getFunctionID(), 
    				getScreenID(), 
    				97, 
    				1,
    				getDataType(),
    				getScreenID(),
    				null, 
    				null);
    	}
    }
    
	@Override
	protected void setupUIElements(){
		super.setupUIElements();
		
		mChooser = new PopupChooser(this);
		// A tap on the container outside the controls closes the popup menu.
		FrameLayout fl = (FrameLayout)findViewById(R.id.timeline_map_container_layout);
		fl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mIsMenuShowing == true) hideMenu();
			}
		});
		
		mMenuTintableImageButton = (TintableImageButton)findViewById(R.id.TimeLineImageButtonMenu);
		mMenuTintableImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickMenuButton(v);
			}
		});
		
		mMapProgress = (ProgressBar)findViewById(R.id.emotionalExperienceProgressBar);
		txtDate = (TextView)findViewById(R.id.TimeLineDateText);
		
		buttonNext = (TintableImageButton)findViewById(R.id.emotionalNext);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickEventNextButton(v);
			}
		});
		
		buttonInfo = (TintableImageButton)findViewById(R.id.emotionalInfomation);
		buttonInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickEventInfoButton(v);
			}
		});
		
		buttonEmotionalExperience = (TintableImageButton)findViewById(R.id.emotionalStartStop);
		buttonEmotionalExperience.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				emotionExperienceClick(v);
			}
		});
		
		mRawButton = (Button)findViewById(R.id.raw_button);
		// The raw-line toggle is hidden; its listener flips isDisplayRawLine and reloads.
		mRawButton.setVisibility(View.GONE);
		mRawButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				isDisplayRawLine = !isDisplayRawLine;
				loadData();
			}
		});
		
		buttonEmotionalExperience.setSelected(AppSettingUtil.isUseServiceEmotionalExperience(this));
		// homeButtonClick compares mTargetDate to this with Calendar.equals, which also compares
		// time zone and calendar settings, so a date in another zone does not match even at the
		// same instant.
		mToday = Calendar.getInstance();
		mToday.setTimeInMillis(DatabaseUtilNewEE.getStartUtcOfToday());
		
		mHomeImageButton = (TintableImageButton)findViewById(R.id.TimeLineImageButtonHome);
		mHomeImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mIsMenuShowing == true) hideMenu();
				homeButtonClick();
			}
		});
		
		mTimelinePlayerButton = (TintableImageButton)findViewById(R.id.TimeLinePlayerStartStop);
		mTimelinePlayerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mIsMenuShowing == true) hideMenu();
				playerButtonClick();
			}
		});
	}
	
	/**
	 * Toggles playback. Starting needs data bounds and a non-empty camera route: it locks the UI,
	 * selects the button and runs step 0, after which Google callbacks or OSM Handler posts
	 * advance the route. Pressing again stops it: OSM restores the view directly, while Google
	 * stops the animation, which leads to onCancel.
	 */
	protected void playerButtonClick() {
		if(mIsUsingOSM) {
        	if(mTimelinePlayerButton.isSelected() != true){
        		// The viewport is saved before the bounds check, so it is refreshed even when
        		// playback cannot start.
        		mOSMLastBoundingBox = mOSMMapView.getProjection().getBoundingBox();
        		
				if(mMapLatLngBounds != null && mCameraRoute !=null && mCameraRoute.cameraPositionList.size() > 0){
					hideMenu();
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);					
					mOSMFragment.setOnTouchDisabled();
					isBtnUIDisable = true;
					setEnableUI(false);
					mTimelinePlayerButton.setSelected(true);
					// mMapCameraMoveing gates each pending step runnable; clearing it ends the OSM
					// chain at its next post.
					mMapCameraMoveing = true;
					mCameraRouteIndex = 0;
					CameraRoute.CameraRouteData cam = mCameraRoute.cameraPositionList.get(mCameraRouteIndex);
					// Step kinds: -1 focuses the annotation icon with the same id, 0 moves to a
					// stay and focuses its icon only when it has a name or text, and any other
					// kind only moves the map.
					if (-1 == cam.kind) {
						// カメラアニメーション
						GeoPoint nextPoint = new GeoPoint(cam.cameraPosition.target.latitude, cam.cameraPosition.target.longitude);
						mOSMMapView.getController().setZoom(OSM_PLAYING_ZOOM_LEVEL);
						mOSMMapView.getController().animateTo(nextPoint);
						
						// タイムラインのアイコンのInfo表示
						for(MapTimeLineIconInfo i : mMapTimeLineIcons) {
							if(i.item.id == cam.id){
								mOSMItemOverlay.setFocusedItem(i.oItem);
								break;
							}
						}
						
					} else if (cam.kind == 0) {
						// カメラアニメーション
						// 滞在へ移動する
						GeoPoint nextPoint = new GeoPoint(cam.cameraPosition.target.latitude, cam.cameraPosition.target.longitude);
						mOSMMapView.getController().setZoom(OSM_PLAYING_ZOOM_LEVEL);
						mOSMMapView.getController().animateTo(nextPoint);
						for(MapTimeLineIconInfo i : mMapTimeLineIcons) {
							if(i.item.id == cam.id){
								if(i.item.name.length()!=0 || i.item.textMain.length()!=0){
									mOSMItemOverlay.setFocusedItem(i.oItem);
								}
								break;
							}
						}
					} else {
						// カメラアニメーション
						GeoPoint nextPoint = new GeoPoint(cam.cameraPosition.target.latitude, cam.cameraPosition.target.longitude);
						mOSMMapView.getController().setZoom(OSM_PLAYING_ZOOM_LEVEL);
						mOSMMapView.getController().animateTo(nextPoint);
					}
					// The second step runs after the interval; osmNextPlay posts itself the same
					// way for each later step.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(mMapCameraMoveing){
								osmNextPlay();
							}
						}
					}, OSM_PLAYING_INTERVAL);
				}
        	}
        	else{
    			// Manual stop for OSM: the pending runnable still fires but finds
    			// mMapCameraMoveing false and does nothing.
    			mOSMMapView.getController().stopAnimation(true);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        		mOSMMapView.zoomToBoundingBox(mOSMLastBoundingBox);
        		mTimelinePlayerButton.setSelected(false);
				isBtnUIDisable = false;
				setEnableUI(true);
				mOSMFragment.setOnTouchEnabled();
				mMapCameraMoveing = false;
        	}
		} else {
        	if(mTimelinePlayerButton.isSelected() != true){
				if(mMapLatLngBounds != null && mCameraRoute !=null && mCameraRoute.cameraPositionList.size() != 0){
					hideMenu();
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					// Compass, gestures and marker click handling are switched off so the user
					// cannot move the camera during the tour.
					mMap.getUiSettings().setCompassEnabled(false);
					mMap.getUiSettings().setAllGesturesEnabled(false);
					isBtnUIDisable = true;
					setEnableUI(false);
					mapClickEvent(false);
					mTimelinePlayerButton.setSelected(true);
					mMapCameraMoveing = true;
					mCameraRouteIndex = 0;
					CameraRoute.CameraRouteData cam = mCameraRoute.cameraPositionList.get(mCameraRouteIndex);
					if (-1 == cam.kind) {
						// カメラアニメーション
						CameraPosition nowCom = mMap.getCameraPosition();
						// Each step turns the camera half a circle from its current bearing, e.g.
						// 30 degrees becomes 210, while target, tilt and zoom come from the step.
						CameraPosition nextCam = CameraPosition.builder(nowCom)
								.bearing(nowCom.bearing+180.0f)
								.target(cam.cameraPosition.target)
								.tilt(cam.cameraPosition.tilt)
								.zoom(cam.cameraPosition.zoom)
								.build();
						// The step's time sets the animation length in milliseconds; this activity
						// then receives onFinish or onCancel.
						mMap.animateCamera(CameraUpdateFactory.newCameraPosition(nextCam), cam.time, ActivityTimeLineMap.this);
					
						// タイムラインのアイコンのInfo表示
						for(MapTimeLineIconInfo i : mMapTimeLineIcons) {
							if(i.item.id == cam.id){
								i.marker.showInfoWindow();
								break;
							}
						}
					}
					else if(cam.kind == 0) {
						// カメラアニメーション
						CameraPosition nowCom = mMap.getCameraPosition();
						CameraPosition nextCam = CameraPosition.builder(nowCom)
								.bearing(nowCom.bearing+180.0f)
								.target(cam.cameraPosition.target)
								.tilt(cam.cameraPosition.tilt)
								.zoom(cam.cameraPosition.zoom)
								.build();
						mMap.animateCamera(CameraUpdateFactory.newCameraPosition(nextCam), cam.time, ActivityTimeLineMap.this);
						for(MapTimeLineIconInfo i : mMapTimeLineIcons) {
							if(i.item.id == cam.id){
								if(i.item.name.length()!=0 || i.item.textMain.length()!=0){
									i.marker.showInfoWindow();
								}
								break;
							}
						}
					}
					else {
						// カメラアニメーション
						mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cam.cameraPosition), cam.time, ActivityTimeLineMap.this);
					}
					// OnMapLoadedCallback
					mMap.setOnMapLoadedCallback(ActivityTimeLineMap.this);
				}
    		}
        	else{
        		// Stopping interrupts the running animation, which leads to onCancel, where the UI
        		// is restored.
        		mMap.stopAnimation();
        	}
        }
    }

	@Override
	public void onMapLoaded() {
		mCameraRouteIndex++;
		for(MapTimeLineIconInfo i : mMapTimeLineIcons) {
			if(i.marker.isInfoWindowShown()){
				i.marker.hideInfoWindow();
				break;
			}
		}
		// End of route: stop listening for map loads, frame the day's bounds, and unlock compass,
		// gestures, controls and marker clicks.
		if(mCameraRouteIndex >= mCameraRoute.cameraPositionList.size()) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mMap.setOnMapLoadedCallback(null);
			moveCamera(mMapLatLngBounds, 1);
			mMap.getUiSettings().setCompassEnabled(true);
			mMap.getUiSettings().setAllGesturesEnabled(true);
    		mTimelinePlayerButton.setSelected(false);
    		isBtnUIDisable = false;
    		setEnableUI(true);
	    	mapClickEvent(true);
	    	mMapCameraMoveing = false;
			return;
		}
		CameraRoute.CameraRouteData cam = mCameraRoute.cameraPositionList.get(mCameraRouteIndex);
		if (-1 == cam.kind) {
			// カメラアニメーション
			CameraPosition nowCom = mMap.getCameraPosition();
			CameraPosition nextCam = CameraPosition.builder(nowCom)
					.bearing(nowCom.bearing+180.0f)
					.target(cam.cameraPosition.target)
					.tilt(cam.cameraPosition.tilt)
					.zoom(cam.cameraPosition.zoom)
					.build();
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(nextCam), cam.time, this);
			
			// タイムラインのアイコンのInfo表示
			for(MapTimeLineIconInfo i : mMapTimeLineIcons) {
				if(i.item.id == cam.id){
					i.marker.showInfoWindow();
					break;
				}
			}
		} else if (cam.kind == 0) {
			// カメラアニメーション
			CameraPosition nowCom = mMap.getCameraPosition();
			CameraPosition nextCam = CameraPosition.builder(nowCom)
					.bearing(nowCom.bearing+180.0f)
					.target(cam.cameraPosition.target)
					.tilt(cam.cameraPosition.tilt)
					.zoom(cam.cameraPosition.zoom)
					.build();
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(nextCam), cam.time, this);
			for(MapTimeLineIconInfo i : mMapTimeLineIcons) {
				if(i.item.id == cam.id){
					if(i.item.name.length() != 0 || i.item.textMain.length() != 0){
						i.marker.showInfoWindow();
					}
					break;
				}
			}
		} else {
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cam.cameraPosition), cam.time, this);
		}
	}

	/**
	 * OSM step driver: advance, drop the focused icon, then either restore the saved viewport and
	 * unlock touch when past the end, or animate to the next step and post itself again after
	 * OSM_PLAYING_INTERVAL. Zoom is not reset between steps.
	 */
	public void osmNextPlay() {
		mCameraRouteIndex++;
		mOSMItemOverlay.unSetFocusedItem();		
		if(mCameraRouteIndex >= mCameraRoute.cameraPositionList.size()) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mOSMMapView.zoomToBoundingBox(mOSMLastBoundingBox);
    		mTimelinePlayerButton.setSelected(false);
    		isBtnUIDisable = false;
    		setEnableUI(true);
			mOSMFragment.setOnTouchEnabled();
	    	mMapCameraMoveing = false;
		} else {
			CameraRoute.CameraRouteData cam = mCameraRoute.cameraPositionList.get(mCameraRouteIndex);
			if (-1 == cam.kind) {
				// カメラアニメーション
				GeoPoint nextPoint = new GeoPoint(cam.cameraPosition.target.latitude, cam.cameraPosition.target.longitude);
				mOSMMapView.getController().animateTo(nextPoint);
		
				// タイムラインのアイコンのInfo表示
				for(MapTimeLineIconInfo i : mMapTimeLineIcons) {
					if(i.item.id == cam.id){
						mOSMItemOverlay.setFocusedItem(i.oItem);
						break;
					}
				}
			} else if (cam.kind == 0) {
				// カメラアニメーション
				GeoPoint nextPoint = new GeoPoint(cam.cameraPosition.target.latitude, cam.cameraPosition.target.longitude);
				mOSMMapView.getController().animateTo(nextPoint);
				for(MapTimeLineIconInfo i : mMapTimeLineIcons) {
					if(i.item.id == cam.id){
						if(i.item.name.length() != 0 || i.item.textMain.length() != 0){
							mOSMItemOverlay.setFocusedItem(i.oItem);
						}
						break;
					}
				}
			} else {
				GeoPoint nextPoint = new GeoPoint(cam.cameraPosition.target.latitude, cam.cameraPosition.target.longitude);
				mOSMMapView.getController().animateTo(nextPoint);
			}
			
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(mMapCameraMoveing){
						osmNextPlay();
					}
				}
			}, OSM_PLAYING_INTERVAL);
			
		}
	}

	@Override
	public void onCancel() {
		if(mIsUsingOSM){
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mTimelinePlayerButton.setSelected(false);
			mTimelinePlayerButton.setEnabled(false);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					moveOSMPosition(mMapLatLngBounds, true);
					mOSMItemOverlay.unSetFocusedItem();
				}
			});
			mOSMFragment.setOnTouchEnabled();
			isBtnUIDisable = false;
    		setEnableUI(true);
    		mTimelinePlayerButton.setEnabled(true);
	    	mMapCameraMoveing = false;
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Unregistering first keeps onMapLoaded from starting another step.
			mMap.setOnMapLoadedCallback(null);
			mTimelinePlayerButton.setSelected(false);
			mTimelinePlayerButton.setEnabled(false);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					moveCamera(mMapLatLngBounds, 1);
					for(MapTimeLineIconInfo i : mMapTimeLineIcons) {
						if(i.marker.isInfoWindowShown()){
							i.marker.hideInfoWindow();
							break;
						}
					}
				}
			});
			mMap.getUiSettings().setCompassEnabled(true);
			mMap.getUiSettings().setAllGesturesEnabled(true);
			isBtnUIDisable = false;
    		setEnableUI(true);
    		mTimelinePlayerButton.setEnabled(true);
			mapClickEvent(true);
			mMapCameraMoveing = false;
		}
	}

	@Override
	public void onFinish() {
		if(!mIsUsingOSM){
			mMap.setOnMapLoadedCallback(this);
		}
	}
	
	/**
	 * Home: on another day it switches to today and reloads; on today it frames the day's bounds
	 * if there are any.
	 */
	protected void homeButtonClick() {		
		AppLogger.getInstance(this).log(
				getFunctionID(), 
				getScreenID(), 
				191, 
				1, 
				getDataType(),
				getScreenID(),
				null, 
				null);
		if(!mToday.equals(mTargetDate)){
			setFootPrintDate(mToday);
			loadData();
		} else {
			if(mMapLatLngBounds != null){
				if(mIsUsingOSM) {
					moveOSMPosition(mMapLatLngBounds, true);
				} else {
					moveCamera(mMapLatLngBounds, 1);
				}
			}
		}
	}

	/**
	 * Sets the shown day and its label; callers reload data themselves. A null date becomes a copy
	 * of mToday, so later changes to mTargetDate leave mToday untouched. It needs txtDate and
	 * mToday, so it must follow setupUIElements.
	 */
	protected void setFootPrintDate(Calendar date){
		if(date == null)
			mTargetDate = (Calendar)mToday.clone();
		else
			mTargetDate  = date;

		// The label reads year/month/day; when the Calendar's zone differs from the device
		// default, its zone ID is appended in parentheses.
		if(mTargetDate.getTimeZone().equals(TimeZone.getDefault())){
			txtDate.setText(String.format("%1$tY/%1$tm/%1$td", mTargetDate));
		} else {
			txtDate.setText(String.format("%1$tY/%1$tm/%1$td(%2$s)", mTargetDate, mTargetDate.getTimeZone().getID()));
		}
	}
	
	@Override
	public boolean mapOnMarkerClickEvent(Marker marker) {
		boolean ret = true;
		if(marker.equals(routeMarker)){
			ret = true;
		} else {
			// indexOf calls the probe's equals, which compares markers because the stored entries
			// hold one in Google mode.
			int idx = mMapPhotoIcons.indexOf(new MapPhotoIconInfo(marker));
			if(idx != -1){
				startContentsGallery(idx);
				ret = true;
			} else {
				idx = mMapTimeLineIcons.indexOf(new MapTimeLineIconInfo(marker));
				if(idx != -1){
					if(marker.getTitle() == null){
						ret = false;
						Bundle b = new Bundle();
						TimeLineItem tli = mMapTimeLineIcons.get(idx).item;
						switch(tli.koudou){
						case -1:
							switch(tli.recodeType){
							case 1:
								// メモ
								AppLogger.getInstance(this).log(
										getFunctionID(), 
										getScreenID(), 
										156, 
										1, 
										2,
										getScreenID(),
										null, 
										null);
								break;
							case 2:
								// PHOTO
								AppLogger.getInstance(this).log(
										getFunctionID(), 
										getScreenID(), 
										154, 
										1, 
										2,
										getScreenID(),
										null, 
										null);
								break;
							case 3:
								// ARカメラ
								AppLogger.getInstance(this).log(
										getFunctionID(), 
										getScreenID(), 
										160, 
										1, 
										2,
										getScreenID(),
										null, 
										null);
								break;
							case 4:
								// 天候
								AppLogger.getInstance(this).log(
										getFunctionID(), 
										getScreenID(), 
										184, 
										1, 
										2,
										getScreenID(),
										null, 
										null);
								// The row id and current weather go out; the picker returns them
								// under the same keys for onActivityResult.
								Intent intent = new Intent(this, ActivityWetherSelect.class);
								b.putLong("KeyWeatherSelectWaetherModefyId", tli.id);
								b.putInt("KeyWeatherSelectResultWether", tli.wetherNum);
								b.putInt("KeyWeatherSelectWaetherFrom", 1);
								intent.putExtras(b);
								startActivityForResult(intent, ActivityWetherSelect.ACTIVITY_WEATHER_SELECT_MODEFY_REQUEST_CODE);
								ret = true;
								break;
							case 5:
								// SPOT
								AppLogger.getInstance(this).log(
										getFunctionID(), 
										getScreenID(), 
										158, 
										1, 
										2,
										getScreenID(),
										null, 
										null);
								break;
							}
							
							break;
						case 0:
							// 滞在
							AppLogger.getInstance(this).log(
									getFunctionID(), 
									getScreenID(), 
									179, 
									1, 
									2,
									getScreenID(),
									null, 
									null);
							break;
						}
					} else {
						ret = false;
					}
				} else {
					ret = false;
				}
			}
		}
		return ret;
	}

	@Override
	public View mapInfoWindowGetInfoContentsEvent(Marker marker) {
		View view = null;
		// TLアイコンの場合
		int idx = mMapTimeLineIcons.indexOf(new MapTimeLineIconInfo(marker));
		if(idx != -1){
			TimeLineItem tli = mMapTimeLineIcons.get(idx).item;
			switch(tli.koudou){
			case -1:
				switch(tli.recodeType){
				case 1:
					// メモ
				case 5:
					// SPOT
					view = getLayoutInflater().inflate(R.layout.popup_map_infowindow, null);
					TextView contentsTitle = (TextView)view.findViewById(R.id.contentsTitle);
					TextViewUtil.setTextToTextViewWithResize(contentsTitle,
							marker.getTitle(), 
							getResources().getDimension(R.dimen.contents_route_infowindow_text_width), 
							contentsTitle.getTextSize(), 
							contentsTitle.getTextSize());
					break;
				case 2:
					// PHOTO
				case 3:
					// ARカメラ
					String mid_list = tli.photoArArray;
					// The media list is comma-separated, e.g. "12,34,56" gives a thumbnail for id
					// 12 and a badge of 3; the badge is hidden when there is one id.
					String[] mids = mid_list.split(",");
					view = getLayoutInflater().inflate(R.layout.popup_map_infowindow_photo, null);
					ImageView imageView = (ImageView)view.findViewById(R.id.photoImage);
					float scale = getResources().getDisplayMetrics().density; 
					// Micro thumbnail from MediaStore, scaled up by display density so it keeps
					// its size in dp.
					Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), Long.valueOf(mids[0]), MediaStore.Images.Thumbnails.MICRO_KIND, null);
					if(thumbnail != null){
						imageView.setImageBitmap(Bitmap.createScaledBitmap(thumbnail, (int)(thumbnail.getWidth() * scale), (int)(thumbnail.getHeight() * scale), false));
					}
					TextView txt = (TextView)view.findViewById(R.id.photoValue);
					txt.setText(String.valueOf(mids.length));
					if(1 == mids.length){
						txt.setVisibility(View.GONE);
					}
					break;
				case 4:
					// 天候 
					break;
				}
				break;
			case 0:
				// 滞在
				view = getLayoutInflater().inflate(R.layout.popup_map_infowindow, null);
				TextView contentsTitle = (TextView)view.findViewById(R.id.contentsTitle);
				TextViewUtil.setTextToTextViewWithResize(contentsTitle,
						marker.getTitle(), 
						getResources().getDimension(R.dimen.contents_route_infowindow_text_width), 
						contentsTitle.getTextSize(), 
						contentsTitle.getTextSize());
				break;
			}
		}
		return view;
	}

	@Override
	public void mapOnInfoWindowClickEvent(Marker marker) {
		super.mapOnInfoWindowClickEvent(marker);
		
		int idx = mMapTimeLineIcons.indexOf(new MapTimeLineIconInfo(marker));
		if(idx != -1){
			Bundle b = new Bundle();
			TimeLineItem tli = mMapTimeLineIcons.get(idx).item;
			switch(tli.koudou){
			case -1:
				switch(tli.recodeType){
				case 1:
					// メモ
					AppLogger.getInstance(this).log(
							getFunctionID(), 
							getScreenID(), 
							157, 
							1, 
							2,
							getScreenID(),
							null, 
							null);
					Intent intent = new Intent(this, ActivityMemoEdit.class);
					b.putLong("KeyMemoEditModefyId", tli.id);
					b.putInt("KeyMemoEditMaxLength", 80);
					b.putString("KeyMemoEditText", tli.textMain);
					b.putLong("KeyMemoEditTimeStamp", tli.timestamp.getTime());
					b.putInt("KeyMemoEditModeMemo", 8);
					intent.putExtras(b);
					startActivityForResult(intent, ActivityMemoEdit.ACTIVITY_MEMO_EDIT_MODEFY_REQUEST_CODE);
					break;
				case 2:
					// PHOTO
					AppLogger.getInstance(this).log(
							getFunctionID(), 
							getScreenID(), 
							155, 
							1, 
							2,
							getScreenID(),
							null, 
							null);
					intent = new Intent(this, ActivityImageChooser.class);
					b.putString("ImageChooserParameterImageMediaIdList", tli.photoArArray);
					b.putInt("ImageChooserParameterImageMediaIndex", 0);
					b.putInt("ImageChooserOarameterGallayMode", 4);
					intent.putExtras(b);					
					startActivityForResult(intent, ActivityImageChooser.ACTIVITY_IMAGE_CHOOSER_REQUEST_CODE);
					break;
				case 3:
					// ARカメラ
					AppLogger.getInstance(this).log(
							getFunctionID(), 
							getScreenID(), 
							161, 
							1, 
							2,
							getScreenID(),
							null, 
							null);

					intent = new Intent(this, ActivityImageChooser.class);
					b.putString("ImageChooserParameterImageMediaIdList", tli.photoArArray);
					b.putInt("ImageChooserParameterImageMediaIndex", 0);
					b.putInt("ImageChooserOarameterGallayMode", 3);
					intent.putExtras(b);					
					startActivityForResult(intent, ActivityImageChooser.ACTIVITY_IMAGE_CHOOSER_REQUEST_CODE);
					break;
				case 4:
					// 天候 
					break;
				case 5:
					// SPOT
					AppLogger.getInstance(this).log(
							getFunctionID(), 
							getScreenID(), 
							159, 
							1, 
							2,
							getScreenID(),
							null, 
							null);
					intent = new Intent(this, ActivityMemoEdit.class);
					b.putLong("KeyMemoEditModefyId", tli.id);
					b.putInt("KeyMemoEditMaxLength", 80);
					if(tli.textMain.length() == 0) 
						b.putString("KeyMemoEditText", tli.name);
					else
						b.putString("KeyMemoEditText", tli.textMain);
					b.putLong("KeyMemoEditTimeStamp", tli.timestamp.getTime());
					b.putInt("KeyMemoEditModeMemo", 9);
					intent.putExtras(b);
					startActivityForResult(intent, ActivityMemoEdit.ACTIVITY_MEMO_EDIT_MODEFY_PLASE_REQUEST_CODE);
					break;
				}
				break;
			case 0:
				// 滞在
				AppLogger.getInstance(this).log(
						getFunctionID(), 
						getScreenID(), 
						180, 
						1, 
						2,
						getScreenID(),
						null, 
						null);
				Intent intent = new Intent(this, ActivityMemoEdit.class);
				b.putLong("KeyMemoEditModefyId", tli.id);
				b.putInt("KeyMemoEditMaxLength", 80);
				if(tli.textMain.length() == 0) 
					b.putString("KeyMemoEditText", tli.name);
				else
					b.putString("KeyMemoEditText", tli.textMain);
				b.putLong("KeyMemoEditTimeStamp", tli.timestamp.getTime());
				b.putInt("KeyMemoEditModeMemo", 10);
				intent.putExtras(b);
				startActivityForResult(intent, ActivityMemoEdit.ACTIVITY_MEMO_EDIT_MODEFY_STAY_REQUEST_CODE);
				break;
			}
		}
		// Infoウィンドウを閉じる
		marker.hideInfoWindow();
	}

	@Override
	public void mapOnCameraChangeEvent(CameraPosition arg0) {
		super.mapOnCameraChangeEvent(arg0);
		Projection proj = mMap.getProjection();
		VisibleRegion vRegion = proj.getVisibleRegion();
		LatLngBounds mapLatLngBounds = vRegion.latLngBounds;
		GetMediaImageData photolist = new GetMediaImageData(mapLatLngBounds);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			photolist.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			photolist.execute();
	}
	
	// OSM
	@Override
	public boolean osmOnItemSingleTapUp(final int index, final OverlayItem item) {
		if(item.equals(mRouteItem)){
			return true;
		} else {
			int idx = mMapPhotoIcons.indexOf(new MapPhotoIconInfo(item));
			if(idx != -1){
				startContentsGallery(idx);
				return true;
			} else {
				idx = mMapTimeLineIcons.indexOf(new MapTimeLineIconInfo(item));
				if(idx != -1){
					if(item.getTitle() == null || item.getTitle().equals("#PHOTO_ITEM_J2G#")){
						Bundle b = new Bundle();
						TimeLineItem tli = mMapTimeLineIcons.get(idx).item;
						switch(tli.koudou){
						case -1:
							switch(tli.recodeType){
							case 1:
								// メモ
								AppLogger.getInstance(this).log(
										getFunctionID(), 
										getScreenID(), 
										156, 
										1, 
										2,
										getScreenID(),
										null, 
										null);
								break;
							case 2:
								// PHOTO
								AppLogger.getInstance(this).log(
										getFunctionID(), 
										getScreenID(), 
										154, 
										1, 
										2,
										getScreenID(),
										null, 
										null);
								break;
							case 3:
								// ARカメラ
								AppLogger.getInstance(this).log(
										getFunctionID(), 
										getScreenID(), 
										160, 
										1, 
										2,
										getScreenID(),
										null, 
										null);
								break;
							case 4:
								// 天候
								AppLogger.getInstance(this).log(
										getFunctionID(), 
										getScreenID(), 
										184, 
										1, 
										2,
										getScreenID(),
										null, 
										null);
								Intent intent = new Intent(this, ActivityWetherSelect.class);
								b.putLong("KeyWeatherSelectWaetherModefyId", tli.id);
								b.putInt("KeyWeatherSelectResultWether", tli.wetherNum);
								b.putInt("KeyWeatherSelectWaetherFrom", 1);
								intent.putExtras(b);
								startActivityForResult(intent, ActivityWetherSelect.ACTIVITY_WEATHER_SELECT_MODEFY_REQUEST_CODE);
								// Weather is the only type here that consumes the tap; the other
								// paths reach the final return false.
								return true;
							case 5:
								// SPOT
								AppLogger.getInstance(this).log(
										getFunctionID(), 
										getScreenID(), 
										158, 
										1, 
										2,
										getScreenID(),
										null, 
										null);
								break;
							}
							
							break;
						case 0:
							// 滞在
							AppLogger.getInstance(this).log(
									getFunctionID(), 
									getScreenID(), 
									179, 
									1, 
									2,
									getScreenID(),
									null, 
									null);
							break;
						}
					} else {
						return false;
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean osmOnFocusedItemDescriptionTapUp(final int index, final OverlayItem item) {
		int idx = mMapTimeLineIcons.indexOf(new MapTimeLineIconInfo(item));
		if(idx != -1){
			Bundle b = new Bundle();
			TimeLineItem tli = mMapTimeLineIcons.get(idx).item;
			switch(tli.koudou){
			case -1:
				switch(tli.recodeType){
				case 1:
					// メモ
					AppLogger.getInstance(this).log(
							getFunctionID(), 
							getScreenID(), 
							157, 
							1, 
							2,
							getScreenID(),
							null, 
							null);
					Intent intent = new Intent(this, ActivityMemoEdit.class);
					b.putLong("KeyMemoEditModefyId", tli.id);
					b.putInt("KeyMemoEditMaxLength", 80);
					b.putString("KeyMemoEditText", tli.textMain);
					b.putLong("KeyMemoEditTimeStamp", tli.timestamp.getTime());
					b.putInt("KeyMemoEditModeMemo", 8);
					intent.putExtras(b);
					startActivityForResult(intent, ActivityMemoEdit.ACTIVITY_MEMO_EDIT_MODEFY_REQUEST_CODE);
					break;
				case 2:
					// PHOTO
					AppLogger.getInstance(this).log(
							getFunctionID(), 
							getScreenID(), 
							155, 
							1, 
							2,
							getScreenID(),
							null, 
							null);
					intent = new Intent(this, ActivityImageChooser.class);
					b.putString("ImageChooserParameterImageMediaIdList", tli.photoArArray);
					b.putInt("ImageChooserParameterImageMediaIndex", 0);
					b.putInt("ImageChooserOarameterGallayMode", 4);
					intent.putExtras(b);					
					startActivityForResult(intent, ActivityImageChooser.ACTIVITY_IMAGE_CHOOSER_REQUEST_CODE);
					break;
				case 3:
					// ARカメラ
					AppLogger.getInstance(this).log(
							getFunctionID(), 
							getScreenID(), 
							161, 
							1, 
							2,
							getScreenID(),
							null, 
							null);
					intent = new Intent(this, ActivityImageChooser.class);
					b.putString("ImageChooserParameterImageMediaIdList", tli.photoArArray);
					b.putInt("ImageChooserParameterImageMediaIndex", 0);
					b.putInt("ImageChooserOarameterGallayMode", 3);
					intent.putExtras(b);					
					startActivityForResult(intent, ActivityImageChooser.ACTIVITY_IMAGE_CHOOSER_REQUEST_CODE);
					break;
				case 4:
					// 天候
					break;
				case 5:
					// SPOT
					AppLogger.getInstance(this).log(
							getFunctionID(), 
							getScreenID(), 
							159, 
							1, 
							2,
							getScreenID(),
							null, 
							null);
					intent = new Intent(this, ActivityMemoEdit.class);
					b.putLong("KeyMemoEditModefyId", tli.id);
					b.putInt("KeyMemoEditMaxLength", 80);
					if(tli.textMain.length() == 0) 
						b.putString("KeyMemoEditText", tli.name);
					else
						b.putString("KeyMemoEditText", tli.textMain);
					b.putLong("KeyMemoEditTimeStamp", tli.timestamp.getTime());
					b.putInt("KeyMemoEditModeMemo", 9);
					intent.putExtras(b);
					startActivityForResult(intent, ActivityMemoEdit.ACTIVITY_MEMO_EDIT_MODEFY_PLASE_REQUEST_CODE);
					break;
				}
				break;
			case 0:
				// 滞在
				AppLogger.getInstance(this).log(
						getFunctionID(), 
						getScreenID(), 
						180, 
						1, 
						2,
						getScreenID(),
						null, 
						null);
				Intent intent = new Intent(this, ActivityMemoEdit.class);
				b.putLong("KeyMemoEditModefyId", tli.id);
				b.putInt("KeyMemoEditMaxLength", 80);
				if(tli.textMain.length() == 0) 
					b.putString("KeyMemoEditText", tli.name);
				else
					b.putString("KeyMemoEditText", tli.textMain);
				b.putLong("KeyMemoEditTimeStamp", tli.timestamp.getTime());
				b.putInt("KeyMemoEditModeMemo", 10);
				intent.putExtras(b);
				startActivityForResult(intent, ActivityMemoEdit.ACTIVITY_MEMO_EDIT_MODEFY_STAY_REQUEST_CODE);
				break;
			}
		}
		// Infoウィンドウを閉じる
		mOSMItemOverlay.unSetFocusedItem();

		return true;
	}
	
	@Override
	public boolean osmOnScroll(ScrollEvent arg0) {
		if(mOSMMapView != null){
			org.osmdroid.views.Projection proj = mOSMMapView.getProjection();
			IGeoPoint neGp = proj.getNorthEast();
			IGeoPoint swGp = proj.getSouthWest();
			// LatLngBounds takes the south-west corner first, then the north-east.
			LatLngBounds mapLatLngBounds = new LatLngBounds(new LatLng(swGp.getLatitude(), swGp.getLongitude()), new LatLng(neGp.getLatitude(), neGp.getLongitude()));
			GetMediaImageData photolist = new GetMediaImageData(mapLatLngBounds);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				photolist.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				photolist.execute();
		}
		
		return true;
	}

	@Override
	public boolean osmOnZoom(ZoomEvent arg0) {
		if(mOSMMapView != null){
			org.osmdroid.views.Projection proj = mOSMMapView.getProjection();
			IGeoPoint neGp = proj.getNorthEast();
			IGeoPoint swGp = proj.getSouthWest();
			LatLngBounds mapLatLngBounds = new LatLngBounds(new LatLng(swGp.getLatitude(), swGp.getLongitude()), new LatLng(neGp.getLatitude(), neGp.getLongitude()));
			GetMediaImageData photolist = new GetMediaImageData(mapLatLngBounds);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				photolist.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				photolist.execute();
		}
		
		return true;
	}
	
	/**
	 * Draws a GetEmotionalData result on the UI thread: timeline icons, then either one marker for
	 * a single point or the activity-coloured route (plus raw lines when enabled), then it frames
	 * the bounds and ends the loading state. mCameraRoute is replaced first, so playback uses the
	 * new day's steps.
	 */
	protected void showSearchResult(ArrayList<LatLng> dataList, TimeLineRoute filterDataList, LatLngBounds dataLatLngBounds, ArrayList<RouteList> routelist, CameraRoute cameraRoute, List<TimeLineItem> timeLineMapData){
		mCameraRoute = cameraRoute;
		if(mIsUsingOSM){
			if(mOSMMapView == null) {
				mOSMMapView = mOSMFragment.getMapView();
			}
			
			// All overlays are removed, including polylines from earlier loads; the item overlay
			// is added back just after.
			mOSMMapView.getOverlays().clear();
			
			// Created once, with listeners that route taps to osmOnItemSingleTapUp and
			// osmOnFocusedItemDescriptionTapUp; its own focused-item drawing is turned off.
			if(mOSMItemOverlay == null){
				mOSMItemOverlay = new OSMItemOverlay<OverlayItem>(new ArrayList<OverlayItem>(), new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>(){
					@Override
					public boolean onItemSingleTapUp(int index, OverlayItem item) {
						return osmOnItemSingleTapUp(index, item);
					}

					@Override
					public boolean onItemLongPress(int index, OverlayItem item) {
						return false;
					}
					
				}, new OSMItemOverlay.OnFocusedItemDescriptionTapListener<OverlayItem>() {
					@Override
					public boolean onFocusedItemDescriptionTapUp(int index, OverlayItem item) {
						return osmOnFocusedItemDescriptionTapUp(index, item);
					}
				}, new ResourceProxyImpl(this));
				mOSMItemOverlay.setFocusItemsOnTap(true);
				mOSMItemOverlay.setDrawFocusedItem(false);
			}
			mOSMMapView.getOverlays().add(mOSMItemOverlay);
			
			// TLのマーカーアイコンを追加
			showTimeLineIconsOnMap(timeLineMapData);
			
			// データが一つしか無い場合はマーカーだけ表示する。
			if(dataList.size() == 1){
				// With exactly one point only a marker is drawn; with none, routelist is empty and
				// the segment loop draws nothing.
				LatLng laglng = dataList.get(0);
				Drawable m = getResources().getDrawable(R.drawable.xml_map_emotional_experience);
				mRouteItem = new OverlayItem("", "", new GeoPoint(laglng.latitude, laglng.longitude));
				mRouteItem.setMarker(m);
				mOSMItemOverlay.addItem(mRouteItem);
			} else {
				if(isDisplayRawLine){
					Polyline polyline = new Polyline(ActivityTimeLineMap.this);
					{
						int color = 0xff008000;
						int width = 4;
						polyline.setColor(color);
						polyline.setWidth(width);
						polyline.setPoints(convertLatLngToGeoPoint(dataList));
						mOSMMapView.getOverlays().add(polyline);
					}
				
					polyline = new Polyline(ActivityTimeLineMap.this);
					{
						int color = getResources().getColor(R.color.emotional_experience_route_line_color);
						int width = getResources().getInteger(R.integer.emotional_experience_route_line_width);
						polyline.setColor(color);
						polyline.setWidth(width);
						polyline.setPoints(convertLatLngToGeoPoint(filterDataList.getLatlngList()));
						mOSMMapView.getOverlays().add(polyline);
					}
				}
				
				LatLng laglng = null;
				// kindhold keeps the last kind that was not an annotation: an annotation segment
				// (kind -1) splits a walk or ride but takes its colour. E.g. kinds 1, -1, 2 draw
				// walk, walk, transport colours; a leading -1 keeps -1 and gets colour 0.
				int kindhold = -1;
				for(int i = 0; i < routelist.size(); i++){
					RouteList r = routelist.get(i);
					if(r.latlngList.size() != 0){
						Polyline polyline = new Polyline(ActivityTimeLineMap.this);
						int color = 0;
						int kind = r.kind; 
						if(-1 == r.kind) kind = kindhold;
						else kindhold = kind;
						switch(kind){
						case 1:
							// The mask keeps the resource colour's RGB and forces alpha to 0x80,
							// half opacity; e.g. 0xFF3366CC becomes 0x803366CC.
							color = getResources().getColor(R.color.time_line_activity_line_color_walk) & 0x00ffffff | 0x80000000;
							break;
	
						case 2:
							color = getResources().getColor(R.color.time_line_activity_line_color_transport) & 0x00ffffff | 0x80000000;
							break;
	
						case 0:
							color = getResources().getColor(R.color.time_line_activity_line_color_stay) & 0x00ffffff | 0x80000000;
							// 滞在区間は線を引かず、先頭地点を次の区間へ引き継ぐ
							if(i < routelist.size()-1){
								// The stay's first point is prepended to the next segment, which
								// changes routelist itself; e.g. stay [A,B] before walk [C] leaves
								// the stay empty and the walk drawn starting at A.
								RouteList rNext = routelist.get(i+1);
								rNext.latlngList.add(0, r.latlngList.get(0));
							}
							r.latlngList.clear();
							break;
	
						case 3:
						case 4:
							// Kinds 3 and 4 get colour 0, a fully transparent line that is still
							// added.
							color = 0;
						}
						
						if(r.latlngList.size() != 0){
							int width = 24;
							polyline.setColor(color);
							polyline.setWidth(width);
							List<LatLng> list = new ArrayList<LatLng>();
							// Prepending the last point of the previously drawn segment joins
							// consecutive coloured lines without gaps; emptied stay segments never
							// update it.
							if(laglng != null) list.add(laglng);
							list.addAll(r.latlngList);
							polyline.setPoints(convertLatLngToGeoPoint(list));
							mOSMMapView.getOverlays().add(polyline);
							laglng = r.latlngList.get(r.latlngList.size()-1);
						}
					}
				}
			}
			
			// Bounds are null only when the day has no point, no timeline coordinate and no
			// earlier marker; the map then stays put and mMapLatLngBounds is left unchanged.
			if(dataLatLngBounds != null){
				mMapLatLngBounds = dataLatLngBounds;
				moveOSMPosition(mMapLatLngBounds, false);
			}
		} else {
			mMap.clear();

			// TLのマーカーアイコンを追加
			showTimeLineIconsOnMap(timeLineMapData);
			
			// データが一つしか無い場合はマーカーだけ表示する。
			if(dataList.size() == 1){
				LatLng laglng = dataList.get(0);
				BitmapDescriptor m = BitmapDescriptorFactory.fromBitmap(ViewUtil.createBitmapFromShape(getResources(), R.drawable.xml_map_emotional_experience));
				routeMarker = mMap.addMarker(new MarkerOptions().position(laglng).icon(m));
			} else {
				if(isDisplayRawLine){
					{
						PolylineOptions poly = new PolylineOptions();
						int color = 0xff008000;
						int width = 4;
						poly.color(color);
						poly.width(width);
						poly.addAll(dataList);
						mMap.addPolyline(poly);
					}
				
					{
						PolylineOptions poly = new PolylineOptions();
						int color = getResources().getColor(R.color.emotional_experience_route_line_color);
						int width = getResources().getInteger(R.integer.emotional_experience_route_line_width);
						poly.color(color);
						poly.width(width);
						poly.addAll(filterDataList.getLatlngList());
						mMap.addPolyline(poly);
					}
				}
				
				LatLng laglng = null;
				int kindhold = -1;
				// Same segment colouring and joining as the OSM branch, drawn as Google polylines.
				for(int i = 0; i < routelist.size(); i++){
					RouteList r = routelist.get(i);
					if(r.latlngList.size() != 0){
						PolylineOptions poly = new PolylineOptions();
						int color = 0;
						int kind = r.kind; 
						if(-1 == r.kind) kind = kindhold;
						else kindhold = kind;
						switch(kind){
						case 1:
							color = getResources().getColor(R.color.time_line_activity_line_color_walk) & 0x00ffffff | 0x80000000;
							break;
	
						case 2:
							color = getResources().getColor(R.color.time_line_activity_line_color_transport) & 0x00ffffff | 0x80000000;
							break;
	
						case 0:
							color = getResources().getColor(R.color.time_line_activity_line_color_stay) & 0x00ffffff | 0x80000000;
							// 滞在区間は線を引かず、先頭地点を次の区間へ引き継ぐ
							if(i < routelist.size()-1){
								RouteList rNext = routelist.get(i+1);
								rNext.latlngList.add(0, r.latlngList.get(0));
							}
							r.latlngList.clear();
							break;
	
						case 3:
						case 4:
							color = 0;
						}
						
						if(r.latlngList.size() != 0){
							int width = 24;
							poly.color(color);
							poly.width(width);
							if(laglng != null) poly.add(laglng);
							poly.addAll(r.latlngList);
							mMap.addPolyline(poly);
							laglng = r.latlngList.get(r.latlngList.size()-1);
						}
					}
				}
			}
			
			if(dataLatLngBounds != null){
				mMapLatLngBounds = dataLatLngBounds;
				moveCamera(dataLatLngBounds, 0);
			}
		}
		
		mMapProgress.setVisibility(View.GONE);
		
		// Controls come back only when a load disabled them; the flag itself is not reset here.
		if(isBtnUIDisable){
			mTimelinePlayerButton.setEnabled(true);
			setEnableUI(true);
		}
	}
	
	/**
	 * Convert from LatLng list to GeoPoint list
	 */
	private List<GeoPoint> convertLatLngToGeoPoint(List<LatLng> source){
		// Null input gives null, and an empty list gives an empty list.
		List<GeoPoint> converted = null;
		
		if(source != null){
			converted = new ArrayList<GeoPoint>();
			for(LatLng latlng : source){
				GeoPoint point = new GeoPoint(latlng.latitude, latlng.longitude);
				converted.add(point);
			}
		}
		return converted;
	}
	
    /**
     * Background load for mTargetDate. doInBackground reads the day's location points and timeline
     * rows, thins the points, splits them into per-activity segments, and derives bounds and a
     * camera route; onPostExecute hands everything to showSearchResult. mTargetDate is read when
     * the task runs, not when it is created.
     */
    protected class GetEmotionalData extends AsyncTask<Void, Void, GetEmotionalData.ResultData>{

		/**
		 * Everything showSearchResult needs; each list is created up front, while latlngBounds
		 * stays null until a point or a fallback sets it.
		 */
		protected class ResultData{
			List<TimeLineItem> timeLineMapData;
			ArrayList<LatLng> latlngList;
			TimeLineRoute filterLatlngList;
			ArrayList<RouteList> routelist;
			LatLngBounds latlngBounds;
			CameraRoute cameraRoute;
    	}

    	public GetEmotionalData(){
    	}
    	
    	@SuppressLint("UseValueOf")
		@Override
    	protected ResultData doInBackground(Void... unused) {
    		ResultData retData = new ResultData();
    		retData.latlngList = new ArrayList<LatLng>();
    		retData.filterLatlngList = new TimeLineRoute();
    		retData.routelist = new ArrayList<RouteList>();    	
    		retData.cameraRoute = new CameraRoute();    	    		

			// マップ表示データの取得
    		retData.timeLineMapData = DatabaseUtilNewEE.getTodayTimeLine(mContext, mTargetDate);
			
    		// filter GPS Location
    		SQLiteDatabase db = DatabaseUtilNewEE.getDataBase(getApplicationContext());
    		// Points whose timestamp lies in [start, start + 86,400,000 ms] (BETWEEN includes both
    		// ends), with horizontal accuracy of at most 100 and the 4 bit of uploaded clear,
    		// oldest first.
    		StringBuilder sb = new StringBuilder();
    		sb.append("SELECT latitude, longitude, timestamp, speed FROM location ");
    		sb.append(" WHERE (timestamp BETWEEN ");
    		sb.append(mTargetDate.getTimeInMillis());
    		sb.append(" AND ");
    		sb.append(mTargetDate.getTimeInMillis() + 86400000l);// 1 day in milliseconds
    		sb.append(") ");
    		sb.append(" AND horizontal_accuracy <= 100");
    		sb.append(" AND uploaded & 4 = 0 ORDER BY timestamp ASC ");

    		String sql = sb.toString();
    		Cursor cr = db.rawQuery(sql, null);
    		boolean eof = cr.moveToFirst();
    		LatLng holdLatlng = null;
    		while(eof){
    			Double latitude = new Double(cr.getDouble(cr.getColumnIndex("latitude")));
    			Double longitude = new Double(cr.getDouble(cr.getColumnIndex("longitude")));
    			long timestamp = cr.getLong(cr.getColumnIndex("timestamp"));
    			// A point is dropped when its latitude or longitude is exactly zero.
    			if(latitude != 0.0d && longitude != 0.0d){
	    			LatLng l = new LatLng(latitude, longitude);
	    			retData.latlngList.add(l);
	    			// Each accepted point goes to latlngList, but the filtered route keeps a point
	    			// only when it lies more than 2 m from the last kept one; e.g. steps of 1.5 m
	    			// then 1 m keep the second only if it ends more than 2 m from the kept point.
	    			// Bounds grow only with kept points.
	    			if(holdLatlng != null){
	    				float[] result = new float[3];
	    				Location.distanceBetween(holdLatlng.latitude, holdLatlng.longitude, latitude, longitude, result);
	    				if(result[0] > 2.0){
	    					// LocationListを作成
	    					if(l != null){
	    						retData.filterLatlngList.add(l, timestamp);
	    						TimeLineRoute.checkRouteList(retData.filterLatlngList);
	    					}
	    					retData.latlngBounds = retData.latlngBounds.including(l);
	    					holdLatlng = l;
	    				}
	    			} else {
	        			// The first accepted point seeds the filtered route, the hold point and
	        			// the bounds.
	        			holdLatlng = l;
	    				retData.filterLatlngList.add(l, timestamp);
	        			retData.latlngBounds = new LatLngBounds(l, l);
	    			}
    			}
    			eof = cr.moveToNext();
    		}

    		// create route data
    		RouteList rl = new RouteList();
    		// The last timeline row before the day gives the opening segment's kind and marker;
    		// kinds above 2 count as stay (0). Without such a row the segment keeps RouteList's
    		// default kind 0 and has no marker.
    		StringBuilder sbSub = new StringBuilder();
    		sbSub.append("SELECT * FROM timeline ");
    		sbSub.append(" WHERE timestamp_utc < ");
    		sbSub.append(mTargetDate.getTimeInMillis());
    		sbSub.append(" ORDER BY timestamp DESC LIMIT 1");
    		
    		sql = sbSub.toString();
    		Cursor subcr = db.rawQuery(sql, null);
    		if(subcr.moveToFirst()){
	    		int koudou = subcr.getInt(subcr.getColumnIndex("koudou"));
	    		if(koudou > 2){
	    			koudou = 0;
	    		}
	    		int id = subcr.getInt(subcr.getColumnIndex("id"));
				rl.recodeId = id;
				rl.kind = koudou;
				rl.markerLatLng = new LatLng(subcr.getDouble(subcr.getColumnIndex("latitude")), subcr.getDouble(subcr.getColumnIndex("longitude")));
    		}
    		subcr.close();
    		
    		// The day's rows with kinds -1 to 4, by time and then id, mark where segments change.
    		sbSub = new StringBuilder();
    		sbSub.append("SELECT * FROM timeline ");
    		sbSub.append(" WHERE (timestamp_utc BETWEEN ");
    		sbSub.append(mTargetDate.getTimeInMillis());
    		sbSub.append(" AND ");
    		sbSub.append(mTargetDate.getTimeInMillis() + 86400000l);// 1 day in milliseconds
    		sbSub.append(") AND koudou >= -1 AND koudou <= 4");
    		sbSub.append(" ORDER BY timestamp_utc ASC,id ASC");
    		
    		sql = sbSub.toString();
    		subcr = db.rawQuery(sql, null);
    		// Merges points with rows: each point joins the open segment, and the first point at
    		// or after the current row's time closes it, that point included, and opens a segment
    		// for that row. E.g. rows A at 10 and B at 20 with points at 5, 12, 25 give [5,12] for
    		// the opening kind, [25] for A, then an empty one for B. At most one row is consumed
    		// per point.
    		if(subcr.moveToFirst()){
        		int id = subcr.getInt(subcr.getColumnIndex("id"));
        		int koudou = subcr.getInt(subcr.getColumnIndex("koudou"));
        		int recodeType = subcr.getInt(subcr.getColumnIndex("recodeType"));
        		long timestamp = subcr.getLong(subcr.getColumnIndex("timestamp_utc"));
        		LatLng holdTimeLineLatLng = new LatLng(subcr.getDouble(subcr.getColumnIndex("latitude")), subcr.getDouble(subcr.getColumnIndex("longitude")));
    			for(int i = 0; i < retData.filterLatlngList.size(); i++){
    				long ts = retData.filterLatlngList.getTimestamp(i);
    				rl.latlngList.add(retData.filterLatlngList.getLatLng(i));
        			
    				if(ts >= timestamp){
    					retData.routelist.add(rl);
    					
    					// After the last record, one more segment is opened for that record, and
    					// the filtered points after that go to it.
    					if(!subcr.moveToNext()){
    						rl = new RouteList();
    						rl.recodeId = id;
    						rl.kind = koudou;
    						rl.recodeType = recodeType;
    						if(rl.kind == 0 ||
    						   -1 == rl.kind ){
    							rl.markerLatLng = holdTimeLineLatLng;
    						}
    	    				retData.routelist.add(rl);
    						// MAX_VALUE means no later point can close this last segment, and
    						// continue skips reading another row.
    						timestamp = Long.MAX_VALUE;
    						continue;
    					}
    					
    					// The new segment belongs to the row just reached, with that row's
    					// position as marker for stays and annotations; the cursor's next row then
    					// becomes the boundary to watch.
    					rl = new RouteList();
    					rl.recodeId = id;
    					rl.kind = koudou;
    					rl.recodeType = recodeType;
						if(rl.kind == 0 ||
						   -1 == rl.kind ){
							rl.markerLatLng = holdTimeLineLatLng;
						}
	    				id = subcr.getInt(subcr.getColumnIndex("id"));
	    				koudou = subcr.getInt(subcr.getColumnIndex("koudou"));
	    				recodeType = subcr.getInt(subcr.getColumnIndex("recodeType"));
	    				timestamp = subcr.getLong(subcr.getColumnIndex("timestamp_utc"));
	    				holdTimeLineLatLng = new LatLng(subcr.getDouble(subcr.getColumnIndex("latitude")), subcr.getDouble(subcr.getColumnIndex("longitude")));
    				}
				}
    			// The segment still open when the fixes end (the ongoing activity) ends the route.
    			if(!retData.routelist.contains(rl) && rl.latlngList.size() > 0){
    				retData.routelist.add(rl);
    			}
    		}
    		subcr.close();
    		
    		// With no kept point, the bounds fall back to the first timeline item with nonzero
    		// coordinates, then to the opening segment's marker, else null.
    		if(retData.filterLatlngList.size() == 0){
    			boolean setLatLngBoundsDone = false;    			
    			if(retData.timeLineMapData.size() > 0){
    				for(TimeLineItem data : retData.timeLineMapData){
    					if(data.latitude != 0.0d && data.longitude != 0.0d){
	    					LatLng l = new LatLng(data.latitude, data.longitude);
							retData.latlngBounds = new LatLngBounds(l, l);
							setLatLngBoundsDone = true;
							break;
    					}
    				}
    			}
    			if(!setLatLngBoundsDone){
					if(rl.markerLatLng != null){
						retData.latlngBounds = new LatLngBounds(rl.markerLatLng, rl.markerLatLng);
					} else {
						retData.latlngBounds = null;
					}
    			}
    		}	
    		
    		// Builds the playback route: walk and transport segments add each point and then close
    		// a session, a stay adds its marker when present, annotation types 1 to 5 add their
    		// marker with the type, and other kinds such as 3 and 4 add nothing.
    		for(int i = 0; i < retData.routelist.size(); i++){
    			RouteList r = retData.routelist.get(i);
    			switch(r.kind){
    			case 1:
    			case 2:
    				for(LatLng d : r.latlngList){
    					retData.cameraRoute.add(d, r.kind, r.recodeId);
    				}
    				retData.cameraRoute.finshSession(r.kind, r.recodeId);
        			break;
    			case 0:
    				if(r.markerLatLng != null)
    					retData.cameraRoute.addStay(r.markerLatLng, r.recodeId);
    				break;
    			case -1:
    				switch(r.recodeType){
    				case 1:// メモ
    				case 2:// フォト
    				case 3:// AR
    				case 4:// 天候
    				case 5:// スポット
    					retData.cameraRoute.addAnnotation(r.markerLatLng, r.recodeType, r.recodeId);
    					break;
    				}
    				break;
    			default:
    				break;
    			}
    		}
    		
    		cr.close();
    		
    		return(retData);
		}

    	@Override
    	protected void onPostExecute(ResultData retData) {
    		// Runs on the UI thread, so the map and view calls in showSearchResult happen there.
    		showSearchResult(retData.latlngList, retData.filterLatlngList, retData.latlngBounds, retData.routelist, retData.cameraRoute, retData.timeLineMapData);
    	}
    }

    /**
     * deviceImageMapData stays null when the picture setting is neither 1 nor 2, and
     * showThumbnailOnMap then leaves the existing icons in place.
     */
    private class RetData{
    	List<MediaStoreUtil.DeviceImageMapData> deviceImageMapData;
    }

    /**
     * Fetches device photos inside the bounds it was created with; setting 1 limits them to
     * mTargetDate, setting 2 takes any date.
     */
    protected class GetMediaImageData extends AsyncTask<Void, Void, RetData>{
    	protected LatLngBounds mLatLngBounds;
    	
    	public GetMediaImageData(LatLngBounds latlngBounds){
    		mLatLngBounds = latlngBounds;
    	}
    	
		@Override
		protected RetData doInBackground(Void... params) {
			RetData retData = new RetData();
    		int value = AppSettingUtil.getShowPictureEmotionalExperience(getApplicationContext());
    		switch (value) {
			case 1:
	    		retData.deviceImageMapData = MediaStoreUtil.getMapImageDataList(getContentResolver(), mTargetDate, mLatLngBounds);
				break;
			case 2:
	    		retData.deviceImageMapData = MediaStoreUtil.getMapImageDataList(getContentResolver(), null, mLatLngBounds);
				break;
    		}
			return retData;
		}

		@Override
		protected void onPostExecute(RetData result) {
        	if(mIsUsingOSM){
        		org.osmdroid.views.Projection proj = mOSMMapView.getProjection();
        		IGeoPoint neGp = proj.getNorthEast();
        		IGeoPoint swGp = proj.getSouthWest();
        		LatLngBounds mapLatLngBounds = new LatLngBounds(new LatLng(swGp.getLatitude(), swGp.getLongitude()), new LatLng(neGp.getLatitude(), neGp.getLongitude()));
        		// Draws only if the map still shows exactly the bounds that were queried; a task
        		// started for an older view returns without changing icons.
        		if(mLatLngBounds.equals(mapLatLngBounds)){
        			showThumbnailOnMap(result.deviceImageMapData);
        		}
        	} else {
        		VisibleRegion vRegion = mMap.getProjection().getVisibleRegion();
        		if(mLatLngBounds.equals(vRegion.latLngBounds)){
        			showThumbnailOnMap(result.deviceImageMapData);
        		}
        	}
		}
    }

    /**
     * One route segment: the timeline row that opened it, its kind (the row's koudou), the type
     * for annotations, a marker for stays and annotations, and the points recorded while it was
     * current. The constructor leaves kind at int's default 0.
     */
    protected class RouteList {
    	public RouteList(){
    		recodeId = 0;
    		markerLatLng = null;
    		recodeType = 0;
    		latlngList = new ArrayList<LatLng>();
    	};

    	int kind;
		int recodeId;
    	LatLng markerLatLng;
    	int recodeType;
    	ArrayList<LatLng> latlngList;
    }    
    
    /**
     * Replaces the photo icons with the given thumbnails; a null list leaves the map unchanged.
     * Each bitmap is scaled by mMapMarckerScale / 2 and centred on its position, e.g. a 96 px
     * thumbnail with scale 1.5 becomes 72 px.
     */
    protected void showThumbnailOnMap(List<MediaStoreUtil.DeviceImageMapData> deviceImageMapData){
    	if(deviceImageMapData != null){
    		mapClearPhotoIcons();
        	if(mIsUsingOSM){
        		for(MediaStoreUtil.DeviceImageMapData d : deviceImageMapData){
	        		Bitmap iconImage = Bitmap.createScaledBitmap(d.thumbnail, (int)(d.thumbnail.getWidth() * mMapMarckerScale / 2f), (int)(d.thumbnail.getHeight() * mMapMarckerScale / 2f), false);
	        		
	        		OverlayItem oItem = new OverlayItem(null, null, new GeoPoint(d.latitude, d.longitude));
	        		oItem.setMarker(new BitmapDrawable(getResources(), iconImage));
	        		oItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
	        		mOSMItemOverlay.addItem(oItem);
	
	            	MapPhotoIconInfo iconInfo = new MapPhotoIconInfo();
	            	iconInfo.marker = null;
	            	iconInfo.mediaLatitude = d.latitude;
	            	iconInfo.mediaLongitude = d.longitude;
	            	iconInfo.oItem = oItem;
	            	mMapPhotoIcons.add(iconInfo);
	        	}
        	} else {
        		for(MediaStoreUtil.DeviceImageMapData d : deviceImageMapData){
	        		Bitmap iconImage = Bitmap.createScaledBitmap(d.thumbnail, (int)(d.thumbnail.getWidth() * mMapMarckerScale / 2f), (int)(d.thumbnail.getHeight() * mMapMarckerScale / 2f), false);
	        		BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(iconImage);
	        		Marker m = mMap.addMarker(new MarkerOptions().position(new LatLng(d.latitude, d.longitude)).icon(markerIcon).anchor(0.5f, 0.5f));
	            	MapPhotoIconInfo iconInfo = new MapPhotoIconInfo();
	            	iconInfo.marker = m;
	            	iconInfo.mediaLatitude = d.latitude;
	            	iconInfo.mediaLongitude = d.longitude;
	            	mMapPhotoIcons.add(iconInfo);
	        	}
        	}
        }
    }

    /**
     * Pairs a photo icon's Google marker or OSM item with the media coordinates passed to the
     * gallery.
     */
    public class MapPhotoIconInfo {
    	public Marker marker = null;
    	public OverlayItem oItem;
    	public double mediaLatitude;
    	public double mediaLongitude;
    	
    	public MapPhotoIconInfo(){};
    	public MapPhotoIconInfo(Marker m){
    		marker = m;
    	}
    	
    	public MapPhotoIconInfo(OverlayItem oi){
    		oItem = oi;
    	}
    	
    	@Override
    	public boolean equals(Object o) {
    		MapPhotoIconInfo otherMarker = (MapPhotoIconInfo)o;
    		return otherMarker.marker != null? marker.equals(otherMarker.marker) : oItem.equals(otherMarker.oItem);
    	}
    }

    /**
     * Removes each tracked photo icon from the map in use, then empties the list; timeline icons
     * are untouched.
     */
    protected void mapClearPhotoIcons() {
    	if(mIsUsingOSM){
	   		for(MapPhotoIconInfo m : mMapPhotoIcons){
	    		mOSMItemOverlay.removeItem(m.oItem);
	    	}
    	} else {
    		for(MapPhotoIconInfo i : mMapPhotoIcons){
    			i.marker.remove();
    		}
    	}
		mMapPhotoIcons.clear();
	}
    
    /**
     * Links a timeline icon's Google marker or OSM item to the TimeLineItem behind it; equals
     * matches probes as in MapPhotoIconInfo.
     */
    public class MapTimeLineIconInfo {
    	public Marker marker = null;
    	public OverlayItem oItem;
    	public TimeLineItem item;

    	public MapTimeLineIconInfo(){};
    	public MapTimeLineIconInfo(Marker m){
    		marker = m;
    	}
    	public MapTimeLineIconInfo(OverlayItem oi){
    		oItem = oi;
    	}
    	
    	@Override
    	public boolean equals(Object o) {
    		MapTimeLineIconInfo otherMarker = (MapTimeLineIconInfo)o;
    		return otherMarker.marker != null? marker.equals(otherMarker.marker) : oItem.equals(otherMarker.oItem);
    	}
    }

    /**
     * Removes the timeline icons from the map; the photo icons stay. Both lists are cleared
     * separately in loadData.
     */
    protected void mapClearTimeLineIcons() {
    	if(mIsUsingOSM){
	    	for(MapTimeLineIconInfo m : mMapTimeLineIcons){
	    		mOSMItemOverlay.removeItem(m.oItem);
	    	}
    	} else {
    		for(MapTimeLineIconInfo m : mMapTimeLineIcons){
    			m.marker.remove();
    		}
    	}
		mMapTimeLineIcons.clear();
	}
    
	/**
	 * タイムラインのデータをマップに表示する
	 * @param listTLData List<TimeLineItem>
	 */
	protected void showTimeLineIconsOnMap(List<TimeLineItem> listTLData){
		// 近接するアイコンは重ならないように少しずらす
		final double maxDelta = 0.00003;
		// Offsets grow while successive icons sit close together; the hold position starts at -1,
		// so the first icon normally starts without an offset.
		double deltaLatitude = 0.0;
		double deltaLongitude = 0.0;
		double holdLatitude = -1.0;
		double holdLongitude = -1.0;
		
		if(mIsUsingOSM){
			if(listTLData != null){
				mapClearTimeLineIcons();
				Drawable iconDrawable = null;
				for(TimeLineItem d : listTLData){
					iconDrawable = null;
					String title = null;
					String snippet = "";
					switch(d.koudou){
					case -1:
						switch(d.recodeType){
						case 1:// メモ
							iconDrawable = getResources().getDrawable(R.drawable.tl_map_ann_text);
							title = d.textMain;
							break;
						case 2:// フォト
							iconDrawable = getResources().getDrawable(R.drawable.tl_map_ann_photo);
							// Photo and AR items get this sentinel title so osmOnItemSingleTapUp
							// treats them like untitled items, and the snippet carries the media
							// id list.
							title = "#PHOTO_ITEM_J2G#";
							snippet = d.photoArArray;
							break;
						case 3:// AR
							iconDrawable = getResources().getDrawable(R.drawable.tl_map_ann_ar);
							title = "#PHOTO_ITEM_J2G#";
							snippet = d.photoArArray;
							break;
						case 4:// 天候
							switch(d.wetherNum){
							case 1:
								iconDrawable = getResources().getDrawable(R.drawable.tl_map_ann_sunny);
								break;
							case 2:
								iconDrawable = getResources().getDrawable(R.drawable.tl_map_ann_overcast);
								break;
							case 3:
								iconDrawable = getResources().getDrawable(R.drawable.tl_map_ann_rain);
								break;
							case 4:
								iconDrawable = getResources().getDrawable(R.drawable.tl_map_ann_snow);
								break;
							case 5:
								iconDrawable = getResources().getDrawable(R.drawable.tl_map_ann_thunder);
								break;
							case 6:
								iconDrawable = getResources().getDrawable(R.drawable.tl_map_ann_fog);
								break;
							}
							break;
						case 5:// スポット
							iconDrawable = getResources().getDrawable(R.drawable.tl_map_ann_spot);
							if(d.textMain.length() == 0)
								title = d.name;
							else
								title = d.textMain;
							break;
						}
						
						break;
					case 0:
						// 滞在
						if(d.latitude != 0.0d && d.longitude != 0.0d){
							iconDrawable = getResources().getDrawable(R.drawable.tl_map_ann_stay);
							if(d.textMain.length() == 0)
								title = d.name;
							else
								title = d.textMain;
						}
						break;
					case 4:
						iconDrawable = getResources().getDrawable(R.drawable.tl_map_ann_start);
						
						break;
					case 3:
						iconDrawable = getResources().getDrawable(R.drawable.tl_map_ann_goal);
						break;
					}
					// Items with no icon (unknown kinds, weather numbers outside 1 to 6, stays at
					// 0,0) are skipped and do not update the hold position.
					if(iconDrawable != null){
						// An icon within 0.00003 degrees of the previous icon's unshifted latitude
						// or longitude is shifted a further 0.0001 on both axes, otherwise the
						// shift resets. E.g. three icons at one spot get shifts 0, 0.0001 and
						// 0.0002. Closeness on either axis alone triggers it.
						if(Math.abs(holdLatitude - d.latitude) < maxDelta
							|| Math.abs(holdLongitude - d.longitude) < maxDelta){
							deltaLatitude += 0.0001;
							deltaLongitude += 0.0001;
						} else {
							deltaLatitude = 0.0;
							deltaLongitude = 0.0;
						}
						GeoPoint p = new GeoPoint(d.latitude + deltaLatitude, d.longitude + deltaLongitude);
						
						holdLatitude = d.latitude;
						holdLongitude = d.longitude;
						
		        		OverlayItem oItem = new OverlayItem(title, snippet, p);
		        		oItem.setMarker(iconDrawable);
		        		mOSMItemOverlay.addItem(oItem);
		        		
		            	MapTimeLineIconInfo iconInfo = new MapTimeLineIconInfo();
		            	iconInfo.marker = null;
		            	iconInfo.item = d;
		            	iconInfo.oItem = oItem;
		            	mMapTimeLineIcons.add(iconInfo);
					}
				}
			}
		} else {
			if(listTLData != null){
				mapClearTimeLineIcons();
				Bitmap iconImage = null;
				for(TimeLineItem d : listTLData){
					iconImage = null;
					String title = null;
					switch(d.koudou){
					case -1:
						switch(d.recodeType){
						case 1:// メモ
							iconImage = BitmapFactory.decodeResource(getResources(), R.drawable.tl_map_ann_text);
							title = d.textMain;
							break;
						case 2:// フォト
							iconImage = BitmapFactory.decodeResource(getResources(), R.drawable.tl_map_ann_photo);
							break;
						case 3:// AR
							iconImage = BitmapFactory.decodeResource(getResources(), R.drawable.tl_map_ann_ar);
							break;
						case 4:// 天候
							switch(d.wetherNum){
							case 1:
								iconImage = BitmapFactory.decodeResource(getResources(), R.drawable.tl_map_ann_sunny);
								break;
							case 2:
								iconImage = BitmapFactory.decodeResource(getResources(), R.drawable.tl_map_ann_overcast);
								break;
							case 3:
								iconImage = BitmapFactory.decodeResource(getResources(), R.drawable.tl_map_ann_rain);
								break;
							case 4:
								iconImage = BitmapFactory.decodeResource(getResources(), R.drawable.tl_map_ann_snow);
								break;
							case 5:
								iconImage = BitmapFactory.decodeResource(getResources(), R.drawable.tl_map_ann_thunder);
								break;
							case 6:
								iconImage = BitmapFactory.decodeResource(getResources(), R.drawable.tl_map_ann_fog);
								break;
							}
							break;
						case 5:// スポット
							iconImage = BitmapFactory.decodeResource(getResources(), R.drawable.tl_map_ann_spot);
							if(d.textMain.length() == 0)
								title = d.name;
							else
								title = d.textMain;
							break;
						}
						
						break;
					case 0:
						// 滞在
						if(d.latitude != 0.0d && d.longitude != 0.0d){
							iconImage = BitmapFactory.decodeResource(getResources(), R.drawable.tl_map_ann_stay);
							if(d.textMain.length() == 0)
								title = d.name;
							else
								title = d.textMain;
						}
						break;
					case 4:
						iconImage = BitmapFactory.decodeResource(getResources(), R.drawable.tl_map_ann_start);
						break;
					case 3:
						iconImage = BitmapFactory.decodeResource(getResources(), R.drawable.tl_map_ann_goal);
						break;
					}
					// The Google branch draws the same icons with the same offsets, as decoded
					// bitmaps on markers.
					if(iconImage != null){
			    		BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(iconImage);
			    		
			    		MarkerOptions opt = new MarkerOptions();
						if(Math.abs(holdLatitude - d.latitude) < maxDelta
							|| Math.abs(holdLongitude - d.longitude) < maxDelta){
							deltaLatitude += 0.0001;
							deltaLongitude += 0.0001;
						} else {
							deltaLatitude = 0.0;
							deltaLongitude = 0.0;
						}
						opt.position(new LatLng(d.latitude + deltaLatitude, d.longitude + deltaLongitude));
						
						holdLatitude = d.latitude;
						holdLongitude = d.longitude;
			    		opt.icon(markerIcon);
			    		// Only memo, spot and stay markers get a title; mapOnMarkerClickEvent uses
			    		// a missing title to pick out photo, AR, weather, start and goal icons.
			    		if(title != null) opt.title(title);
		        		Marker m = mMap.addMarker(opt);
		        		
		            	MapTimeLineIconInfo iconInfo = new MapTimeLineIconInfo();
		            	iconInfo.marker = m;
		            	iconInfo.item = d;
		            	mMapTimeLineIcons.add(iconInfo);
					}
				}
			}
		}
	}
    
    /**
     * Opens the history screen for the shown date; the date picked there comes back through
     * INTENT_REQUEST_CODE_EMOTIONAL_SETTINGS.
     */
    public void onClickEventNextButton(View v){
    	AppLogger.getInstance(this).log(
				getFunctionID(), 
				getScreenID(), 
				150, 
				1, 
				getDataType(),
				getScreenID(),
				null, 
				null);
		Intent intent = new Intent(this, ActivityTimeLineHistory.class);
		intent.putExtra("extraEmotionalExperienceDate", mTargetDate);
		intent.putExtra("TimelineHistoryFormTileline", false);
		startActivityForResult(intent, INTENT_REQUEST_CODE_EMOTIONAL_SETTINGS);
    }
    
    public void onClickMenuButton(View v){
        if(mIsMenuShowing == true){
        	hideMenu();
        }else{
        	showMenu(v);
        }
    }

	private void hideMenu(){
		mChooser.hide();
		mIsMenuShowing = false;
	}
	
	/**
	 * A fresh listener is set each time before showing: item 0 opens history, item 1 shares a map
	 * snapshot, and the menu closes after any item.
	 */
	private void showMenu(View anchor){
	    mChooser.setListener(new PopupChooser.PopupChooserListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				switch (position) {
				case 0:
					onClickEventNextButton(v);
					break;

				case 1:
					// The share item takes a snapshot of mMap, or of the OSM map view when the
					// Google map is not used. The date bar is drawn above the snapshot in a new
					// bitmap that is taller by the bar's height.
					GoogleMap.SnapshotReadyCallback snapshotReady = new GoogleMap.SnapshotReadyCallback() {

						private Bitmap mapBitmap;
						
						@Override
						public void onSnapshotReady(Bitmap bmp) {
							mapBitmap = bmp;
							View view = findViewById(R.id.TimeLineDateText);
							// E.g. a 1080x1500 snapshot under a 120 px date bar gives 1080x1620;
							// the map is drawn shifted down by the bar height, and the bar then
							// draws itself at the top.
							Bitmap b = Bitmap.createBitmap(mapBitmap.getWidth(), mapBitmap.getHeight() + view.getHeight(), Bitmap.Config.ARGB_8888);
							Canvas c = new Canvas(b);
							c.drawBitmap(mapBitmap, null, new Rect(0, view.getHeight(), mapBitmap.getWidth(), mapBitmap.getHeight() + view.getHeight()), null);
							view.draw(c);
							try {
								// saveBitmap returns a MediaStore image id, from which the content
								// URI for the share intent is built; on IOException the stack
								// trace is printed and nothing is shared.
								long id = FileUtil.saveBitmap(mContext, b, null);
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.setType("image/png");
								intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
					            intent.putExtra(Intent.EXTRA_STREAM, uri);
					    		// ハッシュタグ取得
					    		String tag = getResources().getString(R.string.sns_default_hashtag);
					    		// An empty hashtag resource adds no text; otherwise "a,b" becomes
					    		// "#a #b".
					    		if (tag.length() != 0) {
					    			// カンマ区切りのタグを「#」付きの空白区切りにする
				        		    tag = "#" + tag.replace(",", " #");
					    			intent.putExtra(Intent.EXTRA_TEXT, tag);
					    		}
					            startActivity(intent);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					};
					// Without a Google map, the map container view is drawn into a bitmap and
					// passed to the same callback synchronously.
					if (mMap != null) {
						mMap.snapshot(snapshotReady);
					} else {
						View map = findViewById(R.id.TimeLineContentMap);
						Bitmap bmp = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
						map.draw(new Canvas(bmp));
						snapshotReady.onSnapshotReady(bmp);
					}
				}
				hideMenu();
			}});
		
		mChooser.setup(getResources().getStringArray(R.array.time_line_menu_map_items), 
				new int[]{1, 2},
				1);
		mChooser.setShowCheck(false);
		mChooser.show(this, anchor);
		mIsMenuShowing = true;
	}
	
	/**
	 * Logs the action and opens the info page URL from resources in the web viewer, passing fixed
	 * function, screen and data type values, with the navigation-button and operation-log extras
	 * set to false.
	 */
	public void onClickEventInfoButton(View v){
    	AppLogger.getInstance(this).log(
				getFunctionID(), 
				getScreenID(), 
				35, 
				1, 
				getDataType(),
				getScreenID(),
				null, 
				null);
		Intent intent = new Intent(this, WebViewerActivity.class);
		final String url = getResources().getString(R.string.emotional_view_info_page);
		intent.setData(Uri.parse(url));
		intent.putExtra("extraFunctionID", 4);
		intent.putExtra("extraScreenID", 18);
		intent.putExtra("extraDataType", 2);
		intent.putExtra("extraIsBrowserNavigationButton", false);
		intent.putExtra("extraIsLogBrowserOperation", false);
		startActivity(intent);
    }
	
	/**
	 * Opens the gallery at the coordinates of the photo at photoIndex in mMapPhotoIcons; the date
	 * filter is passed only under picture setting 1, matching GetMediaImageData.
	 */
	protected void startContentsGallery(int photoIndex){
    	Intent intent = new Intent(this, ContentsGalleryRotationActivity.class);
    	intent.putExtra("extraContentsGalleryType", 2);
    	intent.putExtra("extraContentsGalleryLatitude", mMapPhotoIcons.get(photoIndex).mediaLatitude);
    	intent.putExtra("extraContentsGalleryLongitude", mMapPhotoIcons.get(photoIndex).mediaLongitude);
    	if(AppSettingUtil.getShowPictureEmotionalExperience(this) == 1){
    		intent.putExtra("extraContentsGalleryTargetDate", String.format("%1$tY-%1$tm-%1$td", mTargetDate));
    	}
    	startActivity(intent);
    }
    
	/**
	 * Fixed identifiers reported with each AppLogger.log call in this class.
	 */
	@Override
	public int getFunctionID() {
		return 4;
	}
	
	@Override
	public int getScreenID() {
		return 64;
	}

	@Override
	public int getDataType() {
		return 2;
	}
	
	@Override
	public int getActionIDForBackButtonPressed() {
		return 149;
	}

}
