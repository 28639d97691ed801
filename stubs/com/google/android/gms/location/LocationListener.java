/* Stand-in for Google Play services (com.google.android.gms.location): written for this project's build; not the real library. */
package com.google.android.gms.location;

import android.location.Location;

/** Receives fused location updates. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
