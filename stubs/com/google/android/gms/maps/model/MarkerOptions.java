/* Stand-in for Google Play services maps (com.google.android.gms.maps.model): written for this project's build; not the real library. */
package com.google.android.gms.maps.model;

/** Describes a marker for GoogleMap.addMarker. */
public final class MarkerOptions {
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }

    /**
     * Drops the icon and, below, the anchor, which the library's options keep for the map to draw
     * the marker with.
     */
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    LatLng getPosition() {
        return mPosition;
    }

    String getTitle() {
        return mTitle;
    }

    String getSnippet() {
        return mSnippet;
    }
}
