/*
 * Static helpers around the app's content SQLite database: opening and caching one connection per
 * file, reading content, categories and courses, and recording user history such as footprints,
 * GPS locations and slideshow entries. Every data method goes through getDataBase, which opens the
 * content file once, attaches sqlite3_user.db from the same directory under the name user_db, and
 * returns the shared cached handle, so the user_db.foot_print statements only resolve on a
 * connection opened there. Writes wrap their statements in beginTransaction,
 * setTransactionSuccessful and endTransaction on that shared handle, and footprint changes then
 * trigger a geofence spot refresh. The user database's version stamp is checked and set on
 * separate short-lived connections, and initializeDatabaseInstance closes the cache so the next
 * call reopens both files.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.StampRally;
import jp.co.norvemex.j2g.omotenashiIoT.geofence.GeofenceNotifyUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.SpotDetailData;
import jp.co.norvemex.j2g.omotenashiIoT.util.rss.RSSParser;

public class DatabaseUtil {
	/**
	 * Open handles keyed by content database path; an entry lives until initializeDatabaseInstance
	 * closes and clears them all, so every caller shares one connection per file.
	 */
	private static Map<String, SQLiteDatabase> mDataBase = Collections.synchronizedMap(new HashMap<String,SQLiteDatabase>());
	
	/**
	 * DB OPEN
	 * @param appEnv AppEnvironment
	 * @return SQLiteDatabase
	 */
	public synchronized static SQLiteDatabase getDataBase(AppEnvironment appEnv) {
		String dbPath = appEnv.getDatabaseFilePath();
		Log.d("J2G","getDatabase1:"+dbPath);
		File dbFile = new File(dbPath);
		SQLiteDatabase db = null;

		// When the content file does not exist, null is returned, so callers that use the handle
		// directly need the file in place first; otherwise the first call for a path opens it and
		// later calls reuse the cached handle.
		if (!dbFile.exists()) {
			//WRITE DATABASE IS NOT FOUNT
		}else{
			//DATABASE FOUNT
			db = mDataBase.get(dbPath);
			if(db == null){
				//DATABASE INSTANCE IS NULL
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(appEnv.getContext(),dbPath);
				db = helper.getWritableDatabase();
				// The attach runs only when a handle is first created, before it is cached, so
				// every cached connection can reach user_db tables; SQLite's ATTACH opens the user
				// file and creates it if it is absent.
				db.execSQL("ATTACH DATABASE '" + appEnv.getDatabaseDirPath() + "sqlite3_user.db' AS user_db");
				mDataBase.put(dbPath, db);
			}
		}
		return db;
	}

	//INTERFACE BE PREPARED FOR RELOAD OF DATABASE
	public static void initializeDatabaseInstance() {

		// Closing every cached handle and emptying the map makes the next getDataBase open the
		// file again and redo the user_db attach.
		for(SQLiteDatabase db : mDataBase.values()){
			if(db != null) db.close();
		}
		mDataBase.clear();
	}

	/**
	 * GET ICON FILE PATHS FOR SEMICOLON-DELIMITED TAGID
	 * @param AppEnv AppEnvironment
	 * @param tagid	SEMICOLON-DELIMITED TAGID
	 * @return		FILE-PATH OF ICON	
	 */
	public static ArrayList<String> getTagIconPath(final AppEnvironment AppEnv,final String tagid){
		ArrayList<String> icons = new ArrayList<String>();
		ArrayList<String> iconfilepaths = null;
		//DB GET
		SQLiteDatabase db = DatabaseUtil.getDataBase(AppEnv);
		//SPLIT
		String[] listTagIds = tagid.split(";");
		// Each semicolon-separated id is queried on its own, so "3;7" runs two queries and yields
		// up to two paths in input order; an id with no row or with an empty tagicon adds nothing.
		// tagid must not be null.
		for(String tagId : listTagIds){
			//SQL
			String sql = StringUtil.format("SELECT tagicon FROM tag WHERE itemid = %s",tagId);
			//QUERY
			Cursor cr = db.rawQuery(sql, null);
			boolean isRecordExists = cr.moveToFirst();
			while (isRecordExists) {
				//DB ICON NAME GET
				String iconname = cr.getString(0);
				//ICON NAME => ICON FILE PATH CONVERT
				if(iconname != null && !iconname.isEmpty())
					icons.add(AppEnv.getIconFilePath(iconname));
				// Only the first matching row per id is read; the loop body always ends here, so
				// the while acts as an if.
				break;
			}
			//CURSOR CLOSE
			cr.close();
		}
		// An empty result is returned as null rather than an empty list, so callers must check for
		// null.
		if(icons.size() > 0) iconfilepaths = icons;
		return iconfilepaths;
	}


	// アプリに新着コンテンツが存在するかをテーブルを参照して判明させ、その件数を返す
	public static int getNewestNum(AppEnvironment appEnv) {

		int num = 0;
		SQLiteDatabase db = DatabaseUtil.getDataBase(appEnv);
		String newestPeriod = getNewestPeriodDate(appEnv.getContext());

		// The cutoff is a bare yyyy-MM-dd string compared as text with lastmodified, so a value
		// from the cutoff day itself, which carries a time suffix, sorts after it and is counted.
		String whereCase1 = " WHERE s.lastmodified > '" + newestPeriod + "' ";
		String whereCase2 = "  AND s.category1 <> '" + StampRally.getStampRallyCategoryId(appEnv) + "' ";

		// An item counts as new when it is searchable type 1, modified after the cutoff, outside
		// the stamp-rally category, and has no type-1 foot_print created after its last
		// modification; a footprint older than the update does not mark it as read.
		String sql =
			"SELECT count(*) FROM searchable s " +
			"LEFT OUTER JOIN user_db.foot_print fp " +
			"  ON  fp.foot_print_type = 1" +
			"  AND s.searchable_type = fp.item_type " +
			"  AND s.itemid = fp.itemid " +
			"  AND fp.created > s.lastmodified " +
			// 「回遊」の既読条件
			" LEFT OUTER JOIN spot_category sc ON s.category2 = sc.itemid " +
			whereCase1 +
			"  AND fp.created is null " +
			"  AND s.searchable_type = " + "1 " +
			whereCase2 +
			"  AND (sc.category_attribute >> 1) & 1 = 0 "; // 決め打ち

		// The final condition keeps categories whose bit 1 of category_attribute is clear:
		// attribute 5 (binary 101) passes, 6 (binary 110) is excluded. A spot whose category2 has
		// no spot_category row gets a NULL attribute, the condition is not true, and the spot is
		// not counted.
		Cursor c = db.rawQuery(sql, null);
		// count(*) always yields one row; the guard only leaves num at 0 if it somehow does not.
		if(c.getCount() > 0){
			c.moveToFirst();
			num = c.getInt(0);
		}
		c.close();
		return num;
	}

	// 日本時刻(TimeZone:Asia/Tokyo)の時刻を返す
	public static Time getCurrentTime() {
		long  utc = System.currentTimeMillis();
		Time  time = new Time();

		time.set(utc);
		// The instant stays the same and only the broken-down fields move to Asia/Tokyo, so
		// formatting gives Japan wall-clock time whatever the device zone is.
		time.switchTimezone("Asia/Tokyo");
		return time;
	}

	// Time を yyyy-MM-dd hh:mm:ss の文字列で返す
	public static String getDateTimeString(Time time) {
		// %H is the 24-hour field, so 3 pm becomes 15; fixed-width fields make these strings sort
		// chronologically as text, which the lastmodified and created comparisons in this class
		// rely on.
		String date = time.format("%Y-%m-%d %H:%M:%S");
		return date;
	}

	// 現在日時をyyyy-MM-dd hh:mm:ss形式の文字列で返す ( YYYY-mm-dd HH:MM:SS )
	public static String getCurrentDateTime() {
		Time time = getCurrentTime();
		return getDateTimeString(time);
	}

	// 新着期間を領域値から取得し、現在日時より新着期間分前の日時を yyyy-MM-dd 形式の文字列で返す
	public static String getNewestPeriodDate(Context context) {
		// Whole days are subtracted from the current instant in UTC, which has no daylight shifts,
		// so this is exactly N×24 hours earlier; only then is the instant switched to Tokyo,
		// giving the Japan calendar date of that moment.
		int days = context.getResources().getInteger(R.integer.contents_newest_period_days);
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add (Calendar.DAY_OF_YEAR, -days);

		Time time = new Time();
		time.set(cal.getTimeInMillis());
		time.switchTimezone("Asia/Tokyo");

		// The time of day is dropped, which makes the cutoff the start of that date in the text
		// comparison of getNewestNum.
		String date = time.format("%Y-%m-%d");
		return date;
	}

	/*****************************************************
	 * スライドショーの個人件サーバー連携用
	 */
	// スライドショー用URLとItemIdの関係を保持するテーブル
	public static void createTableSlideShowPersonalItemId(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();

		// Each URL gets one row; the integer primary key is assigned by SQLite and combined with
		// the URL's MD5 by getSlideShowPersonalItemId.
		sb.append("CREATE TABLE IF NOT EXISTS _slideshow_resource_itemid ( ");
		sb.append(" id integer primary key, ");
		sb.append(" md5 text, ");
		sb.append(" url text ) ");

		db.execSQL(sb.toString());

	}

	// スライドショーアイテムから情報を取得
	public static String getSlideShowPersonalItemId(AppEnvironment appEnv, String url) {
		String retItemId = null;
		String id = null;
		String md5 = null;
		SQLiteDatabase db = DatabaseUtil.getDataBase(appEnv);

		String chkSql = "SELECT id, md5 FROM _slideshow_resource_itemid WHERE url = ?";

		// The lookup, an insert when the URL is new, and the read-back share one transaction; the
		// result has the form md5 + "_" + id, e.g. id 5 gives the 32-character hash followed by
		// "_5".
		db.beginTransaction();

		Cursor c = db.rawQuery(chkSql, new String[]{url});
		// URLがなかった場合
		if (c.getCount() == 0) {
			c.close();

			// MD5を求める
			md5 = getMd5String(url);

			// スライドショー用URLとItemIdを保存テーブルにINSERTする
			String insSql = "INSERT INTO _slideshow_resource_itemid(md5, url) VALUES(?, ?)";
			db.execSQL(insSql, new Object[]{md5, url});

			// 再取得を行う
			c = db.rawQuery(chkSql, new String[]{url});
		}

		// URLがあった場合
		if (c.getCount() > 0) {
			c.moveToFirst();
			id = c.getString(0);
			md5 = c.getString(1);

			retItemId = md5 + "_" + id;
		}

		c.close();

		db.setTransactionSuccessful();
		db.endTransaction();

		return retItemId;
	}
	// スライドショー情報を追加する(主に個人件用)
	public static void setSlideShowResourcePersonal(AppEnvironment appEnv, String itemid, RSSParser.RSSItem data) {
		SQLiteDatabase db = DatabaseUtil.getDataBase(appEnv);

		// 既に存在しているかどうかを確認
		String chkSql = "SELECT 1 FROM slideshow_resource WHERE itemid = ? AND kbn = ?";
		// kbn 2 marks a personal slideshow entry; when a row with this itemid and kbn 2 already
		// exists nothing is written, so repeated calls neither duplicate nor refresh its title or
		// link.
		db.beginTransaction();

		Cursor c = db.rawQuery(chkSql, new String[]{itemid, String.valueOf(2)});
		// 存在しないなら登録
		if (c.getCount() == 0) {

			// kbn: 2 を設定し、個人件スライドショーと定義
			String now = DatabaseUtil.getCurrentDateTime();
			// The filename column receives the itemid itself, appid comes from the server API app
			// name, and lastmodified is the current Tokyo time string.
			String sql =  "INSERT INTO slideshow_resource(appid, itemid, language, kbn, filename, label, linkurl, lastmodified) "
						+ " VALUES(?, ?, ?, '2', ?, ?, ?, ?) ";
			db.execSQL(sql, new Object[]{
					ServerURLUtil.getServerApiAppName(appEnv.getContext()),
					itemid,
					appEnv.getLangCode(),
					itemid,
					data.title,
					String.valueOf(data.link),
					now});
		}

		c.close();

		db.setTransactionSuccessful();
		db.endTransaction();
	}
	// MD5ハッシュを求めます
	public static String getMd5String(String data) {
		String retStr = null;

		MessageDigest md;
		
		try {
			// Hashes data.getBytes(), which uses the platform default charset; if the MD5
			// algorithm is unavailable the exception is only logged and null is returned.
			md = MessageDigest.getInstance("MD5");
			md.update(data.getBytes());
			byte[] md5data = md.digest();
			
			// バイト配列を文字列に変換
			StringBuffer md5Buf = new StringBuffer();
			
			// The 16-byte digest becomes 32 lowercase hex characters, two per byte, zero-padded by
			// %02x.
			for(int i = 0; i < md5data.length; i++) {
				String hexStr = StringUtil.format("%02x", md5data[i]);
				md5Buf.append(hexStr);
			}
			
			retStr = md5Buf.toString();
		} catch (NoSuchAlgorithmException e) {
			LogEx.d(e.getMessage());
		}
		
		return retStr;
	}
	/*****************************************************/
	





	/**=========================================================
	 * GEONPEの履歴保存のための関数
	 */
	// 位置情報のロケーションをDBへ追加する
	public static void setLocation(AppEnvironment appEnv, Location location) {
		SQLiteDatabase db = DatabaseUtil.getDataBase(appEnv);
		

		// With no database file nothing is stored and no error is raised.
		if (db != null) {
			StringBuilder sb = new StringBuilder();

			Time now = getCurrentTime();
			// Readings missing from the fix are stored as -1, so -1 in altitude, course,
			// horizontal_accuracy or speed means not reported.
			float  accuracy              = -1.0f;
			double alttude               = -1.0f;
			float  bearing               = -1.0f;
			float  speed                 = -1.0f;
			
			if(location.hasAccuracy())  accuracy = location.getAccuracy();
			if(location.hasAltitude())  alttude  = location.getAltitude();
			if(location.hasBearing())   bearing  = location.getBearing();
			if(location.hasSpeed())     speed    = location.getSpeed();

			sb.append("INSERT INTO location(altitude, latitude, longitude, course, horizontal_accuracy, speed, timestamp, created) ");
			sb.append(" VALUES('" + alttude + "' ");
			sb.append("  , '" + location.getLatitude() + "' ");
			sb.append("  , '" + location.getLongitude() + "' ");
			sb.append("  , '" + bearing + "' ");
			sb.append("  , '" + accuracy + "' ");
			sb.append("  , '" + speed + "' ");
			// timestamp is whole seconds since the epoch: the millisecond value is divided as a
			// long, dropping the fraction, before the float conversion; created holds the same
			// instant as a Tokyo date-time string.
			sb.append("  , '" + (float)(now.toMillis(false) / 1000) + "' ");
			sb.append("  , '" + getDateTimeString(now) + "') ");

			db.beginTransaction();

			String sql = sb.toString();

			db.execSQL(sql);

			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * Returns the distinct calendar days that have location rows, newest first, optionally limited
	 * to fixes within the configured GPS accuracy.
	 */
	public static List<String> getLocationDateList(AppEnvironment appEnv) {
		List<String> retList = new ArrayList<String>();
		SQLiteDatabase db = DatabaseUtil.getDataBase(appEnv);

		StringBuilder sb = new StringBuilder();
		
		// In SQLite substr(created, 0, 11) yields the first ten characters, the yyyy-MM-dd part of
		// created; deleteLocation matches on the same expression.
		sb.append("SELECT distinct substr(created, 0,11) AS date FROM location ");
		// GPS許容精度の取得
		int gpsAccuracyVal = AppSettingUtil.getEmotionalExperienceRouteDrawGPSAccuracy(appEnv.getContext());
		int unlimitValue = appEnv.getContext().getResources().getInteger(R.integer.app_setting_footprint_route_draw_gps_accuracy_unlimit_value);
		// The resource value means no limit; any other setting adds the filter, so with a setting
		// of 50 only fixes reported within 50 are listed. Rows stored with accuracy -1 always pass
		// it.
		if(gpsAccuracyVal != unlimitValue){
			sb.append(" WHERE horizontal_accuracy <= " + gpsAccuracyVal);
		}
		sb.append(" ORDER BY timestamp DESC");
		
		String sql = sb.toString();

		Cursor c = db.rawQuery(sql, null);
		boolean isRecordExists = c.moveToFirst();

		while (isRecordExists) {

			String date = c.getString(c.getColumnIndex("date"));
			retList.add(date);

			isRecordExists = c.moveToNext();
		}
		c.close();
		return retList;
	}

	/**
	 * Deletes every location row of one day; deleteDate must be in the yyyy-MM-dd form returned by
	 * getLocationDateList, since it is compared with the same substr expression.
	 */
	public static void deleteLocation(AppEnvironment appEnv, String deleteDate) {
		SQLiteDatabase db = DatabaseUtil.getDataBase(appEnv);
		
		String delSql = "DELETE FROM location WHERE substr(created, 0,11) = ?";
		
		db.beginTransaction();
		
		db.execSQL(delSql, new Object[]{deleteDate});
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	
	
	
	// DB最終更新日時を保存
	public static void setSharedPreferenceDBLastModified(Context context, String lastModified) {
		// The key is prefixed with the current language code, so each language keeps its own
		// value; commit writes synchronously before returning.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		AppEnvironment appEnv = new AppEnvironment(context);
		String key = appEnv.getLangCode() + "_keyDatabaseLastModified";
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString(key, lastModified);
		editor.commit();
	}

	// DB最終更新日時を取得
	public static String getSharedPreferenceDBLastModified(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		AppEnvironment appEnv = new AppEnvironment(context);
		String key = appEnv.getLangCode() + "_keyDatabaseLastModified";
		// Returns null when nothing has been stored for the current language.
		return prefs.getString(key, null);
	}
	
	
	

	/**
	 * 足跡情報を削除する
	 *
	 * @param appEnv
	 * @param itemid
	 * @param footPrintType  ChoiceValue.FootPrintType.
	 */
	public static void delFootPrint(AppEnvironment appEnv, String itemid, int footPrintType) {
		// Removes every footprint of the given type for itemid whatever its item_type, then
		// refreshes the geofence spot information with the count from gps_spotinfo_num.
		SQLiteDatabase db = DatabaseUtil.getDataBase(appEnv);

		String footPrintTable = "user_db.foot_print";

		String whereCause   = "WHERE itemid = ? ";
		String fprintTypeSQL = "AND foot_print_type = " + footPrintType;

		String delSQL =  "DELETE FROM " + footPrintTable + " " + whereCause + fprintTypeSQL;

		db.beginTransaction();
		db.execSQL(delSQL, new Object[]{itemid});
		db.setTransactionSuccessful();
		db.endTransaction();

		// スポット情報更新
		GeofenceNotifyUtil.spotInfoUpdates(appEnv.getContext(), appEnv.getContext().getResources().getInteger(R.integer.gps_spotinfo_num));
	}


	/**
	 * 足跡情報を更新または追加
	 *
	 * @param appEnv
	 * @param footPrintType ChoiceValue.FootPrintType.
	 * @param itemid
	 * @param itemType
	 */
	public static void setFootPrint(AppEnvironment appEnv, int footPrintType, String itemid, int itemType) {
		// A footprint is unique per itemid, item_type and foot_print_type: an existing one only
		// has its created time moved to now, otherwise a row is inserted. Refreshing created after
		// a content update is what makes getNewestNum stop counting that item when the type is 1.
		SQLiteDatabase db = DatabaseUtil.getDataBase(appEnv);

		String footPrintTable = "user_db.foot_print";

		String chkSql = "SELECT 1 from " + footPrintTable + " Where itemid = ? and item_type = ? and foot_print_type= ?";
		String itemTypeStr = String.valueOf(itemType);
		String footPrintTypeStr = String.valueOf(footPrintType);

		String updSql = "";
		String insSql = "";

		db.beginTransaction();

		Cursor c = db.rawQuery(chkSql, new String[]{itemid, itemTypeStr, footPrintTypeStr});
		String now = DatabaseUtil.getCurrentDateTime();

		// SELECT 1 returns one row per match, so a count of zero means no footprint yet.
		if (c.getCount() == 0) {
			insSql = "INSERT INTO " + footPrintTable + "(itemid,item_type,foot_print_type,created) VALUES(?,?,?,?)";

			db.execSQL(insSql, new Object[]{itemid, itemTypeStr, footPrintTypeStr, now});

		} else {
			updSql = "UPDATE " + footPrintTable + " SET created= ? WHERE itemid = ? AND item_type= ? AND foot_print_type= ?";

			db.execSQL(updSql, new Object[]{now, itemid, itemTypeStr, footPrintTypeStr});
		}

		c.close();

		db.setTransactionSuccessful();
		db.endTransaction();

		// スポット情報更新
		GeofenceNotifyUtil.spotInfoUpdates(appEnv.getContext(), appEnv.getContext().getResources().getInteger(R.integer.gps_spotinfo_num));
	}

	/**
	 * 回遊コースの更新用関数
	 *
	 * @param appEnv
	 * @param json_directions_option
	 */
	public static void setFootPrintDirections(AppEnvironment appEnv, String json_directions_option) {
		SQLiteDatabase db = DatabaseUtil.getDataBase(appEnv);

		String footPrintTable = "user_db.foot_print";
		// 文字列検索用の文字列加工
		String directions_option_string = json_directions_option.replaceAll("'", "''");

		// DBチェック
		String chkSql_template = "SELECT id from " + footPrintTable + " Where foot_print_type='%d' AND directions_option_string = '%s'";
		// Doubling single quotes lets the JSON sit inside the quoted SQL literals: text containing
		// it's becomes it''s, which SQLite reads back as it's. The lookup and the insert use the
		// same escaped text, so a later call with identical JSON finds the row; type 3 is fixed
		// for these route footprints.
		String chkSql = StringUtil.format(chkSql_template, 3, directions_option_string);

		String updSql = "";
		String insSql = "";

		db.beginTransaction();

		Cursor c = db.rawQuery(chkSql, null);
		String now = DatabaseUtil.getCurrentDateTime();

		if (c.getCount() == 0) {
			String ins_template = "INSERT INTO " + footPrintTable + "(foot_print_type, directions_option_string, created) VALUES('%d', '%s', '%s')";
			insSql = StringUtil.format(ins_template, 3, directions_option_string, now);

			db.execSQL(insSql);

		} else {
			// When several rows carry the same text, only the first id returned gets its created
			// time refreshed.
			c.moveToFirst();
			int id = c.getInt(0);
			
			String upd_template = "UPDATE " + footPrintTable + " SET created='%s' WHERE id = '%d'";
			updSql = StringUtil.format(upd_template, now, id);

			db.execSQL(updSql);
		}

		c.close();

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * 古い履歴（足跡）を削除する
	 *
	 * @param appEnv
	 * @param footPrintType  ChoiceValue.FootPrintType.
	 * @param limitNum       残す数
	 */
	public static void deleteOldFootPrint(AppEnvironment appEnv, int footPrintType, int limitNum) {
		SQLiteDatabase db = DatabaseUtil.getDataBase(appEnv);
		
		String footPrintTable = "user_db.foot_print";
		
		String baseSQLNew   = "  WHERE foot_print_type = " + footPrintType;
		String baseSQLOrder = "  LIMIT " + limitNum + ") ";
		String baseSQL      = "AND foot_print_type = " + footPrintType;
		
		// Keeps the limitNum newest footprints of one type and deletes the rest of that type;
		// other types are untouched. With limitNum 3 and five type-2 rows, the subquery picks the
		// three newest ids by created and the outer DELETE, restricted by the trailing type
		// condition, removes the other two. A limitNum of 0 empties that type.
		String delSQL = "DELETE FROM " + footPrintTable + " WHERE id not in ";
		delSQL += "(";
		delSQL += "   SELECT id FROM " + footPrintTable + " new";
		delSQL += baseSQLNew;
		delSQL += "  ORDER BY created desc";
		delSQL += baseSQLOrder;
		delSQL += baseSQL;
		
		db.beginTransaction();
		db.execSQL(delSQL);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	

	// GPSからの足跡情報をバージョンとテーブルで判別する
	public static boolean checkUserDbVersion(AppEnvironment appEnv) {
		// Uses its own connection, separate from the cached handle: a missing file or a failed
		// open gives false, version 0 counts as current only if the foot_print table already
		// exists, and version 1 or higher gives true.
		boolean userDBCheck = false;
		String dbPath = appEnv.getDatabaseDirPath() + "sqlite3_user.db";

		SQLiteDatabase checkDb = null;
		File userDb = new File(dbPath);

		if (userDb.exists()) {
			try {
				// An open failure is swallowed and leaves checkDb null, which gives false below.
				checkDb = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
			} catch (SQLiteException e) {
			}
			
			if(null != checkDb) {
				if(0 == checkDb.getVersion()) {
					userDBCheck =existFootPrintTable(checkDb);
				} else {
					if(1 <= checkDb.getVersion()) {
						userDBCheck = true;
					} else {
						userDBCheck = false;
					}
				}

				checkDb.close();
			}
		}
		
		return(userDBCheck);
	}
	
	// 足跡情報テーブルの存在チェック
	public static boolean existFootPrintTable(SQLiteDatabase userDb) {
		return existTable("foot_print", userDb);
	}
	
	/**
	 * Counts sqlite_master entries of type table with exactly this name; the cursor is closed in
	 * finally even if reading fails.
	 */
	private static boolean existTable(String tableName, SQLiteDatabase db) {
		boolean existTable = false;
        String sql = "SELECT count(*) AS count FROM sqlite_master where type='table' AND name=?";
        Cursor cursor = db.rawQuery(sql, new String[] { tableName });
        try {
            if (cursor.moveToNext() && cursor.getInt(cursor.getColumnIndex("count")) > 0) {
            	existTable = true;
            }
        } finally {
            cursor.close();
        }
        
        return existTable;
    }
 
	/**
	 * Stamps the user database as version 1 on a short-lived connection, so later
	 * checkUserDbVersion calls take the version branch without the table check; the returned value
	 * is false on every path.
	 */
	public static boolean setUserDbVersion(AppEnvironment appEnv) {
		boolean userDBCheck = false;
		String dbPath = appEnv.getDatabaseDirPath() + "sqlite3_user.db";

		SQLiteDatabase checkDb = null;
		File userDb = new File(dbPath);

		if (userDb.exists()) {
			try {
				checkDb = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
			} catch (SQLiteException e) {
			}

			if(null != checkDb) {
				checkDb.setVersion(1);
				checkDb.close();
			}
		}
		
		return(userDBCheck);
	}
	private static int getUserVersion(SQLiteDatabase db) {
		int retValue = 0;
		
		String sql = "PRAGMA user_version;";
		Cursor cursor = db.rawQuery(sql, new String[] {});

		try {
			if (cursor.moveToNext()) {
				retValue = (int)cursor.getLong(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		Log.d("J2G","userVersion = " + retValue);

		return retValue;
	}

	// カテゴリテーブルにカテゴリが存在するかチェックする
	public static boolean existCategory(AppEnvironment appEnv, String categoryItemId) {
		boolean rtnFlg = false;
		int count = 0;
		// count(*) always yields one row; true means at least one spot_category row has this
		// itemid.
		String sql = "SELECT count(*) FROM spot_category WHERE itemid = ?";
		Cursor cr = DatabaseUtil.getDataBase(appEnv).rawQuery(sql, new String[]{categoryItemId});

		if(cr.getCount() > 0){
			cr.moveToFirst();
			count = cr.getInt(0);
		}
		cr.close();
		if(count > 0) rtnFlg = true;

		return rtnFlg;
	}

	// ツアーカテゴリテーブルにカテゴリが存在するかチェックする
	public static boolean existTourCategory(AppEnvironment appEnv, String categoryItemId) {
		boolean rtnFlg = false;
		int count = 0;
		// Same count check as existCategory, against tour_category.
		String sql = "SELECT count(*) FROM tour_category WHERE itemid = ?";
		Cursor cr = DatabaseUtil.getDataBase(appEnv).rawQuery(sql, new String[]{categoryItemId});

		if(cr.getCount() > 0){
			cr.moveToFirst();
			count = cr.getInt(0);
		}
		cr.close();
		if(count > 0) rtnFlg = true;

		return rtnFlg;
	}

	// スポットテーブルにスポットが存在するかチェックする
	public static boolean existSpot(AppEnvironment appEnv, String itemid) {
		boolean rtnFlg = false;
		int count = 0;
		// Same count check, against spot; true when any spot row has this itemid.
		String sql = "SELECT count(*)  FROM spot WHERE itemid = ?";
		Cursor cr = DatabaseUtil.getDataBase(appEnv).rawQuery(sql, new String[]{itemid});

		if(cr.getCount() > 0){
			cr.moveToFirst();
			count = cr.getInt(0);
		}
		cr.close();
		if(count > 0) rtnFlg = true;

		return rtnFlg;
	}

	// モデルコースのタイトルを取得する
	public static String getCourseTitle(AppEnvironment appEnv, String itemid) {
		String rtnVal = null;
		String sql = "SELECT coursename FROM modelcourse WHERE itemid = ?";
		SQLiteDatabase db = DatabaseUtil.getDataBase(appEnv);

		Cursor cr = db.rawQuery(sql, new String[]{itemid});

		// A title is returned only when exactly one row matches; no row or duplicate itemids both
		// give null.
		cr.moveToFirst();
		if(cr.getCount() != 1){
			cr.close();
		}else{
			rtnVal = cr.getString(0);
			cr.close();
		}
		return rtnVal;
	}

	// 担保カテゴリ（属性 = 2（回遊含まずマップ表示用）,属性 = 3（回遊含まずマップ非表示用）,属性 = 6（回遊含むマップ表示用）,属性 = 7（回遊含むマップ非表示用））
	public static List<Map<String, String>> getCategoriesNotIncludedAll(AppEnvironment appEnv) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		// WHERE 句
		String whereCause = "category_attribute = ? OR category_attribute = ? OR category_attribute = ? OR category_attribute = ?";
		// Within 0 to 7, the values 2, 3, 6 and 7 are exactly those with bit 1 set, the same bit
		// getNewestNum uses to exclude categories; each map holds itemid and parentid, and rows
		// lacking either are skipped.
		String[] whereArg = new String[]{"2", "3", "6", "7"};

		SQLiteDatabase db = DatabaseUtil.getDataBase(appEnv);
		Cursor cr = db.query("spot_category", null, whereCause, whereArg, null, null, null);
		if(cr.getCount() > 0){
			cr.moveToFirst();

			do{
				Map<String, String> map = new HashMap<String, String>();

				String itemId = cr.getString(cr.getColumnIndex("itemid"));
				String parentId = cr.getString(cr.getColumnIndex("parentid"));

				if(itemId != null && parentId != null){
					map.put("itemid", itemId);
					map.put("parentid", parentId);

					list.add(map);
				}
			}while(cr.moveToNext());
		}
		cr.close();

		return list;
	}

	// 利用枠カテゴリ（属性 = 4（回遊含まずマップ非表示用）,属性 = 5（回遊含まずマップ表示用）,属性 = 6（回遊含むマップ表示用）,属性 = 7（回遊含むマップ非表示用））
	public static List<Map<String, String>> getCategoriesNotIncludedParent(AppEnvironment appEnv) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		String whereCause = "category_attribute = ? OR category_attribute = ? OR category_attribute = ? OR category_attribute = ?";
		// Within 0 to 7, the values 4, 5, 6 and 7 are exactly those with bit 2 set; rows lacking
		// itemid or parentid are skipped.
		String[] whereArg = new String[]{"4", "5", "6","7"};

		SQLiteDatabase db = DatabaseUtil.getDataBase(appEnv);
		Cursor cr = db.query("spot_category", null, whereCause, whereArg, null, null, null);
		if(cr.getCount() > 0){
			cr.moveToFirst();

			do{
				Map<String, String> map = new HashMap<String, String>();

				String itemId = cr.getString(cr.getColumnIndex("itemid"));
				String parentId = cr.getString(cr.getColumnIndex("parentid"));

				if(itemId != null && parentId != null){
					map.put("itemid", itemId);
					map.put("parentid", parentId);

					list.add(map);
				}
			}while(cr.moveToNext());
		}
		cr.close();

		return list;
	}

	// スタンプラリに表示するカテゴリ（属性 = 1（回遊含まずマップ表示用）,属性 = 3（回遊含まずマップ非表示用）,属性 = 5（回遊含まずマップ表示用）,属性 = 7（回遊含むマップ非表示用））
	public static List<Map<String, String>> getCategoriesIncludedStampRally(AppEnvironment appEnv) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		String whereCause = "category_attribute = ? OR category_attribute = ? OR category_attribute = ? OR category_attribute = ?";
		// Within 0 to 7, the values 1, 3, 5 and 7 are exactly those with bit 0 set; rows lacking
		// itemid or parentid are skipped.
		String[] whereArg = new String[]{"1", "3", "5","7"};

		SQLiteDatabase db = DatabaseUtil.getDataBase(appEnv);
		Cursor cr = db.query("spot_category", null, whereCause, whereArg, null, null, null);
		if(cr.getCount() > 0){
			cr.moveToFirst();

			do{
				Map<String, String> map = new HashMap<String, String>();

				String itemId = cr.getString(cr.getColumnIndex("itemid"));
				String parentId = cr.getString(cr.getColumnIndex("parentid"));

				if(itemId != null && parentId != null){
					map.put("itemid", itemId);
					map.put("parentid", parentId);

					list.add(map);
				}
			}while(cr.moveToNext());
		}
		cr.close();

		return list;
	}

	// スポットのitemidから、子カテゴリの情報を取得する
	public static HashMap<String, String> getChildCategoryBySpotItemId(AppEnvironment appEnv, String spotItemId) {
		HashMap<String, String> spotCategoryHash = new HashMap<String, String>();

		String sql = "SELECT sc.* FROM spot_category sc INNER JOIN spot s ON sc.itemid = s.category2 WHERE s.itemid = ?";
		String[] whereArg = new String[]{spotItemId};

		SQLiteDatabase db = DatabaseUtil.getDataBase(appEnv);
		Cursor cr = db.rawQuery(sql, whereArg);
		// Only the first joined row is read; every column is copied under its column name with
		// null or empty values stored as "", and an unknown spot gives an empty map.
		if(0 < cr.getCount()){
			cr.moveToFirst();

			for(int i=0 ; i < cr.getColumnCount() ; i++){
				String key = cr.getColumnName(i);
				String val = cr.getString(i);

				val = val == null || 1 > val.length() ? "" : val;
				spotCategoryHash.put(key, val);
			}
		}
		cr.close();

		return spotCategoryHash;
	}

	/**
	 * APIサーチ時に使用するAPIsearchable用テーブル生成
	 * @param db
	 */
	public static void createTableForApi(SQLiteDatabase db){
		StringBuilder sb = new StringBuilder();

		// The id column is SQLite's integer row key; the cos and sin columns hold values
		// insertToAPISearchableTable derives from latitude and longitude.
		sb.append("CREATE TABLE IF NOT EXISTS api_searchable ( ");
		sb.append("id integer primary key, ");
		sb.append("itemid text, ");
		sb.append("searchable_type integer, ");
		sb.append("title text, ");
		sb.append("category1 text, ");
		sb.append("category2 text, ");
		sb.append("latitude real, ");
		sb.append("longitude real, ");
		sb.append("detail text, ");
		sb.append("photo1 text, ");
		sb.append("tagid text, ");
		sb.append("seqid integer, ");
		sb.append("lastmodified text, ");
		sb.append("search_text text, ");
		sb.append("language text, ");
		sb.append("cosLatitude real, ");
		sb.append("sinLatitude real, ");
		sb.append("cosLongitude real, ");
		sb.append("sinLongitude real, ");
		sb.append("data text);");

		db.execSQL(sb.toString());
	}

	/**
	 * APIサーチの取得結果を、APIsearchable用テーブルに追加する
	 * @param appEnv
	 * @param spotData
	 * @param jsonData
	 */
	public static void insertToAPISearchableTable(AppEnvironment appEnv, SpotDetailData spotData, String jsonData){
		// Upserts one API result keyed by searchable_type and itemid, binding every value as a
		// string, so a second call for the same pair overwrites the row instead of adding one.
		SQLiteDatabase db = DatabaseUtil.getDataBase(appEnv);

		String chkSql = "SELECT t1.id, t1.itemid, t1.searchable_type, t1.title, t1.category1, t1.category2, t1.latitude, t1.longitude, " +
				"t1.detail, t1.photo1, t1.tagid, t1.seqid, t1.lastmodified, t1.search_text, t1.cosLatitude, t1.sinLatitude, " +
				"t1.cosLongitude, t1.sinLongitude, t1.data " +
				"FROM api_searchable as t1 WHERE searchable_type = ? AND itemid = ?";

		db.beginTransaction();

		Cursor c = db.rawQuery(chkSql, new String[] {String.valueOf(spotData.searchableType), spotData.itemid});

		// 緯度経度座標系のCOS,SINを格納。検索時の演算値として使用。
		final double radLatitude = Math.toRadians(spotData.getLatitude());
		final double radLongitude = Math.toRadians(spotData.getLongitude());
		// Example: a latitude of 35.0 degrees is 0.6109 rad, giving cosLatitude 0.8192 and
		// sinLatitude 0.5736; they are recomputed on every call, so an update keeps them in step
		// with the new coordinates.
		final double cosLatitude = Math.cos(radLatitude);
		final double sinLatitude = Math.sin(radLatitude);
		final double cosLongitude = Math.cos(radLongitude);
		final double sinLongitude = Math.sin(radLongitude);

		// 同じitemidのAPIデータを繰り返さないようにデータInsert
		if(c.getCount() == 0){
			String sql = "INSERT INTO api_searchable (searchable_type, itemid, title, category1, category2, latitude, longitude, detail," +
					" photo1, search_text, tagid, seqid, lastmodified, language, cosLatitude, sinLatitude," +
					" cosLongitude, sinLongitude, data) VALUES" +
					" (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			String[] param = new String[]{String.valueOf(spotData.searchableType), spotData.itemid, spotData.spotname,
					spotData.category1, spotData.category2, String.valueOf(spotData.latitude), String.valueOf(spotData.longitude),
					spotData.spotexplain, spotData.photo1, spotData.searchkeyword, spotData.tagid, spotData.seqid,
					spotData.lastmodified, spotData.language, String.valueOf(cosLatitude), String.valueOf(sinLatitude),
					String.valueOf(cosLongitude), String.valueOf(sinLongitude), jsonData};
			db.execSQL(sql, param);
		}else{
			String sql = "UPDATE api_searchable SET title = ?, category1 = ?, category2 = ?, latitude = ?, longitude = ?, detail = ?, " +
					"photo1 = ?, search_text = ?, tagid = ?, seqid = ?, lastmodified = ?, language = ?, " +
					"cosLatitude = ?, sinLatitude = ?, cosLongitude = ?, sinLongitude = ?, data = ? " +
					"WHERE searchable_type = ? AND itemid = ?";
			String[] param = new String[]{spotData.spotname, spotData.category1, spotData.category2, String.valueOf(spotData.latitude),
					String.valueOf(spotData.longitude), spotData.spotexplain,
					spotData.photo1, spotData.searchkeyword, spotData.tagid, spotData.seqid,
					spotData.lastmodified, spotData.language,
					String.valueOf(cosLatitude), String.valueOf(sinLatitude),
					String.valueOf(cosLongitude), String.valueOf(sinLongitude), jsonData,
					String.valueOf(spotData.searchableType), spotData.getItemid()};
			db.execSQL(sql, param);
		}

		c.close();

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * 内部DBからAPIsearchable用テーブルの保存データを削除する
	 * @param appEnv
	 * @param itemId
	 */
	public static void deleteFromAPISearchableTable(AppEnvironment appEnv, String itemId) {

		// Only rows of searchable_type 6 with this itemid are removed.
		SQLiteDatabase db = DatabaseUtil.getDataBase(appEnv);

		db.beginTransaction();

		String sql = "DELETE FROM api_searchable WHERE searchable_type = ? AND itemid = ?";
		String[] param = new String[]{String.valueOf(6), itemId};
		db.execSQL(sql, param);

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * APIsearchable用テーブルから、有効な子カテゴリに含まれない
	 * データを削除する
	 * @param appEnv
	 * @param categoryIds 有効な子カテゴリのリスト
	 */
	public static void deleteFromAPISearchableTableExpired(AppEnvironment appEnv,
			ArrayList<String> categoryIds) {

		SQLiteDatabase db = DatabaseUtil.getDataBase(appEnv);

		db.beginTransaction();

		StringBuilder sb = new StringBuilder();

		sb.append("DELETE FROM api_searchable WHERE searchable_type = ? ");
		StringBuilder subCategoryCondition = new StringBuilder();
		// Ids are joined unquoted, so ["10","12"] produces NOT IN ( 10, 12 ) and only type-6 rows
		// outside those categories are deleted; an empty list produces an empty IN list, which
		// SQLite accepts, so every type-6 row is deleted.
		for(String subCategoryId : categoryIds){
			if(0 < subCategoryCondition.length()){
				subCategoryCondition.append(", ");
			}
			subCategoryCondition.append(subCategoryId);
		}
		sb.append("      AND category2 NOT IN ( " + subCategoryCondition.toString() + " ) ");

		String[] param = new String[]{String.valueOf(6)};
		db.execSQL(sb.toString(), param);

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Declares version 1, and its callbacks only log, so the helper never builds or migrates a
	 * schema and the prepared file is used as it is. A file with user_version 0 triggers onCreate
	 * and is then stamped 1; a higher version reaches onDowngrade, which logs instead of throwing
	 * as the default implementation would.
	 */
	private static class MySQLiteOpenHelper extends SQLiteOpenHelper {
		public MySQLiteOpenHelper(final Context c,final String dbPath) {
			// The full file path is passed as the database name, so the helper opens that file
			// rather than one in the app's default database directory.
			super(c, dbPath, null, 1);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			LogEx.d("DatabaseUtil:onCreate");
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			LogEx.d("DatabaseUtil:onUpgrade:"+oldVersion+"->"+newVersion);
		}

		@Override
		public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			LogEx.d("DatabaseUtil:onDowngrade:"+oldVersion+"->"+newVersion);
		}
	}
}
