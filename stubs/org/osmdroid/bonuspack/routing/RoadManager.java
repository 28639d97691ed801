/* Stand-in for osmbonuspack (org.osmdroid.bonuspack.routing.RoadManager): written for this project's build; not the real library. */
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import java.util.ArrayList;

import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.util.GeoPoint;

/**
 * Base of the routing engines: accepts request options (unused, as no server is asked), computes a Road
 * through waypoints and turns a Road into a map overlay.
 */
public abstract class RoadManager {

    public void addRequestOption(String option) {
    }

    public abstract Road getRoad(ArrayList<GeoPoint> waypoints);

    public static Polyline buildRoadOverlay(Road road, int color, float width, Context context) {
        Polyline polyline = new Polyline(context);
        polyline.setColor(color);
        polyline.setWidth(width);
        polyline.setPoints(road.mPoints);
        return polyline;
    }
}
