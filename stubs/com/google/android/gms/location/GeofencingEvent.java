/* Stand-in for Google Play services (com.google.android.gms.location): written for this project's build; not the real library. */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/** A geofence transition as read back from the intent that {@link GeofencingApi} sends; an intent without one has error code -1. */
public class GeofencingEvent {
    private static final String EXTRA_ERROR_CODE = "com.google.android.location.intent.extra.error_code";
    private static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";
    private static final String EXTRA_REQUEST_IDS = "com.google.android.location.intent.extra.request_ids";

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    /**
     * The intent carries no transition type, so a receiver cannot tell entering from leaving; the
     * real event offers getGeofenceTransition.
     */
    static Intent toIntent(Location location, ArrayList<String> requestIds) {
        return new Intent()
                .putExtra(EXTRA_ERROR_CODE, 0)
                .putExtra(EXTRA_TRIGGERING_LOCATION, location)
                .putStringArrayListExtra(EXTRA_REQUEST_IDS, requestIds);
    }

    public boolean hasError() {
        return getErrorCode() != 0;
    }

    public int getErrorCode() {
        return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
    }

    public Location getTriggeringLocation() {
        return intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION);
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<Geofence>();
        ArrayList<String> requestIds = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (requestIds != null) {
            for (String requestId : requestIds) {
                geofences.add(new Geofence.Builder().setRequestId(requestId).build());
            }
        }
        return geofences;
    }
}
