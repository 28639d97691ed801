/*
 * Caches the alert, message, screen and kbn fields of each incoming push payload in static fields
 * during onReceive, then on a notification open copies them, with a foreground flag, into
 * PushNotifyDialogActivity's static setters and starts that activity. Because the fields are
 * overwritten on every receive, an open shows the values of the most recently received push, not
 * necessarily the one tapped. A value missing or empty in the payload reaches the dialog as "".
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;

import jp.co.norvemex.j2g.omotenashiIoT.PushNotifyDialogActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class FromParseReceiver extends ParsePushBroadcastReceiver {
	
	/**
	 * Static so values stored by one receiver instance during onReceive are still there when a
	 * later instance handles onPushOpen.
	 */
	static String mAlert;
    static String mMessage;

    static String mScreen;
    static String mKbn;

	@Override
    protected void onPushOpen(Context context, Intent intent) {
		
        
        // The dialog is told whether the app was in front when the notification was opened.
        if(ActivityTaskStackUtil.isAppForeground(context)) {    			// アプリがフォアグランド時

        	PushNotifyDialogActivity.setForegroundFlg(true);
        } else {							// バックグランド時

        	PushNotifyDialogActivity.setForegroundFlg(false);
        }
        
        // メッセージの表示
        if (mAlert != null && mAlert.length() > 0) {
        	PushNotifyDialogActivity.setAlert(mAlert);
        } else {
        	PushNotifyDialogActivity.setAlert("");
        }
        
        if (mMessage != null && mMessage.length() > 0) {
        	PushNotifyDialogActivity.setMsg(mMessage);
        } else {
        	PushNotifyDialogActivity.setMsg("");
        }
        
        // 画面遷移のアドレス
        if (mScreen != null && mScreen.length() > 0) {
        	PushNotifyDialogActivity.setScreen(mScreen);
        } else {
        	PushNotifyDialogActivity.setScreen("");
        }
		
        if (mKbn != null && mKbn.length() > 0) {
        	PushNotifyDialogActivity.setKbn(mKbn);
        } else {
        	PushNotifyDialogActivity.setKbn("");
        }
		
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver
		// context, not from an activity.
		Intent i = new Intent(context, PushNotifyDialogActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
		
		Bundle bundle = intent.getExtras();
		intent.putExtras(bundle);
		
		// The base class still runs its own open handling after the dialog is started.
		super.onPushOpen(context, intent);
        
	}

	@Override
	protected void onPushReceive(Context context, Intent intent) {

		super.onPushReceive(context, intent);
	}
	
	@Override
    protected void onPushDismiss(Context context, Intent intent) {

        super.onPushDismiss(context, intent);
	}

    @Override
    public void onReceive(Context context, Intent intent) {
    	
        try {
        	String data = intent.getExtras().getString("com.parse.Data");
	        JSONObject json = new JSONObject(data);
	        
	        //ログ出力
    		Log.i("Parse",data);

	        // A missing key reads as empty, so no field keeps the value of an earlier push. A null
	        // "com.parse.Data" is not a JSONException and escapes this catch.
	        mAlert = json.optString("alert");
	        mMessage = json.optString("message");
	        mScreen = json.optString("screen");
	        mKbn = json.optString("kbn");
        } catch(JSONException e) {
        	e.printStackTrace();
        }
                
        super.onReceive(context, intent);
    }
}
