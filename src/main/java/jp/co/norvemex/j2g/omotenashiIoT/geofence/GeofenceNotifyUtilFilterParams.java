/*
 * Holds a spot id with a latitude and longitude, and measures the straight-line distance from that
 * point to another through the Android Location utility. The class is Serializable, so instances
 * can be written with Java serialization.
 */
package jp.co.norvemex.j2g.omotenashiIoT.geofence;

import android.location.Location;

import java.io.Serializable;

public class GeofenceNotifyUtilFilterParams implements Serializable{
    private static final long serialVersionUID = 8528372547733828830L;

    private String mSpotId;
	private double mLatitude;
	private double mLongitude;
	
	GeofenceNotifyUtilFilterParams(String spotId,double latitude,double longitude){
		setSpotId(spotId);
		mLatitude = latitude;
		mLongitude = longitude;
	}

	/**
	 * Location.distanceBetween writes the distance in metres to results[0], and the bearings to
	 * slots 1 and 2, which are ignored here. The array needs at least one element or the call
	 * throws.
	 */
	float getDistanse(double endLatitude,double endLongitude){
		float[] results = new float[3];
		Location.distanceBetween(mLatitude, mLongitude, endLatitude, endLongitude, results);
		return results[0];
	}
	

	public String getSpotId() {
	    return mSpotId;
	}

	public void setSpotId(String mSpotId) {
	    this.mSpotId = mSpotId;
	}

	public double getLatitude(){
		return mLatitude;
	}
	
	public void setLatitude(double latitude){
		mLatitude = latitude;
	}

	public double getLongitude(){
		return mLongitude;
	}
	
	public void setLongitude(double longitude){
		mLongitude = longitude;
	}
}
