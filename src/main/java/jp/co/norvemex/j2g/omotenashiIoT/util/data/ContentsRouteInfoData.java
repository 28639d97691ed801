/*
 * Serializable waypoint for route information, holding a spot id, a point name and a
 * latitude/longitude pair. Each constructor fills the same four fields from a different source: a
 * device Location, a map icon entry, or explicit values. getLatLng and getLatLngString then expose
 * the coordinates for map objects and for text.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.data;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import jp.co.norvemex.j2g.omotenashiIoT.util.MapBaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.StringUtil;

public class ContentsRouteInfoData implements Serializable {
    /** serialVersionUID */
    private static final long serialVersionUID = 3197085611093541316L;
    public String spotID ;    // スポットID
    public String pointname ; // 地点名
    public double latitude ;  // 緯度
    public double longitude ; // 経度

    /**
     * A point built from a Location has no spot, so spotID is "".
     */
    public ContentsRouteInfoData( Location location ) {
        spotID = "" ;
        pointname = location.getProvider() ;    // ※1
        latitude = location.getLatitude() ;
        longitude = location.getLongitude() ;
    }

    /**
     * Name and position come from the marker if it is set, otherwise from item, otherwise from the
     * icon's own title and latLng. spotID is taken from itemId in every case.
     */
    public ContentsRouteInfoData( MapBaseActivity.MapIconInfo iconInfo ) {
        spotID = iconInfo.itemId ;
        if ( iconInfo.marker != null ) {
            pointname = iconInfo.marker.getTitle() ;
            latitude = iconInfo.marker.getPosition().latitude ;
            longitude = iconInfo.marker.getPosition().longitude ;
        }
        else if ( iconInfo.item != null ) {
            pointname = iconInfo.item.getTitle() ;
            latitude = iconInfo.item.getPoint().getLatitude() ;
            longitude = iconInfo.item.getPoint().getLongitude() ;
        }
        else {
            pointname = iconInfo.title ;
            latitude = iconInfo.latLng.latitude ;
            longitude = iconInfo.latLng.longitude ;
        }
    }

    public ContentsRouteInfoData( String spotID,String name,double latitude,double longitude ) {
        this.spotID = spotID ;
        this.pointname = name ;
        this.latitude = latitude ;
        this.longitude = longitude ;
    }

    /**
     * Joins the two coordinates with a comma, formatting each with the %f pattern.
     */
    public String getLatLngString() {
        return StringUtil.format( "%f,%f" , latitude , longitude ) ;
    }

    /**
     * Returns a new LatLng on each call, so changing it doesn't affect this object.
     */
    public LatLng getLatLng() {
        return new LatLng( latitude , longitude ) ;
    }

    /*
    経路情報登録クラス　備考

    ※1
    LocationProvider:
        地点名には位置情報のプロバイダ名が入る
        GPSの場合に「gps」
        ネットワークの場合に「network」
    */
}
