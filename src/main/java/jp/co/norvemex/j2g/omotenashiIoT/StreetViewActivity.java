/*
 * Shows either a Street View panorama or, when a web URL extra is present, a web page in the same
 * container, above a map. setupView reads the start point, an optional spot title and the URL from
 * the Intent, then requests the panorama and the map asynchronously. Because
 * onStreetViewPanoramaReady and onMapReady can arrive in either order, the panorama listeners test
 * mMap for null. Panorama moves update mCurLatLng and mPrevLatLng, which the map camera and the
 * touch-error recovery in dispatchTouchEvent read. getBearing supplies the first panorama heading.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;

/**
 * ストリートビュー表示アクティビティです。
 */
public class StreetViewActivity extends BaseActivity implements
        OnStreetViewPanoramaReadyCallback, OnMapReadyCallback
{

    
    /**
     * ストリートビューオブジェクト
     */
    private StreetViewPanorama mStreetViewPanorama = null;
    /**
     * マップフラグメントオブジェクト
     */
    private SupportMapFragment mMapFragment;
    /**
     * マップオブジェクト
     */
    private GoogleMap mMap;

    /**
     * ストリートビューフラグメントオブジェクト
     */
    private StreetViewPanoramaFragment mStreetViewFragment;

    /**
     * 初期位置の緯度経度
     */
    private LatLng mInitialLatLng;

    /**
     * 現在の緯度経度
     */
    private LatLng mCurLatLng = null;

    /**
     * 1つ前の緯度経度
     */
    private LatLng mPrevLatLng = null;
    
    /**
     * SpotTitle
     */
    private String mSpotTitle = null;
    
    /**
     * WebURL
     */
    private String mWebURL = null;


    /**
     * ウェブページ表示フラグメントオブジェクト
     */
    private WebViewerFragment mWebViewerFragment = null;

    /**
     * ライフサイクルメソッド：画面を構成するリソースを読み込みます
     */
	@Override
    protected void setupView()
    {
        super.setupView();

        // レイアウトをセット
        setContentView(R.layout.activity_streetview);

        Intent intent = getIntent();
        // A missing coordinate extra defaults to 0.0, so the start point becomes (0, 0).
        double lat = intent.getDoubleExtra("extraStreetviewLatitude", 0.0);
        double lon = intent.getDoubleExtra("extraStreetviewLongitude", 0.0);
        mInitialLatLng = new LatLng(lat, lon);
        
        mSpotTitle = intent.getStringExtra("extraStreetviewSpotTitle");
        
        mWebURL = intent.getStringExtra("extraStreetviewWebURL");

        mStreetViewFragment = (StreetViewPanoramaFragment) getFragmentManager()
                .findFragmentById(R.id.streetviewpanorama);

        // Without a URL the panorama is loaded. With a URL the web fragment takes the container
        // instead, no panorama callback is requested, and mStreetViewPanorama stays null.
        if ( mWebURL == null )
        {
        	mStreetViewFragment.getStreetViewPanoramaAsync(this);
        }
        else
        {
        	mWebViewerFragment = new WebViewerFragment();
    		mWebViewerFragment.setWebPageURL(mWebURL);
    		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    		ft.replace(R.id.streetviewpanorama, mWebViewerFragment).commit();
        }
                
        mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.streetviewmap);
        // The map is requested in both cases, so it is shown under either the panorama or the web
        // page.
        mMapFragment.getMapAsync(StreetViewActivity.this);

    }

	/**
	 * The change listeners use mMap, which is assigned in onMapReady. Events that arrive before
	 * the map is ready update the panorama state only.
	 */
	@Override
	public void onStreetViewPanoramaReady(StreetViewPanorama panorama) 
	{
		panorama.setOnStreetViewPanoramaChangeListener(
		        new StreetViewPanorama.OnStreetViewPanoramaChangeListener() 
		{
		            @Override
		            public void onStreetViewPanoramaChange(
		                StreetViewPanoramaLocation location) 
		            {
		                // A null location means there is no panorama at the requested point. The
		                // dialog cannot be cancelled, so its close button, which finishes the
		                // activity, is the only way out.
		                if( location == null )
		                {
		                	 new AlertDialog.Builder(StreetViewActivity.this)
		                	 .setTitle(R.string.streetview_error)
		                	 .setMessage(R.string.there_is_not_covered_by_streetview)
		                	 .setCancelable(false)
		                	 .setPositiveButton(R.string.streetview_close, new DialogInterface.OnClickListener() 
		                	 {
		                        public void onClick(DialogInterface dialog, int which) 
		                        {
		                        	//画面を終了
		                        	finish();
		                        }
		                    })
		                    .create()
		                    .show();		
		                }
		                else if( location.position != null )
		                {
			                StreetViewPanoramaCamera streetViewCamera;
			                // mCurLatLng is null only for the first position reported, so the view
			                // is turned over 1000 ms just once. Later moves keep the heading the
			                // user chose.
			                if( mCurLatLng == null )
			                {
				                streetViewCamera = new StreetViewPanoramaCamera.Builder(
				                        mStreetViewPanorama.getPanoramaCamera())
				                        .bearing(getBearing(location.position, mInitialLatLng))
				                        .build();
				                mStreetViewPanorama.animateTo(streetViewCamera, 1000);                    	
			                }
			                // The old value is shifted before the overwrite so that mPrevLatLng
			                // keeps the step before, which dispatchTouchEvent extrapolates from.
			                mPrevLatLng = mCurLatLng;
			                mCurLatLng = location.position;
		                	
			                // Before the map is ready, only the positions are recorded; onMapReady
			                // then centres the map on the start point.
			                if( mMap == null ) return;
			                CameraPosition mapCamera = new CameraPosition.Builder(
			                        mMap.getCameraPosition())
			                        .target(location.position)
			                        .build();
			                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mapCamera));                                    
		                }
		            }
		});
			
		panorama.setOnStreetViewPanoramaCameraChangeListener(
		        new StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener() 
		{
		            @Override
		            public void onStreetViewPanoramaCameraChange(
		                StreetViewPanoramaCamera panoramaCamera) 
		            {
		                    // The map camera is copied and only its bearing is replaced, so the
		                    // map rotates with the panorama and keeps its zoom and tilt. Its
		                    // target moves only once a position is known.
		                    if( mMap == null ) return;
		                    CameraPosition.Builder cameraPositionBuilder
		                        = new CameraPosition.Builder(
		                                mMap.getCameraPosition())
		                                .bearing(panoramaCamera.bearing);
		                    if( mCurLatLng != null )
		                    {
		                    	cameraPositionBuilder.target(mCurLatLng);
		                    }
		                    CameraPosition mapCamera = cameraPositionBuilder.build();
		                    mMap.moveCamera(                    	
		                            CameraUpdateFactory.newCameraPosition(mapCamera));
		            }
		    });
					    
		// The listeners are attached before the position is set so the change for the start point
		// is delivered to them.
		panorama.setPosition(mInitialLatLng);
		mStreetViewPanorama = panorama;
	}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent event) 
	{
		// The method stays false if the dispatch throws, so the touch is reported as not handled.
		boolean ret = false;
	    try 
	    {
	        ret = super.dispatchTouchEvent(event);
	    } 
	    catch (RuntimeException e) 
	    {
	        // A RuntimeException thrown during normal touch dispatch is logged and swallowed, and
	        // the panorama is then repositioned instead of letting the activity crash.
	        Log.e("StreetViewActivity", "RuntimeException in StreetViewPanorama", e);
	        if( mStreetViewPanorama != null ) 
	        {
	        	StreetViewPanoramaLocation loc = mStreetViewPanorama.getLocation();
	            if ( loc  != null && loc.position != null )
	            {
	            	LatLng newLoc;
	            	// At the start point the same position is set again.
	            	if ( loc.position.equals(mInitialLatLng) )
	            	{
	            		newLoc = loc.position;
	            	}
	            	else 
	            	{
	            		//より遠い方へbearing進めみる。
	            		LatLng baseLatLng = mPrevLatLng;
	            		if( baseLatLng == null ) baseLatLng = mInitialLatLng;
	            		// This moves one more step in the same direction, mirroring the base point
	            		// through the current one. With base (35.000, 139.000) and current
	            		// (35.001, 139.002), the new point is (35.002, 139.004).
	            		newLoc = new LatLng( 
	    	            		loc.position.latitude + (loc.position.latitude-baseLatLng.latitude), 
	    	            		loc.position.longitude + (loc.position.longitude-baseLatLng.longitude) );
	            	}
	            	mStreetViewPanorama.setPosition(newLoc);
	            }
	            else
	            {
	            	// With no usable location, the panorama returns to the start point.
	            	mStreetViewPanorama.setPosition(mInitialLatLng);
	            }
	        } 
	    }
	    return ret;
	}

	@Override
	public void onMapReady(GoogleMap map) 
	{
        // The map is stored first so the panorama listeners can use it from here on.
        mMap = map;
        // Set the map type to normal.
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setCompassEnabled(false);

        CameraPosition cameraPos;
        // The camera is centred on the start point at zoom 18, facing north with a 65 degree tilt.
        cameraPos = new CameraPosition.Builder()
                .target(mInitialLatLng)
                .zoom(18)		// Sets the zoom
                .bearing(0)     // Sets the orientation of the camera to north/up
                .tilt(65)       // Sets the tilt of the camera to 65 degrees
                .build(); 
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos));            
        
        // A marker is added only when a spot title was passed; its info window is opened at once.
        if( mSpotTitle != null )
        {
        	Marker marker;
            // Creates and adds marker to the map      
            marker = mMap.addMarker(new MarkerOptions()
                    .position(cameraPos.target)
                    .title(mSpotTitle));	
            marker.showInfoWindow();

            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
            {
                @Override
                public boolean onMarkerClick(Marker marker) 
                {
                    // Returning true keeps the info window without the default camera recentre.
                    marker.showInfoWindow();
                    // We return true to indicate that we have consumed the event and that we do not wish
                    // for the default behavior to occur (which is for the camera to move such that the
                    // marker is centered and for the marker's info window to open, if it has one).
                    return true;
                }
            });    
        }
	}
	
    /**
     * 2座標間の進行方向の角度(度)を返す
     */
    protected float getBearing( LatLng fromLocation, LatLng toLocation ){
        // Degrees are converted with PI*x/180. The atan2 result is shifted from -PI..PI into
        // 0..2PI, and then 90 degrees is added, so the return range is 90 to below 450. On the
        // equator a target due east gives 90 and due west gives 270; a target due north gives 360
        // and due south gives 180.
        double lat1 = fromLocation.latitude;
        double lat2 = toLocation.latitude;
        double lon1 = fromLocation.longitude;
        double lon2 = toLocation.longitude;

        // 進行方向(ラジアン)：東が0
        double dirE0 = Math.atan2(
                        Math.sin(Math.PI*lat1/180) * Math.cos(Math.PI*lat2/180) * Math.cos(Math.PI*(lon2-lon1)/180) - 
                        Math.cos(Math.PI*lat1/180) * Math.sin(Math.PI*lat2/180),
                        Math.cos(Math.PI*lat2/180) * Math.sin(Math.PI*(lon2-lon1)/180));

        // 0～360の範囲
        if(dirE0 < 0) dirE0 += Math.PI*2;

        // 90°加算する
        double dirN0 = dirE0+Math.PI/2;

        return (float) (180*dirN0/Math.PI);
    }

    // ************************************ ビジネスロジックここまで
    
    // ******************** [ユーティリティ] BaseActivityの補助メソッドを実装
    
    /**
     * 機能IDを取得します
     *
     *@return 機能ID
     */
    @Override
    public int getFunctionID() {
        // This is a constant; StartupActivity returns the same data type 9 but 0 for these IDs.
        return 12;
    }

    /**
     * 画面IDを取得します
     *
     * @return 画面ID
     */
    @Override
    public int getScreenID() {
        return 82;
    }
    
    /**
     * データタイプを取得します
     *
     * @return データタイプ
     */
    @Override
    public int getDataType() {
    	//システムのFunctionTypeを取得
        return 9;
    }

    // ************************************ ユーティリティここまで
}
