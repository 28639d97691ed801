/* Stand-in for Google Play services maps (com.google.android.gms.maps.model): written for this project's build; not the real library. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Describes a polyline for GoogleMap.addPolyline. */
public final class PolylineOptions {
    private final List<LatLng> mPoints = new ArrayList<LatLng>();
    private int mColor = 0xff000000;
    private float mWidth = 10.0f;
    private boolean mGeodesic;

    public PolylineOptions add(LatLng point) {
        mPoints.add(point);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            mPoints.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        mGeodesic = geodesic;
        return this;
    }

    List<LatLng> getPoints() {
        return mPoints;
    }
}
