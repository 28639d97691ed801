/* Stand-in for Google Play services maps (com.google.android.gms.maps.model): written for this project's build; not the real library. */
package com.google.android.gms.maps.model;

/** The part of the map shown by the camera. */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    /**
     * Holds only the bounds, whereas the library's region also gives its four corner points.
     */
    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
