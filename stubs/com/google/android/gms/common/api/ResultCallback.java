/* Stand-in for Google Play services (com.google.android.gms.common.api): written for this project's build; not the real library. */
package com.google.android.gms.common.api;

/** Receives the result of a {@link PendingResult}. */
public interface ResultCallback<R> {
    void onResult(R result);
}
