/* Stand-in for Google Play services maps (com.google.android.gms.maps): written for this project's build; not the real library. */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Converts between the map view's pixels and LatLng for a north-up Web-Mercator camera,
 * where the world is TILE_SIZE dp wide at zoom 0 and doubles with each zoom level.
 */
public final class Projection {
    static final double TILE_SIZE = 256;
    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;
    private final double mWorldSize;

    /**
     * Bearing and tilt are ignored, so the points and the region are those of a flat, north-up
     * view. The real projection follows the camera's rotation and tilt.
     */
    Projection(CameraPosition camera, int width, int height, float density) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mWorldSize = TILE_SIZE * density * Math.pow(2, camera.zoom);
    }

    /** Mercator y of a latitude as a fraction of the world height, 0 at the top. */
    static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
    }

    private static double latitudeOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private static double normalizeLongitude(double longitude) {
        return ((longitude + 180) % 360 + 360) % 360 - 180;
    }

    public VisibleRegion getVisibleRegion() {
        double centerY = mercatorY(mCamera.target.latitude);
        double halfHeight = mHeight / 2.0 / mWorldSize;
        double north = latitudeOf(Math.max(0, centerY - halfHeight));
        double south = latitudeOf(Math.min(1, centerY + halfHeight));
        double west = -180;
        double east = 180;
        if (mWidth < mWorldSize) {
            double halfWidth = mWidth / 2.0 / mWorldSize * 360;
            west = normalizeLongitude(mCamera.target.longitude - halfWidth);
            east = normalizeLongitude(mCamera.target.longitude + halfWidth);
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    public Point toScreenLocation(LatLng location) {
        double dx = normalizeLongitude(location.longitude - mCamera.target.longitude) / 360 * mWorldSize;
        double dy = (mercatorY(location.latitude) - mercatorY(mCamera.target.latitude)) * mWorldSize;
        return new Point((int) Math.round(mWidth / 2.0 + dx), (int) Math.round(mHeight / 2.0 + dy));
    }
}
