/*
 * Stores device location fixes in a "location" table in a SQLite file named Location.db.
 * getDataBase opens one writable connection per path and caches it in a synchronized static map;
 * MySQLiteOpenHelper creates the schema on first open. initializeDatabaseInstance closes all
 * cached connections and forgets them, so the next getDataBase reopens. setLocation stamps each
 * fix with the current time in Asia/Tokyo and inserts one row with uploaded set to 0. The time
 * helpers produce "year-month-day hour:minute:second" strings.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.text.format.Time;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DatabaseUtilLocation extends Object {

    /**
     * SQLiteのTableバージョン
     */
    private static final int SQL_LITE_TABLE_LOCATION_VERSION = 1;

    /**
     * Location情報を保存するテーブル
     */
    private static final String SQL_LITE_TABLE_NAME_LOCATION = "location";

    /**
     * SQLiteデータベース インスタンス
     */
    private static Map<String,SQLiteDatabase> mDataBase = Collections.synchronizedMap(new HashMap<String,SQLiteDatabase>());


    /**
	 * Location用カラム
	 *
	 */
	private static enum LocationTable {
		ROW_ALTITUDE("altitude","real"),
		ROW_LATITUDE("latitude","real"),
		ROW_LONGITUDE("longitude","real"),
		ROW_COURSE("course","real"),
		ROW_HORIZONTAL_ACCURACY("horizontal_accuracy","real"),
		ROW_VERTICAL_ACCURACY("vertical_accuracy","real"),
		ROW_SPEED("speed","real"),
		ROW_TIMESTAMP("timestamp","real"),
		ROW_CREATED("created","text"),
		ROW_UPLOADED("uploaded","integer");

		private final String mName;
		private final String mType;

		private LocationTable(String name,String type)
		{
			mName = name;
			mType = type;

		}
		/**
		 * Returns the column name, so constants can be concatenated straight into SQL text.
		 */
		@Override
		public String toString() { return mName;}

	}

    /**
     * SQLiteOpenHelper
     *
	 */
	private static class MySQLiteOpenHelper extends SQLiteOpenHelper {

	    /**
	     * dbPath is an absolute path passed as the database name. With version 1, onCreate runs
	     * only when the file has no schema yet.
	     */
	    public MySQLiteOpenHelper(Context c,String dbPath) {
            super(c, dbPath, null, SQL_LITE_TABLE_LOCATION_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	LogEx.d("DatabaseUtilLocation:onCreate");
            StringBuilder sql = new StringBuilder();
            // Location情報テーブル生成
            sql.append( "CREATE TABLE ");
            sql.append(SQL_LITE_TABLE_NAME_LOCATION + " (");
            // "integer primary key" makes id an alias of rowid, so SQLite assigns it when
            // setLocation omits it.
            sql.append("id integer primary key, ");
            sql.append(LocationTable.ROW_ALTITUDE.toString() +" real, ");
            sql.append(LocationTable.ROW_LATITUDE.toString() +" real, ");
            sql.append(LocationTable.ROW_LONGITUDE.toString() +" real, ");
            sql.append(LocationTable.ROW_COURSE.toString() +" real, ");
            sql.append(LocationTable.ROW_HORIZONTAL_ACCURACY.toString() +" real, ");
            sql.append(LocationTable.ROW_VERTICAL_ACCURACY.toString() +" real, ");
            sql.append(LocationTable.ROW_SPEED.toString() +" real, ");
            sql.append(LocationTable.ROW_TIMESTAMP.toString() +" real,");
            sql.append(LocationTable.ROW_CREATED.toString() +"  text,");
            sql.append(LocationTable.ROW_UPLOADED.toString() +"  integer");
            sql.append(")");
            db.execSQL(sql.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// Only logs, so raising the version would leave the existing table unchanged.
        	LogEx.d("DatabaseUtilLocation:onUpdate:"+oldVersion+"->"+newVersion);
        }
	}

	/**
	 * データベースを取得する
	 *
	 * @return SQLiteDatabase
	 */
	public synchronized static SQLiteDatabase getDataBase(AppEnvironment appEnv) {

		// データーベースがnullの場合は生成
		String dbPath = StringUtil.format(appEnv.getContext().getDatabasePath("%s").getPath(),"Location.db");
		// The path comes from substituting "Location.db" into getDatabasePath("%s"), and that full
		// path is the cache key.
		SQLiteDatabase db = mDataBase.get(dbPath);
		// The method is synchronized, so two first calls cannot each open a helper and overwrite
		// the cached entry.
		if( db == null ) {
			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(appEnv.getContext(),dbPath);
			db = helper.getWritableDatabase();
			mDataBase.put(dbPath, db);
		}
		return db;
	}

     /**
     * 開いているデータベースをすべて閉じる
     */
    public static void initializeDatabaseInstance() {
        for(SQLiteDatabase db: mDataBase.values()) {
            if( db != null) {
                db.close();
            }
        }
        mDataBase.clear();
	}

    /**
     * 現在時刻を取得
     */
    public static Time getCurrentTime() {
        // The zone is fixed, so created holds Tokyo wall-clock time whatever the device zone is.
        final long utc = System.currentTimeMillis();
        Time time = new Time();
        time.set(utc);
        // タイムゾーンの変更
        time.switchTimezone("Asia/Tokyo");
        return time;
    }

    /**
     * Timeを保存する形式の文字列で取得
     *
     */
    public static String getDateTimeString(Time time) {
        // Zero-padded, 24-hour, year first, so the strings sort in time order.
        String date = time.format("%Y-%m-%d %H:%M:%S");
        return date;
    }

    /**
     * 現在時刻を取得
     */
    public static String getCurrentDateTime() {
        Time time = getCurrentTime();
        return getDateTimeString(time);
    }

    /**
     * 位置情報を保存する
     */
    public static void setLocation(AppEnvironment env, Location location) {
        SQLiteDatabase db = getDataBase(env);
        if(db != null ) {
        	StringBuilder sb = new StringBuilder();
        	Time now = getCurrentTime();
        	// -1 marks values the fix does not carry and is stored as is. The float literal is
        	// widened for the double altitude.
        	float hAccuracy = -1f;
        	double alttude = -1f;
        	float bearing = -1f;
        	float speed = -1f;

        	if(location.hasAccuracy()) {
        		hAccuracy = location.getAccuracy();
        	}
        	if(location.hasAltitude()) {
        		alttude = location.getAltitude();
        	}
        	if(location.hasBearing()) {
        		bearing = location.getBearing();
        	}
        	if(location.hasSpeed()) {
        		speed = location.getSpeed();
        	}

        	// vertical_accuracy is not in the column list, so it stays NULL. id is left for SQLite
        	// to assign.
        	sb.append("INSERT INTO "+SQL_LITE_TABLE_NAME_LOCATION+"("+LocationTable.ROW_ALTITUDE.toString()+", ");
        	sb.append( LocationTable.ROW_LATITUDE.toString()+", ");
        	sb.append( LocationTable.ROW_LONGITUDE.toString()+", ");
        	sb.append( LocationTable.ROW_COURSE.toString()+", ");
        	sb.append( LocationTable.ROW_HORIZONTAL_ACCURACY.toString()+", ");
            sb.append( LocationTable.ROW_SPEED.toString()+", ");
        	sb.append( LocationTable.ROW_TIMESTAMP.toString()+", ");
        	sb.append( LocationTable.ROW_CREATED.toString() );
        	sb.append( ", "+LocationTable.ROW_UPLOADED.toString()+") ");
        	// Values are written as quoted text; the REAL columns' affinity makes SQLite store
        	// numeric text as real numbers.
        	sb.append( " VALUES('"+alttude +"' ");
        	sb.append( "  , '"+location.getLatitude()+"' ");
        	sb.append( "  , '"+location.getLongitude()+"' ");
        	sb.append( "  , '"+bearing+"' ");
        	sb.append( "  , '"+hAccuracy+"' ");
        	sb.append( "  , '"+speed+"' ");
        	// Integer division drops the milliseconds before the seconds value is cast to float.
        	sb.append( "  , '"+(float)(now.toMillis(false) / 1000L)+"' ");
        	sb.append( "  , '"+getDateTimeString(now)+"'" );
        	sb.append( " , 0) ");

        	// The single insert runs in a transaction; endTransaction commits it because
        	// setTransactionSuccessful was called first.
        	db.beginTransaction();
        	String sql = sb.toString();
        	db.execSQL(sql);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

 }
