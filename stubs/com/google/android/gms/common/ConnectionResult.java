/* Stand-in for Google Play services (com.google.android.gms.common): written for this project's build; not the real library. */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/** Outcome of a connection attempt; this stand-in never fails to connect, so it makes none and offers no resolution. */
public class ConnectionResult {
    public static final int SUCCESS = 0;

    /**
     * Always SUCCESS in this stub; the real class returns the failed attempt's own code.
     */
    public int getErrorCode() {
        return SUCCESS;
    }

    public boolean isSuccess() {
        return getErrorCode() == SUCCESS;
    }

    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }
}
