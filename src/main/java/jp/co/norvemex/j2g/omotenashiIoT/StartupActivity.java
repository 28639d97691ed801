/*
 * Runs once at launch and then hands off to RestartAppActivity. It first resets the stored app
 * language when that index no longer fits the language list. It then schedules two update
 * broadcasts: a repeating check and a one-shot check early the next morning. After that it saves
 * the top launcher page index, applies the device locale, opens a logging session and writes one
 * entry. Finally it starts RestartAppActivity with that class's static restart flag set and
 * finishes itself. The two scheduling methods are static and need only a Context.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.InAppLocaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

/**
 * 起動確認アクティビティクラス
 */
public class StartupActivity extends BaseActivity
{

    /**
     * 本アプリケーションが起動された際に呼び出される。<br>
     * 起動した直後、アクティビティインスタンスを作成時に呼び出されるWinodwがロードできるようにView表示にする前に起動が必要な処理を実装する。<br>
     * 
     * @param savedInstanceState
     *            アプリケーションが終了されて再起動した時の状態を保存している
     *            Bundleオブジェクトがセットされている。<br>
     *            {@link android.app.Activity#onSaveInstanceState(Bundle)} にて出力された情報が該当する。<br>
     *            アプリケーションが正常に終了された場合はnullが入る。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // 親のライフサイクルを呼び出す
        super.onCreate(savedInstanceState);

        // アプリケーション情報クラスを取得
        ApplicationShare as = (ApplicationShare) getApplicationContext();

        // The reset runs when the default locale index is at or past the number of language
        // identifiers, e.g. 3 identifiers and index 3. Both preference keys are then rewritten
        // from the device default, so later reads never see an out-of-range index.
        if (as.mLangListIdentifier.length <= as.mDefaltLocaleIndex) {
            // プロセスの再生性をチェック。表示言語を選択するListRowViewが保持している言語設定の数より
            // 言語選択のインデックスが大きい場合アプリケーションプロセスの再生性が行われた可能性が高いので
            // アプリケーション言語設定を端末標準言語に設定する。
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putInt("keyAppSettingAppLanguage", as.mDefaltLocaleIndex);
            editor.putString("keyLocaleChangerLanguage", as.mDefaltLocale.toString());
            // commit writes synchronously, so the reset is stored before the scheduling and
            // hand-off below run.
            editor.commit();
        }

        // データアップデートチェックをスケジューリング
        scheduleDataUpdate(this);

        // 当日分データアップデートチェックをスケジューリング
        scheduleDaliyDataUpdate(this);

        // アプリケーション言語設定が「端末設定に従う」の場合に備え、トップランチャーに戻る場合使用する前面のインデックスを保存しておく
        SharedPreferences.Editor editor = getPrefs().edit();

        // トップランチャーの前面のインデックスを保存
        editor.putInt("keyTopLauncherPageIndex",
            getResources().getBoolean(R.bool.app_function_contents_map_shortcut) ? 1 : 0);
        // The stored page index is 1 when the map-shortcut boolean resource is true, otherwise 0.
        editor.commit();

        // This applies the device default locale, not the language index kept in preferences.
        InAppLocaleUtil.setAppLocale(this, Locale.getDefault());

        // AppLogger インスタンスを取得し、ログを出す
        AppLogger.getInstance(this).startSession();
        // startSession is called on the same AppLogger instance before log; the entry carries
        // APP_ACTIVE_MODE "1" and this screen's IDs 0, 0 and data type 9.
        HashMap<String, String> optionParamMap = new HashMap<>();
        optionParamMap.put("APP_ACTIVE_MODE", Integer.toString(1));
        AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 0, 3, getDataType(), 0, null, optionParamMap);

        // 再構築用のアクティビティ作成
        Intent intent = new Intent(this, RestartAppActivity.class);
        // 初回起動用インジケーター設定
        RestartAppActivity.isRestartApp = true;
        // アクティビティ起動
        startActivity(intent);

        // このアクティビティを終了する。
        finish();
    }

    /**
     * データ更新をスケジューリングする
     * 
     * @param context
     *            コンテキスト
     */
    protected static void scheduleDataUpdate(final Context context)
    {

        // アラームマネージャを取得する。
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // アラームの仕事を依頼されるIntentオブジェクトを作成する。
        Intent intentA = new Intent(context, DataUpdateCheckReceiver.class);
        // Request code 0 with the same Intent matches any earlier PendingIntent for this receiver,
        // so setRepeating replaces an existing alarm instead of adding a second one on each
        // launch.
        PendingIntent pendingIntentA = PendingIntent.getBroadcast(context, 0, intentA, 0);

        // XMLリソースからデータ更新間隔を取得。
        int dataUpdateCheckInterval
            = context.getResources().getInteger(R.integer.data_update_check_interval);

        // アラームを時刻指定する。
        long alramTime = SystemClock.elapsedRealtime();
        // The resource value is treated as milliseconds on the boot-relative clock. A value of
        // 3600000 would fire one hour from now and then every hour, also while the device sleeps.
        alramTime += dataUpdateCheckInterval;
        // アラームを設定する。
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, alramTime, dataUpdateCheckInterval,
            pendingIntentA);
    }

    /**
     * 当日分データ更新をスケジューリングする（1日1回の為、乱数で更新時刻をずらす）
     * 
     * @param context
     *            コンテキスト
     */
    protected static void scheduleDaliyDataUpdate(final Context context)
    {
        // アラームマネージャを取得する。
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // 乱数生成
        final Random rnd = new Random();

        // アラームの仕事を依頼されるIntentオブジェクトを作成する。
        Intent intentOneday = new Intent(context, DataUpdateCheckReceiverOneday.class);
        // This matches an earlier one-day PendingIntent in the same way, so a relaunch moves the
        // pending alarm rather than stacking another.
        PendingIntent pendingIntentOneday = PendingIntent.getBroadcast(context, 0, intentOneday, 0);

        // アラームを時刻指定する。現在の時刻を取得。
        final Calendar calendar = Calendar.getInstance();
        // Starting from now, this moves to the next day at 01:00:00 and adds 0 to 14399 random
        // seconds, so the alarm lands between 01:00:00 and 04:59:59. For example, 22:30 on the 5th
        // plus a draw of 5400 gives 02:30 on the 6th. Milliseconds are not cleared, so the current
        // millisecond value carries over.
        calendar.setTimeInMillis(System.currentTimeMillis()); // 現在時せっと
        calendar.add(Calendar.DATE, 1); // 1日後
        calendar.set(Calendar.HOUR_OF_DAY, 1 + 0); // 1時にセット
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.SECOND, rnd.nextInt(14400)); // 14400プラス(4時間以内のずれ)

        LogEx.d("scheduleDaliyDataUpdate:NextUpdate:"
            + DateFormat.format("yyyy/MM/dd kk:mm:ss", calendar)); // debug

        // RTC_WAKEUP takes wall-clock milliseconds, and set fires only once, unlike the repeating
        // alarm above.
        long alramTimeOneday = calendar.getTimeInMillis();
        // 1回だけのアラームを設定する。
        am.set(AlarmManager.RTC_WAKEUP, alramTimeOneday, pendingIntentOneday);

    }

    // ************************************ ビジネスロジックここまで

    // ******************** [ユーティリティ] BaseActivityの補助メソッドを実装

    /**
     * 画面IDを取得します
     * 
     * @return 画面ID
     */
    @Override
    public int getScreenID()
    {
        // 画面IDが存在しないので無し相当の値を設定
        return 0;
    }

    /**
     * 機能IDを取得します
     * 
     * @return 機能ID
     */
    @Override
    public int getFunctionID()
    {
        // 機能IDが存在しないので無し相当の値を設定
        return 0;
    }

    /**
     * データタイプを取得します
     * 
     * @return データタイプ
     */
    @Override
    public int getDataType()
    {
        // システムのFunctionTypeを取得
        return 9;
    }

    // ************************************ ユーティリティここまで
}
