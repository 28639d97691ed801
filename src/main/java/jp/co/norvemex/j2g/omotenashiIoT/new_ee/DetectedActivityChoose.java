/*
 * Builds a smoothed timeline of movement states from activity recognition readings. add folds raw
 * activity types into three kinds: in vehicle, walking (which also covers bicycle, on foot and
 * running) and still. It then compares each reading with the last entry in mItems. A change is
 * accepted only after the previous state has lasted long enough, and some changes also need good
 * accuracy or enough distance; a previous state that ends too soon is removed instead. Repeated
 * readings of the same state add no entries, and a still entry keeps its most precise location.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Locale;

import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.StringUtil;

/**
 * @file ActivityRecognition結果ながれチェッカー
 */
public class DetectedActivityChoose {

	/**
	 * One entry on the timeline; activity holds the folded type, and timestamp can be earlier than
	 * the reading's own time when a move away from still is back-dated.
	 */
	public class DetectesActivityChooser {
		public long				id;
		public Integer			activity;
		public long				timestamp;
		public float				accuracy;
		public double			latitude;
		public double			longitude;
		public String			timeZone;
		/**
		 * Duration of this state in ms, filled in only when a different activity arrives, so it
		 * stays 0 on the newest entry.
		 */
		public long				time;


		DetectesActivityChooser(long idArg, Integer actArg, long tsArg, float accArg, double latArg, double lonArg, String tzArg ) {			
			id				= idArg;
			activity	= actArg;
			timestamp = tsArg;
			accuracy  = accArg;
			latitude  = latArg;
			longitude = lonArg;
			timeZone = tzArg;
		}
	};
	
	/**
	 * Used only to format timestamps in debug log lines.
	 */
	public SimpleDateFormat sdf;
	public Context mContext;
	
	public LatLngBounds		mArea;
	/**
	 * Entries in time order; add only reads, removes or appends at the tail.
	 */
	public LinkedList <DetectesActivityChooser> mItems;
	
	public DetectedActivityChoose(Context cntArg)
	{
		mContext	= cntArg;
		mItems		= new LinkedList<DetectesActivityChooser>();
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
		mArea		= null;
	}

