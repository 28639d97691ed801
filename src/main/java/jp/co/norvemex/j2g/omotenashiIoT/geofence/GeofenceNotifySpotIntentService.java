/*
 * Handles spot geofence transitions and passes them to GeofenceNotifyUtil.GeofenceNotify, but only
 * when the event carries a triggering location whose accuracy is within the configured radius.
 * Events with an error, with no location, or with an accuracy that is too coarse are logged or
 * dropped.
 */
package jp.co.norvemex.j2g.omotenashiIoT.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;

/**
 * スポット通知受信用サービス
 *
 */
public class GeofenceNotifySpotIntentService extends IntentService {
    /// ログフィルタ用タグ
    protected static final String TAG = "GeofenceNotifySpotIntentService";

    /**
     * サービスコンストラクタ
     */
    public GeofenceNotifySpotIntentService() {
        // The name is used for the worker thread that runs onHandleIntent.
        super("GeofenceNotifySpotIntentService");
    }

    @Override
    public void onCreate() {
        // Only delegates to IntentService, which needs its own onCreate to start the worker
        // thread.
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        /// インテントからジオフェンスのイベント情報を取得
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // Error events only log their error code and send no notification.
        if (geofencingEvent.hasError()) {
            /// 処理に失敗して割り込みが来た場合
            LogEx.d("GeofenceNotifySpotIntentService:error code:" + geofencingEvent.getErrorCode());
        } else {

            // The accuracy limit comes from the gps_proximity_alert_accuuracy_radius integer
            // resource and is read again for every event.
            final int accuracy_radius = getResources().getInteger(R.integer.gps_proximity_alert_accuuracy_radius);

            // May be null; such events are dropped without a log entry.
            Location triggerLoc = geofencingEvent.getTriggeringLocation();
            /// 割り込み発生時のロケーション情報を取得する。できなければ無視
            if (triggerLoc != null) {
                /// 割り込み情報から精度を取得出来れば精度の条件を満たすかチェックの後に通知処理を行う。
                int triggerLocationAccuracy = (int) Math.floor(triggerLoc.getAccuracy());
                // The accuracy in meters is floored before the comparison, so with a limit of 50,
                // 50.9 becomes 50 and passes, while 51.2 becomes 51 and the event is dropped.
                if (triggerLocationAccuracy > accuracy_radius) {
                    LogEx.d("onHandleIntent:accuracy over");
                } else {
                    /// 割り込みの原因となったエリアリストを取得
                    List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

                    /// 通知
                    GeofenceNotifyUtil.GeofenceNotify(this, triggeringGeofences, triggerLoc);
                }

            }
        }
    }
}
