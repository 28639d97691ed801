/* Stand-in for Google Play services (com.google.android.gms.location): written for this project's build; not the real library. */
package com.google.android.gms.location;

/** A circular region whose entering or leaving is reported. */
public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;
        private long expirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            expirationDuration = durationMillis;
            return this;
        }

        /**
         * No checks here; the real build throws when the request id, region, transition types or
         * expiration were not set.
         */
        public Geofence build() {
            return new CircularGeofence(requestId, latitude, longitude, radius, transitionTypes, expirationDuration);
        }
    }
}
