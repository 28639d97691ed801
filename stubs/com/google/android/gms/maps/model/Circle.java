/* Stand-in for Google Play services maps (com.google.android.gms.maps.model): written for this project's build; not the real library. */
package com.google.android.gms.maps.model;

/** A circle on a map (this project never adds one; it only removes the ones it would keep). */
public abstract class Circle {
    /**
     * Abstract here, whereas the library's Circle is a final class.
     */
    public abstract void remove();
}
