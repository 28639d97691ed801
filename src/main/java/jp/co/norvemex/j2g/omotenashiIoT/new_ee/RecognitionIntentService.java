/*
 * Background service that receives activity-recognition results from Google Play services intents.
 * It builds a one-line summary of each probable activity with its confidence, shows the summary
 * through a debug notification and the log, and stores the result through
 * DatabaseUtilNewEE.setActivity. Intents without a result are only logged. As an IntentService, it
 * handles intents one at a time on a worker thread.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import jp.co.norvemex.j2g.omotenashiIoT.geofence.GeofenceNotifyUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;

public class RecognitionIntentService extends IntentService {
    public RecognitionIntentService() {
        super("RecognitionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            // Example: walking at 80% and still at 20% give the walking label with ":80% ", then
            // the still label with ":20% ".
            String msg = "";
            for(DetectedActivity act : result.getProbableActivities()){
                msg += getTypeName(act.getType()) + ":" + act.getConfidence() + "% ";
            }

            notification(msg);
            LogEx.d("RecognitionIntentService:" + msg);

            // The whole result is passed on for storage, not the summary text.
            DatabaseUtilNewEE.setActivity(this, result);
        } else{
            LogEx.d("RecognitionIntentService:no result.");
        }
    }

    private void notification(String msg) {

        GeofenceNotifyUtil.debugRefreshNotify(this, msg);
    }

    /**
     * Maps a DetectedActivity type to a display label. Any type without a case returns null, which
     * the caller concatenates as the text "null".
     */
    private String getTypeName(int type){
        String typeMsg = null;
        switch(type){
            case DetectedActivity.IN_VEHICLE:
                typeMsg = "車で移動中";
                break;
            case DetectedActivity.ON_BICYCLE:
                typeMsg = "自転車で移動中";
                break;
            case DetectedActivity.ON_FOOT:
                typeMsg = "足で移動中";
                break;
            case DetectedActivity.STILL:
                typeMsg = "待機中";
                break;
            case DetectedActivity.UNKNOWN:
                typeMsg = "不明";
                break;
            case DetectedActivity.TILTING:
                typeMsg = "デバイスが傾き中";
                break;
            case DetectedActivity.RUNNING:
                typeMsg = "走って移動中";
                break;
            case DetectedActivity.WALKING:
                typeMsg = "歩いて移動中";
                break;
            default:
                break;
        }

        return typeMsg;
    }
}