	/**
	 * Returns true only when a changed activity is accepted and appended; the very first reading
	 * is appended but still returns false, and dropped, repeated, UNKNOWN or TILTING readings
	 * return false.
	 */
	@SuppressLint("UseValueOf")
	boolean add(long id, int activity, long timestamp, float accuracy, double latitude, double longitude, String timeZone) {
		boolean result = false;
		// Minimum length of the previous state for any change not listed in the table below.
		long factoryTime = 30000L;    // 30秒のものは無視。
		boolean activityDecision = false;
		
		DetectesActivityChooser last = mItems.peekLast();

		// Any type outside these cases passes through unchanged and is compared as is.
		switch(activity){
			case DetectedActivity.IN_VEHICLE:
				activity = DetectedActivity.IN_VEHICLE;
				break;
			case DetectedActivity.ON_BICYCLE:
			case DetectedActivity.ON_FOOT:
			case DetectedActivity.WALKING:
			case DetectedActivity.RUNNING:
				activity	= DetectedActivity.WALKING;
				break;
			case DetectedActivity.STILL:
				activity = DetectedActivity.STILL;
				break;
			case DetectedActivity.UNKNOWN:
			case DetectedActivity.TILTING:
				return (result);
			default:
				break;
		}

		// Runs once; the loop exists only so break can jump to the return.
		do{
			if ( last == null ){
				mItems.addLast(new DetectesActivityChooser(id, new Integer(activity), timestamp, accuracy, latitude, longitude, timeZone ));
				break;
			}

			// activity is unboxed here, so values are compared, not Integer identity.
			if ( last.activity != activity ){
				
				LogEx.d(StringUtil.format("DetectedActivityChoose:%d->%d %s->%s",last.activity, activity, sdf.format(last.timestamp), sdf.format(timestamp) ));
				last.time = timestamp-last.timestamp;

				// 直前の行動の継続時間がこれ以下だった場合は、その行動を破棄.
				switch(last.activity){
					// Changes between walking and vehicle, or from either of them to still, need 2
					// minutes of the previous state; leaving still needs 10 minutes.
					case DetectedActivity.WALKING:
						switch (activity) {
							case DetectedActivity.IN_VEHICLE:
								factoryTime = 120000L;
								break;
							case DetectedActivity.STILL:
								factoryTime = 120000L;
								break;
							default:
								break;
						}
						break;
					case DetectedActivity.IN_VEHICLE:
						switch (activity) {
							case DetectedActivity.WALKING:
								factoryTime = 120000L;
								break;
							case DetectedActivity.STILL:
								factoryTime = 120000L;
								break;
							default:
								break;
						}
						break;
					case DetectedActivity.STILL:
						switch (activity) {
							case DetectedActivity.WALKING:
								factoryTime = 600000L;
								break;
							case DetectedActivity.IN_VEHICLE:
								factoryTime = 600000L;
								break;
						default:
								break;
						}
				}
	
				// Example: STILL at 0 then WALKING at 300000 ms gives 600000 > 300000, so STILL is
				// removed and the WALKING reading is not added; the entry before it becomes the
				// tail that the next reading is compared with.
				if ( factoryTime > last.time ){		// 時間内でのしょり.
					mItems.removeLast();
					LogEx.d(StringUtil.format("DetectedActivityChoose:remove:%d %s", last.activity, sdf.format(last.timestamp) ));
					break;
				}
					
				
				// 直前が「乗り物」だった場合は、その次どんな行動が来ても認める.
				// ただしSTILLに繋がる場合は100m未満の確度を必要とする.
				// 直前が「停止」だった場合は、移動距離が300mを超えていれば認め、
				// 移動にかかった時間分だけタイムスタンプを戻す.
				// 直前が「徒歩」だった場合は常に認める.
				
				switch(last.activity){
				case DetectedActivity.IN_VEHICLE:
						switch(activity) {
						case DetectedActivity.STILL:	// 位置情報の信頼性が高い状態で有れば認める.
								if ( accuracy < 100 )
									activityDecision = true;
							break;
						default:
								activityDecision = true;
							break;
						}
					break;
				case DetectedActivity.STILL:
						{
								// distanceBetween writes the distance in metres into element 0.
								float[] resultf = new float[3];
								Location.distanceBetween(last.latitude, last.longitude, latitude, longitude, resultf);
									if ( resultf[0] > 300.0f ) {
										activityDecision = true;
									if ( DetectedActivity.WALKING == activity )
										{
												// 0.0022 m/ms is 2.2 m/s, so a 660 m move gives
												// 300000 ms and the new state is dated 5 minutes
												// earlier, unless that would reach back to or before
												// the still entry, in which case the time is kept.
												float fTime= (resultf[0] / 0.0022f); //distance[m] / speed[m/ms]
												if ( last.timestamp < (timestamp-(long)fTime)){
													timestamp=(timestamp-(long)fTime);
												} else {
													SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
													LogEx.d("OverShoot."+sdf.format(last.timestamp));
											}
											}
									if ( DetectedActivity.IN_VEHICLE == activity )
										{
												float fTime= (resultf[0] / 0.0022f); //distance[m] / speed[m/ms]
												if ( last.timestamp < (timestamp-(long)fTime)){
													timestamp=(timestamp-(long)fTime);
												} else {
													SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
													LogEx.d("OverShoot."+sdf.format(last.timestamp));
											}
										}
									}
						}
					break;
				case DetectedActivity.WALKING:
						activityDecision = true;
					break;
				// A last state outside the three folded kinds never accepts a change.
				default:
					break;
				}
				
				if ( activityDecision ){
					mItems.addLast(new DetectesActivityChooser(id, new Integer(activity), timestamp, accuracy, latitude, longitude, timeZone ));
					result = true;
				}
			}else{
				
				// Same state again: nothing is appended; for STILL the stored fix and id are
				// replaced when the stored accuracy is 0 or the new one is smaller and nonzero.
				switch(activity){
					case DetectedActivity.STILL:
							if ( 0 == last.accuracy || ( last.accuracy > accuracy && 0 != accuracy ) ){
								last.id = id;
								last.latitude	= latitude;
								last.longitude	= longitude;
								last.accuracy	= accuracy;
							}
						break;
					default:
						break;
				}
						
			}
			
			break;
		} while ( true );
		
		return ( result );
	}
}
