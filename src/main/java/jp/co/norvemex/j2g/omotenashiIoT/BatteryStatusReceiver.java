/*
 * Handles battery-changed broadcasts: it stores the level in ApplicationShare, logs it, and, when
 * a location-related service setting is on and the level falls below the configured threshold,
 * shuts those services down. Shutdown records a timeline stop event, posts a notification that
 * opens LowBatteryDialogActivity, turns the settings off, rechecks all services and sends a
 * package-prefixed LOW_BATTERY_GPS_STOPPED broadcast. A boolean resource decides whether the GPS
 * notify setting counts and is switched off too. Because every setting that counts is switched
 * off, later low readings find useService false and do not repeat the notification unless a
 * setting is turned on again.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.support.v4.app.NotificationCompat;

import jp.co.norvemex.j2g.omotenashiIoT.new_ee.DatabaseUtilNewEE;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppSettingUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.ServiceUtil;

public class BatteryStatusReceiver extends BroadcastReceiver {

	
	PendingIntent pendingIntent;

	Intent notifyIntent;

	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
			// A missing level extra reads as 0, which is below any positive threshold.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			String statusStr = "UNKNOWN";			

			// statusStr is used only in the log line below.
			switch (status) {
            	case  BatteryManager.BATTERY_STATUS_CHARGING:
            			statusStr = "CHARGING"; break;
            	case  BatteryManager.BATTERY_STATUS_DISCHARGING:
        				statusStr = "DISCHARGING"; break;
            	case  BatteryManager.BATTERY_STATUS_NOT_CHARGING:
        				statusStr = "NOT CHARGING"; break;
            	case  BatteryManager.BATTERY_STATUS_FULL:
        				statusStr = "FULL"; break;
            	case  BatteryManager.BATTERY_STATUS_UNKNOWN:
        				statusStr = "UNKNOWN"; break;
            	default:
	        				statusStr = "UNKNOWN"; break;
			};

			// The cast requires the manifest to declare ApplicationShare as the application class.
			ApplicationShare  application = ((ApplicationShare)context.getApplicationContext());
			application.setBatteryLevel(level);


			LogEx.d(String.format("BATTERY:%3d%%:%12s", level, statusStr));
			

			boolean useService = false;
			// With the flag on, either the GPS notify setting or the emotional-experience setting
			// triggers the shutdown; with it off, only the emotional-experience setting does.
			if (context.getResources().getBoolean(R.bool.app_function_low_battery_GPS_Notification_Stop)) {
				useService = AppSettingUtil.isUseServiceGpsNotify(context) ||
						AppSettingUtil.isUseServiceEmotionalExperience(context);
			}
			else {
				useService = AppSettingUtil.isUseServiceEmotionalExperience(context);
			}

			// The comparison is strict: with a threshold of 15, a level of 14 triggers the
			// shutdown and a level of 15 does not.
			if (useService && level < context.getResources().getInteger(R.integer.low_battery_GPS_Disabled_Threshold)) {
				// テモエモを利用している場合、テモエモ停止時のイベントデータをタイムラインDBに格納
				if (AppSettingUtil.isUseServiceEmotionalExperience(context)) {
					// The stop event is stored before the setting is turned off below, while the
					// setting still reads as in use.
					DatabaseUtilNewEE.insertTimeLineStop(context);
				}
				
				// バッテリ残量低状態を通知
				notification(context);
				
				// GPS緯度経度送信をOFFにする
				AppSettingUtil.setUseServiceEmotionalExperience(context, false);
				
				if (context.getResources().getBoolean(R.bool.app_function_low_battery_GPS_Notification_Stop)) {
					AppSettingUtil.setUseServiceGpsNotify(context, false);
				}
				
				// サービスの起動・停止等のチェック
				ServiceUtil.checkAllService(context);

				// バッテリ残量低通知後のBroadCast送信
				Intent myBroadcast = new Intent(context.getPackageName()+".LOW_BATTERY_GPS_STOPPED");
				context.sendBroadcast(myBroadcast);
			}
			}
	}

	/**
	 * バッテリー残量低の場合アラートを出す
	 */
	private void notification(Context context) {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// 通知タップ時にLowBatteryDialogActivityを表示する
		notifyIntent = new Intent(context, LowBatteryDialogActivity.class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_CANCEL_CURRENT replaces any earlier intent under request code 999 and FLAG_ONE_SHOT
		// lets it fire once; notify reuses ID 999, so a new alert replaces the previous one.
		pendingIntent = PendingIntent.getActivity(
				context, 999, notifyIntent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);//NOTIFICATIONは最新化

		// The message resource is a format string that takes the threshold integer.
		String tickerText = String.format(context.getResources().getString(R.string.low_battery_GPS_Disabled_message)
				, context.getResources().getInteger(R.integer.low_battery_GPS_Disabled_Threshold));

		Notification  notification = createNotification(context,
				context.getResources().getString(R.string.gps_notification_title),
				tickerText, tickerText ,
				pendingIntent);
		notificationManager.notify(999, notification);
	}

	private Notification createNotification(Context context,
            String contentTitle,
            String contentText,
            String tickerText,
            PendingIntent pendingIntent) {

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setTicker(tickerText);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentIntent(pendingIntent);

		Notification notification = builder.build();
		// Auto-cancel removes the notification when it is tapped, and the defaults add vibration,
		// lights and sound.
		notification.flags |= Notification.FLAG_AUTO_CANCEL ;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.icon = R.drawable.ic_launcher;

		return notification;
}

}
