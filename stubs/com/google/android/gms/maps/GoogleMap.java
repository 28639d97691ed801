/* Stand-in for Google Play services maps (com.google.android.gms.maps): written for this project's build; not the real library. */
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a SupportMapFragment, without drawing: it keeps its camera, shapes, settings and listeners.
 * Camera changes take effect at once; the camera-change listener and animation callbacks are posted
 * to the main looper, as the real map reports them after the move.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private static final int DEFAULT_WIDTH = 480;
    private static final int DEFAULT_HEIGHT = 800;

    private final SupportMapFragment mFragment;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private final List<GroundOverlay> mGroundOverlays = new ArrayList<GroundOverlay>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private boolean mIndoorEnabled = true;
    private boolean mBuildingsEnabled = true;
    private LocationSource mLocationSource;
    private Location mMyLocation;
    private Marker mInfoWindowMarker;
    private OnCameraChangeListener mOnCameraChangeListener;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnMapLoadedCallback mOnMapLoadedCallback;

    GoogleMap(SupportMapFragment fragment) {
        mFragment = fragment;
    }

    /** Size of the fragment's view in pixels, or a phone-sized default before layout. */
    private Point viewSize() {
        View view = mFragment.getView();
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return new Point(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        }
        return new Point(view.getWidth(), view.getHeight());
    }

    private static float density() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setIndoorEnabled(boolean enabled) {
        mIndoorEnabled = enabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        mBuildingsEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return mBuildingsEnabled;
    }

    /** Deactivates the previous source and activates the new one with a listener keeping the last fix. */
    public void setLocationSource(LocationSource source) {
        if (mLocationSource != null) {
            mLocationSource.deactivate();
        }
        mLocationSource = source;
        if (source != null) {
            source.activate(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mMyLocation = location;
                }
            });
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mOnMapLoadedCallback = callback;
        if (callback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnMapLoadedCallback != null) {
                        mOnMapLoadedCallback.onMapLoaded();
                    }
                }
            });
        }
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        Point size = viewSize();
        return new Projection(mCamera, size.x, size.y, density());
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    private void changeCamera(CameraUpdate update, final CancelableCallback callback) {
        Point size = viewSize();
        final CameraPosition position = update.apply(size.x, size.y, density());
        mCamera = position;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnCameraChangeListener != null) {
                    mOnCameraChangeListener.onCameraChange(position);
                }
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    /** Camera moves finish at once, so there is no animation to stop. */
    public void stopAnimation() {
    }

    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mGroundOverlays.clear();
        mInfoWindowMarker = null;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new MapMarker(options);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        mPolylines.add(polyline);
        return polyline;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options);
        mGroundOverlays.add(overlay);
        return overlay;
    }

    /** Calls back with a blank bitmap of the map view's size. */
    public void snapshot(final SnapshotReadyCallback callback) {
        Point size = viewSize();
        final Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    /** A marker of this map; one marker at a time shows its info window. */
    private class MapMarker extends Marker {
        MapMarker(MarkerOptions options) {
            super(options);
        }

        @Override
        public void remove() {
            mMarkers.remove(this);
            hideInfoWindow();
        }

        @Override
        public void showInfoWindow() {
            mInfoWindowMarker = this;
            if (mInfoWindowAdapter != null && mInfoWindowAdapter.getInfoWindow(this) == null) {
                mInfoWindowAdapter.getInfoContents(this);
            }
        }

        @Override
        public void hideInfoWindow() {
            if (mInfoWindowMarker == this) {
                mInfoWindowMarker = null;
            }
        }

        @Override
        public boolean isInfoWindowShown() {
            return mInfoWindowMarker == this;
        }
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
