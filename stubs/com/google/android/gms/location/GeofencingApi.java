/* Stand-in for Google Play services (com.google.android.gms.location): written for this project's build; not the real library. */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Geofencing: registered fences are checked against every platform fix; a fence entered or left sends its
 * PendingIntent (one intent per PendingIntent and transition) when its transition types include that transition.
 */
public class GeofencingApi {
    private final List<Registration> registrations = new ArrayList<Registration>();
    private LocationWatch watch;

    /**
     * No cap on the number of fences and no error status, unlike the real API, which limits an app
     * to 100 fences.
     */
    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
        for (Geofence geofence : geofences) {
            remove(null, Collections.singletonList(geofence.getRequestId()));
            registrations.add(new Registration((CircularGeofence) geofence, pendingIntent));
        }
        if (watch != null) {
            watch.stop();
            watch = null;
        }
        if (!registrations.isEmpty()) {
            watch = new LocationWatch(client.getContext()) {
                @Override
                public void onLocationChanged(Location location) {
                    check(location);
                }
            };
            watch.start(0, 0);
        }
        return LocationWatch.done();
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        return remove(pendingIntent, Collections.<String>emptyList());
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        return remove(null, geofenceRequestIds);
    }

    private PendingResult<Status> remove(PendingIntent pendingIntent, List<String> requestIds) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if ((pendingIntent != null && pendingIntent.equals(registration.pendingIntent))
                    || requestIds.contains(registration.geofence.requestId)) {
                it.remove();
            }
        }
        stopIfEmpty();
        return LocationWatch.done();
    }

    private synchronized void check(Location location) {
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<PendingIntent, ArrayList<String>>();
        Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<PendingIntent, ArrayList<String>>();
        long now = SystemClock.elapsedRealtime();
        float[] distance = new float[1];
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            CircularGeofence geofence = registration.geofence;
            // Expiry is checked only when a fix arrives, so an expired fence stays registered
            // until then; the real API drops it on its own.
            if (now > registration.expiresAt) {
                it.remove();
                continue;
            }
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.latitude, geofence.longitude, distance);
            boolean inside = distance[0] <= geofence.radius;
            // A fence starts outside, so a first fix inside sends ENTER and a first fix outside
            // sends nothing; unlike the real API, there is no DWELL transition.
            if (inside != registration.inside) {
                registration.inside = inside;
                if ((geofence.transitionTypes & (inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT)) != 0) {
                    Map<PendingIntent, ArrayList<String>> triggered = inside ? entered : exited;
                    if (!triggered.containsKey(registration.pendingIntent)) {
                        triggered.put(registration.pendingIntent, new ArrayList<String>());
                    }
                    triggered.get(registration.pendingIntent).add(geofence.requestId);
                }
            }
        }
        send(entered, location);
        send(exited, location);
        stopIfEmpty();
    }

    private void send(Map<PendingIntent, ArrayList<String>> triggered, Location location) {
        for (Map.Entry<PendingIntent, ArrayList<String>> entry : triggered.entrySet()) {
            watch.send(entry.getKey(), GeofencingEvent.toIntent(location, entry.getValue()));
        }
    }

    private void stopIfEmpty() {
        if (watch != null && registrations.isEmpty()) {
            watch.stop();
            watch = null;
        }
    }

    private static final class Registration {
        final CircularGeofence geofence;
        final PendingIntent pendingIntent;
        final long expiresAt;
        boolean inside;

        Registration(CircularGeofence geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            expiresAt = geofence.expirationDuration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + geofence.expirationDuration;
        }
    }
}
