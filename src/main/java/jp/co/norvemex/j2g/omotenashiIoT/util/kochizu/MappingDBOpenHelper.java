/*
 * Shared SQLite helper for the mapping database, with schema creation and upgrades delegated to
 * MappingDBUtils.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.kochizu;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class MappingDBOpenHelper extends SQLiteOpenHelper
{
	private static String TAG = "MappingDBOpenHelper";
	/**
	 * The single shared instance; it stays null until createSharedInstance runs.
	 */
	private static MappingDBOpenHelper sHelper			= null;
	private static String DB_NAME = "mapping.db";
	private static String DB_SRC_NAME	= "kochizu/" + DB_NAME;	// assets内のパス
	private static int DB_VERSION = 1;
	private Context mContext;
	private File mDBPath;
	
	public MappingDBOpenHelper(Context context)
	{
		// A null name makes SQLiteOpenHelper use an in-memory database rather than a file; mDBPath
		// separately holds the on-disk path for DB_NAME.
		super(context, null, null, DB_VERSION);

		mContext = context;
		mDBPath = context.getDatabasePath(DB_NAME);
	}
	
	public static void createSharedInstance(Context context)
	{
		// Only the first call creates this helper and the OriginalMappingDBOpenHelper shared
		// instance; later calls, with any context, are ignored.
		if(sHelper == null){
			sHelper = new MappingDBOpenHelper(context);
			
			OriginalMappingDBOpenHelper.createSharedInstance(context);
		}
	}
	
	public static MappingDBOpenHelper getSharedInstnace()
	{
		return sHelper;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		MappingDBUtils.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		MappingDBUtils.onUpdate(db, oldVersion, newVersion);
	}
}
