/* Stand-in for Google Play services (com.google.android.gms.common): written for this project's build; not the real library. */
package com.google.android.gms.common;

import android.content.Context;

/** Play services error helpers; there are no errors to notify about in the stand-in. */
public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /**
     * Does nothing here; the real method posts a notification.
     */
    public static void showErrorNotification(int errorCode, Context context) {
    }
}
