/*
 * Brings the local SQLite content database in line with a server's update log and reports progress
 * while doing so. An UpdateDataTask runs on a background thread and does the work in order. It
 * reads the last known modification time and downloads newer update_log rows. It applies deletions
 * first, then additions and updates item by item. It then refreshes the per-language map files,
 * rebuilds the searchable table and copies function settings into shared preferences. Applied rows
 * get applied=1 and are purged at the end. The enclosing object owns the Context, the
 * AppEnvironment, the server-to-local table map and a partial wake lock that the task holds from
 * onPreExecute until onPostExecute or onCancelled.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.AbstractRecordData;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.RecordDataModelCourse;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.RecordDataSlideshowResource;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.RecordDataSpot;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.RecordDataSpotCategory;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.RecordDataTag;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.RecordDataTopicMenu;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.RecordDataTour;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.RecordDataTourCategory;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.RecordDataUpdateLog;
import jp.co.norvemex.j2g.omotenashiIoT.util.rss.RSSParser;
import jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher.LauncherItem;
import jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher.LauncherItemDataUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateDBData {

	/**
	 * Callback for progress reports; every call in this file passes the finished count first, the
	 * total second and one of the PROGRESS_TYPE values third.
	 */
	public abstract static class ProgressHandler{
		public abstract void onProgressed(int currentcount, int allcount, int tasktype);
	}

	protected Context mContext;
	protected AppEnvironment mEnv;

	protected ProgressHandler mProgressHandler;
	/**
	 * Pairs of server table name and local table name; getTableName searches column 0 and returns
	 * column 1.
	 */
	protected String[][] mDatabaseMap;

	/**
	 * Partial wake lock tagged with the class name, keeping the CPU running with the screen off
	 * while a task works; every task created by this object shares it.
	 */
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Progress units added to the total for the map-file step, which is counted as finished after
	 * the searchable rebuild.
	 */
	static int PROGRESS_TASK = 1;
	/**
	 * Task-type values passed to onProgressed: update-log work, and the RSS image downloads of
	 * downloadPersonalPhoto.
	 */
	public static int PROGRESS_TYPE_UPDATELOG = 1;
	public static int PROGRESS_TYPE_RSSIMAGE = 2;

	public UpdateDBData(Context context, final ProgressHandler progressHandler){

		mContext = context;
		mEnv = new AppEnvironment(mContext);
		mProgressHandler = progressHandler;

		mDatabaseMap = new String[][] {
			{"contents", "spot"},
			{"tour", "tour"},
			{"c_category", "spot_category"},
			{"t_category", "tour_category"},
			{"imgandsound", "slideshow_resource"},
			{"topic", "topic_menu"},
			{"tag", "tag"},
			{"model", "modelcourse"},
			{"updatelog", "update_log"}
		};

		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
	}

	/**
	 * Background job that runs the whole synchronisation; the methods below up to ParseXML are
	 * members of this class, so their isCancelled calls read this task's state.
	 */
	public class UpdateDataTask extends AsyncTask<Void, Void, Void>{

		String mLastModified;
		long mLastUpdaeDate = 0;
		boolean mIsExistLatestUpdateLog = false;

		/**
		 * The total grows while doInBackground runs, from pending log rows, newly parsed log rows
		 * and the map step; the finished count moves by one per applied row.
		 */
		protected int contentsAllNum = 0;
		protected int finishContentsNum = 0;

		String mLimit = null;

		ProgressHandler mUpdateDataTaskProgressHandler;

		boolean mIsForced;
		boolean mIsFirstStart;

		/**
		 * limit goes only into the update-log download URL, while per-item downloads pass null. A
		 * null handler is replaced by a no-op so later calls need no null checks.
		 */
		public UpdateDataTask(ProgressHandler progressHandler, boolean isForced, boolean isFirstStart, long lastUpdateDate, String limit) {
			if (progressHandler != null){
				mUpdateDataTaskProgressHandler = progressHandler;
			}else{
				mUpdateDataTaskProgressHandler = new ProgressHandler(){

					@Override
					public void onProgressed(int numOfAllNum,
							int numOfFinishNum, int taskType) {
					}
				};
			}
			mIsForced = isForced;
			mIsFirstStart = isFirstStart;
			mLastUpdaeDate = lastUpdateDate;
			mLimit = limit;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Released in onPostExecute, or in onCancelled for a cancelled task.
			mWakeLock.acquire();
			// 言語の更新を行う
			mEnv = new AppEnvironment(mContext);
			// mEnv is the outer object's field, so replacing it here on the main thread means
			// every later step of this task reads the new environment.
			mEnv.setLangCode(mEnv.getLangCode());
		}

		@Override
		protected Void doInBackground(Void... params) {

			boolean isUpdataTopic = false;

			// Order matters: mLastModified must be set before updateUpdateLog builds its URL, and
			// the pending count is taken before the new log rows arrive.
			getLastModified();
			contentsAllNum += getUpdatingContents();
			updateUpdateLog(mLimit);
			// Checked after the new log rows are stored and before they are applied, so it still
			// sees topic updates that applying will mark applied=1.
			SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
			String sql = "SELECT lastmodified FROM update_log WHERE tablename='topic' "
					+ "AND update_type='Upd' AND (applied is null or applied=0)";
			Cursor c = db.rawQuery(sql, null);
			if(c.getCount() > 0){
				isUpdataTopic = true;
			}
			c.close();

			// These early returns skip onPostExecute: AsyncTask calls onCancelled instead, which
			// releases the wake lock, and no completion broadcast is sent.
			if (isCancelled()) {
				return null;
			}

			contentsAllNum += PROGRESS_TASK;	// JTBmap

			mUpdateDataTaskProgressHandler.onProgressed(finishContentsNum, contentsAllNum, PROGRESS_TYPE_UPDATELOG);

			// Deletions run before additions and updates, and both passes pick only the newest
			// unapplied row per item, so an item updated and then deleted is only deleted.
			applyDeleteLogInDb();	//削除処理
			applyAddAndUpdateLogInDb();	//追加、更新処理


			// Maps are downloaded on first start or when any language file is absent, otherwise
			// only when the log holds an unapplied jtbmap update; in each case all languages are
			// fetched again.
			if(mIsFirstStart || checkJTBmap()){
				updateJTBmap();
				db = DatabaseUtil.getDataBase(mEnv);
				String appliedsql = "UPDATE update_log SET applied = 1 "
						+ "WHERE tablename='jtbmap' AND update_type='Upd' AND (applied is null or applied=0)";
				db.execSQL(appliedsql);
			}else{
				db = DatabaseUtil.getDataBase(mEnv);
				sql = "SELECT lastmodified FROM update_log WHERE tablename='jtbmap' "
						+ "AND update_type='Upd' AND (applied is null or applied=0)";
				c = db.rawQuery(sql, null);
				if(c.getCount() > 0){
					c.moveToLast();
					c.getString(0);
						updateJTBmap();
						String appliedsql = "UPDATE update_log SET applied = 1 "
								+ "WHERE tablename='jtbmap' AND update_type='Upd' AND (applied is null or applied=0)";
						db.execSQL(appliedsql);
				}
				c.close();
			}

			if (isCancelled()) {
				return null;
			}

			initializeSearchable();	//searchableテーブル作成

			mUpdateDataTaskProgressHandler.onProgressed(++finishContentsNum, contentsAllNum, PROGRESS_TYPE_UPDATELOG);

			if (isCancelled()) {
				return null;
			}

			UpdateDBData.checkFunction(mContext);

			if (isCancelled()) {
				return null;
			}

			// Only forced runs fetch launcher RSS images and, when a topic update was pending,
			// raise keyTopLauncherRefreshFlag and send the reload broadcast.
			if(mIsForced){
				downloadPersonalPhoto();
				if (isCancelled()) {
					return null;
				}

				if ((isUpdataTopic)){
					// 設定値をセットする
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(mContext);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("keyTopLauncherRefreshFlag", true);
					editor.commit();

					// ブロードキャストを送信する
					Intent myBroadcast;
					myBroadcast = new Intent(mContext.getPackageName() + ".UPDATE_TOPIC_ICON_RELOAD");
					mContext.sendBroadcast(myBroadcast);
				}
			}

			// Saves the value read at the start of the run, not the newer maximum that
			// updateLastModified wrote to latest_update_log.
			DatabaseUtil.setSharedPreferenceDBLastModified(mContext, mLastModified);	//最終ダウンロード日時

			db = DatabaseUtil.getDataBase(mEnv);
			// Removes applied rows and all jtbmap and ver rows, so only rows not yet applied stay
			// for the next run.
			String appliedsql = "DELETE FROM update_log "
					+ "WHERE tablename='jtbmap' OR tablename='ver' OR applied=1";

			db.execSQL(appliedsql);

			return null;
		}

		/**
		 * Runs only when the task was not cancelled and sends the completion broadcast from the
		 * main thread.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			mEnv = new AppEnvironment(mContext);
			Intent myBroadcast = new Intent(
					mContext.getPackageName() + ".UPDATE_DATA_UPDATE_COMPLETED");
			mContext.sendBroadcast(myBroadcast);

			// Balances the acquire in onPreExecute; wake locks are reference counted by default,
			// so each acquire needs exactly one release.
			mWakeLock.release();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mWakeLock.release();
		}

		/**
		 * Picks the timestamp sent to the server: the stored latest_update_log value if a row
		 * exists, else the newest lastmodified over the eight content tables. The flag it sets
		 * makes updateLastModified use UPDATE instead of INSERT.
		 */
		private void getLastModified() {
			SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);

			String chkSql = "SELECT lastmodified FROM latest_update_log";
			Cursor c = db.rawQuery(chkSql, null);
			if(c.getCount() > 0) {
				c.moveToFirst();
				mLastModified = c.getString(0);
				mIsExistLatestUpdateLog = true;
			} else {
				// mLastModified =　各テーブルのLastModified最新値
				// 全テーブルLastModified最新値を取得する
				chkSql = "SELECT MAX(date) as date FROM (" +
						"SELECT MAX(lastmodified) as date from spot " +
						"UNION  SELECT MAX(lastmodified) as date from spot_category "+
						"UNION  SELECT MAX(lastmodified) as date from tour "+
						"UNION  SELECT MAX(lastmodified) as date from tour_category "+
						"UNION  SELECT MAX(lastmodified) as date from slideshow_resource "+
						"UNION  SELECT MAX(lastmodified) as date from topic_menu "+
						"UNION  SELECT MAX(lastmodified) as date from tag "+
						"UNION  SELECT MAX(lastmodified) as date from modelcourse)";
				// An aggregate query always returns one row, so this branch runs; with all tables
				// empty the value read is null.
				Cursor c2 = db.rawQuery(chkSql, null);
				if(c2.getCount() > 0) {
					c2.moveToFirst();
					// 重複の場合は１つにまとまる
					mLastModified = c2.getString(0);
				}
				c2.close();
			}
			c.close();
		}

		/**
		 * Copies the newest update_log timestamp into latest_update_log inside the caller's
		 * transaction; MAX over an empty table yields null, and then nothing is written.
		 */
		private void updateLastModified(SQLiteDatabase db) {
			String sql = "SELECT MAX(lastmodified) FROM update_log";
			String lastModified = "";
			Cursor c = db.rawQuery(sql, null);
			if(c.getCount() > 0) {
				c.moveToFirst();
				lastModified = c.getString(0);
			}
			c.close();
			if (lastModified != null) {
				String templateRegistSql;
				if (!mIsExistLatestUpdateLog) {
					templateRegistSql = "INSERT INTO latest_update_log(lastmodified) VALUES (?)";
				} else {
					templateRegistSql = "UPDATE latest_update_log SET lastmodified = ?";
				}
				db.execSQL(templateRegistSql, new Object[]{lastModified});
			}
		}

		/**
		 * Downloads log entries newer than mLastModified and stores them in one transaction with
		 * the new latest timestamp; any exception leaves setTransactionSuccessful uncalled, so
		 * both are rolled back.
		 */
		private void updateUpdateLog(String limit) {
			// サーバーからデータを取得する
			OutputStream outStream = HttpRequestUtil.getHttpData(mContext, createDownloadURL("updatelog", null, limit));
			if(outStream != null) {
				// 取得したテーブルのデータをdatabaseに登録する
				SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
				db.beginTransaction();
				try{
					RecordDataUpdateLog recordData = new RecordDataUpdateLog(mContext, mEnv);
					contentsAllNum += ParseXML(outStream.toString(), recordData, db);
					LogEx.d("updateUpdateLog:"+contentsAllNum);
					//最終更新日時の更新
					updateLastModified(db);
				  db.setTransactionSuccessful();
				}catch(Exception e){
					LogEx.d(e.getMessage());
				}
				db.endTransaction();
			}
		}


		/**
		 * Downloads one item's XML and writes it through the record object; it opens no
		 * transaction and swallows exceptions, so the caller judges success from getDateUpdated.
		 */
		private void updateTable(AbstractRecordData recordData, String srvApiUrl) {
			// サーバーからデータを取得する
			OutputStream outStream = HttpRequestUtil.getHttpData(mContext, srvApiUrl);
			if(outStream != null) {
				// 取得したテーブルのデータをdatabaseに登録する
				SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
				try{
					ParseXML(outStream.toString(), recordData, db);
				}catch(Exception e){
					LogEx.d(e.getMessage());
				}
			}
		}

		// サーバーurl生成
		private String createDownloadURL(String srvTableName, String itemId, String limit) {
			return mEnv.createServerApiURL(srvTableName, itemId, mLastModified, limit);
		}

		/**
		 * Linear lookup in mDatabaseMap; an unknown name returns an empty string.
		 */
		private String getTableName(String srvDbTable) {
			String table = "";
			for (int i=0; i<mDatabaseMap.length; i++){
				if (mDatabaseMap[i][0].equals(srvDbTable)){
					table = mDatabaseMap[i][1];
					break;
				}
			}
			return table;
		}

		/**
		 * Returns null for "updatelog" and any name not listed, and callers then skip the
		 * record-specific work.
		 */
		private AbstractRecordData chooseRecordData(String srvTableName){
			AbstractRecordData recordData = null;
			if(srvTableName.equals("contents")) {
				recordData = new RecordDataSpot(mContext, mEnv);
			} else if(srvTableName.equals("tour")) {
				recordData = new RecordDataTour(mContext, mEnv);
			} else if(srvTableName.equals("c_category")) {
				recordData = new RecordDataSpotCategory(mContext, mEnv);
			} else if(srvTableName.equals("t_category")) {
				recordData = new RecordDataTourCategory(mContext, mEnv);
			} else if(srvTableName.equals("imgandsound")) {
				recordData = new RecordDataSlideshowResource(mContext, mEnv);
			} else if(srvTableName.equals("topic")) {
				recordData = new RecordDataTopicMenu(mContext, mEnv);
			} else if(srvTableName.equals("tag")) {
				recordData = new RecordDataTag(mContext, mEnv);
			} else if(srvTableName.equals("model")) {
				recordData = new RecordDataModelCourse(mContext, mEnv);
			}
			return recordData;
		}

		/**
		 * Counts, per table and item, each unapplied row that no later row (higher id, same or
		 * newer lastmodified) supersedes. Example: item A with id 4 at time 10 and id 9 at time 12
		 * counts once, via id 9; if id 9 had time 8, both would count.
		 */
		private int getUpdatingContents() {
			SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);

			String chkSql = "SELECT count(*) id FROM update_log as c1 "
					+ "WHERE NOT EXISTS ( "
					+ "  SELECT * FROM update_log as c2 "
					+ "  WHERE c1.tablename = c2.tablename "
					+ "  AND   c1.lastmodified <= c2.lastmodified "
					+ "  AND   c1.itemid = c2.itemid "
					+ "  AND   c1.id < c2.id "
					+ ") AND (applied is null or applied=0)";
			int retVal = 0;
			Cursor c = db.rawQuery(chkSql, null);
			if(c.getCount() > 0) {
				c.moveToFirst();
				retVal = c.getInt(0);
			}
			c.close();

			return retVal;
		}

		/**
		 * Each pending delete runs in its own transaction, so the record cleanup, the local delete
		 * and the applied mark commit together or not at all. An unmapped server name gives an
		 * empty table name, the DELETE throws, and the row stays pending.
		 */
		private void applyDeleteLogInDb(){

			SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);

			String chkSql = "SELECT itemid, tablename,id FROM update_log as c1 "
					+ "WHERE NOT EXISTS ( "
					+ "  SELECT * FROM update_log as c2 "
					+ "  WHERE c1.tablename = c2.tablename "
					+ "  AND   c1.lastmodified <= c2.lastmodified "
					+ "  AND   c1.itemid = c2.itemid "
					+ "  AND   c1.id < c2.id "
					+ ") AND update_type='Del' AND (applied is null or applied=0)";

			Cursor c = db.rawQuery(chkSql, null);
			if(c.getCount() > 0) {
				boolean isRecordExists = c.moveToFirst();
				while(isRecordExists) {
					// 各要素片の処理を行う
					// 取得したデータをdatabaseに登録する
					db.beginTransaction();
					try{
						String itemId = c.getString(0);
						String srvTableName = c.getString(1);	//サーバー側テーブル名
						String tablename = getTableName(srvTableName); // テーブル名
						long dbid = c.getLong(2);
						AbstractRecordData targetRecordData = chooseRecordData(srvTableName);
						if(targetRecordData != null){
							targetRecordData.execDeleteData(db, itemId);
						}
						String templateDeleteSql = "DELETE FROM %s WHERE itemid=?";
						String delSQL =  StringUtil.format(templateDeleteSql, tablename);
						db.execSQL(delSQL, new Object[]{itemId});
						markAppliedInDb(db, itemId, srvTableName, dbid);
						mUpdateDataTaskProgressHandler.onProgressed(++finishContentsNum, contentsAllNum, PROGRESS_TYPE_UPDATELOG);
						db.setTransactionSuccessful();
					}catch(Exception e){
						LogEx.d(e.toString());
					}
					db.endTransaction();
					isRecordExists = c.moveToNext();
				}
			}
			c.close();
		}

		/**
		 * For each newest pending Add or Upd row, downloads that single item inside a per-row
		 * transaction. The row is marked applied only if the record reports an update, so an item
		 * not updated stays pending for the next run; progress advances either way.
		 */
		private void applyAddAndUpdateLogInDb(){

			SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);

			String chkSql = "SELECT itemid, tablename, id FROM update_log as c1 "
					+ "WHERE NOT EXISTS ( "
					+ "  SELECT * FROM update_log as c2 "
					+ "  WHERE c1.tablename = c2.tablename "
					+ "  AND   c1.lastmodified <= c2.lastmodified "
					+ "  AND   c1.itemid = c2.itemid "
					+ "  AND   c1.id < c2.id "
					+ ") AND update_type in ('Add','Upd') AND (applied is null or applied=0)";

			Cursor c = db.rawQuery(chkSql, null);

			if(c.getCount() > 0) {
				for(boolean isRecordExists=c.moveToFirst(); isRecordExists; isRecordExists=c.moveToNext()) {
					// Checked between rows, so cancelling stops after the current row's
					// transaction has ended.
					if (isCancelled()) {
						c.close();
						return;
					}
					// 各要素片の処理を行う
					// 取得したデータをdatabaseに登録する
					db.beginTransaction();
					try{
						String itemId = c.getString(0);
						String srvTableName = c.getString(1);	//サーバー側テーブル名
						long dbid = c.getLong(2);
						String url = createDownloadURL(srvTableName, itemId, null);
						boolean isUpdate = false;
						AbstractRecordData targetRecordData = chooseRecordData(srvTableName);
						if(targetRecordData != null){
							updateTable(targetRecordData, url);
							isUpdate = targetRecordData.getDateUpdated();
						}
						if (isUpdate){
							markAppliedInDb(db, itemId, srvTableName, dbid);
						}
						mUpdateDataTaskProgressHandler.onProgressed(++finishContentsNum, contentsAllNum, PROGRESS_TYPE_UPDATELOG);
						db.setTransactionSuccessful();
					}catch(Exception e){
						LogEx.d(e.getMessage());
					}
					db.endTransaction();
				}
			}
			c.close();
		}

	// 取得開始時 各JTBMapが未取得状態か
	private boolean checkJTBmap() {
		// Returns true as soon as one language's map file is missing. A name is the resource name
		// up to and including its first underscore, then the language code, then everything from
		// its first dot: "map_xx.json" with "en" gives "map_en.json". The resource name must
		// contain a dot, or substring throws.
		boolean result = false;

		String[] allLangs = mContext.getResources().
				getStringArray(R.array.language_list_server);

		String jtbfile = mContext.getResources().getString(R.string.map_area_file_name);
		String jtbFileBace = jtbfile.substring(0,jtbfile.indexOf("_")+1);
		String jtbFileExt = jtbfile.substring(jtbfile.indexOf("."));

		// TODO 取得日がサーバと同じかどうか

		for (String langName : allLangs) {
			String jtbFileName = jtbFileBace + langName + jtbFileExt;

			File newFile = new File(mEnv.getJTBmapDirPath() + jtbFileName);
			if (!newFile.exists()){
				//ファイルが無い場合はダウンロード処理へ
				result = true;
				break;
			}
		}

		return result;
	}

	// JTBMAP更新処理
	private void updateJTBmap() {
		// Fetches every language's file, including those already present, into a sibling .download
		// file that is deleted first so each download starts from no file.
		String[] allLangs = mContext.getResources().
				getStringArray(R.array.language_list_server);

		// 全言語のファイルを削除し新しいものに置き換える
		String jtbfile = mContext.getResources().getString(R.string.map_area_file_name);
		String jtbFileBace = jtbfile.substring(0,jtbfile.indexOf("_")+1);
		String jtbFileExt = jtbfile.substring(jtbfile.indexOf("."));
		for (String langName : allLangs) {
			String jtbFileName = jtbFileBace + langName + jtbFileExt;

			// ファイル削除
			File newFile = new File(mEnv.getJTBmapDirPath() + jtbFileName);
			File downloadFile = new File(newFile.getPath() + ".download");
			downloadFile.delete();
			//新しいファイル作成
			String url = ServerURLUtil.getServerResorceUrl(mContext) + "resources/" + ServerURLUtil.getAreaId(mContext) + "/doc/jtbmap/" + jtbFileName;
			HttpRequestUtil.getServerFile(mContext, url, downloadFile);
			// The new file replaces the old one whole, so the area page never reads a missing or
			// half-written file. If the download fails, no map file is left for that language.
			if (!downloadFile.renameTo(newFile)) {
				newFile.delete();
			}
		}
	}

	// ダウンロードランチャーアイコンの画像を新しいものに置き換える
	private void downloadPersonalPhoto(){
		// Reports 0 of allNum, then one step per item whose RSS URL is set and does not use the
		// ogapp scheme, checked case-insensitively. Skipped items do not advance the count: with 5
		// items of which 2 are ogapp links, the last report is 3 of 5.
		List<LauncherItem> launcherItem = LauncherItemDataUtil.getLauncherItemList(mContext, false, true);

		int allNum = launcherItem.size();
		int finishNum = 0;
		mUpdateDataTaskProgressHandler.onProgressed(finishNum
				, allNum, PROGRESS_TYPE_RSSIMAGE);

		for (LauncherItem itm : launcherItem) {
			if (isCancelled()) {
				break;
			}

			String rssurl = itm.getRssurl();
			if ( (rssurl == null)
					|| (rssurl.toLowerCase().startsWith("ogapp://")) ) {
				continue;
			}

			downloadPersonalPhotoFromLauncherItem(rssurl);
			mUpdateDataTaskProgressHandler.onProgressed(++finishNum, allNum, PROGRESS_TYPE_RSSIMAGE);
		}
	}

	/**
	 * Parses the feed and, for each entry with a content URL, saves the file under the id
	 * DatabaseUtil gives for that URL, recording it only if the file then exists; cancellation is
	 * checked per entry.
	 */
	public void downloadPersonalPhotoFromLauncherItem(String rssurl){
		RSSParser rssParser = new RSSParser(mContext, rssurl, null);
		rssParser.parseRSSData();
		List<RSSParser.RSSItem> rssDataList = rssParser.getArrayRSSItem();
		for(RSSParser.RSSItem rssData : rssDataList) {
			if (isCancelled()) {
				break;
			}

			String contentUrl = rssData.contentUrl;
			if(contentUrl != null) {
				String itemId = DatabaseUtil.getSlideShowPersonalItemId(mEnv, contentUrl);
				File saveFile = new File(mEnv.getSlideshowResourceDirPath(2), itemId);
				HttpRequestUtil.getServerFile(mContext, contentUrl, saveFile);
				if(saveFile.exists()){
					DatabaseUtil.setSlideShowResourcePersonal(mEnv, itemId, rssData);
				}
			}
		}
	}

	// 検索キーテーブルの作成
	private void initializeSearchable() {
		// Rebuilds searchable from spot (type 1, only rows whose course is 0 or null) and tour
		// (type 2), then fills the trig columns. All steps share one transaction, so a failure
		// anywhere also undoes the DELETE and the previous contents remain.
		SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);

		String delSql = "DELETE FROM searchable";
		String insSqlSpot = "insert into searchable (searchable_type, itemid, title, category1, category2, latitude, longitude, detail, photo1, "
				+ "search_text, "
				+ "tagid, lastmodified) select 1, itemid, spotname, category1, category2, latitude, longitude, spotexplain, photo1, "
				+ "(spotname || ';' || searchkeyword "
				+ " || ';' || (select name from spot_category where itemId=category1)), "
				+ "tagid, "
				+ "lastmodified from spot where (course = 0 OR course is null)";
		String insSqlTour = "insert into searchable (searchable_type, itemid, title, category1, detail, photo1, search_text, "
				+ "tagid, lastmodified) select 2, itemid, title, category, tourexplain, photo1, "
				+ "title || ';' || (select name from tour_category where itemId=category), "
				+ "tagid, "
				+ "lastmodified from tour";
		try {
			db.beginTransaction();
			db.execSQL(delSql);
			db.execSQL(insSqlSpot);
			db.execSQL(insSqlTour);
			updateSearchableAddColumn(db);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogEx.d(e.getMessage());
		} finally {
			db.endTransaction();
		}
		return;
	}

	/**
	 * Marks the chosen row and every earlier row for the same item because of id <= dbid: for rows
	 * 3 and 7 of one item, applying 7 marks both.
	 */
	private void markAppliedInDb(SQLiteDatabase db, String itemId, String srvTableName, long dbid) {
		String templateSql = "UPDATE update_log SET applied = 1 WHERE itemid = ? AND tablename=? AND id <= ?";
		db.execSQL(templateSql, new Object[]{itemId, srvTableName, dbid});
	}

	// XMLのパース
	// 引数：result サーバーから取得したXML文字列
	public int ParseXML(String result, AbstractRecordData recordData, SQLiteDatabase db) throws XmlPullParserException, IOException {
		// Walks the XML events: ctts and items are wrappers, item starts a new record, and any
		// other element's text becomes a field except totalnum. Each closing item writes the
		// record and counts it. Example: "<items><item><name>X</name></item></items>" sets name to
		// X and returns 1. Returns -1 once cancelled, even after some items were written.
		int num = 0;
		XmlPullParser xmlPullParser = Xml.newPullParser();

		// getBytes uses the platform default charset, and the null encoding passed to setInput
		// lets the parser detect the encoding from the bytes.
		InputStream is = new ByteArrayInputStream(result.getBytes());
		xmlPullParser.setInput(is, null);
		for(int eventType = xmlPullParser.getEventType();
				eventType != XmlPullParser.END_DOCUMENT;
				eventType = xmlPullParser.next()){
			if (isCancelled ()){
				num = -1;
				break;
			}
			switch(eventType){
			case XmlPullParser.START_TAG:
				String tag = xmlPullParser.getName();
				if(tag.equals("ctts") || tag.equals("items")) {
					break;
				}
				if(tag.equals("item")) {
					recordData.clearData();
				} else {
					// nextText moves to the field's END_TAG, so that event never reaches the
					// switch; it throws if the field holds child elements, and callers catch that.
					String val = xmlPullParser.nextText();
					if(tag.equals("totalnum")==true){
						// totalnumはtagのみ出力
					}else{
						// それ以外の場合はその値まで出力
						recordData.setData(tag, val);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if(xmlPullParser.getName().equals("item")==true){
					recordData.execUpdateData(db);
					num++;
				}
				break;
			default:
				break;
			}
		}
		return num;
	}
	}

	/**
	 * Stores the cosine and sine of each row's latitude and longitude in radians, rebinding one
	 * compiled statement per row. Example: latitude 90 gives cosLatitude about 0 and sinLatitude
	 * 1. It runs inside whatever transaction the caller holds.
	 */
	public static void updateSearchableAddColumn(SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT id, latitude, longitude FROM searchable", null);
		SQLiteStatement stmt = db.compileStatement("UPDATE searchable SET cosLatitude=?, sinLatitude=?, cosLongitude=?, sinLongitude=? WHERE id=?");
		for (boolean isRecordExists=c.moveToFirst(); isRecordExists; isRecordExists=c.moveToNext()) {
			long dbid = c.getLong(0);
			double radLatitude = Math.toRadians(c.getDouble(1));
			double radLongitude = Math.toRadians(c.getDouble(2));
			stmt.bindDouble(1, Math.cos(radLatitude));
			stmt.bindDouble(2, Math.sin(radLatitude));
			stmt.bindDouble(3, Math.cos(radLongitude));
			stmt.bindDouble(4, Math.sin(radLongitude));
			stmt.bindLong(5, dbid);
			stmt.execute();
		}
		c.close();
	}

	// update_logの機能設定をSharedPreferencesに反映する
	public static void checkFunction(Context context){
		// Maps column 2 to column 4 of SELECT * for pending function rows, so the result follows
		// update_log's column order, and a later row for the same key overwrites an earlier one.
		// These rows are not marked applied and the cleanup in doInBackground keeps them, so each
		// run reads them again.
		HashMap<String, String> valList = new HashMap<String, String>();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		AppEnvironment mEnv = new AppEnvironment(context);
		SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);

		String updateLogSql = "SELECT * FROM update_log "
				+ "WHERE tablename='function' AND update_type='1' AND (applied is null or applied=0) ";
		Cursor c = db.rawQuery(updateLogSql, null);
		for(boolean isRecordExists=c.moveToFirst(); isRecordExists; isRecordExists=c.moveToNext()) {
			String id = c.getString(2);
			String updateType = c.getString(4);
			valList.put(id, updateType);
		}
		c.close();

		SharedPreferences.Editor editor = prefs.edit();
		// A function with no pending row gets "0".
		for (String val : Const.FUNCTION_LIST) {
			String type = "0";
			// Repeats one lookup per map entry, so the result equals a single containsKey check,
			// and an empty map skips it.
			for (int i=0; valList.size()>i ; i++){
				if (valList.containsKey(val)){
					type = valList.get(val);
				}
			}
			editor.putString(val, type);
		}
		editor.commit();
	}
}
