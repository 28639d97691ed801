/* Stand-in for Google Play services maps (com.google.android.gms.maps): written for this project's build; not the real library. */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

/**
 * A Street View panorama without imagery, which cannot know coverage either: setPosition reports a
 * location at the position set to the change listener and getLocation() returns it. The camera is kept.
 */
public class StreetViewPanorama {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private StreetViewPanoramaCamera mCamera = new StreetViewPanoramaCamera(0, 0, 0);
    private StreetViewPanoramaLocation mLocation;
    private OnStreetViewPanoramaChangeListener mChangeListener;
    private OnStreetViewPanoramaCameraChangeListener mCameraChangeListener;

    StreetViewPanorama() {
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        mChangeListener = listener;
    }

    public void setOnStreetViewPanoramaCameraChangeListener(OnStreetViewPanoramaCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setPosition(LatLng position) {
        // A location is always reported, even with no coverage, while the real panorama reports
        // null where no imagery is found.
        final StreetViewPanoramaLocation location = new StreetViewPanoramaLocation(position);
        mLocation = location;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mChangeListener != null) {
                    mChangeListener.onStreetViewPanoramaChange(location);
                }
            }
        });
    }

    public StreetViewPanoramaLocation getLocation() {
        return mLocation;
    }

    public StreetViewPanoramaCamera getPanoramaCamera() {
        return mCamera;
    }

    public void animateTo(final StreetViewPanoramaCamera camera, long durationMs) {
        // The duration is ignored: the camera is set at once, and its change is posted right away.
        mCamera = camera;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCameraChangeListener != null) {
                    mCameraChangeListener.onStreetViewPanoramaCameraChange(camera);
                }
            }
        });
    }

    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    public interface OnStreetViewPanoramaCameraChangeListener {
        void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera camera);
    }
}
