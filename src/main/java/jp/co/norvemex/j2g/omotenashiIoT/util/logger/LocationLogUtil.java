/*
 * Uploads stored location rows to the server as comma-separated log lines and deletes them once
 * the server accepts them. sendLog first flips every pending row from uploaded = 0 to 1.
 * getLocationLog then reads back all rows at 1 and formats one line per row, and a background POST
 * sends them with a one-line device attribute record. Only an HTTP 200 reply triggers
 * deleteUploadedLocation, so rows written after the flip wait at 0 for the next call, and rows
 * from a failed post stay at 1 and are sent again.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;

import java.net.HttpURLConnection;
import java.util.HashMap;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtilLocation;
import jp.co.norvemex.j2g.omotenashiIoT.util.InAppLocaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.ServerURLUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.backgroundhttp.BackgroundHTTPPost;
import jp.co.norvemex.j2g.omotenashiIoT.util.backgroundhttp.BackgroundHTTPResult;

public class LocationLogUtil extends AppLogger{


    //位置情報
    public static void setUploadedLocation() {

        SQLiteDatabase dataBase = DatabaseUtilLocation.getDataBase(mEnv);

        // The rows flipped here are the batch that the later read and delete work on; rows
        // inserted afterwards keep 0 and are left out of this send.
        String query = "UPDATE location SET uploaded = 1 WHERE uploaded = 0";

        // With no database the update is skipped and nothing is marked.
        if (null != dataBase) {
            dataBase.beginTransaction();
            dataBase.execSQL(query);
            dataBase.setTransactionSuccessful();
            dataBase.endTransaction();
        }
    }

    public static void deleteUploadedLocation() {

        SQLiteDatabase dataBase = DatabaseUtilLocation.getDataBase(mEnv);

        // Removes every row at 1, including rows left at 1 by an earlier send that did not get
        // HTTP 200.
        String query = "DELETE FROM location WHERE uploaded = 1";

        if (null != dataBase) {
            dataBase.beginTransaction();
            dataBase.execSQL(query);
            dataBase.setTransactionSuccessful();
            dataBase.endTransaction();
        }
    }


    /**
     * Walks the cursor and builds one newline-terminated line per row with uploaded = 1; with no
     * such rows it returns an empty string, which sendLog takes as nothing to send. Doubles go
     * through Double.toString, so a latitude of 35.5 appears as 35.5 and a whole value of 12 as
     * 12.0.
     */
    public String getLocationLog(Context contest) {

        StringBuilder builder = new StringBuilder();


        // 端末 ログ用設定
        SQLiteDatabase dataBase = DatabaseUtilLocation.getDataBase(mEnv);

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT * FROM location WHERE uploaded = 1");

        String query = sqlBuilder.toString();

        Cursor cursor = dataBase.rawQuery(query, null);

        boolean isRecordExists = cursor.moveToFirst();
        while (isRecordExists) {

            builder.append("location");                                                             // ログ種別
            builder.append(",");
            builder.append(getInstallID());                                                          // 端末識別
            builder.append(",");
            builder.append(Double.toString(cursor.getDouble(cursor.getColumnIndex("altitude"))));   //海抜高度　
            builder.append(",");
            builder.append(Double.toString(cursor.getDouble(cursor.getColumnIndex("latitude")))); //緯度　
            builder.append(",");
            builder.append(Double.toString(cursor.getDouble(cursor.getColumnIndex("longitude"))));   //経度　
            builder.append(",");
            builder.append(Double.toString(cursor.getDouble(cursor.getColumnIndex("course"))));    //進行方向
            builder.append(",");
            builder.append(Double.toString(cursor.getDouble(cursor.getColumnIndex("horizontal_accuracy"))));    //水平精度
            builder.append(",");
            builder.append("-1"); //垂直精度  データなし
            builder.append(",");
            builder.append(Double.toString(cursor.getDouble(cursor.getColumnIndex("speed"))));   //速度
            builder.append(",");
            builder.append(cursor.getString(cursor.getColumnIndex("created")));   //APP上の位置発信
            builder.append(",");
            builder.append(getLogLocaleFromNativeLocale(InAppLocaleUtil.getLocaleFromPreference(mContext))); // アプリケーション言語
            builder.append("\n");

            isRecordExists = cursor.moveToNext();
        }

        // The cursor is closed only after the loop has read every row; the database itself is not
        // closed here.
        cursor.close();

        return builder.toString();
    }

    public void sendLog(Context context){
        // Sets the inherited context and environment first, because the database helpers called
        // later in this method take mEnv and the language lookups take mContext.
        mContext = context;
        mEnv = new AppEnvironment(mContext);

        HashMap<String, String> options = new HashMap<String, String>();

        options.put("udid", getInstallID());

        // Stays 0 in the attribute line when the package lookup throws.
        int mVersionCode = 0;
        //パッケージマネージャ―からversioncodeを取得
        PackageManager packageManager = mContext.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            mVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // The preference default -1 marks an unset value and is written as an empty field, so with
        // no age saved the attribute line has two adjacent commas where the age would be.
        int mGender = -1, mAge = -1, mCountry = -1, mState = -1;
        //Preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mGender = prefs.getInt("keyUserSettingSex", -1);
        mAge = prefs.getInt("keyUserSettingAge", -1);
        mCountry = prefs.getInt("keyUserSettingCountry", -1);
        mState = prefs.getInt("keyUserSettingPrefecture", -1);
        // 属性
        StringBuilder attributeBuilder = new StringBuilder();
        attributeBuilder.append(ServerURLUtil.getAreaId(mContext));            // エリアID
        attributeBuilder.append(",");
        attributeBuilder.append(mVersionCode);                   // APPバージョン
        attributeBuilder.append(",");
        attributeBuilder.append(Build.VERSION.SDK_INT);            // APIレベル
        attributeBuilder.append(",");
        attributeBuilder.append(getHWLanguage());                                                        // HW言語
        attributeBuilder.append(",");
        attributeBuilder.append(mGender != -1 ? String.valueOf(mGender) : "");   // 性別
        attributeBuilder.append(",");
        attributeBuilder.append(mAge != -1 ? String.valueOf(mAge) : "");         // 年齢
        attributeBuilder.append(",");
        attributeBuilder.append(mCountry != -1 ? String.valueOf(mCountry) : ""); // 国
        attributeBuilder.append(",");
        attributeBuilder.append(mState != -1 ? String.valueOf(mState) : "");     // ステート
        attributeBuilder.append(",");
        attributeBuilder.append(Build.MODEL);                      // 端末機種
        attributeBuilder.append(",");
        attributeBuilder.append(getLogLocaleFromNativeLocale(InAppLocaleUtil.getLocaleFromPreference(mContext))); // アプリケーション言語
        attributeBuilder.append(",");
        attributeBuilder.append(getInstallID());                                                  // 端末識別
        attributeBuilder.append("\n");

        options.put("attribute", attributeBuilder.toString());

        // Must come before getLocationLog, which reads only rows at 1; reading first would leave
        // out the rows that were still pending.
        setUploadedLocation();



        String log = getLocationLog(mContext);
        // An empty log means no row is at 1, so no request is made and the attribute record is
        // dropped.
        if (0 == log.length()) {
            return;
        }

        options.put("log", log);

        LogEx.d("locationLog:log:" + log);
        LogEx.d("locationLog:options:" + options);

        BackgroundHTTPPost backgroundPost = new BackgroundHTTPPost(mContext);

        String postParam = backgroundPost.encode(options);

        LogEx.d("locationLog:postParam:" + postParam);

        backgroundPost.setPostListener(new BackgroundHTTPPost.BackgroundPostPostListener() {
            public boolean BackgroundPostPostCallback(BackgroundHTTPResult result) {

                // Only HTTP 200 deletes; on any other response the rows stay at 1 and the next
                // sendLog resends them along with newer rows. The delete runs when the reply
                // arrives and removes whatever rows are at 1 at that moment.
                if (HttpURLConnection.HTTP_OK == result.response) {
                    LogEx.d("Location Log Updated.");
                    deleteUploadedLocation();
                }
                return true;
            }
        });

        backgroundPost.execute(new String[]{ServerURLUtil.getServerBaseUrl(context) + "uploadlog.php", postParam, ""});

    }

}
