/*
 * Asks an osmdroid bonuspack routing engine for a route between two points and hands the resulting
 * map polyline to a caller-supplied callback. route() builds an AsyncTask: doInBackground picks
 * the engine from a string resource, maps the travel mode to an engine option, parses the origin
 * and destination and fetches the Road. onPostExecute then turns the Road into a Polyline and
 * passes it to the callback. The callback field is the only channel for results, so it must be set
 * through the two-argument constructor.
 */
package jp.co.norvemex.j2g.omotenashiIoT.osm;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.GoogleDirectionsJS;
import jp.co.norvemex.j2g.omotenashiIoT.util.GoogleDirectionsOption;

import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.bonuspack.routing.GraphHopperRoadManager;
import org.osmdroid.bonuspack.routing.MapQuestRoadManager;
import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;

/**
 * Overrides the inherited route() so routing goes through osmdroid road managers; the result comes
 * back only through RoutingCompletionCallback, never as a return value.
 */
public class OSMDirectionsJS extends GoogleDirectionsJS {

    public interface RoutingCompletionCallback {
        void done(Polyline aPolyline);
    };

    /**
     * Stays null with the one-argument constructor, in which case a computed route is built into a
     * polyline and then dropped.
     */
    private RoutingCompletionCallback mCallback = null;

    public OSMDirectionsJS(Context context) {
        super(context);
    }

    public OSMDirectionsJS(Context context, RoutingCompletionCallback callback) {
        this(context);
        mCallback = callback;
    }

    @Override
    public void route(GoogleDirectionsOption option) {
        // doInBackground runs on a worker thread, so the blocking getRoad call is allowed there;
        // onPostExecute runs afterwards on the UI thread, where the callback is invoked.
        AsyncTask<Void, Void, Road> task = new AsyncTask<Void, Void, Road>() {
            @Override
            protected Road doInBackground(Void... voids) {
                // Only "OSRM", "GraphHopper" and "MapQuest" are recognised; the checks are
                // independent ifs, but since the strings differ at most one of them matches.
                String strEngine = mContext.getString(R.string.app_function_route_search_engine);
                RoadManager roadManager = null;


                if (strEngine.equals("OSRM")) {
                    roadManager = new OSRMRoadManager();
                }

                // Travel-mode strings are matched exactly, e.g. "google.maps.TravelMode.BICYCLING"
                // becomes "vehicle=bike"; any other string leaves strOption null.
                if (strEngine.equals("GraphHopper")) {
                    roadManager = new GraphHopperRoadManager(mContext.getString(R.string.graphhopper_api_key));
                    String strOption = null;
                    String strTravelMode = option.getTravelMode();
                    if (strTravelMode.equals("google.maps.DirectionsTravelMode.DRIVING")) {
                        strOption = "vehicle=car";
                    } else if (strTravelMode.equals("google.maps.TravelMode.BICYCLING")) {
                        strOption = "vehicle=bike";
                    } else if (strTravelMode.equals("google.maps.TravelMode.TRANSIT")) {
                        strOption = "vehicle=bus";
                    } else if (strTravelMode.equals("google.maps.DirectionsTravelMode.WALKING")) {
                        strOption = "vehicle=foot";
                    }
                    // With no matching mode no option is added, and the request goes out with the
                    // engine's own defaults.
                    if (strOption != null) {
                        roadManager.addRequestOption(strOption);
                    }
                }

                // Same mapping scheme as GraphHopper, but expressed as MapQuest routeType values,
                // e.g. DRIVING becomes "routeType=fastest".
                if (strEngine.equals("MapQuest")) {
                    roadManager = new MapQuestRoadManager(mContext.getString(R.string.mapquest_api_key));
                    String strOption = null;
                    String strTravelMode = option.getTravelMode();
                    if (strTravelMode.equals("google.maps.DirectionsTravelMode.DRIVING")) {
                        strOption = "routeType=fastest";
                    } else if (strTravelMode.equals("google.maps.TravelMode.BICYCLING")) {
                        strOption = "routeType=bicycle";
                    } else if (strTravelMode.equals("google.maps.TravelMode.TRANSIT")) {
                        strOption = "routeType=multimodal";
                    } else if (strTravelMode.equals("google.maps.DirectionsTravelMode.WALKING")) {
                        strOption = "routeType=pedestrian";
                    }
                    if (strOption != null) {
                        roadManager.addRequestOption(strOption);
                    }
                }

                // Unknown engine: fall back to OSRM
                if (roadManager == null){
                    roadManager = new OSRMRoadManager();
                }

                ArrayList<GeoPoint> wayPoints = new ArrayList<GeoPoint>();

                // Origin is expected as "latitude,longitude": "35.68,139.76" splits into
                // ["35.68","139.76"], giving GeoPoint(35.68, 139.76). Fewer than two parts or
                // non-numeric text throws here on the worker thread.
                String [] origins = option.getOrigin().split(",");
                GeoPoint startPoint = new GeoPoint(Double.valueOf(origins[0]), Double.valueOf(origins[1]));
                wayPoints.add(startPoint);

                String[] destinations = option.getDestination().split(",");
                GeoPoint endPoint = new GeoPoint(Double.valueOf(destinations[0]), Double.valueOf(destinations[1]));
                wayPoints.add(endPoint);

                // The waypoint list always holds exactly two points, start first, so the route has
                // no intermediate stops.
                Road road = roadManager.getRoad(wayPoints);
                return road;
            }

            @Override
            protected void onPostExecute(Road road) {
                super.onPostExecute(road);

                // A null Road produces no overlay and no callback call, so the caller gets no
                // signal in that case.
                if (road != null) {
                    // The route is drawn in blue with a line width of 6.
                    Polyline roadOverlay = RoadManager.buildRoadOverlay(road, Color.BLUE, 6.0f, mContext);
                    if (mCallback != null) {
                        mCallback.done(roadOverlay);
                    }
                }
            }
        };

        // From Honeycomb on, the thread-pool executor lets this task run alongside other
        // AsyncTasks rather than queueing behind them; older versions fall back to plain
        // execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }
}
