/*
 * Base map activity that can draw points of interest on a Google map, an osmdroid map or a custom
 * bitmap map, picked by mIsUsingOSM and isCustomMapMode(). mapSearchAroundData starts one
 * background search: a local SQLite query, or a remote source chosen by the mGurunaviFlg,
 * mFreeWiFiPassportFlg and mSeasonsInfoFlg flags. Results can be chained through mTmpDataList so
 * that several sources merge, and each search ends in mapShowAroundIcons, which builds icons on a
 * one-thread pool and hands them to the UI thread through mHandler. A shared generation counter
 * drops searches that a newer one has replaced. In head-up mode, sensor readings rotate and tilt
 * the Google camera, and a mode flag plus deferred camera moves keep those animations in step with
 * user scrolls.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.StampRally;
import jp.co.norvemex.j2g.omotenashiIoT.osm.OSMFragment;
import jp.co.norvemex.j2g.omotenashiIoT.osm.OSMItemOverlay;
import jp.co.norvemex.j2g.omotenashiIoT.osm.OSMMapView;
import jp.co.norvemex.j2g.omotenashiIoT.osm.OSMSimpleLocationOverlay;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ContentsMapData;
import jp.co.norvemex.j2g.omotenashiIoT.util.kochizu.CustomMapView;
import jp.co.norvemex.j2g.omotenashiIoT.util.kochizu.MappingDBUtils;

import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Subclasses supply the layout and the map instances: mMap, or mOSMFragment and mOSMMapView. They
 * then call setUpMap or setupOSM and override the empty hook methods such as mapOnMarkerClickEvent
 * or osmOnItemSingleTapUp.
 */
@SuppressLint("Registered")
public class MapBaseActivity extends BaseActivity {

	/**
	 * Selector values for where the map is first shown; the methods in this class never branch on
	 * them.
	 */
	protected static final int DISP_LOCATION_DEFAULT = 0;
	protected static final int DISP_LOCATION_ALL_AREA = 1;

	/**
	 * Pixel density taken from the display metrics in setupView; icon bitmaps are multiplied by
	 * it, so a 24 px icon on a density 2.0 screen is drawn at 48 px.
	 */
	protected float mMapMarckerScale;

	/**
	 * Tilt and bearing for north-up cameras (flat, facing north), and the 30 degree tilt used
	 * while the compass rotates the map in head-up mode.
	 */
	static final float MAP_CAMERA_NORTHUP_TILT = 0.0f;
	static final float MAP_CAMERA_COMPASS_TILT = 30.0f;
	static final float MAP_CAMERA_NORTHUP_BEARNING = 0.0f;

	/**
	 * Values of mMapDrawingState. MySensorEventListener starts a new rotation only while the state
	 * is IDLE, and mapOnCameraChangeEvent returns it to IDLE.
	 */
	protected static final int MAP_DRAWING_IDLE = 0;
	protected static final int MAP_DRAWING_SENSOR = 1;
	protected static final int MAP_DRAWING_AREA = 2;
	protected static final int MAP_DRAWING_HEADUP_INIT = 3;
	protected static final int MAP_DRAWING_LOCATION_EVENT = 4;

	/**
	 * moveCamera takes these values: 0 jumps the camera, and any other value animates it.
	 */
	protected final int MOVE_CAMERA_TYPE_MOVECAMERA = 0;
	protected final int MOVE_CAMERA_TYPE_ANIMATECAMERA = 1;

	/**
	 * Values of mMapMode. HEADUP follows the compass, and HEADUP_SENSOR_OFF is set when a user
	 * scroll interrupts the switch back to north-up.
	 */
	protected final int MAP_MODE_NORTHUP = 0;
	protected final int MAP_MODE_HEADUP = 1;
	protected final int MAP_MODE_HEADUP_SENSOR_OFF = 2;

	protected GoogleMap mMap;
	protected boolean mSpotDispMode = false;
	/**
	 * Location source given to the Google map in onResume and onResumeMapChange;
	 * initiateOrientation attaches a listener to it, so head-up mode needs it to be non-null.
	 */
	protected MapLocationSource myMapLocationSource;
	protected int mMapDrawingState;
	protected int mMapMode;
	protected int mMeNeedMoveType;
	/**
	 * Bounds and move type kept by moveCamera when the map cannot move yet; mapOnCameraChangeEvent
	 * replays them on the next camera change and then clears them.
	 */
	protected LatLngBounds mMeNeedMoveLatLngBounds;
	/**
	 * Camera target recorded at the end of each settled camera change; head-up mode compares it
	 * with mDeviceLatLng to decide whether to re-centre.
	 */
	protected LatLng mMapCenterLatLng;
	protected LatLng mDeviceLatLng;
	protected SupportMapFragment mMapFragment;
	protected Fragment mCurFragment = null;
	protected Fragment mCustomMapFragment = null;
	protected CustomMapView mCustomMapView = null;
	/**
	 * Pool created on first use in mapShowAroundIcons with NUMBER_OF_CORES threads, which is 1, so
	 * icon building tasks run one at a time.
	 */
	protected ThreadPoolExecutor mThreadPool = null;
	private static int NUMBER_OF_CORES = 1;
	private final static int KEEP_ALIVE_TIME = 10;
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
	/**
	 * Delay in milliseconds inserted between the steps of the opening camera animation.
	 */
	private static int ANIMATE_MOVE_DURATION = 500;// animateMap時の間隔

	protected boolean mKeptMyLocationEnabled = false;

	protected boolean mIsUsingOSM = false;
	protected OSMFragment mOSMFragment = null;
	protected OSMMapView mOSMMapView = null;
	protected OSMItemOverlay<OverlayItem> mOSMItemOverlay = null;
	protected boolean mNeedUpdateSpotOnOSM = false;
	protected OSMSimpleLocationOverlay mMyLocationOverlay = null;
	/**
	 * Handler that drives the polling loop for the OSM position marker;
	 * stopOSMCurrentLocationUpdate sets it back to null, which also stops further posts.
	 */
	protected Handler mOSMCurrentLocationUpdateHandler = null;
	/**
	 * Last fix shown on the OSM marker; the next poll measures its distance from this fix to
	 * choose the next interval.
	 */
	private Location mOSMCurrentMyLocation = null;
	protected long OSM_CURRENT_LOCATION_UPDATE_INTERVAL_SHORT = 1000;	// [ms]
	protected long OSM_CURRENT_LOCATION_UPDATE_INTERVAL_LONG = 10000;	// [ms]
	/**
	 * Speed threshold for polling. The speed is worked out as 1000 × metres / delay in ms, so 25 m
	 * moved in a 1000 ms interval gives 25 m/s, which is above 20 and keeps polling at the short
	 * interval.
	 */
	protected float OSM_INTERVAL_THRESHOLD_SPEED = 20.0f;	// [m/s] ([m]/[ms]*1000)
	protected boolean mOSMEnableFocusItemsOnTap = false;

	/**
	 * Icons currently on the map in every mode; mapClearSpotIcons removes each one from its map
	 * and then empties this list.
	 */
	protected List<MapIconInfo> mMapAroundIconsList = new ArrayList<MapIconInfo>();
	protected List<Circle> mMapGeofence = new ArrayList<Circle>();

	/**
	 * One displayed point of interest, holding whichever handle its map mode uses: a Google
	 * Marker, an osmdroid OverlayItem, or a custom-map position and bitmap, together with the data
	 * copied from its ContentsMapData.
	 */
	public class MapIconInfo {
		public LatLng latLng = null;
		public String title = null;
		public String detail = null;
		public Bitmap icon = null;
		public PointF customMapPos = null;
		public Rect drawnRect = new Rect();
		public Circle circle;
		public OverlayItem item = null;
		public int index;
		public String photo1;
		public int searchableType;
		public String searchableId;
		public String itemId;
		public String tagId;
		public String searchText;

		// GoogleMap
		public Marker marker;
		/**
		 * Creates a probe that holds only a marker, for the contains() lookup in isExistsIconList.
		 */
		public MapIconInfo(Marker m) {
			marker = m;
		}

		// OSM
		public MapIconInfo(int index, OverlayItem item) {
			this.marker = null;
			this.index = index;
			this.item = item;
		}

		public MapIconInfo() {
		}

