/*
 * Keeps one lazily made LocationUtilCore behind static methods and answers where the device is,
 * whether a point lies in configured areas and how far apart two points are. The core picks a best
 * fix from each provider's last known location and from live updates, in one-shot or continuous
 * mode. Continuous mode also starts the compass sensors to set the bearing and, while saving is
 * on, stores each best fix with an activity type guessed from its speed.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.LocationSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.new_ee.DatabaseUtilNewEE;

public class LocationUtil {
	private static LocationUtilCore locationUtilCore;

	/**
	 * The first Context given stays with the core for its whole life; later calls with another
	 * Context reuse the same core.
	 */
	private static void ensureCoreInitialized(Context context){
		if(locationUtilCore == null){
			locationUtilCore = new LocationUtilCore(context);
		}
	}
	
	public static void initiate(Context context){
		ensureCoreInitialized(context);
		// One-shot mode: each enabled provider is asked for a single fix, replacing any earlier
		// registrations.
		locationUtilCore.initiateLocation(false);
	}
	
	public static void stop(){
		if(locationUtilCore != null){
			locationUtilCore.removeLocationSearches();
		}
	}
	
	public static LocationUtilCore getCore(Context context){
		ensureCoreInitialized(context);
		return locationUtilCore;
	}
	
	/**
	 * 指定されたContextから、位置情報（Location）を取得する.<br>
	 * ・現在の位置情報を取得し、エリア内であればそれを返す<br>
	 * ・取得できない場合やエリア外の場合は、空港の位置情報を返す<br>
	 * @param context
	 * @return 位置情報
	 */
	public static Location getMyLocation(Context context){
		// A fix inside the area keeps its coordinates and gets the current-location label; no fix,
		// or one outside, gets the airport coordinates, accuracy -1 and the airport label, so
		// callers can tell the cases apart by accuracy or provider.
		Location myLocate = LocationUtil.getCurrentLocation(context);
		boolean isInArea=false;
		if(myLocate==null){
			myLocate=new Location("");
		} else {
			isInArea=LocationUtil.isInArea(context, myLocate);
		}
		if (!isInArea){
			String mapLatitude = context.getResources().getString(R.string.map_area_airport_latitude);
			String mapLongitude = context.getResources().getString(R.string.map_area_airport_longitude);
			myLocate.setLatitude(Double.parseDouble(mapLatitude));
			myLocate.setLongitude(Double.parseDouble(mapLongitude));
			myLocate.setAccuracy(-1);
			myLocate.setProvider(context.getResources().getString(R.string.okinawa_airport));
		} else {
			myLocate.setProvider(context.getResources().getString(R.string.current_location));
		}
		return myLocate;
	}
	
	public static Location getCurrentLocation(Context context){
		ensureCoreInitialized(context);
		return locationUtilCore.getCurrentLocation();
	}
	
	public static boolean isInArea(Context context, Location chkLocation) {
		boolean isRet=true;
		/* 設定により常にエリア内とみなすことができる */
		boolean isAlwaysTrue = context.getResources().getBoolean(R.bool.map_always_true_is_in_okinawa);
		if (isAlwaysTrue){
			isRet=true;
		} else {
			double areaMinLatitude  = Double.parseDouble(context.getResources().getString(R.string.map_area_min_latitude));
			double areaMinLongitude = Double.parseDouble(context.getResources().getString(R.string.map_area_min_longitude));
			double areaMaxLatitude  = Double.parseDouble(context.getResources().getString(R.string.map_area_max_latitude));
			double areaMaxLongitude = Double.parseDouble(context.getResources().getString(R.string.map_area_max_longitude));
			// Bounds are inclusive, so a latitude equal to the minimum counts as inside; the
			// strings are parsed on each call and a non-numeric one throws NumberFormatException.
			if ((chkLocation.getLatitude()<areaMinLatitude)   || (areaMaxLatitude<chkLocation.getLatitude()) ||
					(chkLocation.getLongitude()<areaMinLongitude) || (areaMaxLongitude<chkLocation.getLongitude())) {
				isRet = false;
			}
		}
		return isRet;
	}
	
	public static boolean isInEmotionalRecordArea(Context context, Location chkLocation) {
		boolean isRet=true;
		double areaMinLatitude  = Double.parseDouble(context.getResources().getString(R.string.emotional_record_area_min_latitude));
		double areaMinLongitude = Double.parseDouble(context.getResources().getString(R.string.emotional_record_area_min_longitude));
		double areaMaxLatitude  = Double.parseDouble(context.getResources().getString(R.string.emotional_record_area_max_latitude));
		double areaMaxLongitude = Double.parseDouble(context.getResources().getString(R.string.emotional_record_area_max_longitude));
		if ((chkLocation.getLatitude()<areaMinLatitude)   || (areaMaxLatitude<chkLocation.getLatitude()) ||
				(chkLocation.getLongitude()<areaMinLongitude) || (areaMaxLongitude<chkLocation.getLongitude())) {
			isRet = false;
		}
		return isRet;
	}
	
	/**
	 * 位置情報の取得開始
	 * @param context
	 */
	public static void startLocationListener(Context context){
		LocationUtilCore core = LocationUtil.getCore(context);
		core.startContiniousListening(context);
	}
	/**
	 * 位置情報の取得停止
	 */
	public static void stopLocationListener(Context context){
		LocationUtilCore core = LocationUtil.getCore(context);
		core.stopContiniousListening();
	}
	
	/**
	 * 緯度経度から、2点間の距離計算
	 * @param pLocationLat1
	 * @param pLocationLon1
	 * @param pLocationLat2
	 * @param pLocationLon2
	 * @return 2点間の距離(km)
	 */
	public static double getDistance(Double pLocationLat1, Double pLocationLon1, Double pLocationLat2, Double pLocationLon2){
		double r = 6371.0;    // 地球の半径(km)
		double radLat1 = Math.PI * pLocationLat1 / 180.0;  // 緯度1をラジアンに変換
		double radLon1 = Math.PI * pLocationLon1 / 180.0;  // 経度1をラジアンに変換
		double radLat2 = Math.PI * pLocationLat2 / 180.0;  // 緯度2をラジアンに変換
		double radLon2 = Math.PI * pLocationLon2 / 180.0;  // 経度2をラジアンに変換
		// Spherical law of cosines with a 6371 km radius; the cosine is clamped to [-1, 1] because
		// rounding can push it past 1 for equal or very close points, where acos would give NaN.
		// Example: 0,0 to 1,0 gives about 111.19 km. A null argument throws NullPointerException
		// when unboxed.
		double l = r * Math.acos(Math.max(-1.0, Math.min(1.0, Math.sin(radLat1)*Math.sin(radLat2) + Math.cos(radLat1)*Math.cos(radLat2)*Math.cos(radLon2-radLon1))));
		return l;
	}


	public static class LocationUtilCore{
		Context mContext;
		AppEnvironment mAppEnv;

		LocationManager locationManager;
		SensorManager sensorManager;
		MySensorEventListener mySensorEventListener;
		ArrayList<LocationListener> arrayListeners;
		/**
		 * The best fix so far; evalNewLocation replaces it and the sensor listener changes its
		 * bearing in place.
		 */
		Location myLocation;

		/**
		 * Gates the database writes in onLocationChanged; set and cleared by
		 * startContiniousListening and stopContiniousListening.
		 */
		boolean mSavingForEEEnabled = false;

		/**
		 * Provider listeners copy this when initiateLocation runs, so it must be set before that
		 * call; the sensor listener reads it live.
		 */
		LocationSource.OnLocationChangedListener listener;
		Location mPrevLocation = null;

		public LocationUtilCore(Context context){
			mContext = context;
			mAppEnv = new AppEnvironment(context);
			
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		}
		public Location getCurrentLocation(){
			// Every provider is queried, enabled or not, and each last known fix is weighed by
			// evalNewLocation; the copy returned lets callers change it without touching the held
			// fix.
			List<String> listProviders =locationManager.getAllProviders();
			for(String provider : listProviders){
				Location location = locationManager.getLastKnownLocation(provider);
				evalNewLocation(location);
			}			
			return (myLocation == null)?null:new Location(myLocation);
		}
		
		/**
		 * With the held fix at time 0: a fix at 61000 ms replaces it whatever its accuracy; a
		 * newer fix within the minute replaces it if from GPS, or if its accuracy radius is
		 * smaller, as 20 m against 50 m; a fix at the same time or older is ignored.
		 */
		protected void evalNewLocation(Location location){
			if(location==null){
				//なにもしない。
			//保持するLocationがないなら、そのまま保持する
			}else if(myLocation == null){
				myLocation = location;
			//新しいLocationの方が1分以上新しい場合は新しいLocationに入れかえ
			}else if(location.getTime() - myLocation.getTime() > 1000 * 60){//1分=1000ミリ秒 * 60。
				myLocation = location;
			}else if(location.getTime() > myLocation.getTime()){//新しい情報の場合だけ評価。
				//GPSであるか、GPSではないが精度が高い場合は入れ替え
				if(location.getProvider().equals(LocationManager.GPS_PROVIDER)){
					myLocation = location;
				//GPSではないが、そちらの方が新しく、精度も高い場合は入れ替え
				} else if(
					(location.getTime() > myLocation.getTime())&&
					(myLocation.getAccuracy() > location.getAccuracy())
				){
					myLocation = location;
				}
			}
			// While the sensors run, a held fix that has a bearing gets the compass azimuth
			// instead of its own.
			if ((myLocation != null)&&(myLocation.hasBearing())&&(mySensorEventListener != null)) {
				myLocation.setBearing((float) mySensorEventListener.getAzimuth());
			}
		}
		
		public void initiateLocation(boolean isContinuous){
			// Captured now, so a listener set later reaches these provider listeners only after
			// initiateLocation is called again.
			LocationSource.OnLocationChangedListener fListener = listener;
			if(arrayListeners != null){
				// Earlier registrations are removed first so providers never deliver to two
				// listener sets; this also stops the sensors.
				removeLocationSearches();
			}
			arrayListeners = new ArrayList<LocationListener>();
			// Only providers enabled at this moment are registered.
			List<String> providers =locationManager.getProviders(true);
			for(String provider : providers){
				LogEx.d("Provider:" + provider);
				LocationListener listener = new LocationListener() {
					@Override public void onStatusChanged(String provider, int status, Bundle extras) { }

					@Override public void onProviderEnabled(String provider) { }

					@Override public void onProviderDisabled(String provider) { }

					@Override
					public void onLocationChanged(Location location) {
						LogEx.d("location:" + location.getLatitude() + ", " + location.getLongitude() + ", " + location.getAccuracy() + ", " + location.getProvider());
						// The new fix is weighed first, so the map listener and the saving step
						// get the held best fix, which may be older than this one; the raw fix is
						// stored before the saving check, whatever the flag.
						evalNewLocation( location);

						// 取得した情報をローカルDBに格納する
						DatabaseUtilLocation.setLocation(mAppEnv, location);
						if(fListener != null && myLocation != null){
							fListener.onLocationChanged( myLocation);
						}

						// 保存が無効の場合は何もしない.
						if(!mSavingForEEEnabled)
							return;

						if(myLocation != null){
							// もし位置情報が取得できていれば、アクティビティも保存する。
							// 取得した情報をローカルDBに格納する。

							DatabaseUtilNewEE.setLocation(mContext, myLocation);

							int _actType = createProbableActivityType( myLocation);
							// The activity is built here from speed alone, with a fixed confidence
							// of 50 and the fix's own time.
							DetectedActivity _dummyMostProbableActivity = new DetectedActivity(_actType, 50);
							ActivityRecognitionResult _recResult = new ActivityRecognitionResult(_dummyMostProbableActivity, myLocation.getTime(), SystemClock.elapsedRealtime());

							DatabaseUtilNewEE.setActivity(mContext, _recResult);
						}
					}
				};
				if(isContinuous){
					// Updates are requested with a 10-second minimum interval and a 10-metre
					// minimum distance; initiateOrientation runs per provider but registers the
					// sensors only once.
					locationManager.requestLocationUpdates(provider, 1000*10, 10, listener);
					initiateOrientation();
				}else{
					locationManager.requestSingleUpdate(provider, listener, null);
				}
				arrayListeners.add(listener);
			}
			
		}

		/**
		 * ActivityをLocationから、その後の計算のためのクラス値(DetectedActivityが内部的に使用するクラス値)に標準化する
		 * @param location
		 * @return
		 */
		private int createProbableActivityType(Location location){

			float nowSpeed = location.getSpeed();
			int act = DetectedActivity.UNKNOWN;

			// Speeds are in metres per second: 0.5 gives STILL, 1.5 ON_FOOT, 3.0 ON_BICYCLE, 6.0
			// IN_VEHICLE; a speed of 1.0 or less with latitude or longitude exactly 0.0 matches no
			// branch and stays UNKNOWN.
			if( nowSpeed <= 1.0 && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
				// 静止している
				act = DetectedActivity.STILL;

			} else if (nowSpeed > 1.0 && nowSpeed <= 2.0){
				// 徒歩
				act = DetectedActivity.ON_FOOT;

			} else if (nowSpeed > 2.0 && nowSpeed <= 5.0){
				// 自転車
				act = DetectedActivity.ON_BICYCLE;

			} else if(nowSpeed > 5.0){
				// 車
				act = DetectedActivity.IN_VEHICLE;
			}
			return act;
		}

		public void startContiniousListening(Context context){
			// DB操作がONになった
			mSavingForEEEnabled = true;

			// Saving is on before registration, so the first update is already stored.
			initiateLocation(true);

			// 位置情報が取得済みの場合のみ保存する。
			if(myLocation != null){
				DatabaseUtilNewEE.setLocation(mContext, myLocation);

				int _actType = createProbableActivityType(myLocation);
				DetectedActivity _dummyMostProbableActivity = new DetectedActivity(_actType, 50);
				ActivityRecognitionResult _recResult = new ActivityRecognitionResult(_dummyMostProbableActivity, myLocation.getTime(), SystemClock.elapsedRealtime());

				DatabaseUtilNewEE.setActivity(mContext, _recResult);
			}

		}
		public void stopContiniousListening(){
			// DB操作がOFFになった
			mSavingForEEEnabled = false;
			
			// With the flag cleared, a later one-shot update no longer writes to the database.
			removeLocationSearches();
		}
		public void removeLocationSearches(){
			if(arrayListeners != null){
				for(LocationListener listener :arrayListeners){
					locationManager.removeUpdates(listener);
				}
				// A null list lets a second removal, or the next initiateLocation, skip this loop.
				arrayListeners = null;
			}
			cancelOrientationSearches();
		}


		// 方位取得のため、地磁気センサーと加速度センサーを登録する
		protected void initiateOrientation(){
			if(mySensorEventListener == null){
				Sensor sensorMagnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				Sensor sensorAccelerate = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				mySensorEventListener = new MySensorEventListener();
				// One listener takes both sensors at the UI rate and tells them apart by sensor
				// type.
				sensorManager.registerListener(mySensorEventListener, sensorMagnetic, SensorManager.SENSOR_DELAY_UI);
				sensorManager.registerListener(mySensorEventListener, sensorAccelerate, SensorManager.SENSOR_DELAY_UI);
			}			
		}
		
		
		
		
		protected void cancelOrientationSearches(){
			if(mySensorEventListener != null){
				sensorManager.unregisterListener(mySensorEventListener);
				// Nulling lets a later initiateOrientation register afresh and stops
				// evalNewLocation from applying the azimuth.
				mySensorEventListener = null;
			}
		}
		
		class MySensorEventListener implements SensorEventListener{
			Date oldLocationChanged;

			float[] gravity, geomag;
			double azimuth;

			public double getAzimuth() {
				return azimuth;
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) { }

			@Override
			public void onSensorChanged(SensorEvent event) {
				float[] inR = new float[16];
				float[] I = new float[16];
				float[] orientVals = new float[3];
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					// Values are cloned because the framework may reuse the event's array; the
					// latest reading of each sensor is kept, and nothing is computed until both
					// have reported.
					gravity = event.values.clone();
				}
				if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
					geomag = event.values.clone();
				}
				if ((gravity != null)&&(geomag != null)) {
					boolean success = SensorManager.getRotationMatrix(inR, I, gravity, geomag);
					if (success) {
						SensorManager.getOrientation(inR, orientVals);
						azimuth = Math.toDegrees(orientVals[0]);
						// Radians become degrees, then negatives shift into 0 to 360: -90 becomes
						// 270.
						if(azimuth < 0) azimuth = 360 + azimuth;
						//one rad = (360/(2*pi) degrees

						if((listener != null)&&(myLocation != null)&&(myLocation.hasBearing())){
							myLocation.setBearing((float)azimuth);
							if(oldLocationChanged == null) oldLocationChanged = new Date();
							Date now = new Date();
							// Integer division needs a full 1000 ms: 999 ms gives 0, 1000 gives 1.
							// The first timestamp is set on first use, so the first notice comes a
							// second later, while the bearing itself changes on every reading.
							if((now.getTime() - oldLocationChanged.getTime())/1000>=1) {
								oldLocationChanged = now;
								listener.onLocationChanged(myLocation);
							}
						}
					}
				}
			}
		}
	}
}
