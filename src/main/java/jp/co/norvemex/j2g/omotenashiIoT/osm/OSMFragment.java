/*
 * Hosts an OSMMapView inside a support Fragment and lets callers configure it either before or
 * after its view exists. Each setter stores its value in a field and, if mMapView is already
 * created, applies it at once. onCreateView replays the stored settings onto the freshly inflated
 * map: initial centre and zoom, map listener, touch blocking, first-layout listener and minimum
 * zoom. Setters can therefore be called in any order relative to view creation.
 */
package jp.co.norvemex.j2g.omotenashiIoT.osm;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import jp.co.norvemex.j2g.omotenashiIoT.ARActivity;
import jp.co.norvemex.j2g.omotenashiIoT.R;

import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapListener;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class OSMFragment extends Fragment {

    /**
     * Null until onCreateView runs; setters test it to decide whether to apply their value now or
     * leave it for onCreateView.
     */
    private OSMMapView mMapView = null;
    /**
     * Used only when mInitialPoint is set, because without a point no initial zoom is applied.
     */
    private int mInitialZoom = 9;
    private GeoPoint mInitialPoint = null;
    private MapListener mMapListener = null;
    private boolean mOnTouchDisabled = false;
    private MapView.OnFirstLayoutListener mOnFirstLayoutListener = null;
    /**
     * Records that the stored first-layout listener is already registered, so onCreateView does
     * not register it a second time.
     */
    private boolean mIsOnFirstLayoutListenerAdded = false;
    private int mMinZoomLevel = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view;

        // The clip layout is chosen only inside ARActivity on API levels above 17; every other
        // host or version gets the plain layout. Both must contain mapview_osm_fragment as an
        // OSMMapView.
        if (getActivity() instanceof ARActivity && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
           view = inflater.inflate(R.layout.fragment_osm_clip, container, false);
       }
       else{
           view = inflater.inflate(R.layout.fragment_osm, container, false);
       }
        mMapView = (OSMMapView)view.findViewById(R.id.mapview_osm_fragment);

        OnlineTileSourceBase Openmap = TileSourceFactory.MAPNIK;
        mMapView.setTileSource(Openmap);
        mMapView.setMinZoomLevel(mMinZoomLevel);
        // Passes null, so this fragment sets no explicit maximum zoom.
        mMapView.setMaxZoomLevel(null);
        mMapView.setTilesScaledToDpi(true);
        mMapView.setBuiltInZoomControls(true);
        mMapView.setMultiTouchControls(true);
        if (mInitialPoint != null) {
            IMapController mapController = mMapView.getController();
            mapController.setZoom(mInitialZoom);
            mapController.setCenter(mInitialPoint);
        }
        if (mMapListener != null) {
            mMapView.setMapListener(mMapListener);
        }
        if (mOnTouchDisabled) {
            // Consume all touch events so the map cannot be moved
            mMapView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        }
        // Covers a listener given before the view existed; if addOnFirstLayoutListener already
        // registered it, the flag skips it here.
        if (mOnFirstLayoutListener != null && !mIsOnFirstLayoutListenerAdded) {
            mMapView.addOnFirstLayoutListener(mOnFirstLayoutListener);
            mIsOnFirstLayoutListenerAdded = true;
        }

        return view;

    }

    /**
     * Before the view exists the values are only stored, and onCreateView applies them later.
     */
    public void setInitialPointAndZoom(GeoPoint point, int zoom) {
        mInitialZoom = zoom;
        mInitialPoint = point;
        if (mMapView != null) {
            IMapController mapController = mMapView.getController();
            mapController.setZoom(zoom);
            mapController.setCenter(point);
        }
    }

    public void setMapListener(MapListener listener) {
        mMapListener = listener;
        if (mMapView != null) {
            mMapView.setMapListener(mMapListener);
        }
    }

    public  OSMMapView getMapView() { return mMapView; }

    /**
     * Replaces any existing touch listener with one that consumes every event, so the map cannot
     * be panned or zoomed by touch.
     */
    public void setOnTouchDisabled() {
        mOnTouchDisabled = true;
        if (mMapView != null) {
            mMapView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        }
    }

    public void setOnTouchEnabled() {
        mOnTouchDisabled = false;
        if (mMapView != null) {
            // Clearing the listener lets touch events reach the map's own handling again.
            mMapView.setOnTouchListener(null);
        }
    }

    public void addOnFirstLayoutListener(MapView.OnFirstLayoutListener aLayoutListener) {
        mOnFirstLayoutListener = aLayoutListener;
        if (mMapView != null) {
            mMapView.addOnFirstLayoutListener(aLayoutListener);
            mIsOnFirstLayoutListenerAdded = true;
        }
    }

    public void removeOnFirstLayoutListener(MapView.OnFirstLayoutListener aLayoutListener) {
        // A null argument removes the listener stored by this fragment
        if (aLayoutListener == null) {
            aLayoutListener = mOnFirstLayoutListener;
            mOnFirstLayoutListener = null;
            mIsOnFirstLayoutListenerAdded = false;
        }
        // When a specific listener is passed, the stored listener and flag stay unchanged, so
        // onCreateView may still register the stored one later.
        if (aLayoutListener != null) {
            if (mMapView != null) {
                mMapView.removeOnFirstLayoutListener(aLayoutListener);
            }
        }
    }

    /**
     * Stored so that a view created later also gets it; the default is 2.
     */
    public void setMapMinZoomLevel(int aMinZoomLevel) {
        mMinZoomLevel = aMinZoomLevel;
        if (mMapView != null) {
            mMapView.setMinZoomLevel(mMinZoomLevel);
        }
    }
}
