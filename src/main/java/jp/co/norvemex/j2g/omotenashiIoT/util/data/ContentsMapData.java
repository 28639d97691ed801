/*
 * Holds one content item for map display, with its position as a LatLng and flags for GPS and
 * stamp status. String fields start as "" rather than null, while latlng starts null.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.data;

import com.google.android.gms.maps.model.LatLng;

public class ContentsMapData {
    public String searchableId ;
    public int searchableType ;
    public String itemId;
    public String title;
    public String detail;
    public LatLng latlng;
    public String icon;
    public String photo1;
    public String tagId;
    public boolean isGPS;
    public boolean isStamped;
    public String searchText;

    public ContentsMapData() {
        searchableId = "";
        searchableType = 0;
        itemId = "";
        title = "";
        detail = "";
        latlng = null;
        icon = "";
        photo1 = "";
        tagId = "";
        isGPS = false;
        isStamped = false;
        searchText = "";
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on itemId. Because itemId starts as "", two default instances
        // compare equal. A non-ContentsMapData argument throws ClassCastException.
        ContentsMapData otherObject = (ContentsMapData) o;
        return itemId.equals(otherObject.itemId);
    }
}
