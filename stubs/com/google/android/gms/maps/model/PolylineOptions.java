/* Stand-in for Google Play services maps (com.google.android.gms.maps.model): written for this project's build; not the real library. */
package com.google.android.gms.maps.model;

/** Describes a polyline for GoogleMap.addPolyline; nothing draws it, so the values are not kept. */
public final class PolylineOptions {

    public PolylineOptions add(LatLng point) {
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        return this;
    }
}
