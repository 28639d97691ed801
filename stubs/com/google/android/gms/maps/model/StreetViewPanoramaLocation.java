/* Stand-in for Google Play services maps (com.google.android.gms.maps.model): written for this project's build; not the real library. */
package com.google.android.gms.maps.model;

/** Where a Street View panorama is. */
public class StreetViewPanoramaLocation {
    public final LatLng position;

    /**
     * Holds only the position, whereas the library's location also carries the panorama id and
     * links to neighbouring panoramas.
     */
    public StreetViewPanoramaLocation(LatLng position) {
        this.position = position;
    }
}
