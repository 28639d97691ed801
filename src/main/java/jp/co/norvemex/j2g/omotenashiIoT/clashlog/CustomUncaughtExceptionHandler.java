/*
 * Records crashes so they can be offered for reporting on a later run. When an uncaught exception
 * reaches it, it saves the app name, package name, version name and stack trace as one string in
 * the private "CrashLog" preferences. It then hands the exception to the default handler it
 * captured when it was built, so the normal crash still happens. The string constants hold the
 * preference key and the mail and dialog texts used by ErrorDialogFragment.
 */
package jp.co.norvemex.j2g.omotenashiIoT.clashlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;

// 未処理のexceptionを捕捉しプリファレンスへの保存を行う

public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;
    private Context mContext;
    public static final String PREF_NAME_SAMPLE = "CrashLog";
    public static final String EX_STACK_TRACE = "exStackTrace";
    public static final String MAIL_ADDLESS = "crash-report@mail.example";
    public static final String MAIL_SUBJECT = "不具合の報告";
    public static final String CONFIRMATION_MESSAGE = "前回強制終了したときのエラー情報を送信します。\nよろしいですか？";
    public static final String NEGATIVE_BUTTON_CAPTION = "キャンセル";
    public static final String POSITIVE_BUTTON_CAPTION = "OK";
    public static final String THANKS_MESSAGE = "ご協力ありがとうございました。";

    public CustomUncaughtExceptionHandler(Context context) {
        this.mContext = context;
        // The previous default is captured here, so the handler must be built before it is set as
        // the default, or it would capture itself.
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        saveStackTraceToPreference(mContext, ex);
        mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
    }

    public static void saveStackTraceToPreference(Context context, Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        String stackTrace = sw.toString();
        LogEx.d(stackTrace);

        // Stays "Unknown" if the package lookup fails.
        String appVersion = "Unknown";
        PackageManager pm = context.getPackageManager();

        // Get versionName
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // スタックトレースの前に付加する文字列を用意
        String errorLogInfo = context.getResources().getString(R.string.app_name) + "\n"
                + context.getPackageName() + "\n"
                + appVersion
                + "\n\n";

        // スタックトレースの文字列を連結
        String exceptionInfo = errorLogInfo + stackTrace;
        SharedPreferences preference = context.getSharedPreferences(PREF_NAME_SAMPLE, Context.MODE_PRIVATE);
        // commit() writes synchronously, so the report is on disk before the default handler ends
        // the process; apply() could lose it.
        preference.edit().putString(EX_STACK_TRACE, exceptionInfo).commit();
    }
}
