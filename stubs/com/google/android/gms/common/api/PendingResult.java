/* Stand-in for Google Play services (com.google.android.gms.common.api): written for this project's build; not the real library. */
package com.google.android.gms.common.api;

/** Result of a Play services call; the stand-in's calls finish at once, so the result is already known. */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        // Calls back synchronously, unlike the real class.
        callback.onResult(result);
    }
}
