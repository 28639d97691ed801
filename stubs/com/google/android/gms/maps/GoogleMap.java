/* Stand-in for Google Play services maps (com.google.android.gms.maps): written for this project's build; not the real library. */
package com.google.android.gms.maps;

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
 * The map of a SupportMapFragment, without drawing: it keeps its camera, markers, info-window marker and the listeners it calls.
 * A user's tap on a marker is {@link #tapMarker}.
 * Camera changes take effect at once; the camera-change listener and animation callbacks are posted
 * to the main looper, as the real map reports them after the move.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private static final int DEFAULT_WIDTH = 480;
    private static final int DEFAULT_HEIGHT = 800;

    private final SupportMapFragment mFragment;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final float mDensity;
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private boolean mMyLocationEnabled;
    private boolean mBuildingsEnabled = true;
    private LocationSource mLocationSource;
    private Marker mInfoWindowMarker;
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnCameraChangeListener mOnCameraChangeListener;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnMapLoadedCallback mOnMapLoadedCallback;
    private CameraMove mPendingMove;

    /** The source's fixes would move the my-location dot, which this map does not draw. */
    private final LocationSource.OnLocationChangedListener mLocationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
        }
    };

    private final Runnable mMapLoaded = new Runnable() {
        @Override
        public void run() {
            mOnMapLoadedCallback.onMapLoaded();
        }
    };

    GoogleMap(SupportMapFragment fragment) {
        mFragment = fragment;
        mDensity = fragment.getResources().getDisplayMetrics().density;
    }

    /** Size of the fragment's view in pixels, or a phone-sized default before layout. */
    private Point viewSize() {
        View view = mFragment.getView();
        // Before layout, this falls back to 480 x 800 pixels, so a bounds update without a size
        // still applies. The real map throws IllegalStateException for newLatLngBounds before the
        // map has a size.
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return new Point(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        }
        return new Point(view.getWidth(), view.getHeight());
    }

    /**
     * The type is ignored, since nothing is drawn, and no type is kept.
     */
    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** The location source is active while it is set and the my-location layer is on. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == mMyLocationEnabled) {
            return;
        }
        mMyLocationEnabled = enabled;
        if (mLocationSource != null) {
            if (enabled) {
                mLocationSource.activate(mLocationListener);
            } else {
                mLocationSource.deactivate();
            }
        }
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    public void setBuildingsEnabled(boolean enabled) {
        mBuildingsEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return mBuildingsEnabled;
    }

    /** While the my-location layer is on, deactivates the previous source and activates the new one. */
    public void setLocationSource(LocationSource source) {
        if (mMyLocationEnabled && mLocationSource != null) {
            mLocationSource.deactivate();
        }
        mLocationSource = source;
        if (mMyLocationEnabled && source != null) {
            source.activate(mLocationListener);
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    /** Nothing is drawn to click, so the map and info-window click listeners are never called. */
    public void setOnMapClickListener(OnMapClickListener listener) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    /** Reports onMapLoaded once for the latest registration. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mOnMapLoadedCallback = callback;
        mHandler.removeCallbacks(mMapLoaded);
        if (callback != null) {
            mHandler.post(mMapLoaded);
        }
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        Point size = viewSize();
        return new Projection(mCamera, size.x, size.y, mDensity);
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

    /**
     * The duration is ignored: like every animate call here, this jumps straight to the end
     * camera, so getCameraPosition never gives the positions along the way.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    private void changeCamera(CameraUpdate update, CancelableCallback callback) {
        Point size = viewSize();
        mCamera = update.apply(size.x, size.y, mDensity);
        // Only the newest move is tracked. An earlier move still posted will report and call
        // onFinish later, while the real map calls onCancel on an interrupted animation's
        // callback.
        mPendingMove = new CameraMove(mCamera, callback);
        mHandler.post(mPendingMove);
    }

    /** Cancels the last camera move not yet reported: its listener call and onFinish are dropped, onCancel is called. */
    public void stopAnimation() {
        CameraMove move = mPendingMove;
        if (move == null) {
            return;
        }
        mPendingMove = null;
        mHandler.removeCallbacks(move);
        if (move.callback != null) {
            move.callback.onCancel();
        }
    }

    public void clear() {
        mInfoWindowMarker = null;
        mMarkers.clear();
        mPolylines.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new MapMarker(options);
        mMarkers.add(marker);
        return marker;
    }

    /** The markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }

    /**
     * A user's tap on the marker: the marker-click listener, and the marker's own info window
     * unless the listener says it handled the tap.
     */
    public void tapMarker(Marker marker) {
        if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        mPolylines.add(polyline);
        return polyline;
    }

    /** The lines on the map, oldest first. */
    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(mPolylines);
    }

    /**
     * The options are ignored, and the overlay is neither kept nor removed by clear, while the
     * real map shows it with the given image and place.
     */
    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        return new GroundOverlay();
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
            hideInfoWindow();
            mMarkers.remove(this);
        }

        @Override
        public void showInfoWindow() {
            mInfoWindowMarker = this;
            // The adapter's views are requested and dropped, and no window appears, while the real
            // map displays the returned view.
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

    /** A camera change to report after the move, with its animation callback. */
    private class CameraMove implements Runnable {
        final CameraPosition position;
        final CancelableCallback callback;

        CameraMove(CameraPosition position, CancelableCallback callback) {
            this.position = position;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (mPendingMove == this) {
                mPendingMove = null;
            }
            if (mOnCameraChangeListener != null) {
                mOnCameraChangeListener.onCameraChange(position);
            }
            if (callback != null) {
                callback.onFinish();
            }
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
