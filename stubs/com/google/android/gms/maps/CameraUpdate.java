/* Stand-in for Google Play services maps (com.google.android.gms.maps): written for this project's build; not the real library. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/** How to change the camera: to a given position, or to fit bounds (over the map view or a given size). */
public final class CameraUpdate {
    private static final float MAX_ZOOM = 21.0f;

    private final CameraPosition mPosition;
    private final LatLngBounds mBounds;
    private final int mWidth;
    private final int mHeight;
    private final int mPadding;

    CameraUpdate(CameraPosition position) {
        this(position, null, 0, 0, 0);
    }

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        this(null, bounds, width, height, padding);
    }

    private CameraUpdate(CameraPosition position, LatLngBounds bounds, int width, int height, int padding) {
        mPosition = position;
        mBounds = bounds;
        mWidth = width;
        mHeight = height;
        mPadding = padding;
    }

    /** The camera after this update, for a map view of viewWidth x viewHeight pixels; fitting bounds faces north. */
    CameraPosition apply(int viewWidth, int viewHeight, float density) {
        // A position update is returned as given, with no clamping of zoom or tilt, unlike the
        // real map, which holds the camera within its zoom and tilt limits.
        if (mPosition != null) {
            return mPosition;
        }
        int width = mWidth > 0 ? mWidth : viewWidth;
        int height = mHeight > 0 ? mHeight : viewHeight;
        double availableWidth = Math.max(1, width - 2 * mPadding) / density;
        double availableHeight = Math.max(1, height - 2 * mPadding) / density;
        double lngSpan = mBounds.northeast.longitude - mBounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360;
        }
        double latSpan = Projection.mercatorY(mBounds.southwest.latitude) - Projection.mercatorY(mBounds.northeast.latitude);
        double zoomX = lngSpan == 0 ? MAX_ZOOM : log2(availableWidth * 360 / (Projection.TILE_SIZE * lngSpan));
        double zoomY = latSpan == 0 ? MAX_ZOOM : log2(availableHeight / (Projection.TILE_SIZE * latSpan));
        float zoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
        return new CameraPosition(mBounds.getCenter(), zoom, 0, 0);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
