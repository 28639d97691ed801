/*
 * Static helpers that read and write stamp-rally progress in the app's SQLite database, plus a
 * warning shown when mock locations are allowed. Each database method gets the database from
 * DatabaseUtil with the given AppEnvironment, runs one or two statements with bound parameters,
 * and closes any cursor it opened before returning. Stamps live in user_db.stamp_chk:
 * setStampRallySpotStamp inserts a row with an empty stamprallydate, setStampRallyCourseComplete
 * fills that date for a course's category, and getStampRallyStampedSpot and
 * getStampRallyPrizeExchanged read it back. Course completion compares a course's spot count with
 * its count of stamped spots.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.StringUtil;

/**
 * 【概要】
 *  スタンプラリーに関するクラス
 *  SQliteデータベースにアクセスして、情報を得る。
 *
 *  【用途】
 *  ・スタンプラリーに関する操作
 *  ・スタンプラリーのコースの進行状態の取得
 *  ・スポットのスタンプ取得状態の取得
 *  ・コースコンプリート状態の取得
 *  ・景品交換状態の取得
 *  ・Mockの状態取得
 *
 *  【使用API】
 *  なし
 */
public class StampRally {

    /**
     * メソッド名：mockLoationWarning
     * paramater：context:コンテキスト
     *
     * 処理：
     * パラメータのコンテキストからMokeLocationを取得、Mockであれば、
     * 警告メッセージを表示する
     *
     */
    public static void mockLoationWarning(final Context context){
        // The dialog appears only when the ALLOW_MOCK_LOCATION setting reads 1; otherwise nothing
        // is shown.
        if(isMockLocationAllowed(context)){
            // Mockで位置情報であれば、警告メッセージを表示
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setMessage(R.string.stamp_rally_fake_location_warning_message);
            dialog.setPositiveButton(R.string.stamp_rally_prize_exchange_dialog_positive_button_caption,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent();
                            // The positive button opens developer settings, so the given context
                            // must be able to start activities.
                            intent.setAction(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                            context.startActivity(intent);
                        }
                    });
            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        }
    }

    /**
     * メソッド名：isMockLocationAllowed
     * paramater：context:コンテキスト
     *
     * 処理：
     * パラメータのコンテキストからMokeLocationを取得
     * 戻り値：mock_locationの設定値：allowed、not allowed
     *
     */
    public static boolean isMockLocationAllowed(final Context context){
        // The true default is always overwritten below; the result is true only when the setting
        // equals 1.
        boolean isAllowed = true;
        int allowMock = 0;
                try{
                    allowMock = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
                }catch (Settings.SettingNotFoundException e) {
                    // A missing setting is logged and treated as 0, so it reads as not allowed.
                    e.printStackTrace();
                    allowMock = 0;
                }
        if(allowMock == 1){
            isAllowed = true;
        }else{
            isAllowed = false;
        }
        return isAllowed;
    }

    /**
     * メソッド名：deleteStampRallyStamp
     * paramater：context:コンテキスト
     * 　　　　　　spotId:スポットアイテムID
     *
     * 戻り値：なし
     * 処理：
     * スポットのスタンプ情報を削除する。
     */
    public static void deleteStampRallyStamp(final AppEnvironment context, final String spotId){
        // Removes every stamp_chk row for the spot, after which getStampRallyStampedSpot reports 0
        // for it.
        String delsql = StringUtil.format("DELETE  ");
        delsql += "FROM user_db.stamp_chk ";
        delsql += "WHERE spotitemid=?";
        SQLiteDatabase stampdb = DatabaseUtil.getDataBase(context);
        stampdb.execSQL(delsql, new Object[]{String.valueOf(spotId)});

    }

    /**
     * メソッド名：getStampRallyCategoryId
     * paramater：context:コンテキスト
     *
     * 処理：
     * SQLiteのcategoryテーブル情報から、カテゴリIDを取得する。
     * 戻り値：カテゴリID
     */
    public static String getStampRallyCategoryId(final AppEnvironment context){
        String result = "";
        String sql = "SELECT itemid";
        sql += " FROM spot_category";
        sql += " WHERE parentid='0'";
        sql += " AND stamprallyflg='1';";
        SQLiteDatabase db = DatabaseUtil.getDataBase(context);
        // If several top-level stamp-rally categories exist, the loop overwrites result each time,
        // so the last row returned wins. With no rows, the initial empty string is returned.
        Cursor cr = db.rawQuery(sql,null);

        boolean isRecordExists = cr.moveToFirst();
        while(isRecordExists) {
            result = cr.getString(cr.getColumnIndex("itemid"));
            isRecordExists = cr.moveToNext();
        }
        cr.close();
        return result;
    }

    /**
     * メソッド名：getStampRallyPeriod
     * paramater：context:コンテキスト
     * 　　　　　　targetitem:スポットアイテムID
     *
     * 戻り値:0:開始前、1：開始期間中、2:期間終了（コース終了）
     * 処理：スタンプラリーのコースの進行状態を取得する。
     * 開始前か、開始中か終了しているかを判断する。
     */
    public static int getStampRallyPeriod(final AppEnvironment context, final String targetitem){
        // Starts at 1, meaning running. The first query sets 0 if any course containing the spot
        // has not started, the second sets 2 if any has ended, and the second check wins. Example:
        // a spot in one future course and one past course gives 2.
        int stampPeriod = 1;
        String sql = StringUtil.format("SELECT *");
        sql += " FROM modelcourse";
        // The comparison is between text values, so the span columns need the same 'YYYY-MM-DD
        // HH:MM:SS' format that datetime returns.
        sql += " WHERE datetime('now','localtime') < stamprally_span_fr";
        sql +=" AND itemid IN (select modelcourseitemid from modelcourse_spot where spotitemid=?);";

        String sql1 = StringUtil.format("SELECT *");
        sql1 += " FROM modelcourse";
        sql1 += " WHERE datetime('now','localtime') > stamprally_span_to";
        sql1 += " AND itemid IN (SELECT modelcourseitemid FROM modelcourse_spot WHERE spotitemid=?);";
        SQLiteDatabase db = DatabaseUtil.getDataBase(context);
        Cursor cr = db.rawQuery(sql, new String[]{String.valueOf(targetitem)});
        if(cr.getCount() != 0){
            stampPeriod = 0;
        }
        cr.close();
        cr = db.rawQuery(sql1, new String[]{String.valueOf(targetitem)});
        if(cr.getCount() != 0){
            stampPeriod = 2;
        }
        cr.close();
        return stampPeriod;
    }

    /**
     * メソッド名：getStampRallyStampedSpot
     * paramater：context:コンテキスト
     * 　　　　　　targetpointspot:スポットアイテムID
     *
     * 戻り値:0:他スポット、1：スタンプ済み、2:コンプリート済
     * 処理：スポットのスタンプ済み状態を取得する
     */
    public static int getStampRallyStampedSpot(final AppEnvironment context, final String targetpointspot){
        // 0 means the spot has no stamp row. 1 means a row with an empty stamprallydate, as
        // inserted by setStampRallySpotStamp. 2 means a row whose stamprallydate was filled by
        // setStampRallyCourseComplete.
        int stampedSpot = 0;
        String sql = StringUtil.format("SELECT *");
        sql += " FROM user_db.stamp_chk";
        sql += " WHERE spotitemid=?;";
        SQLiteDatabase db = DatabaseUtil.getDataBase(context);
        Cursor cr = db.rawQuery(sql, new String[]{String.valueOf(targetpointspot)});

        boolean isRecordExists = cr.moveToFirst();
        while(isRecordExists){
            // Rows are expected to hold text in stamprallydate; rows inserted by
            // setStampRallySpotStamp carry ''.
            if(cr.getString(cr.getColumnIndex("stamprallydate")).length() > 0){
                stampedSpot = 2;
            }else{
                stampedSpot = 1;
            }
            // Clearing the flag ends the loop after the first row, so only one row is ever
            // inspected.
            isRecordExists = false;
        }
        cr.close();
        return stampedSpot;
    }


    /**
     * メソッド名：setStampRallyCourseComplete
     * paramater：context:コンテキスト
     * 　　　　　　courseId:コースID
     * 戻り値：なし
     * 処理：
     * コースのスタンプ情報を更新する。
     */
    public static void setStampRallyCourseComplete(final AppEnvironment context, final String courseId) {
        // Every stamp_chk row in the course's category2 gets the same stamprallydate, so all those
        // spots change state at once. In SQLite, '=' against a subquery compares with its first
        // row, so the category comes from the first spot the nested query returns.
        String updsqlstamp = StringUtil.format("UPDATE user_db.stamp_chk SET ");
        updsqlstamp += " stamprallydate = '%d'";
        updsqlstamp += " WHERE category2 = (SELECT category2 FROM spot";
        updsqlstamp += " WHERE itemid = (SELECT spotitemid FROM modelcourse_spot";
        updsqlstamp += " WHERE modelcourseitemid =?));";
        // '%d' is filled with the current time in milliseconds and stays quoted as text; the
        // course id is then bound to '?'.
        updsqlstamp = StringUtil.format(updsqlstamp, (System.currentTimeMillis()));
                SQLiteDatabase stampdb = DatabaseUtil.getDataBase(context);
        stampdb.execSQL(updsqlstamp, new Object[]{String.valueOf(courseId)});
    }

    /**
     * メソッド名：setStampRallySpotStamp
     * paramater：context:コンテキスト
     * 　　　　　　spotitemid:スポットアイテムID
     * 　　　　　　categoryid:カテゴリ2
     * 戻り値：なし
     * 処理：
     * スポットのスタンプ情報を登録する。
     */
    public static void setStampRallySpotStamp(final AppEnvironment context, final String spotitemid, final String categoryid){
        // spotstampdate gets the current time in milliseconds and stamprallydate starts as '', the
        // state that getStampRallyStampedSpot reports as 1.
        String inssql = StringUtil.format("INSERT INTO user_db.stamp_chk(");
        inssql += "category2, spotitemid, spotstampdate, stamprallydate)";
        inssql += " VALUES(?, ?, '%d', '');";
        inssql = StringUtil.format(inssql, System.currentTimeMillis());
        SQLiteDatabase stampdb = DatabaseUtil.getDataBase(context);
        stampdb.execSQL(inssql, new Object[]{String.valueOf(categoryid), String.valueOf(spotitemid)});
    }

    /**
     * メソッド名：isStampRallySpot
     * paramater：context:コンテキスト
     * 　　　　　　targetItemId:スポットアイテムID
     * 戻り値：false：通常スポット, true：スタンプラリースポット
     * 処理:スポットがスタンプラリースポットか通常スポットを取得判断する。
     */
    public static boolean isStampRallySpot(final AppEnvironment context, final String targetItemId){
        // True when the spot's category1 is a spot_category row with stamprallyflg = 1; an unknown
        // spot id yields no row and therefore false.
        boolean isRallySpot = false;
        String sql = "SELECT name FROM spot_category";
        sql += " WHERE itemid=(SELECT category1 FROM spot";
        sql += " WHERE itemid=?) AND stamprallyflg = 1;";
        SQLiteDatabase db = DatabaseUtil.getDataBase(context);
        Cursor cr = db.rawQuery(sql, new String[]{String.valueOf(targetItemId)});
        boolean isRecordExists = cr.moveToFirst();
        if(isRecordExists){
            isRallySpot = true;
        }
        cr.close();
        return isRallySpot;
    }

    /**
     * メソッド名：isStampRallyStampComprite
     * paramater：context:コンテキスト
     * 　　　　　　courseId:コースID
     * 戻り値：true：全スポット完了, false：未完了
     * 処理:スポットのスタンプ取得状態を取得する。
     * スポットが全て、完了しているか判断する。
     */
    public static boolean isStampRallyStampComprite(final AppEnvironment context, final String courseId){
        // A course with no countable spots is never complete, which stops 0 == 0 from returning
        // true below. The spot-count query runs again on the next check.
        if(getStampRallySpotValue(context, courseId) == 0){
            return false;
        }
        // Complete when the stamped rows for the course equal its spot count, for example 5 spots
        // with 5 matching stamp_chk rows.
        if(getStampRallySpotValue(context, courseId) == getStampRallyFinishSpotValue(context, courseId)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * メソッド名：getStampRallyPrizeExchanged
     * paramater：context:コンテキスト
     * 　　　　　　courseId:コースID
     * 戻り値：false：未交換, true：交換済み
     * 処理:スポットの景品交換状態を取得する。
     */
    public static boolean getStampRallyPrizeExchanged(final AppEnvironment context, final String courseId){
        boolean prizeExchanged = false;

        String checkbuysql = StringUtil.format("SELECT * FROM user_db.stamp_chk");
        checkbuysql += " WHERE category2=(SELECT category2 FROM spot";
        checkbuysql += " WHERE itemid = (SELECT spotitemid FROM modelcourse_spot";
        checkbuysql += " WHERE modelcourseitemid =?));";
        SQLiteDatabase db = DatabaseUtil.getDataBase(context);
        Cursor cr = db.rawQuery(checkbuysql, new String[]{String.valueOf(courseId)});
        // As in getStampRallyStampedSpot, only the first matching row is checked: the prize counts
        // as exchanged when its stamprallydate is non-empty.
        boolean isRecordExists = cr.moveToFirst();
        while(isRecordExists){
            if(cr.getString(cr.getColumnIndex("stamprallydate")).length() > 0){
                prizeExchanged = true;
            }else{
                prizeExchanged = false;
            }
            isRecordExists = false;
        }
        cr.close();
        return prizeExchanged;
    }

    /**
     * メソッド名:getStampRallySpotValue
     * parameter:context:コンテキスト
     * 　　　　　courseId:コースID
     * 戻り値：Spot Count
     * 処理:スタンプラリーのコースを構成するスポットの全数取得。
     */
    public static int getStampRallySpotValue(final AppEnvironment context, final String courseId) {
        int spotvalue;
        SQLiteDatabase db = DatabaseUtil.getDataBase(context);
        String spotvaluesql = StringUtil.format("SELECT spotitemid FROM modelcourse_spot");
        // Spot ids starting with 'modelSpot-' are excluded from the count; in LIKE, '%' matches
        // any trailing text.
        spotvaluesql += " WHERE NOT(spotitemid LIKE 'modelSpot-%')";
        spotvaluesql += " AND modelcourseitemid=?";
        Cursor spotvaluecr = db.rawQuery(spotvaluesql, new String[]{String.valueOf(courseId)});
        // getCount gives the number of matching modelcourse_spot rows, duplicates included.
        spotvalue = spotvaluecr.getCount();
        spotvaluecr.close();
        return spotvalue;
    }

    /**
     * メソッド名：getStampRallyFinishSpotValue
     * パラメータ：context:コンテキスト
     * 　　　　　　courseId:コースID
     * 戻り値:全スポット完了値
     * 処理：スタンプラリーのコースを構成するスポットの完了数を取得する。
     */
    public static int getStampRallyFinishSpotValue(final AppEnvironment context, final String courseId){
        int finishspotvalue = 0;
        SQLiteDatabase db = DatabaseUtil.getDataBase(context);
        // Counts the stamp_chk rows whose spot belongs to the course, excluding 'modelSpot-' ids
        // in the same way as getStampRallySpotValue so the two counts can be compared. Each
        // matching stamp_chk row adds one.
        String sql = StringUtil.format("SELECT count(a1.spotitemid) AS finish_spot FROM user_db.stamp_chk AS a1");
        sql += " INNER JOIN (SELECT spotitemid from modelcourse_spot";
        sql += " WHERE NOT(spotitemid LIKE 'modelSpot-%')";
        sql += " AND modelcourseitemid=?) AS a2";
        sql += " ON a1.spotitemid=a2.spotitemid;";
        Cursor cr = db.rawQuery(sql, new String[]{String.valueOf(courseId)});

        // An aggregate query always yields one row, so 0 is returned when nothing matches.
        if(cr.moveToFirst()){
            finishspotvalue = cr.getInt(cr.getColumnIndex("finish_spot"));
        }
        cr.close();
        return finishspotvalue;
    }
}
