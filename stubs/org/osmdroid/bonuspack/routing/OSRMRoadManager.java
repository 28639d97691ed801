/* Stand-in for osmbonuspack (org.osmdroid.bonuspack.routing.OSRMRoadManager): written for this project's build; not the real library. */
package org.osmdroid.bonuspack.routing;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

/**
 * Takes the place of the OSRM routing service: the road runs straight from waypoint to waypoint.
 */
public class OSRMRoadManager extends RoadManager {

    public OSRMRoadManager() {
    }

    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) {
        // The library returns this straight-line road only when its request to the service fails.
        return new Road(waypoints);
    }
}
