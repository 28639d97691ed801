/* Stand-in for Google Play services (com.google.android.gms.common.api): written for this project's build; not the real library. */
package com.google.android.gms.common.api;

/** Status code of a finished Play services call (0 = success). */
public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + (statusCode == 0 ? "SUCCESS" : String.valueOf(statusCode)) + "}";
    }
}
