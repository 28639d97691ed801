/* Stand-in for osmbonuspack (org.osmdroid.bonuspack.routing.Road): written for this project's build; not the real library. */
package org.osmdroid.bonuspack.routing;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

/**
 * A route, held as the points it passes through in order.
 */
public class Road {

    /**
     * Only points are kept here; the library's Road also holds length, duration and status.
     */
    final ArrayList<GeoPoint> mPoints;

    public Road(ArrayList<GeoPoint> points) {
        mPoints = new ArrayList<GeoPoint>(points);
    }
}
