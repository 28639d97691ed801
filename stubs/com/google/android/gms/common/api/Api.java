/* Stand-in for Google Play services (com.google.android.gms.common.api): written for this project's build; not the real library. */
package com.google.android.gms.common.api;

/** Token naming a Play services API that a client is built with. */
public final class Api<O> {
}
