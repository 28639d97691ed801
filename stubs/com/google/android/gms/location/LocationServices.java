/* Stand-in for Google Play services (com.google.android.gms.location): written for this project's build; not the real library. */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/** Entry points of the fused location and geofencing APIs. */
public final class LocationServices {
    public static final Api<Void> API = new Api<Void>();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }
}
