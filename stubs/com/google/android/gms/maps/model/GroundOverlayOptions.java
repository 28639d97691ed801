/* Stand-in for Google Play services maps (com.google.android.gms.maps.model): written for this project's build; not the real library. */
package com.google.android.gms.maps.model;

/** Describes an image laid on the ground for GoogleMap.addGroundOverlay; nothing draws it, so the values are not kept. */
public final class GroundOverlayOptions {

    public GroundOverlayOptions image(BitmapDescriptor image) {
        return this;
    }

    public GroundOverlayOptions anchor(float u, float v) {
        return this;
    }

    /** Places the image at location with the given width and height in metres. */
    public GroundOverlayOptions position(LatLng location, float width, float height) {
        return this;
    }
}
