/*
 * Rounds coordinates to six decimal places and widens a bounding box on every side, with the box's
 * corners taken in either order.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class LatLngUtil {
    public static double roundLatLng(double latlng){
        // Example: 26.2123456789 becomes 26.212346.
        return Math.round(latlng * 1000000d) / 1000000d;
    }
    //指定範囲を上下左右に広げた範囲を返す
    public static LatLngBounds getEmotionalItemArea(LatLngBounds latlngBounds){
        double latSouth=Math.min(latlngBounds.northeast.latitude, latlngBounds.southwest.latitude);
        double lngWest=Math.min(latlngBounds.northeast.longitude, latlngBounds.southwest.longitude);
        double latNorth=Math.max(latlngBounds.northeast.latitude, latlngBounds.southwest.latitude);
        double lngEast=Math.max(latlngBounds.northeast.longitude, latlngBounds.southwest.longitude);
        // Each side grows by half of 1.5 times the span, so the span becomes 2.5 times as large:
        // latitudes 26.0 to 26.2 give a margin of 0.15 and a result of 25.85 to 26.35.
        double latDiffTmp=(latNorth-latSouth)*1.5;
        double lngDiffTmp=(lngEast-lngWest )*1.5;
        double latDiff=roundLatLng(latDiffTmp)/2;
        double lngDiff=roundLatLng(lngDiffTmp)/2;
        LatLng latlngSouthWest = new LatLng(latSouth-latDiff, lngWest-lngDiff); // south west
        LatLng latlngNorthEast = new LatLng(latNorth+latDiff, lngEast+lngDiff);// north east
        LatLngBounds bounds = new LatLngBounds(latlngSouthWest, latlngNorthEast);
        return bounds;
    }
}
