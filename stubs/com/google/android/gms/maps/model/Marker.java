/* Stand-in for Google Play services maps (com.google.android.gms.maps.model): written for this project's build; not the real library. */
package com.google.android.gms.maps.model;

/** A marker on a map, keeping the position, title and snippet its MarkerOptions gave; the map that created it implements the map-side calls. */
public abstract class Marker {
    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;

    /**
     * Position, title and snippet are fixed once made here, whereas the library's marker can
     * change them through its setters or by being dragged.
     */
    protected Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public abstract void remove();

    public abstract void showInfoWindow();

    public abstract void hideInfoWindow();

    public abstract boolean isInfoWindowShown();
}
