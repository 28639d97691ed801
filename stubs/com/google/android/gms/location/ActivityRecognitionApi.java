/* Stand-in for Google Play services (com.google.android.gms.location): written for this project's build; not the real library. */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity recognition from the platform fixes' speed (reported, or distance over time since the previous fix):
 * below 0.5 m/s still, below 3 m/s on foot, else in a vehicle; unknown without a speed.
 */
public class ActivityRecognitionApi {
    private final Map<Object, LocationWatch> watches = new HashMap<Object, LocationWatch>();

    /**
     * Types come from location speed, not from motion sensors as in the real API.
     */
    public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, final PendingIntent callbackIntent) {
        return LocationWatch.register(watches, callbackIntent, new LocationWatch(client.getContext()) {
            private Location previous;

            @Override
            public void onLocationChanged(Location location) {
                float speed = location.hasSpeed() ? location.getSpeed() : -1;
                if (speed < 0 && previous != null && location.getTime() > previous.getTime()) {
                    speed = previous.distanceTo(location) * 1000f / (location.getTime() - previous.getTime());
                }
                previous = location;
                int type = speed < 0 ? DetectedActivity.UNKNOWN
                        : speed < 0.5f ? DetectedActivity.STILL
                        : speed < 3f ? DetectedActivity.ON_FOOT
                        : DetectedActivity.IN_VEHICLE;
                long elapsedRealtime = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                        ? location.getElapsedRealtimeNanos() / 1000000 : SystemClock.elapsedRealtime();
                ActivityRecognitionResult result = new ActivityRecognitionResult(
                        new DetectedActivity(type, 100), location.getTime(), elapsedRealtime);
                send(callbackIntent, new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result));
            }
        }, detectionIntervalMillis, 0);
    }

    public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        return LocationWatch.register(watches, callbackIntent, null, 0, 0);
    }
}
