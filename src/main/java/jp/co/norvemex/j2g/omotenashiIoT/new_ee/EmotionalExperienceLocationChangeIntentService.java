/*
 * Receives location fixes from the fused location request that EmotionalExperienceLocationService
 * registers. For each fix it logs every field, posts a debug notification and stores the fix
 * through DatabaseUtilNewEE and DatabaseUtilLocation; intents without a location are ignored.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import java.util.Set;

import jp.co.norvemex.j2g.omotenashiIoT.geofence.GeofenceNotifyUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtilLocation;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;

public class EmotionalExperienceLocationChangeIntentService extends IntentService {

	static final String TAG = EmotionalExperienceLocationChangeIntentService.class.getSimpleName();

	public EmotionalExperienceLocationChangeIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// The extra key under which fused location updates deliver the Location.
		if (intent.hasExtra("com.google.android.location.LOCATION")) {
			// 位置情報取得
			Location loc = intent.getParcelableExtra("com.google.android.location.LOCATION");

			// -1 marks a field the fix does not provide, so the log does not show a made-up 0.
			float accuracy			= (-1);
			double altitude		= (-1);
			float bearing			= (-1);
			float speed				= (-1);

			// ログにセット

			String ext = "null";

			if ( loc.hasAccuracy() )
				accuracy		= loc.getAccuracy();
			if ( loc.hasAltitude() )
				altitude		= loc.getAltitude();
			if ( loc.hasBearing() )
				bearing			= loc.getBearing();
			if ( loc.hasSpeed() )
				speed				= loc.getSpeed();
			// Extras are logged as "(key,value)," pairs; ext stays "null" when the fix has no
			// extras bundle.
			if ( null != loc.getExtras() ){
				ext="";
				Set<String> keys = loc.getExtras().keySet();
				for(String key : keys){
					ext += "("+key+","+loc.getExtras().get(key)+"),";
				}
			}

			String info = String.format("EmotionalExperience:provider:%s, altitude:%f, latitude:%f, longitude:%f, bearing:%f, accuracy:%f, speed:%f, gpsTimestamp:%d, extras:%s", loc.getProvider(), altitude, loc.getLatitude(), loc.getLongitude(), bearing, accuracy, speed, loc.getTime(), ext );
			LogEx.d(info);
			GeofenceNotifyUtil.debugRefreshNotify(this, "EmotionalExperience:Location Changed:"+loc.getLatitude()+", "+loc.getLongitude()+", "+loc.getAccuracy());
			
			// Both stores receive the same Location object.
			DatabaseUtilNewEE.setLocation(this, loc);
			DatabaseUtilLocation.setLocation(new AppEnvironment(this), loc);
		}

	}
}
