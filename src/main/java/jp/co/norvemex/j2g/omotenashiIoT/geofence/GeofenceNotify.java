/*
 * Maintains one shared Play services location connection and the location-update request that
 * feeds the geofence services. Start parses the high-frequency area circles from resources into a
 * shared list, builds the PendingIntent that delivers fixes to
 * GeofenceNotifyLocationChangeIntentService, and connects. On connection it applies the
 * low-frequency request and, on a background thread, waits for a first location and refreshes spot
 * information from it. changeAcquisitionLocationStrategy removes the current updates before
 * requesting new ones, and Stop removes updates and releases the connection. addGeofence and the
 * PendingIntent overload of removeGeofense block their caller until that shared connection is up,
 * so they rely on Start having run.
 */
package jp.co.norvemex.j2g.omotenashiIoT.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Scanner;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;

/**
 * ジオフェンス通知
 *<p>
 * 本クラスはジオフェンス通知サービスの実体である。
 *<p>
 * Startでロケーションサービスとのコネクションを生成し、接続時にスポット情報の更新を行う。<br>
 * Stopにて位置情報の受信を止め、コネクションの切断を行う。
 *
 */
public class GeofenceNotify {
    /// ロケーション取得タイミング（広いエリア）
    public static final int ACQUISITION_LOCATION_STRATEGY_LOW = 0;
    /// ロケーション取得タイミング（中間）
    public static final int ACQUISITION_LOCATION_STRATEGY_MIDDLE = 1;
    /// ロケーション取得タイミング（せまいエリア）
    public static final int ACQUISITION_LOCATION_STRATEGY_HIGH = 2;

    /// ジオフェンス通知包含位置情報
    public static class GeofenceNotifyData {

        /**
         * Holds the value passed as refresh; every entry built by Start gets 0 here.
         */
        public int kind;
        public LatLng latLng;
        /**
         * Taken from the third comma-separated value of a resource entry when built by Start.
         */
        public float radius;

        /**
         * Latitude and longitude are combined into one LatLng so callers read the position as a
         * single value.
         */
        GeofenceNotifyData(int refresh, double latitude, double longitude, float radiusMeter) {
            kind = refresh;
            radius = radiusMeter;
            latLng = new LatLng(latitude, longitude);
        }
    }

    static Locale prevLocale;

    /// ジオフェンスデータリスト
    public static List<GeofenceNotifyData> mGeofenceNotifyData = null;
    /// 高頻度情報採取ジオフェンスデータリスト
    public static List<GeofenceNotifyData> mGeofenceHighFrequencyData = null;
    /// ロケーションサービス用コネクション
    private static GoogleApiClient mGoogleApiClient = null;
    /// サービス開始済みフラグ
    private static boolean mStarted = false;

    /// ロケーション更新のPendingIntent
    private static PendingIntent mChangeLocationPendingIntent;
    /// 最低限の周辺情報を取得する為の最低限のロケーション情報
    private static Location retentionLocation;

