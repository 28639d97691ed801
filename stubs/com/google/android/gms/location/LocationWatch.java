/* Stand-in for Google Play services (com.google.android.gms.location): written for this project's build; not the real library. */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;
import java.util.Map;

/**
 * Receives fixes from the platform GPS and network providers on the main looper; shared by the location stand-ins.
 * {@link #register} replaces the watch kept under a key (removes it when the new watch is null).
 */
abstract class LocationWatch implements android.location.LocationListener {
    private final Context context;

    LocationWatch(Context context) {
        this.context = context.getApplicationContext();
    }

    static PendingResult<Status> register(Map<Object, LocationWatch> watches, Object key, LocationWatch watch, long minTime, float minDistance) {
        synchronized (watches) {
            LocationWatch old = watches.remove(key);
            if (old != null) {
                old.stop();
            }
            if (watch != null) {
                watches.put(key, watch);
                watch.start(minTime, minDistance);
            }
        }
        return done();
    }

    static PendingResult<Status> done() {
        return new PendingResult<Status>(new Status(0));
    }

    static Location lastKnown(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            } catch (SecurityException e) {
                return null;
            }
        }
        return null;
    }

    void start(long minTime, float minDistance) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = manager.getAllProviders();
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (providers.contains(provider)) {
                try {
                    manager.requestLocationUpdates(provider, minTime, minDistance, this, Looper.getMainLooper());
                } catch (SecurityException e) {
                    // Missing permission ends the request silently while register still reports
                    // success; the real API throws SecurityException instead.
                    return;
                }
            }
        }
    }

    void stop() {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    void send(PendingIntent intent, Intent fillIn) {
        try {
            intent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            return;
        }
    }
}
