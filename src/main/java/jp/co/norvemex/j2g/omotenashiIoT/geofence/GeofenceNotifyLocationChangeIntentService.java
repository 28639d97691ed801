/*
 * Receives the fused location updates that GeofenceNotify requests through its PendingIntent. For
 * each fix it re-filters the geofences around the new position, refreshes nearby spot information
 * when GeofenceNotifyUtil judges the move far enough, stores the fix in the database, and logs it.
 */
package jp.co.norvemex.j2g.omotenashiIoT.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtilLocation;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;

/**
 * 位置情報変更受信用サービス
 *
 */
public class GeofenceNotifyLocationChangeIntentService extends IntentService {
    /// ログフィルタ用タグ
    static final String TAG = "GeofenceNotifyLocationChangeIntentService";

    /**
     * サービスコンストラクタ
     */
    public GeofenceNotifyLocationChangeIntentService() {
        // The name is used for the worker thread that runs onHandleIntent.
        super("GeofenceNotifyLocationChangeIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The extra key under which the fused location API puts the Location in update intents,
        // the value of FusedLocationProviderApi.KEY_LOCATION_CHANGED.
        String locKey = "com.google.android.location.LOCATION";

        /// 位置情報の受信キーが存在すればインテントの割り込みは位置が変化したときに発生
        if (intent.hasExtra(locKey)) {

            /// 位置が変化しているのでジオフェンスを割りなおす
            Location location = intent.getParcelableExtra(locKey);

            /// ジオフェンスの張りなおし
            GeofenceNotifyUtil.GeofenceFilterRefresh(this, location);

            /// 距離フィルタで近接スポット更新
            if (GeofenceNotifyUtil.isRefreshDistance(location)) {
                // The gps_spotinfo_num integer resource is passed as the count argument, as in the
                // other callers.
                GeofenceNotifyUtil.spotInfoUpdates(this, location, getResources().getInteger(R.integer.gps_spotinfo_num));
                GeofenceNotifyUtil.debugRefreshNotify(this,"Geofence Refresh(Distance)");
            }
            /// 受信した位置情報をデータベースに保持しておく
            AppEnvironment appEnvironment = new AppEnvironment(this);
            // The fix is stored on every update, whether or not the distance check led to a spot
            // refresh.
            DatabaseUtilLocation.setLocation(appEnvironment, location);

            // Debug notification showing latitude, longitude and accuracy in meters.
            GeofenceNotifyUtil.debugRefreshNotify(this, "Geofence:Location Changed:" +location.getLatitude() +", "+location.getLongitude()+", "+location.getAccuracy());
            LogEx.d("Geofence:Location Changed" +location.getLatitude() +", "+location.getLongitude()+", "+location.getAccuracy());
        }
    }
}