    /**
     * ジオフェンス通知サービス開始
     *
     * @param context アプリケーションコンテキスト
     */
    public static void Start(final Context context) {

        // Set before any parsing, so Stop still performs its teardown even when Start later throws
        // on a malformed resource entry.
        mStarted = true;

        // Each Start replaces both lists with new ones, so entries from an earlier Start are
        // dropped rather than appended to.
        mGeofenceNotifyData = Collections.synchronizedList(new ArrayList<GeofenceNotifyData>());
        mGeofenceHighFrequencyData = Collections.synchronizedList(new ArrayList<GeofenceNotifyData>());

        // 高頻度ログ取得グループ設定
        String highFrequencyLoggingAreaLists[] = context.getResources().getStringArray(R.array.gps_notify_high_frequency_logging_areas);
        try {
            for (String highFrequencyLoggingAreas : highFrequencyLoggingAreaLists) {
                // Each array entry is a "latitude, longitude, radius" triple with optional spaces
                // around the commas; Locale.US fixes "." as the decimal separator whatever the
                // device locale. For example "35.68, 139.76, 300" gives latitude 35.68, longitude
                // 139.76 and radius 300. Any tokens after the third are never read.
                Scanner scanner = new Scanner(highFrequencyLoggingAreas).useDelimiter("\\s*,\\s*").useLocale(Locale.US);
                GeofenceNotifyData notifyData = new GeofenceNotifyData(0, scanner.nextDouble(), scanner.nextDouble(), scanner.nextFloat());
                mGeofenceHighFrequencyData.add(notifyData);
            }
        } catch (InputMismatchException e) {
            // A non-numeric token ends parsing; rethrowing aborts Start before the PendingIntent
            // and the connection are created.
            LogEx.d("お気に入り連動通知：高頻度ログ取得エリア：パラメータの型が違います。\"res\\value\\custmizable.xml\"を確認して下さい。");
            throw new RuntimeException("お気に入り連動通知：高頻度ログ取得エリア：パラメータの型が違います。\"res\\value\\custmizable.xml\"を確認して下さい。");
        } catch (NoSuchElementException e) {
            // Raised when an entry has fewer than three tokens, such as "35.68, 139.76"; Start
            // aborts the same way.
            LogEx.d("お気に入り連動通知：高頻度ログ取得エリア：パラメータが不足しています。\"res\\value\\custmizable.xml\"を確認して下さい。");
            throw new RuntimeException("お気に入り連動通知：高頻度ログ取得エリア：パラメータが不足しています。\"res\\value\\custmizable.xml\"を確認して下さい。");
        }

        /// 高頻度ログエリアが5個を超える場合は停止
        if (mGeofenceHighFrequencyData.size() > 5) {
            // The count is checked only after every entry has been added: five circles pass, six
            // or more abort Start.
            LogEx.d("お気に入り連動通知：高頻度ログ取得エリア：エリア円は5個までです。\"res\\value\\custmizable.xml\"を確認して下さい。");
            throw new RuntimeException("お気に入り連動通知：高頻度ログ取得エリア：エリア円は5個までです。\"res\\value\\custmizable.xml\"を確認して下さい。");
        }

        /// 位置情報変更割り込みインテント生成
        mChangeLocationPendingIntent = PendingIntent.getService(context, 0, new Intent(context, GeofenceNotifyLocationChangeIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);

        // ロケーションAPI接続
        if (mGoogleApiClient == null) {

            /// Geofencing用クライアントとのコネクションを生成する。
            GoogleApiClient.Builder googleApiLocationClientBuilder = new GoogleApiClient.Builder(context);
            // LocationServices.API is the only API added, which is what the fused location and
            // geofencing calls below need.
            googleApiLocationClientBuilder.addApi(LocationServices.API);
            googleApiLocationClientBuilder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    LogEx.d("onConnectionFailed.");
                    // Connection failures are reported only as a Play services error notification;
                    // nothing retries the connection here.
                    GooglePlayServicesUtil.showErrorNotification(connectionResult.getErrorCode(), context);
                }
            });
            googleApiLocationClientBuilder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle hint) {
                    LogEx.d("onConnected.");
                    // Runs each time onConnected fires, so any reconnection also resets updates to
                    // the low strategy and starts another polling thread.
                    GeofenceNotify.changeAcquisitionLocationStrategy(context, mGoogleApiClient, ACQUISITION_LOCATION_STRATEGY_LOW);

                    // The polling sleeps between attempts, so it runs on its own thread instead of
                    // the connection callback thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The loop ends as soon as retentionLocation is non-null. When
                            // location is reported unavailable, a freshly constructed Location is
                            // substituted and the loop exits after one pass. It repeats only while
                            // location is reported available but getLastLocation returns null.
                            do {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                /// 位置情報が利用可能であれば現在の場所を取得する。
                                LocationAvailability locationAvailability = LocationServices.FusedLocationApi.getLocationAvailability(mGoogleApiClient);
                                if (locationAvailability != null && locationAvailability.isLocationAvailable()) {
                                    retentionLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                                } else {
                                    retentionLocation = new Location("");
                                }
                            } while (retentionLocation == null);

                            /// 取得した位置情報を基にスポット情報を更新する
                            GeofenceNotifyUtil.spotInfoUpdates(context, retentionLocation, context.getResources().getInteger(R.integer.gps_spotinfo_num));

                            // Logged only after the spot refresh has returned.
                            LogEx.d("GeofenceNotify:Start");
                            GeofenceNotifyUtil.debugRefreshNotify(context, "GeofenceNotify:Start");
                        }
                    }).start();
                }
                @Override
                public void onConnectionSuspended(int hint) {
                    LogEx.d(String.format("onConnectionSuspended.:%d", hint));
                }
            });
            // Reached only when no client exists; a later Start with a client still held still
            // replaces the lists and the PendingIntent, but gets no new onConnected, so the
            // initial spot refresh is not repeated.
            mGoogleApiClient = googleApiLocationClientBuilder.build();
            mGoogleApiClient.connect();
        }
    }

    /**
     * ジオフェンス通知サービス停止
     *
     * @param context アプリケーションコンテキスト
     */
    public static void Stop(Context context) {
        // Nothing happens unless Start has run at least once; mStarted is never cleared here, so
        // each later Stop call repeats the teardown.
        if (mStarted) {
            GeofenceNotifyUtil.removePromixityAlerts();

            // Without a connected client no removal is requested; a pending connection is cancelled
            // and the reference dropped, so a later Start builds a new one.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                // Removal is asynchronous: the client stays non-null until the callback below
                // runs, so a Start made before then reuses it instead of building a new one.
                PendingResult<Status> requestResult = LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mChangeLocationPendingIntent);
                requestResult.setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        LogEx.d(status.toString());

                        /// GPSコネクションの解放
                        mGoogleApiClient.disconnect();
                        // Clearing the reference is deferred until the removal result arrives,
                        // unlike the branch for a client that is not connected.
                        mGoogleApiClient = null;
                        LogEx.d("GPS notify service : stop");
                    }
                });
            } else if (mGoogleApiClient != null) {
                mGoogleApiClient.disconnect();
                mGoogleApiClient = null;
            }
            // Logged as soon as the teardown is issued, before any pending removal result arrives.
            LogEx.d("GeofenceNotify:Stop");
            GeofenceNotifyUtil.debugRefreshNotify(context, "GeofenceNotify:Stop");
        }
    }

    /**
     *　ジオフェンス情報追加
     *
     * 更新されて来たジオフェンスの設定を行う。
     *
     * @param geofence ジオフェンスリスト
     * @param pendingIntent ジオフェンス通過割り込み発生時に発動するインテント
     */
    public static void addGeofence(ArrayList<Geofence> geofence, PendingIntent pendingIntent) {
        // Blocks until the connection attempt succeeds or fails, then busy-waits in 1 ms steps
        // until Start has connected, so it must not be called on the main thread.
        if (mGoogleApiClient != null && !mGoogleApiClient.blockingConnect().isSuccess()) {
            // On a failed connection attempt the geofences are not added, and the caller gets no
            // sign of this beyond the log.
            LogEx.d("GeofenceNotify:connection failed");
            return;
        }
        do {
            try {
                // ロケーションサービスへの接続が成功するまで待つ。
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (mGoogleApiClient == null || !mGoogleApiClient.isConnected());

        //　ジオフェンス設定リクエスト発行の待ち受け同期
        PendingResult<Status> requestResult = LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, geofence, pendingIntent);
        // await blocks until Play services reports the outcome; the Status is only logged and not
        // returned to the caller.
        Status status = requestResult.await();

        /// 設定状態の確認
        LogEx.d(status.toString());
    }
    /**
     * ジオフェンス情報の解除
     *
     * @param pendingIntent ジオフェンス通過割り込み発生時に発動するインテント
     */
    public static void removeGeofense(PendingIntent pendingIntent) {

        // Same wait as addGeofence; never call this before Start or from the main thread.
        if (mGoogleApiClient != null && !mGoogleApiClient.blockingConnect().isSuccess()) {
            // A failed connection attempt leaves the geofences registered and is reported only in
            // the log.
            LogEx.d("GeofenceNotify:connection failed");
            return;
        }
        do {
            try {
                // ロケーションサービスへの接続が成功するまで待つ。
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (mGoogleApiClient == null || !mGoogleApiClient.isConnected());

        /// 解除リクエストの受け取り待ち
        PendingResult<Status> requestResult = LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, pendingIntent);
        // Removes every geofence that was registered with this same PendingIntent.
        Status status = requestResult.await();

        /// 設定状態を確認する
        LogEx.d(status.toString());
    }
    /**
     * ジオフェンス情報の解除
     *
     * @param geofenceIdList ジオフェンスIDリスト
     */
    public static void removeGeofense(ArrayList<String> geofenceIdList) {
        // A null or empty list sends no request at all.
        if (geofenceIdList != null && geofenceIdList.size() != 0) {
            // Unlike the other overload, this one has no connection wait, so the caller must call
            // it only while the shared client is connected; the result is handled asynchronously
            // and only logged.
            PendingResult<Status> requestResult = LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, geofenceIdList);
            requestResult.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    LogEx.d(status.toString());
                }
            });
        }

    }

    /**
     * ロケーション情報の取得
     *
     * @return 位置情報
     */
    public static Location getLocation() {
        // Never returns null: without a connected client, or when no last fix exists, a freshly
        // constructed Location is returned, so callers cannot treat the result as a real fix.
        Location location = null;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (location == null) {
                location = new Location("");
            }
        } else {
            location = new Location("");
        }
        return location;
    }

    /**
     * ロケーション情報の取得ストラテジーの変更
     *
     * @param context アプリケーションコンテキスト
     * @param googleApiClient GPSプロバイダアクセス用コネクション
     * @param strategy 初期化するストラテジー種別
     */
    public static void changeAcquisitionLocationStrategy(final Context context, final GoogleApiClient googleApiClient, final int strategy) {
        // Same component, request code 0 and FLAG_UPDATE_CURRENT as in Start, so this yields a
        // PendingIntent matching Start's one, and the removal targets the updates requested
        // earlier, including those from another caller such as the area service.
        mChangeLocationPendingIntent = PendingIntent.getService(context, 0, new Intent(context, GeofenceNotifyLocationChangeIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);

        /// 最初にロケーションの受信をいったん止める
        PendingResult<Status> requestResult = LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, mChangeLocationPendingIntent);
        // The new request is sent only from inside this callback, so the old updates are removed
        // before the new ones are requested.
        requestResult.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                LogEx.d(status.toString());
                LogEx.d("" + strategy);

                LocationRequest locationRequest = null;

                // Intervals are in milliseconds and displacement in meters: middle is 300000 ms,
                // with at most one fix per 60000 ms, after 100 m of movement; high is 5000 ms,
                // 1000 ms and 1 m; low is 600000 ms, 60000 ms and 200 m.
                switch (strategy) {
                    case ACQUISITION_LOCATION_STRATEGY_MIDDLE:
                        LogEx.d("changeAcquisitionLocationStrategy:ACQUISITION_LOCATION_STRATEGY_MIDDLE");
                            /// 中間頻度になった場合の設定
                            locationRequest = LocationRequest.create()
                                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                                    .setInterval(5 * 60 * 1000)
                                    .setFastestInterval(60 * 1000)
                                    .setSmallestDisplacement(100);
                        break;
                    case ACQUISITION_LOCATION_STRATEGY_HIGH:
                        LogEx.d("changeAcquisitionLocationStrategy:ACQUISITION_LOCATION_STRATEGY_HIGHT");
                            /// 高頻度になった場合の設定
                            locationRequest = LocationRequest.create()
                                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                                    .setInterval(5 * 1000)
                                    .setFastestInterval(1 * 1000)
                                    .setSmallestDisplacement(1);
                        break;
                    // Any strategy value other than the three constants falls through to the low
                    // settings, so locationRequest is never left null.
                    default:
                    case ACQUISITION_LOCATION_STRATEGY_LOW:
                        LogEx.d("changeAcquisitionLocationStrategy:ACQUISITION_LOCATION_STRATEGY_LOW");
                            /// 低頻度になった場合（または最初に初期化された）時の設定
                            locationRequest = LocationRequest.create()
                                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                                    .setInterval(10 * 60 * 1000)
                                    .setFastestInterval(60 * 1000)
                                    .setSmallestDisplacement(200);
                }
                /// ロケーション要求の送出
                PendingResult<Status> requestResult = LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, mChangeLocationPendingIntent);
                // A failed request is only logged; the earlier updates were already removed, so no
                // location updates remain active until the next strategy change.
                requestResult.setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        LogEx.d(status.toString());
                    }
                });
            }
        });
    }

}
