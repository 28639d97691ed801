/*
 * Handles a periodic broadcast. It first cancels the loading notification, then, only once data
 * initialization is recorded, checks for data updates while the app is in the foreground with the
 * screen on, and sends the location log and checks the push installation whatever the screen
 * state.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.util.Date;

import jp.co.norvemex.j2g.omotenashiIoT.util.AbstractBroadcastReceiver;
import jp.co.norvemex.j2g.omotenashiIoT.util.ActivityTaskStackUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.DataUpdateChecker;
import jp.co.norvemex.j2g.omotenashiIoT.util.EditParseCore;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.NotificationUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.LocationLogUtil;

public class DataUpdateCheckReceiver extends AbstractBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        LogEx.d("DataUpdateCheckReceiver: onReceive: " + new Date().toString());

        // 定期的にデータアップデートのチェックを行う
        // データの初期化が完了していることと、アプリがフォアグランドであることが条件

        // Notificationを削除する
        NotificationUtil.cancelLoadingNotification(context);

        // データ初期化の完了チェック
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // With the default false, nothing but the notification cancel runs before initialization
        // finishes.
        boolean isDataInitialized = pref.getBoolean("keyIsDataInitialized", false);

        // 画面ON/OFFの判定
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();

        // 所定の条件を満たしたときにデータの更新チェック
        if (isDataInitialized && ActivityTaskStackUtil.isAppForeground(context) && isScreenOn) {
            LogEx.d("DataUpdateCheckReceiver: onReceive: checkDataUpdate class:" + ActivityTaskStackUtil.getTopClassName(context));
            // The update limit passed here comes from the five-minute limit string resource.
            DataUpdateChecker.checkDataUpdate(context, 0, true, null, null, context.getResources().getString(R.string.app_function_fiveminits_update_limit));
        }

        // 位置情報ログの送信処理
        if(isDataInitialized) {
            // This block depends only on initialization, not on foreground or screen state.
            LocationLogUtil locationLogUtil = new LocationLogUtil();
            locationLogUtil.sendLog(context);

            // パース配信登録
            EditParseCore.checkInstallationOnServer(context, 1);
        }
    }

}
