/*
 * Builds the country lookup database the first time it is opened, by creating the table and then
 * running each line of the bundled script as one statement. An upgrade drops the table and
 * rebuilds it from the same script. createSharedInstance makes one static helper that
 * getSharedInstnace then hands out.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the country database read by CountryInfoManager, and keeps one shared instance. The
 * "country" table is created and filled from the bundled asset country.sql (one SQL statement
 * per line) when the database is first opened.
 */
public class CountryDBOpenHelper extends SQLiteOpenHelper {

    /**
     * Stays null until createSharedInstance runs, so getSharedInstnace returns null before that.
     * Later calls to createSharedInstance keep the first helper and ignore their context.
     */
    private static CountryDBOpenHelper sHelper = null;
    private static final String DB_NAME = "country.db";
    private static final String DB_SRC_NAME = "country.sql";	// assets内のパス
    private static final int DB_VERSION = 1;
    /**
     * One numeric code column and one two-letter code column, then one name column per language.
     */
    private static final String CREATE_TABLE = "CREATE TABLE country (numeric INTEGER, alpha2 TEXT, "
            + "en TEXT, ja TEXT, ko TEXT, zhTW TEXT, zhCN TEXT, th TEXT)";
    private Context mContext;

    public CountryDBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    public static void createSharedInstance(Context context) {
        if (sHelper == null) {
            sHelper = new CountryDBOpenHelper(context);
        }
    }

    public static CountryDBOpenHelper getSharedInstnace() {
        return sHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
        String sql;
        try {
            sql = AssetUtil.readAssetFile(mContext, DB_SRC_NAME);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Each non-blank line must be a complete statement, so a statement written over two lines
        // would be split and fail. Trimming also drops the trailing \r of CRLF line endings.
        for (String line : sql.split("\n")) {
            line = line.trim();
            if (line.length() > 0) {
                db.execSQL(line);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is dropped first so that CREATE TABLE in onCreate does not fail on a table
        // that already exists.
        db.execSQL("DROP TABLE IF EXISTS country");
        onCreate(db);
    }
}
