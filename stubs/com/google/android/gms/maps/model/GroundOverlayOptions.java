/* Stand-in for Google Play services maps (com.google.android.gms.maps.model): written for this project's build; not the real library. */
package com.google.android.gms.maps.model;

/** Describes an image laid on the ground for GoogleMap.addGroundOverlay. */
public final class GroundOverlayOptions {
    private BitmapDescriptor mImage;
    private float mAnchorU = 0.5f;
    private float mAnchorV = 0.5f;
    private LatLng mLocation;
    private float mWidth;
    private float mHeight;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        mImage = image;
        return this;
    }

    public GroundOverlayOptions anchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }

    /** Places the image at location with the given width and height in metres. */
    public GroundOverlayOptions position(LatLng location, float width, float height) {
        mLocation = location;
        mWidth = width;
        mHeight = height;
        return this;
    }
}
