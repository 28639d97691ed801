/*
 * Handles transitions of the wide-area refresh geofence: for each valid event it reloads nearby
 * spot information around the location that triggered it.
 */
package jp.co.norvemex.j2g.omotenashiIoT.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.GeofencingEvent;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;

/**
 * 広域ジオフェンス受信用サービス
 *
 */
public class GeofenceNotifyRefreshIntentService extends IntentService {
    /// ログフィルタ用タグ
    protected static final String TAG = "GeofenceNotifyRefreshIntentService";

    /**
     * サービスコンストラクタ
     */
    public GeofenceNotifyRefreshIntentService() {
        // The name is used for the worker thread that runs onHandleIntent.
        super("GeofenceNotifyRefreshIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        /// インテントからジオフェンスのイベント情報を取得
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // An error event only logs its error code; no refresh happens.
        if (geofencingEvent.hasError()) {
            /// 処理に失敗して割り込みが来た場合
            LogEx.d("GeofenceNotifyRefreshIntentService:error code:" + geofencingEvent.getErrorCode());
        } else {

            /// 広域エリア割り込み用割り込み位置をみて直近スポットのリフレッシュ
            Location triggerLoc = geofencingEvent.getTriggeringLocation();
            // The triggering location is passed on as is, with the gps_spotinfo_num integer
            // resource as the count.
            GeofenceNotifyUtil.spotInfoUpdates(this, triggerLoc, getResources().getInteger(R.integer.gps_spotinfo_num));

            // Logged after the spot refresh returns.
            LogEx.d("GeofenceNotifyRefreshIntentService:Geofence Refresh(Geofence)");
            GeofenceNotifyUtil.debugRefreshNotify(this,"Geofence Refresh(Geofence)");
        }
    }
}
