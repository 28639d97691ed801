/*
 * Serves locations to a Google Maps layer through LocationSource, using its own LocationUtilCore
 * apart from the static one in LocationUtil. Each best fix and throttled bearing change goes to
 * the map's listener and then to an optional second listener.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.LocationSource;

public class MapLocationSource implements LocationSource{
	LocationUtil.LocationUtilCore locationUtilCore;

	MapLocationChangedListener mapLocationChangedListner;
	
	public MapLocationSource(Context context){
		locationUtilCore = new LocationUtil.LocationUtilCore(context);
		mapLocationChangedListner = new MapLocationChangedListener();
	}
	
	public void setOnLocationChangedListener(OnLocationChangedListener mapEventOnlocationchangedlistener){
		// Can be set before or after activate, since the core holds this same fan-out object.
		mapLocationChangedListner.setMapEventOnLocationChangeLister(mapEventOnlocationchangedlistener);
	}
	
	@Override
	public void activate(OnLocationChangedListener onlocationchangedlistener) {
		mapLocationChangedListner.setGoogleMapOnLocationChangeLister(onlocationchangedlistener);
		// Must be in place before initiateLocation, which copies it into the provider listeners;
		// continuous mode also starts the compass.
		locationUtilCore.listener = mapLocationChangedListner;
		locationUtilCore.initiateLocation(true);
	}

	@Override
	public void deactivate() {
		// Updates and sensors stop before the listener is cleared.
		locationUtilCore.removeLocationSearches();
		locationUtilCore.listener = null;
	}
	
	class MapLocationChangedListener implements LocationSource.OnLocationChangedListener{
		LocationSource.OnLocationChangedListener googleMapOnLocationChangedListener;
		LocationSource.OnLocationChangedListener mapEventOnLocationChangedListener;
		
		public void setGoogleMapOnLocationChangeLister(LocationSource.OnLocationChangedListener onlocationchangedlistener) {
			googleMapOnLocationChangedListener = onlocationchangedlistener;
		}
		public void setMapEventOnLocationChangeLister(LocationSource.OnLocationChangedListener onlocationchangedlistener) {
			mapEventOnLocationChangedListener = onlocationchangedlistener;
		}
		@Override
		public void onLocationChanged(Location location){
			if(googleMapOnLocationChangedListener != null){
				googleMapOnLocationChangedListener.onLocationChanged(location);
			}
			if(mapEventOnLocationChangedListener != null){
				mapEventOnLocationChangedListener.onLocationChanged(location);
			}
		}
	}
}
