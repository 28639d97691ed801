/*
 * Receives transition events for the area geofences and switches the shared location-update
 * strategy to match. onCreate builds a static Play services client, which later instances of this
 * service share, and starts connecting without blocking. onHandleIntent runs on the IntentService
 * worker thread: it checks whether any triggering geofence was an entry, waits for the connection,
 * then asks GeofenceNotify for the middle strategy on entry and the low strategy otherwise. The
 * high strategy is never chosen here.
 */
package jp.co.norvemex.j2g.omotenashiIoT.geofence;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;

/**
 * エリア通知受信用サービス
 *
 */
public class GeofenceNotifyAreaIntentService extends IntentService {
    /// ログフィルタ用タグ
    protected static final String TAG = "GeofenceNotifyAreaIntentService";

    /// アプリケーションコンテキスト参照
    Context context = this;

    /// ロケーションサービス用コネクション
    static GoogleApiClient mGoogleApiClient = null;

    /**
     * サービスコンストラクタ
     */
    public GeofenceNotifyAreaIntentService() {
        // The name is used for the worker thread that runs onHandleIntent.
        super("GeofenceNotifyAreaIntentService");
    }

    @Override
    public void onCreate() {

        // ロケーションAPI接続
        if (mGoogleApiClient == null) {

            // The service itself is the context given to the client builder.
            GoogleApiClient.Builder googleApiLocationClientBuilder = new GoogleApiClient.Builder(this);
            googleApiLocationClientBuilder.addApi(LocationServices.API);
            googleApiLocationClientBuilder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    LogEx.d("onConnectionFailed.");
                    // Uses the service as the context for the Play services error notification.
                    GooglePlayServicesUtil.showErrorNotification(connectionResult.getErrorCode(), context);
                }
            });
            googleApiLocationClientBuilder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle hint) {
                    LogEx.d("onConnected.");
                }
                @Override
                public void onConnectionSuspended(int hint) {
                    LogEx.d(String.format("onConnectionSuspended.:%d", hint));
                }
            });
            // Kept in a static field, so only the first onCreate in the process builds and
            // connects a client; later service instances reuse it.
            mGoogleApiClient = googleApiLocationClientBuilder.build();
            mGoogleApiClient.connect();

        }

        // Called after the client is set up; IntentService needs its own onCreate to start the
        // worker thread.
        super.onCreate();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        /// インテントからジオフェンスのイベント情報を取得
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // An error event changes no strategy and leaves the current updates as they are.
        if (geofencingEvent.hasError()) {
            /// 処理に失敗して割り込みが来た場合
            LogEx.d("GeofenceNotifyAreaIntentService:error code:" + geofencingEvent.getErrorCode());
        } else {
            /// 割り込ませた原因となったエリアを取得
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            // Starts as true, so an event whose triggering geofences all have IDs not ending in
            // "enter" is handled as an exit. For example, IDs "a_enter" and "b_exit" in one event
            // give an entry, because a single match clears the flag.
            boolean areaexit = true;
            for (Geofence geofence : triggeringGeofences) {
                /// 検知エリアを取得
                LogEx.d("GeofenceNotifyAreaIntentService:" + geofence.toString());

                /// リクエストIDの末尾でエリアへの進入かを判定
                if(geofence.getRequestId().endsWith("enter")) {
                    areaexit = false;
                }
            }
            // Blocks until the connection attempt succeeds or fails, then waits in 10 ms steps until
            // the connection is up; this runs on the IntentService worker thread, not the main thread.
            ConnectionResult connectionResult = mGoogleApiClient.blockingConnect();
            // A failed connection returns with the current strategy unchanged.
            if (!connectionResult.isSuccess()) {
                LogEx.d("GeofenceNotifyAreaIntentService:connection failed:" + connectionResult.getErrorCode());
                return;
            }
            do {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (mGoogleApiClient == null || !mGoogleApiClient.isConnected());

            /// エリアの出入りに応じて位置情報の取得ストラテジーを切り替える
            if(areaexit) {
                // The shared client of this service is passed, not the one GeofenceNotify holds;
                // both updates target the same matching PendingIntent.
                GeofenceNotify.changeAcquisitionLocationStrategy(this, mGoogleApiClient, GeofenceNotify.ACQUISITION_LOCATION_STRATEGY_LOW);
                LogEx.d("GeofenceNotifyAreaIntentService:Exit High Interval Area.");
                GeofenceNotifyUtil.debugRefreshNotify(this, "Exit High Interval Area.");
            }else {
                // An entry selects the middle strategy: at most a 5-minute interval and a 100 m
                // displacement, instead of 10 minutes and 200 m.
                GeofenceNotify.changeAcquisitionLocationStrategy(this, mGoogleApiClient, GeofenceNotify.ACQUISITION_LOCATION_STRATEGY_MIDDLE);
                LogEx.d("GeofenceNotifyAreaIntentService:Enter High Interval Area.");
                GeofenceNotifyUtil.debugRefreshNotify(this, "Enter High Interval Area.");
            }
            
        }
    }
}
