/* Stand-in for Google Play services maps (com.google.android.gms.maps): written for this project's build; not the real library. */
package com.google.android.gms.maps;

import android.location.Location;

/** Supplies the map's my-location fixes. */
public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    /** Receives location fixes from a LocationSource. */
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