		/**
		 * Two entries are equal when their markers are equal, or, if this entry has no marker,
		 * when their overlay items are equal. An entry with neither handle never equals anything.
		 * List.contains relies on this in isExistsIconList.
		 */
		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (marker != null) {
				MapIconInfo otherMarker = (MapIconInfo) o;
				result = this.marker.equals(otherMarker.marker);
			} else if (item != null) {
				MapIconInfo otherItem  = (MapIconInfo) o;
				result = this.item.equals(otherItem.item);
			}
			return result;
		}
	}

	protected AppEnvironment mEnv;
	protected Button mButtonMapModeChange;
	/**
	 * Stays true from setUpMap until the first camera change. While it is set, mapModeChange shows
	 * the mode button as disabled.
	 */
	boolean mIsMapInitializing = true;
	/**
	 * Whether the last location counted as in the area. mapModeChange(int) reuses it, and when it
	 * is false the north-up button is disabled.
	 */
	boolean mIsInAreaFlag;
	protected boolean isMapShowAroundSpotIcon;
	/**
	 * Set when the user asks for north-up from head-up. While it is set, the next camera change is
	 * treated as a user scroll by mapUserScrollOnHeadup.
	 */
	protected boolean mIsMapChangingNorthup = false;
	/**
	 * Set when the north-up animation is cancelled, so that the next settled camera change starts
	 * it again.
	 */
	boolean mIsNorthupCancel = false;
	protected Boolean mMapCameraMoveing = false;
	/**
	 * Set by callers before a text search. The result handler in mapShowAroundIcons clears it
	 * after it has fitted the camera to the results once.
	 */
	boolean mSearchMode = false;
	boolean mSeasonsInfoFlg = false;
	boolean mGurunaviFlg = false;
	String mSearchText = "";
	String mGurunaviGenreCode = null;
	boolean mFreeWiFiPassportFlg = false;
	String mFreeWiFiGenreCode = null;
	/**
	 * Handler created in setupView on the calling thread's looper; background icon work posts its
	 * map changes through it.
	 */
	protected Handler mHandler;
	protected ArrayList<GurunaviGetUtil.GurunaviCategoryData> mGurunaviSubCategoryList;

	/**
	 * Results parsed by the most recent network searches, exposed through getJSONMap and
	 * getWiFiMap. Each search replaces its map with a new one before it connects.
	 */
	Map<String, JSONObject> mJSONMap;
	Map<String, JSONObject> mWiFiMap;
	String mSeasonsInfoSubCategoryItemID = null;

	/**
	 * Cache of Google marker descriptors keyed by icon file name, so that each file is decoded
	 * only once.
	 */
	private HashMap<String, BitmapDescriptor> mMarkerIconMap;
    /**
     * Work queue of mThreadPool; it is cleared before each new icon task, so tasks still waiting
     * are dropped and only the newest runs after the current one.
     */
    private BlockingQueue<Runnable> mPoolQueue;

	/**
	 * Generation counter for area searches. Each MapSearchAroundData increments it and keeps its
	 * own value, and a task whose value no longer matches stops reading rows and discards its
	 * result.
	 */
	private long searchAroundDataThreadNum;
    /**
     * Cache of decoded icon bitmaps keyed by file name, used by OSM and custom-map icons; it is
     * created only when OSM is in use.
     */
    private HashMap<String, Bitmap> mMarkerIconBitmaps = null;
    protected boolean mAnimateMoveMapFlg = false;
    /**
     * Bounds used by the opening animation; initialMapTransitionAnimated runs only when all four
     * are non-zero.
     */
    protected double mMaxlatitude = 0.0;
	protected double mMinlatitude = 0.0;
	protected double mMaxlongitude = 0.0;
	protected double mMinlongitude = 0.0;
	boolean mShouldMergeGurunaviSearch = false;
	/**
	 * Holds the local results while the chained network searches run, so that the last search in
	 * the chain can merge them in before display.
	 */
	protected List<ContentsMapData> mTmpDataList = null;
	boolean mSearchForGurunaviMerge = false;
	boolean mShouldMergeSeasonsInfoSearch = false;

	@Override
	protected void onResume() {
		super.onResume();

		// Restarts the generation count, so searches begun after resuming are numbered again from
		// 1.
		searchAroundDataThreadNum = 0;

		if(mMap != null){
			// Reattaches the location source that onPause removed, and restarts compass tracking
			// if the map was left in head-up mode.
			mMap.setLocationSource(myMapLocationSource);

			if(mMapMode == MAP_MODE_HEADUP){
				initiateOrientation();
			}
		}

		if (mIsUsingOSM) {
			startOSMCurrentLocationUpdate();
		}
	}

	@Override
	protected void onPause() {
        super.onPause();

        if(mMap != null){
            // Detaches the location source and stops the OSM polling loop and the compass sensors,
            // so that nothing updates the map while it is hidden.
            mMap.setLocationSource(null);
        }

        if (mIsUsingOSM){
        	stopOSMCurrentLocationUpdate();
        }
        cancelOrientationSearches();
    }

	@Override
	protected void setupView() {
		// Created first because later setup and the background tasks post to this handler.
		mHandler = new Handler();
		searchAroundDataThreadNum = 0;

		mEnv = new AppEnvironment(this);

		// Read before super.setupView(), so the scale is ready for any icon built during the base
		// setup.
		mMapMarckerScale = getResources().getDisplayMetrics().density;

		super.setupView();
	}

	protected void setupUIElements() {
		return;
    }

    /**
     * Configures mMap for this screen and routes every map event to an overridable hook. mMap must
     * already be assigned. It ends by setting mIsMapInitializing and moving to the default place,
     * and the first camera change that follows completes initialisation.
     */
    protected void setUpMap() {

        // Kept for initiateOrientation, which registers the compass sensors with this manager.
        sensorManager =
                (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setScrollGesturesEnabled(true);
        mMap.getUiSettings().setTiltGesturesEnabled(true);
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        // The built-in my-location button and toolbar are turned off; the mode button found below
        // handles recentring and mode switching instead.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setMyLocationEnabled(false);
        mMap.setIndoorEnabled(false);
        mMap.setBuildingsEnabled(true);

        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
            	mapOnCameraChangeEvent(position);
            }
        });
        mapClickEvent(true);

        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker marker) {
				return mapInfoWindowGetInfoWindowEvent(marker);
			}

			@Override
			public View getInfoContents(Marker marker) {
				return mapInfoWindowGetInfoContentsEvent(marker);
			}
		});

        mButtonMapModeChange = (Button) findViewById(R.id.btn_map_mapchange);
        if (mButtonMapModeChange != null) {
	        mButtonMapModeChange.setVisibility(View.VISIBLE);
	        mButtonMapModeChange.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	mapOnClickMapModeChange(v);
	            }
	        });
	    }
        // Camera changes before this point are ignored for initialisation; the first one after the
        // default move applies the map mode and may start the opening animation.
        mIsMapInitializing = true;
        moveCameraDefaultLocation();
    }

	/**
	 * OSM counterpart of setUpMap. mOSMFragment must already exist. Scroll and zoom events reach
	 * osmOnScroll and osmOnZoom through a listener with a 200 ms delay, so a burst of gestures
	 * gives one callback. Unlike the Google path, it ends initialisation at once and starts
	 * position polling here.
	 */
	protected void setupOSM() {

		sensorManager =( SensorManager ) getSystemService( Context.SENSOR_SERVICE );

		mOSMFragment.setMapListener(new DelayedMapListener(new MapListener() {
			@Override
			public boolean onZoom(ZoomEvent event) {
				return osmOnZoom(event);
			}

			@Override
			public boolean onScroll(ScrollEvent event) {
				return osmOnScroll(event);
			}
		}, 200L));

		mButtonMapModeChange = (Button) findViewById(R.id.btn_map_mapchange);
		if (mButtonMapModeChange != null) {
	        mButtonMapModeChange.setVisibility(View.VISIBLE);
	        mButtonMapModeChange.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	mapOnClickMapModeChange(v);
	            }
	        });
	    }

		moveOSMDefaultLocation();

		// OSM has no head-up mode, so spot icons are always allowed here.
		isMapShowAroundSpotIcon = true;

		startOSMCurrentLocationUpdate();

		mIsMapInitializing = false;
	}

	/**
	 * Starts the polling loop only once an OSM map view exists, reusing any existing handler; the
	 * first poll runs after the short interval of 1000 ms.
	 */
	protected void startOSMCurrentLocationUpdate() {
		if (mOSMMapView != null){
			if (mOSMCurrentLocationUpdateHandler == null){
				mOSMCurrentLocationUpdateHandler = new Handler();
			}
			setNextOSMCurrentLocationUpdate(OSM_CURRENT_LOCATION_UPDATE_INTERVAL_SHORT);
		}
	}

	/**
	 * Runs one poll after delayMillis and schedules the next. Every poll reads the current
	 * location, moves the marker, and picks the next delay from the speed since the previous fix:
	 * fast movement keeps 1000 ms, anything else 10000 ms. The loop ends when the marker overlay
	 * is null or the handler has been cleared.
	 */
	private void setNextOSMCurrentLocationUpdate(final long delayMillis) {
		if (mOSMCurrentLocationUpdateHandler != null) {
			mOSMCurrentLocationUpdateHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (MapBaseActivity.this.mMyLocationOverlay != null){
						Location curLoc = LocationUtil.getCurrentLocation(MapBaseActivity.this);

						// With no fix, or no earlier fix to compare with, the next poll uses the
						// long interval.
						long nextDelayMillis = OSM_CURRENT_LOCATION_UPDATE_INTERVAL_LONG;

						if (curLoc != null){
							if (mOSMCurrentMyLocation != null){
								float distance = curLoc.distanceTo(mOSMCurrentMyLocation);
								// Divides by the interval just waited, not by the time between
								// fixes; for example 150 m after a 10000 ms wait gives 15 m/s, so
								// the interval stays long.
								float speed = (1000.0f * distance) / (float) delayMillis;

								if (speed > OSM_INTERVAL_THRESHOLD_SPEED){
									nextDelayMillis = OSM_CURRENT_LOCATION_UPDATE_INTERVAL_SHORT;
								}
							}

							MapBaseActivity.this.mMyLocationOverlay.setLocation(new GeoPoint(
									curLoc.getLatitude(), curLoc.getLongitude()));
							MapBaseActivity.this.mOSMCurrentMyLocation = curLoc;
						}

						MapBaseActivity.this.setNextOSMCurrentLocationUpdate(nextDelayMillis);
					}
				}
			}, delayMillis);
		}
	}


	protected void stopOSMCurrentLocationUpdate() {
		if (mOSMCurrentLocationUpdateHandler != null){
			// Removes every pending poll before dropping the handler; a poll already running sees
			// the null handler and schedules nothing more.
			mOSMCurrentLocationUpdateHandler.removeCallbacksAndMessages(null);
			mOSMCurrentLocationUpdateHandler = null;
		}
	}

	/**
	 * Switches the click, marker and info window listeners on or off as a group; passing false
	 * leaves the map deaf to taps, for example during an animation.
	 */
	public void mapClickEvent(boolean flag){
		if(flag){
	        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

				@Override
				public void onMapClick(LatLng point) {
					mapOnMapClickEvent(point);
				}
			});
	        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

				@Override
				public boolean onMarkerClick(Marker marker) {
					return mapOnMarkerClickEvent(marker);
				}
			});

	        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					mapOnInfoWindowClickEvent(marker);
				}
			});
		}
		else{
	        mMap.setOnMapClickListener(null);
	        mMap.setOnMarkerClickListener(null);
	        mMap.setOnInfoWindowClickListener(null);
		}
	}

	public void mapOnMapClickEvent(LatLng point){

	}

	/**
	 * Called for every Google camera change, and once more at the end of the opening animation.
	 * The first call finishes initialisation. After that, the else branch runs exactly when
	 * mIsMapChangingNorthup is set: mapUserScrollOnHeadup has then already stopped the sensors and
	 * switched to HEADUP_SENSOR_OFF, and only the flags are reset. In every other case the camera
	 * has settled, so a pending deferred move or north-up retry runs and the drawing state goes
	 * back to IDLE.
	 */
	public void mapOnCameraChangeEvent(CameraPosition position){
		if(mIsMapInitializing){
			mIsMapInitializing = false;
			// Applies the stored mode now that the flag is off, so the mode button is enabled
			// instead of showing its disabled look.
			mapModeChange(mMapMode);
			if (AppSettingUtil.isUseContentsMapAnimation(getApplicationContext())) {
				initialMapTransitionAnimated();
			}
		}

		// mapUserScrollOnHeadup is evaluated only when the first test fails, and it has side
		// effects, so the order of these tests matters.
		if (((mMapMode != MAP_MODE_HEADUP) && (!mIsMapChangingNorthup)) || (!mapUserScrollOnHeadup())){
			//Headup->Northup変更中にキャンセルされた場合の処理
			mIsMapChangingNorthup = false;
			if(mIsNorthupCancel){
				moveCameraNorthup();
			}
			else{
				// Replays a move that moveCamera had to defer because the map was not ready; the
				// field is cleared first so the replayed move is not queued again.
				if (mMeNeedMoveLatLngBounds != null) {
					LatLngBounds moveLatLngBounds = mMeNeedMoveLatLngBounds;
					mMeNeedMoveLatLngBounds = null;
					moveCamera(moveLatLngBounds, mMeNeedMoveType);
				}

				mMapCenterLatLng = position.target;
				mMapDrawingState = MAP_DRAWING_IDLE;
				mMapCameraMoveing = false;
			}
		}
		else{
			mIsMapChangingNorthup = false;
			mIsNorthupCancel = false;
		}

	}

	/**
	 * Empty OSM and Google event hooks for subclasses to override. The boolean ones return false,
	 * which tells the map to carry out its default handling.
	 */
	public boolean osmOnScroll(ScrollEvent event){
		return false;
	}

	public boolean osmOnZoom(ZoomEvent event){
		return false;
	}

	public boolean mapOnMarkerClickEvent(Marker marker){
		return false;
	}

	public void mapOnInfoWindowClickEvent(Marker marker){

	}

	public View mapInfoWindowGetInfoWindowEvent(Marker marker){
		return null;
	}

	public View mapInfoWindowGetInfoContentsEvent(Marker marker){
		return null;
	}

	public boolean osmOnItemSingleTapUp(int index, OverlayItem item){
		return false;
	}

	public boolean osmOnFocusedItemDescriptionTapUp(int index, OverlayItem item){
		return false;
	}

	public void osmOnInfoWindowClickEvent(int index, OverlayItem item){

	}

	public View osmInfoWindowGetInfoWindowEvent(int index, OverlayItem item){
		return null;
	}

	public View osmInfoWindowGetInfoContentsEvent(int index, OverlayItem item){
		return null;
	}

	/**
	 * On OSM the button only recentres on the current fix. On Google maps it toggles between
	 * head-up and north-up.
	 */
	public void mapOnClickMapModeChange(View v){
		outputAppLogOnClickMapModeChange();
		if (mIsUsingOSM) {
			if (mOSMMapView != null) {
				Location curLocation = LocationUtil.getCurrentLocation(this);
				if (curLocation != null) {
					mOSMMapView.getController().animateTo(new GeoPoint(curLocation.getLatitude(),
							curLocation.getLongitude()));
				}
			}
		} else {
			if (mMapMode == MAP_MODE_HEADUP) {
				mapChangeMapModeToNorthUP(v);
			} else {
				mapChangeMapModeToHeadUP(v);
			}
		}
	}

	protected void outputAppLogOnClickMapModeChange(){
	}

	/**
	 * Switches to compass tracking. Spot icons are cleared unless the always-display setting is
	 * on. The device position starts at the map centre and is replaced by the current fix when one
	 * exists. The sensors are then started.
	 */
	protected void mapChangeMapModeToHeadUP(View v){
		if(!getResources().getBoolean(R.bool.app_function_vicinity_search_icon_display_allway)){
			mapClearSpotIcons();
		}
		mapModeChange(MAP_MODE_HEADUP);
		mDeviceLatLng = mMapCenterLatLng;

		Location myLocation = LocationUtil.getCurrentLocation(this);
		if(myLocation != null){
			LatLng myLocationLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
			mDeviceLatLng = myLocationLatLng;
		}
		initiateOrientation();
	}

	/**
	 * The flag is raised before the mode switch, so the camera changes caused by the north-up
	 * animation are seen as a change in progress.
	 */
	protected void mapChangeMapModeToNorthUP(View v){
		mIsMapChangingNorthup = true;
		mapForceModeChangeNorthup();
	}

	/**
	 * Returns true only while a north-up switch is in progress; in that case it also stops the
	 * sensors and the camera animation and moves to HEADUP_SENSOR_OFF, so the compass cannot pull
	 * the camera back.
	 */
	protected boolean mapUserScrollOnHeadup(){
		boolean isRet = false;

		if(mIsMapChangingNorthup){
			cancelOrientationSearches();
			mMap.stopAnimation();
			mMapDrawingState = MAP_DRAWING_IDLE;
			mapModeChange(MAP_MODE_HEADUP_SENSOR_OFF);
			isRet = true;
		}
		return isRet;
	}

	public void onClickEventUserLocation(View view){
		return ;
	}

	/**
	 * Resets the map after resuming. isInArea is true when the provider of the location returned
	 * equals the current_location string resource. Pattern 1 (user search) always enables the
	 * my-location layer; any other pattern enables it only when isInArea is true. Both paths end
	 * centred on that location at the default zoom, and the Google path also resets to north-up.
	 */
	public void onResumeMapChange(int pattern){
		if (mIsUsingOSM) {
			Location myLocation = LocationUtil.getMyLocation(this);
			GeoPoint myLocationPoint = new GeoPoint(myLocation.getLatitude(), myLocation.getLongitude());
			boolean isInArea =  myLocation.getProvider().equals(getResources()
					.getString(R.string.current_location));
			switch(pattern) {
				case 1: // ユーザー検索する場合
					mKeptMyLocationEnabled = true;
					break;
				default:
					if (isInArea) {
						mKeptMyLocationEnabled = true;
					} else {
						mKeptMyLocationEnabled = false;
					}
					break;
			}
			mIsInAreaFlag = isInArea;
			moveOSMDefaultZoomLevel(myLocationPoint);

		} else if(mMap != null){

			final LatLng myLocationLatLng;
			Location myLocation = LocationUtil.getMyLocation(this);

			myLocationLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
			boolean isInArea =  myLocation.getProvider().equals(getResources().getString(R.string.current_location));

			switch(pattern){
			case 1://ユーザー検索する場合
				// A new location source is created here, so a later initiateOrientation attaches
				// its listener to this instance.
				myMapLocationSource = new MapLocationSource(this);
				mMap.setLocationSource(myMapLocationSource);
				mMap.setMyLocationEnabled(true);
				mKeptMyLocationEnabled = true;
				break;
			default:
				if(isInArea){
		        	myMapLocationSource = new MapLocationSource(this);
					mMap.setLocationSource(myMapLocationSource);
		        	mMap.setMyLocationEnabled(true);
		        	mKeptMyLocationEnabled = true;
				}
				else{
		        	myMapLocationSource = null;
					mMap.setLocationSource(myMapLocationSource);
		        	mMap.setMyLocationEnabled(false);
		        	mKeptMyLocationEnabled = false;
				}
				break;
			}

			mapModeChange(MAP_MODE_NORTHUP, isInArea);
			moveCameraDefaultZoomLevel(myLocationLatLng);
        }
    }

    /**
     * Variant that resets to north-up and fits the given bounds without animation, using
     * moveCamera's deferral if the map is not laid out yet.
     */
    public void onResumeMapChange(LatLngBounds latLngBounds){

        if(mMap != null){

			Location myLocation = LocationUtil.getMyLocation(this);

			boolean isInArea =  myLocation.getProvider().equals(getResources().getString(R.string.current_location));

			mapModeChange(MAP_MODE_NORTHUP, isInArea);
			moveCamera(latLngBounds, 0);
        }
    }

    /**
     * Zoom comes from a string resource parsed as a float; tilt and bearing are reset, so this
     * always leaves the camera north-up.
     */
    public void moveCameraDefaultZoomLevel(LatLng latlng){
    	String strMapZoomLv = getResources().getString(R.string.map_default_zoom_level);
    	float mapZoomLv = Float.parseFloat(strMapZoomLv);
		mMapCameraMoveing = true;
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                latlng, mapZoomLv, MAP_CAMERA_NORTHUP_TILT, MAP_CAMERA_NORTHUP_BEARNING)));
        mMapCameraMoveing = true;
    }

    /**
     * Before the OSM view exists, the point and zoom are handed to the fragment to apply when it
     * creates the view.
     */
    public void moveOSMDefaultZoomLevel(GeoPoint point) {
    	String strMapZoomLv = getResources().getString(R.string.osm_default_zoom_level);
    	int mapZoomLv = Integer.parseInt(strMapZoomLv);
    	if (mOSMMapView != null) {
    		IMapController mapController = mOSMMapView.getController();
    		mapController.setZoom(mapZoomLv);
    		mapController.setCenter(point);
    	} else {
    		mOSMFragment.setInitialPointAndZoom(point, mapZoomLv);
    	}
    }

	/**
	 * Default centre read from latitude and longitude string resources.
	 */
	public void moveCameraDefaultLocation() {
		String strMapLatitude = getResources().getString(R.string.map_area_airport_latitude);
	    String strMapLongitude = getResources().getString(R.string.map_area_airport_longitude);
	    double mapLatitude = Double.parseDouble(strMapLatitude);
	    double mapLongitude = Double.parseDouble(strMapLongitude);
	    moveCameraDefaultZoomLevel(new LatLng(mapLatitude, mapLongitude));
	}

	/**
	 * Opening animation. When the flag is set and all four bound values are non-zero, it fits
	 * those bounds with 50 px padding and disables gestures. After 500 ms the steps run in turn:
	 * zoom1, zoom2 and zoom3, each 500 ms after the previous one finishes. A cancel at any step
	 * gives control back to the user.
	 */
	public void initialMapTransitionAnimated(){

        if(mAnimateMoveMapFlg && mMaxlatitude != 0.0 && mMaxlongitude != 0.0 && mMinlatitude != 0.0 && mMinlongitude != 0.0){
        	setMapControlEnable(false);
    		LatLngBounds.Builder builder = new LatLngBounds.Builder();
    		builder.include(new LatLng(mMaxlatitude,mMaxlongitude));
    		builder.include(new LatLng(mMinlatitude,mMinlongitude));
    		LatLngBounds bounds = builder.build();
    		int padding = 50;
    		CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
    		mMap.moveCamera(cu);


    		// 処理がDelayするのを考慮しラグを設ける
    		new Handler(Looper.getMainLooper()).postDelayed( new Runnable() {
    		    @Override
    		    public void run() {
    		    	initialMapTransitionAnimatedZoom1();
    		    }
    		}, ANIMATE_MOVE_DURATION);

        }else{
        	mAnimateMoveMapFlg = false;
        }
	}

	/**
	 * Step 1 glides to the user's location at the zoom the bounds fit produced, over 2 seconds.
	 */
	private void initialMapTransitionAnimatedZoom1(){
    	float nowZoom = mMap.getCameraPosition().zoom;
		mMapCameraMoveing = true;
		CameraUpdate cu = getInitialMapTransitionAnimatedZoomCamera(nowZoom);
		mMap.animateCamera(cu, 2000, new GoogleMap.CancelableCallback() {
			@Override
			public void onFinish() {
				// 処理がDelayするのを考慮しラグを設ける
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						initialMapTransitionAnimatedZoom2();
					}
				}, ANIMATE_MOVE_DURATION);
			}
			@Override
			public void onCancel() {
				mMapCameraMoveing = false;
				setMapControlEnable(true);
				mAnimateMoveMapFlg = false;
			}
		});
		mMapCameraMoveing = true;
	}

	/**
	 * Step 2 zooms to log2(10), about 3.32 levels, below the default zoom, which is a tenfold
	 * scale difference because each level doubles the scale. For example, a default of 16 gives
	 * about 12.68. The step is skipped straight to step 3 when the camera is already zoomed in
	 * further than that.
	 */
	private void initialMapTransitionAnimatedZoom2() {
		final double RADIX = 2;
    	float nowZoom = mMap.getCameraPosition().zoom;
    	double nextZoomDiffFromInitZoom = Math.log(10) / Math.log(RADIX);
    	float initZoom = Float.valueOf(getResources().getString(R.string.map_default_zoom_level));
    	float nextZoom = initZoom - Float.valueOf(String.valueOf(nextZoomDiffFromInitZoom));
    	if(nextZoom > nowZoom){
    		mMapCameraMoveing = true;
    		CameraUpdate cu = getInitialMapTransitionAnimatedZoomCamera(nextZoom);
    		mMap.animateCamera(cu, 2000, new GoogleMap.CancelableCallback() {
    			@Override
    			public void onFinish() {
    				// 処理がDelayするのを考慮しラグを設ける
    				new Handler(Looper.getMainLooper()).postDelayed( new Runnable() {
    					@Override
    				    public void run() {
    				    	initialMapTransitionAnimatedZoom3();
    				    }
    				}, ANIMATE_MOVE_DURATION);
    			}
    			@Override
    			public void onCancel() {
    				mMapCameraMoveing = false;
    				setMapControlEnable(true);
    				mAnimateMoveMapFlg = false;
    			}
    		});
    		mMapCameraMoveing = true;
    	}else{
    		// 処理がDelayするのを考慮しラグを設ける
    		new Handler(Looper.getMainLooper()).postDelayed( new Runnable() {
    		    @Override
    		    public void run() {
    		    	initialMapTransitionAnimatedZoom3();
    		    }
    		}, ANIMATE_MOVE_DURATION);
    	}
    }

	/**
	 * Last step: zooms to the default level over 3 seconds, then re-enables gestures and calls
	 * mapOnCameraChangeEvent by hand, so the settled-camera bookkeeping runs for the final
	 * position.
	 */
	private void initialMapTransitionAnimatedZoom3(){
		mMapCameraMoveing = true;
		CameraUpdate cu = getInitialMapTransitionAnimatedZoomCamera(Float.valueOf(getResources().getString(R.string.map_default_zoom_level)));
		mMap.animateCamera(cu, 3000, new GoogleMap.CancelableCallback() {
			@Override
			public void onFinish() {
				// 処理がDelayするのを考慮しラグを設ける
				new Handler(Looper.getMainLooper()).postDelayed( new Runnable() {
					@Override
				    public void run() {
						mMapCameraMoveing = false;
						setMapControlEnable(true);
						mAnimateMoveMapFlg = false;
						mapOnCameraChangeEvent(mMap.getCameraPosition());
				    }
				}, ANIMATE_MOVE_DURATION);
			}
			@Override
			public void onCancel() {
				mMapCameraMoveing = false;
				setMapControlEnable(true);
				mAnimateMoveMapFlg = false;
			}
		});
	}

	/**
	 * Every step is centred on LocationUtil.getMyLocation with north-up tilt and bearing, so only
	 * the zoom differs between steps.
	 */
	private CameraUpdate getInitialMapTransitionAnimatedZoomCamera(float zoom){
		final LatLng myLocationLatLng;
		Location myLocation = LocationUtil.getMyLocation(this);
		myLocationLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
		CameraUpdate cu = CameraUpdateFactory.newCameraPosition(new CameraPosition(
                myLocationLatLng, zoom, MAP_CAMERA_NORTHUP_TILT, MAP_CAMERA_NORTHUP_BEARNING));
		return cu;
    }

	/**
	 * Stores the starting location as the baseline for the polling speed check, then centres on
	 * the default place.
	 */
	public void moveOSMDefaultLocation() {
		Location myLoc = LocationUtil.getMyLocation(this);
		mOSMCurrentMyLocation = myLoc;

		String strMapLatitude = getResources().getString(R.string.map_area_airport_latitude);
	    String strMapLongitude = getResources().getString(R.string.map_area_airport_longitude);
	    double mapLatitude = Double.parseDouble(strMapLatitude);
	    double mapLongitude = Double.parseDouble(strMapLongitude);
	    moveOSMDefaultZoomLevel(new GeoPoint(mapLatitude, mapLongitude));
	}

	/**
	 * Builds the nearest-first spot query. Each point's angular closeness to the centre is the dot
	 * product of their unit vectors: sinLat·sinLat0 + cosLat·cosLat0·(cosLng·cosLng0 +
	 * sinLng·sinLng0), which equals the cosine of the angular distance. Sorting it DESC therefore
	 * puts the nearest first. For example, a centre at 35°N gives sin ≈ 0.574 and cos ≈ 0.819 as
	 * factors. addWhereSql is appended directly after the type filter, so it has to start with its
	 * own AND.
	 */
	protected String mapCreateSearchSql(double latitude, double longitude, int num, StringBuilder addWhereSql) {

		double radlat = Math.toRadians(latitude);
        double radlong = Math.toRadians(longitude);

        double qsinlat = Math.sin(radlat);
        double qcoslat = Math.cos(radlat);
        double qsinlng = Math.sin(radlong);
        double qcoslng = Math.cos(radlong);

		StringBuilder sb = new StringBuilder();
        sb.append("SELECT searchable.itemid, searchable.title, searchable.detail, searchable.photo1, spot_category.icon");
		sb.append(", searchable.latitude, searchable.longitude ,spot.gpsnotice");
		sb.append(", searchable.tagid, searchable.search_text");
        sb.append(" FROM searchable ");
        sb.append(" INNER JOIN spot_category ON spot_category.itemid = searchable.category1 ");
		sb.append(" INNER JOIN spot ON searchable.itemid = spot.itemid ");
        sb.append(" WHERE searchable_type=1 ");

        if (addWhereSql != null) {
        	sb.append(addWhereSql);
        }

		// Only the centre's trigonometric values are computed here; the table has to provide the
		// precomputed sinLatitude, cosLatitude, sinLongitude and cosLongitude columns.
		sb.append(StringUtil.format(" ORDER BY (sinLatitude*%f + cosLatitude*%f*(cosLongitude*%f+sinLongitude*%f)) DESC ", qsinlat, qcoslat, qcoslng, qsinlng));
		sb.append(StringUtil.format(" LIMIT %d ", num));

        return sb.toString();
	}

	protected String mapCreateSearchSql(double latitude, double longitude, int num) {
		return this.mapCreateSearchSql(latitude, longitude, num, null);
	}

	/**
	 * Starts exactly one search for the visible area. Priority goes seasons info, then gurunavi,
	 * then free Wi-Fi passport, then the local database. On API 11 and above, tasks run on the
	 * parallel pool instead of AsyncTask's serial default, so a slow network search does not hold
	 * up a new one.
	 */
	@SuppressLint("NewApi")
	protected void mapSearchAroundData(LatLng mapCenterLatLng){

		if ((mMap != null) || (mIsUsingOSM)) {
			LatLngBounds visibleBounds = getMapVisibleBounds();

			if (mSeasonsInfoFlg) {
				MapSearchAroundSeasonsInfoData getData = new MapSearchAroundSeasonsInfoData(mapCenterLatLng, visibleBounds);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					getData.execute();
				}
			}
			else if (mGurunaviFlg) {
				MapSearchAroundGurunaviData getData = new MapSearchAroundGurunaviData(mapCenterLatLng, visibleBounds);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					getData.execute();
				}
			}
			else if (mFreeWiFiPassportFlg) {
				MapSearchAroundFreeWiFiPassportData getData = new MapSearchAroundFreeWiFiPassportData(mapCenterLatLng, visibleBounds);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					getData.execute();
				}
			}
			else {
				MapSearchAroundData getData = new MapSearchAroundData(mapCenterLatLng, visibleBounds);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					getData.execute();
				}
			}
		}
	}

	/**
	 * Returns the visible area in lat/lng for the active map kind: the custom map converts its
	 * visible bitmap rectangle, OSM uses its projection corners, and Google uses its visible
	 * region. Returns null when no map kind applies.
	 */
	protected LatLngBounds getMapVisibleBounds() {
		LatLngBounds visibleBounds = null;

		if (isCustomMapMode()) {
			RectF visibleRect = mCustomMapView.getVisibleRectOnSrcBitmap();
			visibleBounds = MappingDBUtils.getLatLngBoundsForCustomMapRect(visibleRect);
		} else if (mIsUsingOSM && (mOSMMapView != null)) {
			IGeoPoint northEastPoint = mOSMMapView.getProjection().getNorthEast();
			IGeoPoint southWestPoint = mOSMMapView.getProjection().getSouthWest();
			// A south-west latitude above the north-east one would make LatLngBounds reject the
			// corners, so the southern edge is clamped to the pole.
			if (southWestPoint.getLatitude() > northEastPoint.getLatitude()) {
				southWestPoint = new GeoPoint(-90.0, southWestPoint.getLongitude());
			}
			visibleBounds = new LatLngBounds(
					new LatLng(southWestPoint.getLatitude(), southWestPoint.getLongitude()),
					new LatLng(northEastPoint.getLatitude(), northEastPoint.getLongitude()));


		} else if (mMap != null) {
			VisibleRegion vRegion = mMap.getProjection().getVisibleRegion();
			visibleBounds =  vRegion.latLngBounds;
		}

		return visibleBounds;
	}

	/**
	 * Displays search results. It runs only if the map area is known and either the always-display
	 * setting is on or the bounds searched still equal the visible bounds, which drops results for
	 * an area the user has left. The OSM icon overlay and location overlay are created on first
	 * use. Icons are built on the pool thread, and the old icons are swapped for the new ones on
	 * the UI thread.
	 */
	protected void mapShowAroundIcons(final LatLngBounds inSearchingLatLng, List<ContentsMapData> inSearchDataList) {

		LatLngBounds visibleBounds = getMapVisibleBounds();

		// inSearchingLatLng must be non-null here when the always-display setting is off, since
		// equals is called on it.
		if ((isCustomMapMode() || (visibleBounds != null))
				&& (getResources().getBoolean(R.bool.app_function_vicinity_search_icon_display_allway)
				|| inSearchingLatLng.equals(visibleBounds))) {

			if (!isCustomMapMode()) {
				if (mIsUsingOSM) {
					if (mOSMItemOverlay == null) {
						mOSMItemOverlay = new OSMItemOverlay<OverlayItem>(new ArrayList<OverlayItem>(),
								new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
									@Override
									public boolean onItemSingleTapUp(int index, OverlayItem item) {
										return osmOnItemSingleTapUp(index, item);
									}

									@Override
									public boolean onItemLongPress(int index, OverlayItem itme) {
										return false;
									}
								},
								new OSMItemOverlay.OnFocusedItemDescriptionTapListener<OverlayItem>() {
									@Override
									public boolean onFocusedItemDescriptionTapUp(int index, OverlayItem item) {
										return osmOnFocusedItemDescriptionTapUp(index, item);
									}},
								new ResourceProxyImpl(MapBaseActivity.this));
						mOSMItemOverlay.setFocusItemsOnTap(mOSMEnableFocusItemsOnTap);
						mOSMItemOverlay.setDrawFocusedItem(false);
						mOSMMapView.getOverlays().add(mOSMItemOverlay);

						// The location overlay is created together with the item overlay, and
						// polling is started after it, because the poll loop ends when this
						// overlay is missing.
						mMyLocationOverlay = new OSMSimpleLocationOverlay(this);
						Location myLoc = LocationUtil.getCurrentLocation(this);
						if (myLoc != null){
							mMyLocationOverlay.setLocation(new GeoPoint(myLoc));
						}
						mOSMMapView.getOverlays().add(mMyLocationOverlay);

						this.startOSMCurrentLocationUpdate();
					}
				}
			}

			// Existing icons are cleared even when icons are turned off or the list is empty, so a
			// head-up switch or an empty result leaves a bare map.
			this.mapClearSpotIcons();

			if (isMapShowAroundSpotIcon) {

				// Copied so that the background task does not see later changes to the caller's
				// list.
				final List<ContentsMapData> searchDataList = new ArrayList<ContentsMapData>(inSearchDataList);

				if (searchDataList.size() > 0) {
					final ContentsMapData farstData = searchDataList.get(0);
					final LatLngBounds nowArea = getMapVisibleBounds();
					// Starts as a single-point box at the first result and is widened over every
					// result in the task; nowArea is captured before the task runs.
					final LatLngBounds resultArea = new LatLngBounds(farstData.latlng, farstData.latlng);

					if(mThreadPool == null){
						mPoolQueue = new LinkedBlockingQueue<Runnable>();
						mThreadPool = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES,
		    			        KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
		    			        mPoolQueue);
					}

					Runnable task = new Runnable() {
						@Override
						public void run() {
							final List<MapIconInfo> mapAroundIconsList = new ArrayList<MapIconInfo>();
							LatLngBounds resultAreaUpdated = resultArea;
							int needsMapCameraMove = 0;

							for (ContentsMapData data : searchDataList) {
								mapAddSpotIcon(data, mapAroundIconsList);
								resultAreaUpdated = resultAreaUpdated.including(data.latlng);
								// Counts how many results are already visible; the camera is moved
								// only when at most one is, so a search whose hits are mostly in
								// view does not jump.
								if (nowArea.contains(data.latlng)) {
									needsMapCameraMove++;
								}
							}

							final LatLngBounds resultAreaUpdatedFinal = resultAreaUpdated;
							final int needsMapCameraMoveFinal = needsMapCameraMove;

							// Posted after the marker posts from mapAddSpotIcon on the same
							// handler, so markers exist by the time this runs and clears the
							// previous ones.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									LatLngBounds resultAreaFinal = resultAreaUpdatedFinal;
									if (mSearchMode) {
										if (1 == searchDataList.size()) {
											// A lone result would give a zero-size box, so it is
											// widened by 0.008° on each side; at 35°N that is
											// roughly 1.8 km north to south.
											resultAreaFinal = new LatLngBounds(
												new LatLng(farstData.latlng.latitude - 0.008,
												farstData.latlng.longitude - 0.008),
												new LatLng(farstData.latlng.latitude + 0.008,
												farstData.latlng.longitude + 0.008));
										}
										mSearchMode = false;

										// With a pending gurunavi merge, the camera is not moved;
										// instead the local search is repeated over the result
										// area with search mode still on, so the merged results
										// decide the final camera fit.
										if(shouldMergeGurunaviSearch() && mSearchForGurunaviMerge) {
											if(!mGurunaviFlg && !mFreeWiFiPassportFlg){
												mSearchMode = true;
												final LatLngBounds resultArea = resultAreaFinal;
												mHandler.post(new Runnable () {
													@Override
													public void run() {

														new MapSearchAroundData(resultArea.getCenter(), resultArea).execute();
													}
												});
											}
											mSearchForGurunaviMerge = false;
										}
										else if (1 >= needsMapCameraMoveFinal) {
											if (mIsUsingOSM) {
												moveOSMPosition(resultAreaFinal, true);
											} else {
												moveCamera(resultAreaFinal, 1);
											}
										}
									}

									mapClearSpotIcons();
									mMapAroundIconsList.addAll(mapAroundIconsList);
									if (isCustomMapMode()) {
										mCustomMapView.setMapIconInfoList(mapAroundIconsList);
									} else if (mIsUsingOSM) {
										mOSMMapView.invalidate();
									}
								}
							});
						}
					};

					// Drops any icon task still waiting in the queue, so only the newest one runs
					// after the one in progress.
					mPoolQueue.clear();
					mThreadPool.execute(task);
				}
			}
		}
	}

	/**
	 * Resolves the icon for one result and appends a MapIconInfo to the caller's list. Checks run
	 * in order: stamped spots use the stamp asset; then the gurunavi and free_wifi resources; then
	 * the seasons info icon table; otherwise the downloaded icon file, cached by name. Gaps fall
	 * back to the default marker or the default custom-map bitmap. Google markers and OSM items
	 * are created through mHandler, since this runs on the pool thread.
	 */
	protected void mapAddSpotIcon(final ContentsMapData data, List<MapIconInfo> mapAroundIconsList) {
		BitmapDescriptor markerIcon = null;
		String iconFile = data.icon;
		Bitmap customMapIcon = null;
		final BitmapFactory.Options options  = new BitmapFactory.Options();

		if (data.isStamped) {
	        options.inPreferredConfig = Bitmap.Config.RGB_565;
	        options.inJustDecodeBounds = false;

			InputStream is;
			Bitmap iconImage1;
			// A failed asset read leaves both icons null, so the defaults further down take over.
			try {
				is = getResources().getAssets().open("images/btamp.png");
				iconImage1 = BitmapFactory.decodeStream(is);
				iconImage1 = Bitmap.createScaledBitmap(iconImage1,
						(int)((iconImage1.getWidth())*mMapMarckerScale),
						(int)((iconImage1.getHeight())*mMapMarckerScale),
						false);
				if (iconImage1 != null) {
					if (! mIsUsingOSM) {
						markerIcon = BitmapDescriptorFactory.fromBitmap(iconImage1);
					}
					customMapIcon = iconImage1;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}


		} else if(iconFile != null && iconFile.length() > 0){
			if (iconFile.equals("gurunavi")) {
				// ぐるなび
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				// First pass reads only the dimensions; the sample size is then (side / 70,
				// integer division) × density. For example, a 280 px wide image on a density 2.0
				// screen gives 4 × 2 = 8, so it decodes at one eighth size.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.gurunavi, options);
				int scaleW = (int)(options.outWidth / 70 * mMapMarckerScale);
				int scaleH = (int)(options.outHeight / 70 * mMapMarckerScale);
				int scale = Math.max(scaleW , scaleH);
				options.inJustDecodeBounds = false;
				options.inSampleSize = scale;
				Bitmap iconImage = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.gurunavi,options);
				iconImage = Bitmap.createScaledBitmap(iconImage,
						iconImage.getWidth(),
						iconImage.getHeight(),
						false);
				if (iconImage != null) {
					if (! mIsUsingOSM) {
						markerIcon = BitmapDescriptorFactory.fromBitmap(iconImage);
					}
					customMapIcon = iconImage;
				}
			} else if (iconFile.equals("free_wifi")) {
				// 無料Wi-Fi
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				Bitmap iconImage = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.wifi_on_map, options);
				if (iconImage != null) {
					if (! mIsUsingOSM) {
						markerIcon = BitmapDescriptorFactory.fromBitmap(iconImage);
					}
					customMapIcon = iconImage;
				}
			} else if (SeasonsInfoGetUtil.getInstance(getApplicationContext()).getIconImages().containsKey(iconFile)) {
				// 季節情報
				Bitmap iconImage = SeasonsInfoGetUtil.getInstance(getApplicationContext()).getIconImages().get(iconFile);
				// An icon name that is in the seasons table with a null bitmap falls back to the
				// generic seasons image.
				if(iconImage == null){
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					iconImage = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.seasons_info, options);
				}
				if (! mIsUsingOSM) {
					markerIcon = BitmapDescriptorFactory.fromBitmap(iconImage);
				}
				customMapIcon = iconImage;
			}else {

				options.inPreferredConfig = Bitmap.Config.RGB_565;

				if (mMarkerIconMap == null) {
					mMarkerIconMap = new HashMap<String, BitmapDescriptor>();
				}

				if (mIsUsingOSM && (mMarkerIconBitmaps == null)) {
					mMarkerIconBitmaps = new HashMap<String, Bitmap>();
				}

				// A Google descriptor in the cache is used unless the custom map is active,
				// because that map needs a Bitmap instead; OSM and the custom map use the bitmap
				// cache.
				if (mMarkerIconMap != null &&
						mMarkerIconMap.containsKey(iconFile) &&
						(!isCustomMapMode())) {
					markerIcon = mMarkerIconMap.get(iconFile);
				} else if (mMarkerIconBitmaps != null &&
						mMarkerIconBitmaps.containsKey(iconFile) &&
						(isCustomMapMode() || mIsUsingOSM)) {
					customMapIcon = mMarkerIconBitmaps.get(iconFile);
				} else {
					File icon = new File(mEnv.getIconFilePath(iconFile));
					if(icon.exists()){
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(icon.getAbsolutePath(), options);
						// Samples the file down towards 50 × 50 px before the density scaling that
						// follows.
						options.inSampleSize = ImageResize(options, 50, 50);
						options.inJustDecodeBounds = false;
						Bitmap iconImage = BitmapFactory.decodeFile(icon.getAbsolutePath(), options);
						iconImage = Bitmap.createScaledBitmap(iconImage,
								(int)((iconImage.getWidth())*mMapMarckerScale),
								(int)((iconImage.getHeight())*mMapMarckerScale),
								false);
						if (iconImage != null) {
							if (! mIsUsingOSM) {
								markerIcon = BitmapDescriptorFactory.fromBitmap(iconImage);
							}
							customMapIcon = iconImage;
						}
					}
					// A descriptor is cached when one was made (Google); otherwise the bitmap is
					// cached (OSM). A missing file caches nothing, so it is checked again the next
					// time.
					if (markerIcon != null) {
						mMarkerIconMap.put(iconFile, markerIcon);
					} else if (customMapIcon != null) {
						mMarkerIconBitmaps.put(iconFile, customMapIcon);
					}
				}
			}
		}

		if (! mIsUsingOSM) {
			if (markerIcon == null) {
				markerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE);
			}
		}

		// The custom-map bitmap always gets a fallback, even on Google maps, because OSM items are
		// built from this bitmap.
		if (customMapIcon == null) {
			customMapIcon =
				BitmapFactory.decodeResource(this.getResources(), R.drawable.default_on_custom_map);
		}

		final MapIconInfo iconInfo = new MapIconInfo();
		final BitmapDescriptor markerIconFinal = markerIcon;
		final Bitmap markerBitmap = customMapIcon;
		if(this.isCustomMapMode()) {
			// 可変マップ
			iconInfo.marker = null;
			iconInfo.latLng = data.latlng;
			iconInfo.title = data.title;
			iconInfo.detail = data.detail;
			iconInfo.icon = customMapIcon;
			// Custom-map icons are positioned by the nearest mapped point, and the custom map view
			// draws them itself from this entry.
			iconInfo.customMapPos = MappingDBUtils.getNearestPoint(data.latlng);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mIsUsingOSM) {
						iconInfo.item = new OverlayItem(data.title, "", new GeoPoint(data.latlng.latitude, data.latlng.longitude));
						iconInfo.item.setMarker(new BitmapDrawable(getResources(), markerBitmap));
						if (mOSMItemOverlay != null) {
							mOSMItemOverlay.addItem(iconInfo.item);
						}
						// OSM items carry only the title, so the detail text is kept on the entry
						// for the info window hooks.
						iconInfo.detail = data.detail; // OSM ではデータをここに保持
					} else {
						iconInfo.marker = mMap.addMarker(new MarkerOptions()
								.position(data.latlng)
								.title(data.title)
								.icon(markerIconFinal)
								.snippet(data.detail));
					}
				}
			});
		}

		iconInfo.photo1 = data.photo1;
		iconInfo.searchableType = data.searchableType;
		iconInfo.searchableId = data.searchableId;
		iconInfo.itemId = data.itemId;
		iconInfo.tagId = data.tagId;
		iconInfo.searchText = data.searchText;
		mapAroundIconsList.add(iconInfo);
	}

	/**
	 * Returns a power-free sample size from the shorter side of the decoded bounds. For 200 × 100
	 * bounds and a 50 × 50 target, the width is larger, so the height is used: round(100 / 50) =
	 * 2. An image already within both limits gives 1, meaning no reduction.
	 */
	public static int ImageResize(BitmapFactory.Options options, int sizeW, int sizeH) {
		int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > sizeH || width > sizeW) {
			if (width > height) {inSampleSize = Math.round((float)height / (float)sizeH);}
			else {inSampleSize = Math.round((float)width / (float)sizeW);}
        }
        return inSampleSize;
    }


	/**
	 * Removes the listed icons from whichever map is active, then empties the list and removes
	 * every geofence circle. In Google mode a circle is removed only together with its marker.
	 */
	protected void mapClearSpotIcons(){
		if (isCustomMapMode()) {
			mCustomMapView.clearMapIconList();
		} else if (mIsUsingOSM) {
			if (mOSMItemOverlay != null)
			{
				// Clears the OSM focus before removal, so no info bubble stays on an item that is
				// no longer there.
				mOSMItemOverlay.unSetFocusedItem();
				for (MapIconInfo icon : mMapAroundIconsList ) {
					if (icon.item != null) {
						mOSMItemOverlay.removeItem(icon.item);
					}
				}
				mOSMMapView.invalidate();
			}
		} else {
			for (MapIconInfo icon : mMapAroundIconsList ) {
				if(icon.marker != null){
					icon.marker.remove();
					if(icon.circle != null){
						icon.circle.remove();
					}
				}
			}
		}
		mMapAroundIconsList.clear();

		for (Circle circle : mMapGeofence ) {
			circle.remove();
		}
		mMapGeofence.clear();
	}

	/**
	 * Uses MapIconInfo.equals, so these match on the marker or the overlay item alone.
	 */
	public boolean isExistsIconList(Marker marker){
		return mMapAroundIconsList.contains(new MapIconInfo(marker));
	}

	public boolean isExistsIconList(int index, OverlayItem item){
		return mMapAroundIconsList.contains(new MapIconInfo(index, item));
	}

    /**
     * Fits the camera to the bounds, with padding equal to the pin height dimension. If the
     * visible region has collapsed to a point, such as before the map has been laid out, the
     * request is stored and replayed by mapOnCameraChangeEvent. mMapCameraMoveing is set in either
     * case.
     */
    public void moveCamera(LatLngBounds latlngbounds, int moveCameraType) {
    	int mapLatLngBoundsPadding = (int)getResources().getDimension(R.dimen.modelcourse_navi_pin_height);
        if (mMap.getProjection().getVisibleRegion().latLngBounds.northeast.equals(
        		mMap.getProjection().getVisibleRegion().latLngBounds.southwest)) {
            mMeNeedMoveLatLngBounds = latlngbounds;
            mMeNeedMoveType = moveCameraType;
        } else {
        	if(moveCameraType == 0){
        		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latlngbounds, mapLatLngBoundsPadding));
        	}
        	else{
        		mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latlngbounds, mapLatLngBoundsPadding));
        	}
        }
        mMapCameraMoveing = true;
    }

    /**
     * Fits the OSM view to the bounds, fetching the view from the fragment if needed. Animated
     * moves zoom to the span and glide to the centre. Instant moves fit the box only when it spans
     * at least 1500 by 3000 microdegrees of latitude and longitude (0.0015° by 0.003°); smaller
     * boxes, such as a single point, go to maximum zoom on the centre.
     */
    public void moveOSMPosition(LatLngBounds latLngBounds, boolean moveWithAnimation) {
    	if (mOSMMapView == null) {
    		mOSMMapView = mOSMFragment.getMapView();
    	}

    	if (mOSMMapView != null) {

    		// osmdroid's BoundingBoxE6 takes north, east, south and west in that order, which is
    		// why the north-east corner comes first.
    		BoundingBoxE6 bboxE6 = new BoundingBoxE6(latLngBounds.northeast.latitude, latLngBounds.northeast.longitude, latLngBounds.southwest.latitude, latLngBounds.southwest.longitude);

    		if (moveWithAnimation) {
    			mOSMMapView.getController().zoomToSpan(bboxE6.getLatitudeSpanE6(), bboxE6.getLongitudeSpanE6());
    			mOSMMapView.getController().animateTo(bboxE6.getCenter());
    		} else {
    			if ((bboxE6.getLatitudeSpanE6() >= 1500) && (bboxE6.getLongitudeSpanE6() >= 3000)) {
    				mOSMMapView.zoomToBoundingBox(bboxE6);
    			} else {
    				GeoPoint center = bboxE6.getCenter();
    				int maxZoomLevel = mOSMMapView.getMaxZoomLevel();
    				mOSMMapView.getController().setZoom(maxZoomLevel);
    				mOSMMapView.getController().setCenter(center);
    			}
    		}
    	}
    }

    /**
     * Keeps the current target and zoom and resets the tilt and bearing to 0. Any running
     * animation is stopped first. A cancel sets mIsNorthupCancel, so the next settled camera
     * change calls this again.
     */
    public void moveCameraNorthup(){

        CameraPosition cpos = mMap.getCameraPosition();
        mMap.stopAnimation();
        mIsNorthupCancel = false;

        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                cpos.target, cpos.zoom, 0, 0)), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onCancel() {
                mIsNorthupCancel = true;
            }
        });
    }


	/**
	 * Applies a map mode to the mode button and icon visibility and records the mode and the area
	 * flag. While initialising, the button is always disabled; north-up is disabled when out of
	 * area and re-allows icons; both head-up modes hide icons unless the always-display setting is
	 * on.
	 */
	protected void mapModeChange(int newMapMode, boolean isEnable){
		int resId = R.drawable.xml_btn_map_mapchange_northup;
		boolean isButtonEnable = true;
		if(mIsMapInitializing){
			resId = R.drawable.xml_btn_map_mapchange_northup_disable;
			isButtonEnable = false;
		}
		else if(newMapMode == MAP_MODE_NORTHUP){

			if(!isEnable){
				resId = R.drawable.xml_btn_map_mapchange_northup_disable;
				isButtonEnable = false;
			}

			isMapShowAroundSpotIcon = true;
		}
		else if(newMapMode == MAP_MODE_HEADUP_SENSOR_OFF){
			resId = R.drawable.xml_btn_map_mapchange_northup;

			if(!getResources().getBoolean(R.bool.app_function_vicinity_search_icon_display_allway)){
				isMapShowAroundSpotIcon = false;
			}
		}
		else{
			resId = R.drawable.xml_btn_map_mapchange_headup;
			if(!getResources().getBoolean(R.bool.app_function_vicinity_search_icon_display_allway)){
				isMapShowAroundSpotIcon = false;
			}
		}

		if(mButtonMapModeChange != null){
			mButtonMapModeChange.setBackgroundResource(resId);
			mButtonMapModeChange.setEnabled(isButtonEnable);
		}
		mMapMode = newMapMode;
		mIsInAreaFlag = isEnable;
	}

	protected void mapModeChange(int newMapMode){
		mapModeChange(newMapMode, mIsInAreaFlag);
	}

	/**
	 * Sensors are stopped before the north-up animation starts, so a late sensor event cannot
	 * start another head-up rotation.
	 */
	protected void mapForceModeChangeNorthup(){

		cancelOrientationSearches();
		moveCameraNorthup();
		mapModeChange(MAP_MODE_NORTHUP);
	}

	protected MySensorEventListener mySensorEventListener;

	/**
	 * Starts compass tracking: one listener receives both magnetometer and accelerometer events,
	 * and device locations feed mDeviceLatLng. sensorManager and myMapLocationSource must already
	 * be set by setUpMap and onResumeMapChange.
	 */
	protected void initiateOrientation(){

        Sensor sensorMagnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor sensorAccelerate = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        mySensorEventListener = new MySensorEventListener();

        sensorManager.registerListener(mySensorEventListener,
        		sensorMagnetic, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(mySensorEventListener,
        		sensorAccelerate, SensorManager.SENSOR_DELAY_NORMAL);

		MyLocationChangedEventListener locationChangedEventListener = new MyLocationChangedEventListener();
		myMapLocationSource.setOnLocationChangedListener(locationChangedEventListener);
	}

	/**
	 * Stops both sensors and the location listener; the null checks let it be called from onPause
	 * and mode changes any number of times.
	 */
	protected void cancelOrientationSearches(){

		if(mySensorEventListener != null){
            sensorManager.unregisterListener(mySensorEventListener);
			mySensorEventListener = null;
		}

		if(myMapLocationSource != null){
			myMapLocationSource.setOnLocationChangedListener(null);
		}
	}

	protected SensorManager sensorManager;

	/**
	 * Combines the latest accelerometer and magnetometer readings into a heading and rotates the
	 * Google camera to it around the device position.
	 */
	class MySensorEventListener implements SensorEventListener{

		float[] gravity;
	    float[] geomag;
	    double azimuth;

	    public double getAzimuth(){
	    	return azimuth;
	    }


		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {

            float[] inR = new float[16];
            float[] I = new float[16];
            float[] orientVals = new float[3];


	        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
	          // Copies are kept because the event value arrays may be reused by the system between
	          // calls.
	          gravity = event.values.clone();
	        }
	        if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
	          geomag = event.values.clone();
	        }

	        // Only one rotation runs at a time. onCancel leaves the state at SENSOR, so after a
	        // cancelled rotation the compass stays idle until mapOnCameraChangeEvent resets the
	        // state.
	        if(mMapDrawingState == MAP_DRAWING_IDLE){

	        	final CameraPosition cameraposition = mMap.getCameraPosition();

	        	// No heading can be computed until both sensors have reported at least once.
	        	if((!mapUserScrollOnHeadup()) && (gravity != null) && (geomag != null)){

	        		// rotation matrix
	        		boolean success = SensorManager.getRotationMatrix(inR, I,
	        				gravity, geomag);
	        		if (success) {

	        			SensorManager.getOrientation(inR, orientVals);
	        			// The azimuth comes in radians from -π to π; it is mapped to whole degrees
	        			// from 0 to 359. For example, -π/2 becomes -90 and then 270.
	        			azimuth = Math.toDegrees(orientVals[0]);
	        			if(azimuth < 0){
	        				azimuth +=360;
	        			}

	        			azimuth = Math.floor(azimuth);

						// Animates only when the heading or the centre has changed, so a still
						// device does not trigger repeated animations.
						if( ( azimuth != cameraposition.bearing ) ||
								(!isEqualMapLocation(mMapCenterLatLng, mDeviceLatLng)) ){
							LogEx.d("anime:start" + azimuth);
							mMapDrawingState = MAP_DRAWING_SENSOR;
							mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
									mDeviceLatLng, cameraposition.zoom, MAP_CAMERA_COMPASS_TILT, (float) azimuth)),
									new GoogleMap.CancelableCallback() {

								@Override
								public void onFinish() {
									mMapDrawingState = MAP_DRAWING_IDLE;
								}

								@Override
								public void onCancel() {
								}
							});
	        			}
	                }
		        }
	        }
		}

	}

	/**
	 * Receives fixes from the map location source and stores them as the point head-up mode keeps
	 * centred.
	 */
	class MyLocationChangedEventListener implements LocationSource.OnLocationChangedListener{

		@Override
		public void onLocationChanged(Location location) {

			LatLng newLocation = new LatLng(location.getLatitude(),location.getLongitude());
			mDeviceLatLng = newLocation;
		}
	}

	/**
	 * Two nulls count as equal and a single null as different; otherwise both coordinates are
	 * compared after rounding by LatLngUtil.roundLatLng, so small jitter does not count as
	 * movement.
	 */
	public boolean isEqualMapLocation(LatLng latlng1, LatLng latlng2){
		boolean z = true;

		if((latlng1 == null) && (latlng2 == null)){

		}
		else if((latlng1 == null) || (latlng2 == null)){
			z = false;
		}
		else{
            if((LatLngUtil.roundLatLng(latlng1.latitude) !=
                    LatLngUtil.roundLatLng(latlng2.latitude)) ||
                			(LatLngUtil.roundLatLng(latlng1.longitude) !=
                					LatLngUtil.roundLatLng(latlng2.longitude))){
                z = false;
            }
		}

		return z;
	}

	/**
	 * Turning the flag on clears any genre code chosen before; the free Wi-Fi and seasons setters
	 * below do the same with their own filters.
	 */
	public void setGurunaviFlg(boolean pGurunaviFlg){

		if(pGurunaviFlg){
			mGurunaviGenreCode = null;
		}

		mGurunaviFlg = pGurunaviFlg;
	}

	public boolean getGurunaviFlg(){

		return mGurunaviFlg;
	}

	public Map<String, JSONObject> getJSONMap(){
		return mJSONMap;
	}

	public void setSearchText(String pTxt){

		mSearchText = pTxt;
	}

	public void setGurunaviGenreCode(String gc){

		mGurunaviGenreCode = gc;
	}

	public String getGurunaviGenreCode(){

		return mGurunaviGenreCode;
	}

	/**
	 * True only while the current fragment is the custom map fragment; two nulls do not count as a
	 * match.
	 */
	protected boolean isCustomMapMode() {
		return ((mCurFragment != null) && (mCurFragment == mCustomMapFragment));
	}

	public void setFreeWiFiPassportFlg(boolean freeWiFiPassportFlg){
		if(freeWiFiPassportFlg){
			mFreeWiFiGenreCode = null;
		}
		mFreeWiFiPassportFlg = freeWiFiPassportFlg;
	}

	public boolean getFreeWiFiPassportFlg(){
		return mFreeWiFiPassportFlg;
	}

	public Map<String, JSONObject> getWiFiMap(){
		return mWiFiMap;
	}

	public void setFreeWiFiGenreCode(String gc){
		mFreeWiFiGenreCode = gc;
	}

	public String getFreeWiFiGenreCode(){
		return mFreeWiFiGenreCode;
	}

