/* Stand-in for Google Play services maps (com.google.android.gms.maps): written for this project's build; not the real library. */
package com.google.android.gms.maps;

/** Called when a map fragment's GoogleMap is ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
