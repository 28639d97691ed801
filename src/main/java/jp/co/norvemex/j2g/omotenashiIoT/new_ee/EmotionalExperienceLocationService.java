/*
 * Keeps fused location updates flowing to EmotionalExperienceLocationChangeIntentService while
 * this service runs. onStartCommand builds and connects a GoogleApiClient. Once the client
 * connects, the callback registers a high-accuracy request whose deliveries start that
 * IntentService through a PendingIntent held in a static field. onDestroy removes that
 * registration with the same PendingIntent and disconnects the client once the removal result
 * arrives; a client that has not connected yet is just disconnected.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import jp.co.norvemex.j2g.omotenashiIoT.geofence.GeofenceNotifyUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;

/**
* @class EmotionalExperienceLocationService エモーショナルエクスペリエンス用のサービス
* @note 位置情報の変化をEmotionalExperienceLocationChangeIntentServiceで受け取るよう要求する.
*/
public class EmotionalExperienceLocationService extends Service {
	private static final String TAG = EmotionalExperienceLocationService.class.getSimpleName();
	/**
	 * Refers to the service from inside the anonymous callbacks.
	 */
	private final EmotionalExperienceLocationService context = this;

	//　インスタンス変数
	private Context mContext;
	private GoogleApiClient mGoogleApiClient = null;
	/**
	 * Static so that onDestroy can give removeLocationUpdates the same PendingIntent that
	 * onConnected registered.
	 */
	private static PendingIntent mChangeLocationPendingIntent;

	/**
	 * サービスの生成
	 */
	@Override
	public void onCreate() {
		mContext = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		// GoogleApiClient インスタンス作成
		final GoogleApiClient[] client = new GoogleApiClient[1];
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
		// LocationServices.API を要求
		builder.addApi(LocationServices.API);
		// コネクション失敗のリスナー追加
		builder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(ConnectionResult result) {

				LogEx.d("onConnectionFailed.");

				// Lets Google Play services post a notification for the error code.
				GooglePlayServicesUtil.showErrorNotification(result.getErrorCode(), mContext);
			}
		});
		// コネクション接続時・切断時のリスナー追加
		builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnected(Bundle arg0) {
				LogEx.d("onConnected.");

				// 位置情報の変化を検知するIntentServiceを呼び出すPendingIntentを生成
				Intent intent = new Intent(context, EmotionalExperienceLocationChangeIntentService.class);
				// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
				// connect, so a new registration replaces the earlier one rather than adding a
				// second.
				mChangeLocationPendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				// 位置情報が変化した場合の通知を要求
				LocationRequest request =
						LocationRequest.create()
								.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
								.setInterval( 10000 )
								.setFastestInterval( 1000 )
								.setSmallestDisplacement( 1 );
				PendingResult<Status>  result = LocationServices.FusedLocationApi.requestLocationUpdates(client[0], request, mChangeLocationPendingIntent);

				// 要求に対する応答をハンドリング
				result.setResultCallback(new ResultCallback<Status>() {
					@Override
					public void onResult(Status status) {
						LogEx.d(status.toString());

						GeofenceNotifyUtil.debugRefreshNotify(context, "EmotionalExperienceLocationService:Start");
					}
				});

			}

			@Override
			public void onConnectionSuspended(int arg0) {
				LogEx.d(String.format("onConnectionSuspended.:%d", arg0));
			}
		});

		// Every start command builds a new client and overwrites mGoogleApiClient.
		client[0] = builder.build();
		mGoogleApiClient = client[0];
		// 接続開始
		mGoogleApiClient.connect();

		super.onStartCommand(intent, flags, startId);
		// START_STICKY has the system recreate the service after it is killed, which runs
		// onStartCommand again and rebuilds the client.
		return Service.START_STICKY;
	}

	/**
	 * サービスの破棄
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		LogEx.d("onDestroy");

		// 初期化が成功している場合には、位置情報の変化通知の要求を解除し、APIクライアントを終了
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			PendingResult<Status> result = LocationServices.FusedLocationApi
					.removeLocationUpdates(mGoogleApiClient, mChangeLocationPendingIntent);

			result.setResultCallback(new ResultCallback<Status>() {
				@Override
				public void onResult(Status status) {
					LogEx.d(status.toString());
					mGoogleApiClient.disconnect();
					mGoogleApiClient = null;

					LogEx.d("EmotionalExperienceLocationService:Stop");
					GeofenceNotifyUtil.debugRefreshNotify(context, "EmotionalExperienceLocationService:Stop");
				}
			});
		} else if (mGoogleApiClient != null) {
			// A connection still pending is cancelled, so it registers no updates later.
			mGoogleApiClient.disconnect();
		}
	}


}