// for SeasonsInfo
	public void setSeasonsInfoFlg(boolean pSeasonsInfoFlg){
		if(pSeasonsInfoFlg){
			mSeasonsInfoSubCategoryItemID = null;
		}
		mSeasonsInfoFlg = pSeasonsInfoFlg;
	}

	public boolean getSeasonsInfoFlg(){
		return mSeasonsInfoFlg;
	}

	public void setSeasonsInfoSubCategoryItemID(String itmeId){
		mSeasonsInfoSubCategoryItemID = itmeId;
	}

	public String getSeasonsInfoSubCategoryItemID(){
		return mSeasonsInfoSubCategoryItemID;
	}

// for SeasonsInfo

	@SuppressLint("NewApi")
	public class MapSearchAroundData extends AsyncTask<Void,Void,Void>{

		LatLng mSearchingMapCenterLatLng;
		LatLngBounds mSearchingLatLngBounds;
		List<ContentsMapData> mDataList;
		ArrayList<String> mExclusionList;
		long threadId;

		public MapSearchAroundData(LatLng mapCenterLatLng,
				LatLngBounds searchingLatLngBounds){

			mSearchingMapCenterLatLng = mapCenterLatLng;
			mSearchingLatLngBounds = searchingLatLngBounds;
			mDataList = new ArrayList<ContentsMapData>();
			// The counter is incremented on the UI thread at construction, so later constructions
			// mark this task as stale before it runs.
			searchAroundDataThreadNum++;
			threadId = searchAroundDataThreadNum;
		}

		public MapSearchAroundData(LatLng mapCenterLatLng,
				LatLngBounds searchingLatLngBounds, ArrayList<String> exclusionList){
			this(mapCenterLatLng, searchingLatLngBounds);

			mExclusionList = exclusionList;
		}

		@Override
		protected Void doInBackground(Void... args) {
			if(mSearchingMapCenterLatLng == null){
				return null;
			}

			// The spot limit depends on the map kind, and the query returns at most that many
			// rows, nearest first.
			SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
			int spotLimit;
			if (isCustomMapMode()) {
				spotLimit = MapBaseActivity.this.getResources().getInteger(R.integer.custom_map_area_item_num);
			} else {
				spotLimit = MapBaseActivity.this.getResources().getInteger(R.integer.map_area_item_num);
			}

			String sql = mapCreateSearchSql(mSearchingMapCenterLatLng.latitude,
					mSearchingMapCenterLatLng.longitude,
					spotLimit);
			Cursor cr = db.rawQuery(sql, null);

			boolean isRecordExists = cr.moveToFirst();
			while (isRecordExists){
				if(threadId != searchAroundDataThreadNum){
					break;
				}

				double latitude = cr.getDouble(cr.getColumnIndex("latitude"));
				double longitude = cr.getDouble(cr.getColumnIndex("longitude"));
				ContentsMapData data = new ContentsMapData();
				data.icon = cr.getString(cr.getColumnIndex("icon"));
				data.latlng = new LatLng(latitude, longitude);
				// Only the first line of a multi-line title is used as the marker title.
				data.title = cr.getString(cr.getColumnIndex("title")).split("\n")[0];
				data.detail = cr.getString(cr.getColumnIndex("detail"));
				data.itemId = cr.getString(cr.getColumnIndex("itemid"));
				data.photo1 = cr.getString(cr.getColumnIndex("photo1"));
				data.tagId = cr.getString(cr.getColumnIndex("tagid"));
				data.isGPS = cr.getInt(cr.getColumnIndex("gpsnotice")) == 0 ? false : true;
				data.searchText = cr.getString(cr.getColumnIndex("search_text"));

				if (getResources().getBoolean(R.bool.app_function_stamp_rally)) {
					// A spot counts as stamped when the stamp rally lookup returns a non-zero
					// value; stamped spots get the stamp icon in mapAddSpotIcon.
					data.isStamped = (StampRally.getStampRallyStampedSpot(mEnv, data.itemId) != 0);
				} else {
					data.isStamped = false;
				}

				mDataList.add(data);
				isRecordExists = cr.moveToNext();
			}

			cr.close();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Rechecked on the UI thread because a newer search may have started during the query.
			if(threadId != searchAroundDataThreadNum){
				return;
			}

			// Local results are parked in mTmpDataList, and the chained task inherits this
			// threadId so that it is dropped as well if it becomes stale.
			if(shouldMergeGurunaviSearch()) {
				mTmpDataList = mDataList;
				MapSearchAroundGurunaviData getGurunaviData =
						new MapSearchAroundGurunaviData(mSearchingMapCenterLatLng, mSearchingLatLngBounds, mExclusionList, threadId);

				getGurunaviData.execute();
			}
			else if (shouldMergeSeasonsInfoSearch()) {
				mTmpDataList = mDataList;
				MapSearchAroundSeasonsInfoData getSeasonsInfoData =
						new MapSearchAroundSeasonsInfoData(mSearchingMapCenterLatLng, mSearchingLatLngBounds, mExclusionList, threadId);

				getSeasonsInfoData.execute();
			}
			else {
				mapShowAroundIcons(mSearchingLatLngBounds, mDataList);
			}

		}//onPostExecute
	}//MapSearchAroundData

	/**
	 * Network search for gurunavi results around a centre. When chained from a local search it
	 * carries that search's generation and is checked against it. Built on its own with the
	 * two-argument constructor, it never counts as stale.
	 */
	@SuppressLint("NewApi")
	protected class MapSearchAroundGurunaviData extends AsyncTask<Void,Void,Void>{

		String mUrl = "";
		LatLng mSearchingMapCenterLatLng;
		LatLngBounds mSearchingLatLngBounds;
		List<ContentsMapData> mDataList;
		Location mLocate;
		ArrayList<String> mExclusionList;
		long threadId;
		boolean mIsCheckCancel;

		public MapSearchAroundGurunaviData(LatLng mapCenterLatLng,
				LatLngBounds searchingLatLngBounds){
			mSearchingMapCenterLatLng = mapCenterLatLng;
			mSearchingLatLngBounds = searchingLatLngBounds;
			mDataList = new ArrayList<ContentsMapData>();
			mLocate = new Location("");
		}

		public MapSearchAroundGurunaviData(LatLng mapCenterLatLng,
				LatLngBounds searchingLatLngBounds, ArrayList<String> exclusionList, long threadId){
			this(mapCenterLatLng, searchingLatLngBounds);

			mExclusionList = exclusionList;
			this.threadId = threadId;
			mIsCheckCancel = true;
		}

		@Override
		protected Void doInBackground(Void... args) {
			if(mSearchingMapCenterLatLng == null){
				return null;
			}

			mLocate.setLatitude(mSearchingMapCenterLatLng.latitude);
			mLocate.setLongitude(mSearchingMapCenterLatLng.longitude);
			mUrl = GurunaviGetUtil.createGurunaviUrl(mSearchText, 0, mLocate,
													mGurunaviGenreCode, mEnv.getLangCode(), getApplicationContext());

			// Replaced before the request, so after a failure getJSONMap gives an empty map
			// instead of the previous results.
			mJSONMap = new LinkedHashMap<String, JSONObject>();
			try {
				URL restSearch = new URL(mUrl);

				HttpURLConnection conn = (HttpURLConnection) restSearch.openConnection();
				conn.setRequestMethod("GET");
				conn.setReadTimeout(getApplicationContext().getResources().getInteger(R.integer.contents_connection_timeout));
				conn.setConnectTimeout(getApplicationContext().getResources().getInteger(R.integer.contents_connection_timeout));

				conn.connect();
				if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
					mJSONMap = GurunaviGetUtil.getGurunaviObject(conn);
				}
				mDataList.addAll(GurunaviGetUtil.makeGurunaviContentsMap(mJSONMap, mLocate));
			} catch (Exception e) {
			    mDataList.clear();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if((!mIsCheckCancel) || (threadId == searchAroundDataThreadNum)){
				// Icons are shown only after the category list has been downloaded, so the
				// category data is ready when the user opens an item.
				String url = GurunaviGetUtil.createGurunaviCategoryUrl(mEnv.getLangCode(), getApplicationContext());
				GurunaviGetUtil.GetGurunaviCategoryData getGurunaviCategoryData = new GurunaviGetUtil.GetGurunaviCategoryData(
						getApplicationContext(), mGurunaviSubCategoryList);
				getGurunaviCategoryData.setOnCallBack(new GurunaviGetUtil.CallBackTask() {
					@Override
					public void downloaded(ArrayList<GurunaviGetUtil.GurunaviCategoryData> gurunaviSubCategoryList) {
						mGurunaviSubCategoryList = gurunaviSubCategoryList;

						// When both merges are on, gurunavi results are added to the parked local
						// results and the seasons search finishes the chain; otherwise the parked
						// results are merged here and displayed.
						if (shouldMergeSeasonsInfoSearch() && shouldMergeGurunaviSearch()) {
							if(mTmpDataList != null){
								mTmpDataList.addAll(mDataList);
							}
							else{
								mTmpDataList = mDataList;
							}
							new MapSearchAroundSeasonsInfoData(mSearchingMapCenterLatLng, mSearchingLatLngBounds,
									mExclusionList, threadId).execute();
						}
						else{
							if(shouldMergeGurunaviSearch()){
								if (mTmpDataList != null) {
									mDataList.addAll(mTmpDataList);
								}

								mTmpDataList = null;
							}

							mapShowAroundIcons(mSearchingLatLngBounds, mDataList);
						}
					}
				});

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					getGurunaviCategoryData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
				} else {
					getGurunaviCategoryData.execute(url);
				}
			}
		}
	}

	/**
	 * Network search for free Wi-Fi spots. It carries no generation number, so its results are
	 * always offered to mapShowAroundIcons, which drops them if the visible area has changed.
	 */
	@SuppressLint("NewApi")
	protected class MapSearchAroundFreeWiFiPassportData extends AsyncTask<Void,Void,Void>{

		String mUrl = "";
		LatLng mSearchingMapCenterLatLng;
		LatLngBounds mSearchingLatLngBounds;
		List<ContentsMapData> mDataList;
		Location mLocate;
		ArrayList<String> mExclusionList;

		public MapSearchAroundFreeWiFiPassportData(LatLng mapCenterLatLng,
				LatLngBounds searchingLatLngBounds){
			mSearchingMapCenterLatLng = mapCenterLatLng;
			mSearchingLatLngBounds = searchingLatLngBounds;
			mDataList = new ArrayList<ContentsMapData>();
			mLocate = new Location("");
		}

		public MapSearchAroundFreeWiFiPassportData(LatLng mapCenterLatLng,
				LatLngBounds searchingLatLngBounds, ArrayList<String> exclusionList){
			this(mapCenterLatLng, searchingLatLngBounds);

			mExclusionList = exclusionList;
		}

		@Override
		protected Void doInBackground(Void... args) {
			if(mSearchingMapCenterLatLng == null){
				return null;
			}

			mLocate.setLatitude(mSearchingMapCenterLatLng.latitude);
			mLocate.setLongitude(mSearchingMapCenterLatLng.longitude);
			mUrl = FreeWiFiPassportGetUtil.createYolpUrl(getApplicationContext(), mSearchText, 0, mLocate,
													mEnv.getLangCode(), mFreeWiFiGenreCode);

			mWiFiMap = new LinkedHashMap<String, JSONObject>();
			try {
				URL restSearch = new URL(mUrl);

				HttpURLConnection conn = (HttpURLConnection) restSearch.openConnection();
				conn.setRequestMethod("GET");
				conn.setReadTimeout(getApplicationContext().getResources().getInteger(R.integer.contents_connection_timeout));
				conn.setConnectTimeout(getApplicationContext().getResources().getInteger(R.integer.contents_connection_timeout));

				conn.connect();
				mWiFiMap = FreeWiFiPassportGetUtil.getFreeWiFiPassportObject(conn);
				mDataList.addAll(FreeWiFiPassportGetUtil.makeFreeWiFiPassportContentsMap(mWiFiMap, mLocate));
			} catch (Exception e) {
			    mDataList.clear();
			}


			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mapShowAroundIcons(mSearchingLatLngBounds, mDataList);
		}
	}

	/**
	 * Network search for seasons info spots, chained or on its own in the same way as the gurunavi
	 * task. It is the last link when both merges are on.
	 */
	@SuppressLint("NewApi")
	protected class MapSearchAroundSeasonsInfoData extends AsyncTask<Void,Void,Void>{

		String mUrl = "";
		LatLng mSearchingMapCenterLatLng;
		LatLngBounds mSearchingLatLngBounds;
		List<ContentsMapData> mDataList;
		Location mLocate;
		ArrayList<String> mExclusionList;
		long threadId;
		boolean mIsCheckCancel;

		public MapSearchAroundSeasonsInfoData(LatLng mapCenterLatLng,
				LatLngBounds searchingLatLngBounds){
			mSearchingMapCenterLatLng = mapCenterLatLng;
			mSearchingLatLngBounds = searchingLatLngBounds;
			mDataList = new ArrayList<ContentsMapData>();
			mLocate = new Location("");
		}

		public MapSearchAroundSeasonsInfoData(LatLng mapCenterLatLng,
				LatLngBounds searchingLatLngBounds, ArrayList<String> exclusionList, long threadId){
			this(mapCenterLatLng, searchingLatLngBounds);
			mExclusionList = exclusionList;
			this.threadId = threadId;
			mIsCheckCancel = true;
		}

		@Override
		protected Void doInBackground(Void... args) {
			if(mSearchingMapCenterLatLng == null){
				return null;
			}

			mLocate.setLatitude(mSearchingMapCenterLatLng.latitude);
			mLocate.setLongitude(mSearchingMapCenterLatLng.longitude);
			mUrl = SeasonsInfoGetUtil.getInstance(getApplicationContext()).createSeasonsInfoSpotListUrl(mSearchText, mLocate,
					mEnv.getLangCode(), getApplicationContext(), 2, 0, 20, mSeasonsInfoSubCategoryItemID);

			try {
				URL restSearch = new URL(mUrl);

				HttpURLConnection conn = (HttpURLConnection) restSearch.openConnection();
				conn.setRequestMethod("GET");
				conn.setReadTimeout(getApplicationContext().getResources().getInteger(R.integer.contents_connection_timeout));
				conn.setConnectTimeout(getApplicationContext().getResources().getInteger(R.integer.contents_connection_timeout));

				conn.connect();
				mDataList.addAll(SeasonsInfoGetUtil.getInstance(getApplicationContext()).makeSeasonsInfoContentsMap(conn));
			} catch (Exception e) {
			    mDataList.clear();
			}


			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if((!mIsCheckCancel) || (threadId == searchAroundDataThreadNum)){
				// Parked results from earlier links are merged only when the seasons-in-all
				// setting is on; otherwise only the seasons results are shown and the parked ones
				// stay in mTmpDataList.
				if(getResources().getBoolean(R.bool.app_function_contents_map_seasons_info_in_all_on_map)){

					if (mTmpDataList != null) {
						mDataList.addAll(mTmpDataList);
					}

					mTmpDataList = null;
				}

				mapShowAroundIcons(mSearchingLatLngBounds, mDataList);
			}
		}
	}

	/**
	 * Turns all four gesture kinds on or off together; the opening animation turns them off so the
	 * user cannot interrupt it.
	 */
	protected void setMapControlEnable(boolean enable){
		mMap.getUiSettings().setScrollGesturesEnabled(enable);
        mMap.getUiSettings().setTiltGesturesEnabled(enable);
        mMap.getUiSettings().setZoomGesturesEnabled(enable);
        mMap.getUiSettings().setRotateGesturesEnabled(enable);
	}

	public void setShouldMergeGurunaviSearch(boolean shouldMergeGurunaviSearch){

		mShouldMergeGurunaviSearch = shouldMergeGurunaviSearch;
	}

	public boolean shouldMergeGurunaviSearch(){

		return mShouldMergeGurunaviSearch;
	}

	/**
	 * Enables the gurunavi merge for the all-items view when the gurunavi feature, that view's
	 * setting and the caller's condition all hold; the eat variant does the same with its own
	 * setting.
	 */
	public void setShouldMergeGurunaviSearchToAllFromConfig(boolean additionalCondition) {
		setShouldMergeGurunaviSearchImplFromConfig(getResources().getBoolean(R.bool.app_function_contents_map_gurunavi_in_all_on_map), additionalCondition);
	}

	public void setShouldMergeGurunaviSearchToEatFromConfig(boolean additionalCondition) {
		setShouldMergeGurunaviSearchImplFromConfig(getResources().getBoolean(R.bool.app_function_contents_map_gurunavi_in_eat_on_map), additionalCondition);
	}

	// 私設関数
	private void setShouldMergeGurunaviSearchImplFromConfig(boolean boolFromConfig, boolean additionalCondition) {
		if (getResources().getBoolean(R.bool.app_function_contents_map_gurunavi)
				&& boolFromConfig && additionalCondition) {
			setShouldMergeGurunaviSearch(true);
		} else {
			setShouldMergeGurunaviSearch(false);
		}
	}

	public void setShouldMergeSeasonsInfoSearch(boolean shouldMergeSeasonsInfoSearch) {

		mShouldMergeSeasonsInfoSearch = shouldMergeSeasonsInfoSearch;
	}

	public boolean shouldMergeSeasonsInfoSearch() {

		return mShouldMergeSeasonsInfoSearch;
	}

	public void setShouldMergeSeasonsInfoSearchToAllFromConfig(boolean additionalCondition) {
		setShouldMergeSeasonsInfoSearchImplFromConfig(getResources().getBoolean(R.bool.app_function_contents_map_seasons_info_in_all_on_map), additionalCondition);
	}

	// 秘匿関数
	private void setShouldMergeSeasonsInfoSearchImplFromConfig(boolean boolFromConfig, boolean additionalCondition) {
		if (getResources().getBoolean(R.bool.app_function_contents_map_seasons_info_on_map)
				&& boolFromConfig && additionalCondition) {
			setShouldMergeSeasonsInfoSearch(true);
		} else {
			setShouldMergeSeasonsInfoSearch(false);
		}
	}
}
