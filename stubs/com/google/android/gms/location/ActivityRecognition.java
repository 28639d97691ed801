/* Stand-in for Google Play services (com.google.android.gms.location): written for this project's build; not the real library. */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/** Entry point of the activity recognition API. */
public final class ActivityRecognition {
    public static final Api<Void> API = new Api<Void>();
    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

    private ActivityRecognition() {
    }
}
