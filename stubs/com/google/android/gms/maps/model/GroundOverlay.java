/* Stand-in for Google Play services maps (com.google.android.gms.maps.model): written for this project's build; not the real library. */
package com.google.android.gms.maps.model;

/** An image added to a map. */
public final class GroundOverlay {

    /**
     * The body is empty, so the value is dropped; the library's overlay applies the transparency
     * to what it draws.
     */
    public void setTransparency(float transparency) {
    }
}
