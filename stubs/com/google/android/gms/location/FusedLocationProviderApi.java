/* Stand-in for Google Play services (com.google.android.gms.location): written for this project's build; not the real library. */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/** Fused location: platform fixes forwarded to a listener or sent with a PendingIntent. */
public class FusedLocationProviderApi {
    public static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

    private final Map<Object, LocationWatch> watches = new HashMap<Object, LocationWatch>();

    public Location getLastLocation(GoogleApiClient client) {
        return LocationWatch.lastKnown(client.getContext());
    }

    public LocationAvailability getLocationAvailability(GoogleApiClient client) {
        // True whenever any cached fix exists, however old, not the current state of the providers
        // as in the real API.
        return new LocationAvailability(getLastLocation(client) != null);
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        return LocationWatch.register(watches, listener, new LocationWatch(client.getContext()) {
            @Override
            public void onLocationChanged(Location location) {
                // Runs on the main looper; the real API calls back on the requesting thread's
                // looper.
                listener.onLocationChanged(location);
            }
        }, request.interval, request.smallestDisplacement);
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final PendingIntent callbackIntent) {
        return LocationWatch.register(watches, callbackIntent, new LocationWatch(client.getContext()) {
            @Override
            public void onLocationChanged(Location location) {
                send(callbackIntent, new Intent().putExtra(KEY_LOCATION_CHANGED, location));
            }
        }, request.interval, request.smallestDisplacement);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        return LocationWatch.register(watches, listener, null, 0, 0);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        return LocationWatch.register(watches, callbackIntent, null, 0, 0);
    }
}
