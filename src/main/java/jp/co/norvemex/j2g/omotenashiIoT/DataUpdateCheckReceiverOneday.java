/*
 * Handles the daily broadcast. The update check, the rescheduling of the daily alarm and the
 * sending of the location log all run only when the version code stored in the preferences equals
 * the installed one and data is initialized. The push installation check runs on every broadcast,
 * with mode 2 rather than the 1 used by the periodic receiver.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.Date;

import jp.co.norvemex.j2g.omotenashiIoT.util.AbstractBroadcastReceiver;
import jp.co.norvemex.j2g.omotenashiIoT.util.ActivityTaskStackUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.DataUpdateChecker;
import jp.co.norvemex.j2g.omotenashiIoT.util.EditParseCore;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.LocationLogUtil;

public class DataUpdateCheckReceiverOneday extends AbstractBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        LogEx.d("DataUpdateCheckReceiverOneday: onReceive: " + new Date().toString());

        // 日次でデータアップデートのチェックを行う

        // アプリバージョンの取得
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;
        // If the package lookup fails, the version stays 0 and only matches a stored 0.
        int NowAppVersion = 0;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            NowAppVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //前回のバージョン取得
        SharedPreferences pref;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        // With the default -1 when the key is absent, the comparison fails and only the
        // installation check at the end runs.
        int LastCheckDataUpdateVersion = pref.getInt("keyPrevisousVersionCode",-1);
        //存在してる&現在のバージョンと同じ
        if(LastCheckDataUpdateVersion == NowAppVersion){
            // データ初期化の完了チェック
            boolean isDataInitialized = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyIsDataInitialized", false);

            if (isDataInitialized) {
                LogEx.d("DataUpdateCheckReceiverOneday: onReceive: checkDataUpdate class:" + ActivityTaskStackUtil.getTopClassName(context));
                // The update limit here comes from the daily limit string resource.
                DataUpdateChecker.checkDataUpdate(context, 0, true, null, null, context.getResources().getString(R.string.app_function_daily_update_limit));

                // 日次更新のAlarmをスケジュール
                StartupActivity.scheduleDaliyDataUpdate(context);

                //LocationLogUtilのsendLogを呼び出す
                LocationLogUtil locationLogUtil = new LocationLogUtil();
                locationLogUtil.sendLog(context);
            }
        }
        // パース配信登録
        EditParseCore.checkInstallationOnServer(context, 2);

    }
}
