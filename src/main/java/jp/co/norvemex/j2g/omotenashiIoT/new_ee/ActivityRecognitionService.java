/*
 * Runs as a started, unbound service that subscribes to Google Play services activity recognition.
 * Each onStartCommand builds and connects a GoogleApiClient, and once connected it requests
 * updates every 10 seconds, sent to RecognitionIntentService through a static PendingIntent.
 * onDestroy removes updates for that PendingIntent and disconnects the client inside the removal
 * callback, or only disconnects if the client is not connected.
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
import com.google.android.gms.location.ActivityRecognition;

import jp.co.norvemex.j2g.omotenashiIoT.geofence.GeofenceNotifyUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;

public class ActivityRecognitionService extends Service {

    private final static String TAG = ActivityRecognitionService.class.getSimpleName();

    /**
     * Holds the service itself so the anonymous callbacks can pass it as a Context, since inside
     * them this would be the callback object.
     */
    private final ActivityRecognitionService context = this;

    private Context mContext;
    private GoogleApiClient mGoogleApiClient = null;

    // 行動認識結果の通知先PendingIntent
    private static PendingIntent pendingIntent = null;

    @Override
    public void onCreate() {
        mContext = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);

        builder.addApi(ActivityRecognition.API);

        builder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                LogEx.d("onConnectionFailed.");
                int code = connectionResult.getErrorCode();
                // Posts Google Play services' own notification for the failure code, so the user
                // can resolve it.
                GooglePlayServicesUtil.showErrorNotification(code, mContext);

            }
        });

        builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

            @Override
            public void onConnected(Bundle connectionHint) {
                LogEx.d("onConnected.");
                if (!mGoogleApiClient.isConnected()) {
                    return;
                }
                Intent intent = new Intent(context, RecognitionIntentService.class);
                // With request code 0 and FLAG_UPDATE_CURRENT, each connection gets a
                // PendingIntent that matches the same intent, which is what removeActivityUpdates
                // later relies on to find the subscription.
                pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                PendingResult<Status> result = ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                        mGoogleApiClient,
                        10000L,
                        pendingIntent);

                result.setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        LogEx.d(status.toString());
                        GeofenceNotifyUtil.debugRefreshNotify(context, "ActivityRecognitionService:Start");

                    }
                });
            }

            @Override
            public void onConnectionSuspended(int arg0) {
                LogEx.d(String.format("onConnectionSuspended.:%d", arg0));
            }
        });

        // Each start command replaces the field with a new client.
        mGoogleApiClient = builder.build();
        mGoogleApiClient.connect();
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after killing it and call
        // onStartCommand again, which subscribes again.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        LogEx.d("onDestroy");
        if (mGoogleApiClient == null) {
            return;
        }
        // If the client is not connected when the service is destroyed, the updates are not
        // removed and any pending connection is cancelled.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
            return;
        }

        PendingResult<Status> result = ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mGoogleApiClient,  pendingIntent);

        result.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                LogEx.d(status.toString());
                // Disconnecting waits for the removal result because removeActivityUpdates needs
                // the client to still be connected.
                mGoogleApiClient.disconnect();
                mGoogleApiClient = null;

                LogEx.d("ActivityRecognitionService:Stop");
                GeofenceNotifyUtil.debugRefreshNotify(context, "ActivityRecognitionService:Stop");
            }
        });
    }
}
