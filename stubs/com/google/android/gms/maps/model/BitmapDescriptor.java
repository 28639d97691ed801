/* Stand-in for Google Play services maps (com.google.android.gms.maps.model): written for this project's build; not the real library. */
package com.google.android.gms.maps.model;

/** A marker or overlay image: a bitmap, a drawable resource id, or the default marker in a hue; nothing draws it. */
public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
