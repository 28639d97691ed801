/*
 * Installs and upgrades per-language app data bundled as the asset initialData/downloaded.jar.
 * Both public entry points unzip the jar into a downloaded folder under the cache directory, copy
 * or move each language's databases and its icons, messages and jtbmap folders into the paths
 * given by AppEnvironment, prepare the database schema, and delete the cache folder in a finally
 * block. initializeEnvironment lays out a fresh install for every language folder found in the
 * jar. updateEnvironment runs only when the installed versionCode is above the one saved under
 * keyPrevisousVersionCode; it stops services first and keeps .bak copies of each database so that
 * a failure can roll them back. Both save the current versionCode only after success, and progress
 * goes to the ProgressHandler as (finished, total) pairs.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.clashlog.CustomUncaughtExceptionHandler;
import jp.co.norvemex.j2g.omotenashiIoT.geofence.GeofenceNotifyUtil;

/**
 * データ初期化クラス（ファイルコピー）
 */
public class InitializeData {
	private static final int DEFAULT_BUFFER_SIZE = 1024;

	/**
	 * Backup names created next to each language's sqlite3.db and sqlite3_user.db during
	 * updateEnvironment. They remain after a failure and are deleted only at the end of a fully
	 * successful run.
	 */
	private static final String BACKUP_APPLICATION_DATABASE_FILENAME = "sqlite3.bak";
	private static final String BACKUP_USER_DATABASE_FILENAME = "sqlite3_user.bak";
	
	/**
	 * Static, so it is shared by every instance. updateEnvironment resets it to false at the start
	 * of each upgrade pass and sets it to true in the recovery path when a language has no backup
	 * and no user database left to restore.
	 */
	public static boolean restoreflg = false;
	
	// 初期処理の途中経過を通知するハンドラー
	public static abstract class ProgressHandler {
		// parameters:
		// finishedTasks - 終了した処理の数
		// totalTasks - 全部の処理の数
		public abstract void onProgressed(final int finishedTasks, final int totalTasks);
	}

	/**
	 * Must be non-null, because both initialization methods call it without checking.
	 */
	ProgressHandler mProgressHandler;

	private Context mContext;
	
	// スライドショーを起動する一つの処理単位の定数
	private static final int PROGRESS_TASK_SLIDESHOW_NUM = 1;
	// １言語の処理単位の定数
	private static final int PROGRESS_TASK_NUM = 8;
	
	// 終了に向かう処理のフラグとメソッド
	protected boolean mIsExecCanceled;
	/**
	 * Only sets a flag. Work stops at the next point that reads it: the language loop of
	 * initializeEnvironment, each zip entry in extractZipFiles, and each call of copyFiles,
	 * copyData and copyFilesFromCache. updateEnvironment itself never reads the flag.
	 */
	public void cancel() {
		mIsExecCanceled = true;
	}
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param _obj ハンドラ
	 */
	public InitializeData(final Context context, final ProgressHandler _obj) {
		mContext = context;
		mProgressHandler = _obj;
		mIsExecCanceled = false;
	}

	/**
	 * ファイル群更新を行う
	 * @return 更新に成功した場合はtrue
	 */
	public boolean updateEnvironment() {
		// リターン値
		boolean ret = true;
		// If the package lookup fails the version falls back to 0. That still exceeds a stored -1
		// (never run) but no stored real versionCode, so in that case only a first run would
		// proceed.
		PackageManager packageManager = mContext.getPackageManager();
		int NowAppVersion = 0;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
			NowAppVersion = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			NowAppVersion = 0;
		}

       final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		// The value is -1 when no run has finished yet. For example, stored 36 with installed 40
		// runs the upgrade, while stored 40 with installed 40 skips straight to returning true.
		int LastCheckDataUpdateVersion = preferences.getInt("keyPrevisousVersionCode", -1);
		Log.d("J2G", "LastCheckDataUpdateVersion: " + LastCheckDataUpdateVersion + ", NowAppVersion: " + NowAppVersion);
		// 古いアプリバージョンの場合に更新
		if(LastCheckDataUpdateVersion < NowAppVersion) {

			// 現在表示中のGeofencemessage/Accessmessageが表示されないようにFilter初期化
			GeofenceNotifyUtil.GeofenceFilterDelete(mContext);
			
			// アプリ環境(data,tempのパスなど)を準備
			final AppEnvironment env = new AppEnvironment(mContext);
			// サービス群を停止する
			ServiceUtil.stopAllServiceForced(mContext);
			File cachePath = new File(mContext.getCacheDir(), "downloaded");
			// Unlike initializeEnvironment, which lists the language folders found in the jar,
			// this takes the language codes from a resource array. Every code listed there must
			// therefore have a folder in the extracted data.
			String langdirs[] = mContext.getResources().getStringArray(R.array.language_list_server);
			// 全部の処理のタスク数
			final int allTaskNum = langdirs.length * 6 + 1;
			int finishTaskNum = 0;
			// Declared outside the loop so that the catch block can end a transaction that was
			// left open when a step failed.
			SQLiteDatabase db = null;

			// jarを解凍済みかのフラグ(true：解凍済み)
			boolean isExtractedZipData = false;
			// Restore state from an earlier call is discarded before this pass starts.
			restoreflg = false;

			try {
				mProgressHandler.onProgressed(finishTaskNum++, allTaskNum);
				// キャッシュをいったん削除しそのあとで作り直す
				FileUtil.deleteFilesRecursive(cachePath);
				cachePath.mkdir();
				mProgressHandler.onProgressed(finishTaskNum, 0);

				// jarを解凍
				extractZipFiles("initialData/downloaded.jar", cachePath.getPath());
				// Set only after extraction returns. The catch block restores database files only
				// once this is true, because the loop below is the first code that renames or
				// replaces them.
				isExtractedZipData = true;
				mProgressHandler.onProgressed(finishTaskNum, allTaskNum);

				// 多言語の処理
				File localizedPath = new File(cachePath, "localized");

				for(String langdir : langdirs) {
					Log.d("J2G", "langdir: " + langdir);
					// Cleared for each language. If a failure happens before getDataBase below, db
					// is null in the catch block, and the endTransaction call there throws into
					// its own inner catch.
					db = null;
					boolean userDBCreateing = false;

					//Database生成参照先Path切替
					env.setLangCode(langdir);

					DatabaseUtil.initializeDatabaseInstance();

					// All four paths are built by plain concatenation, so the database directory
					// path must end with a separator.
					final File srcFile = new File(env.getDatabaseDirPath() + "sqlite3.db");
					final File dstFile = new File(env.getDatabaseDirPath() + "sqlite3_user.db");
					final File bakFile = new File(env.getDatabaseDirPath() + BACKUP_APPLICATION_DATABASE_FILENAME);
					final File userBakFile = new File(env.getDatabaseDirPath() + BACKUP_USER_DATABASE_FILENAME);

					// DBデータ以外を移動
					String fromParentDir = localizedPath.getPath() + "/" + langdir;
					// Non-database files are copied first. They are overwritten in place and are
					// not part of the rollback in the catch block.
					copyFilesFromCache(fromParentDir, "icons", new File(env.getIconsDirPath()));
					copyFilesFromCache(fromParentDir, "messages", new File(env.getMessagesDirPath()));
					copyFilesFromCache(fromParentDir, "jtbmap",new File(env.getJTBmapDirPath()));

					// Keeps an existing user database. If its version information is broken or
					// missing, the bundled copy replaces it. Either way, the backup file is
					// refreshed from the user database as it now stands, so a later rollback
					// restores that state.
					if (dstFile.exists()) {
						Log.d("J2G", "dstFile.exists: " + dstFile.getPath());
						// ユーザデータベースのバージョン管理情報に不都合がある場合（壊れていたり未作成）
						if( !DatabaseUtil.checkUserDbVersion(env)){
							final File cacheUserFile = new File(localizedPath.getPath() + File.separator + langdir + File.separator + "sqlite3_user.db");
							// データ退避
							copyFile(dstFile, userBakFile);
							dstFile.delete();
							// 新しいデータをコピー
							if ( !cacheUserFile.renameTo(dstFile)){
								//ユーザーデータベースファイルの上書き失敗
								throw new RuntimeException("failed to rename the userDB file.(Overwrite abnormal DB file)");
							}
						}
						if(userBakFile.exists()){
							userBakFile.delete();
						}
						copyFile(dstFile, userBakFile);
					} else {
						Log.d("J2G", "dstFile.NOT.exists: " + dstFile.getPath());
						// With no user database, the current app database is copied as the new one
						// only when the previous run was version 36 or older, including -1 for
						// never. That case sets userDBCreateing so that topic_menu_registered is
						// built below. Otherwise the bundled user database is moved into place.
						if(srcFile.exists() && LastCheckDataUpdateVersion <= 36){
							copyFile(srcFile, dstFile);
							// userDBのversion情報を作成
							DatabaseUtil.setUserDbVersion(env);
							userDBCreateing = true;
						}else{
							File dbDirPath = new File(env.getDatabaseDirPath());
							// renameTo does not create missing parent directories, so the database
							// directory must exist before the bundled file is moved into it.
							if (!dbDirPath.exists()) {
								dbDirPath.mkdirs();
							}
							final File cacheUserFile = new File(localizedPath.getPath() + File.separator + langdir + File.separator + "sqlite3_user.db");
							// 初期データをそのまま移動
							if ( !cacheUserFile.renameTo(dstFile)){
								//ユーザーデータベースファイルの上書き失敗
								Log.d("J2G", "failed to rename the userDB file.");
								throw new RuntimeException("failed to rename the userDB file.");
							}
						}
					}
					// 旧DBの一時リネーム
					if (!srcFile.exists() || srcFile.renameTo(bakFile)) {
						// 何もしない
					}else{
						throw new RuntimeException("failed to rename the DB backup file.");
					}
					mProgressHandler.onProgressed(finishTaskNum++, allTaskNum);

					final File cacheDbFile = new File(localizedPath.getPath() + File.separator + langdir + File.separator + "sqlite3.db");

					final File dbFile = new File(env.getDatabaseDirPath() + "sqlite3.db");

					if (dbFile.exists()) {
						// 既に設定DBが存在する場合
						// DBを削除
						dbFile.delete();
					}
					// 設定DBのリネーム
					if (!cacheDbFile.renameTo(dbFile)) {
						//設定ＤＢの置き換えに失敗
						throw new RuntimeException("failed to rename the DB file.");
					}
					mProgressHandler.onProgressed(finishTaskNum++, allTaskNum);
					// 設定データベースにテーブルを作成
					db = DatabaseUtil.getDataBase(env);
					db.beginTransaction();
					DatabaseUtil.createTableSlideShowPersonalItemId(db);
					DatabaseUtil.createTableForApi(db);

					//LatLon:cos,sinカラムを事前にALTER TABLEする。
					db.execSQL("ALTER TABLE searchable ADD COLUMN cosLatitude real NULL");
					db.execSQL("ALTER TABLE searchable ADD COLUMN sinLatitude real NULL");
					db.execSQL("ALTER TABLE searchable ADD COLUMN cosLongitude real NULL");
					db.execSQL("ALTER TABLE searchable ADD COLUMN sinLongitude real NULL");
					mProgressHandler.onProgressed(finishTaskNum++, allTaskNum);

					//LatLon:cos,sinカラムのvauleを設定DB登録済みの各レコードにUPDATEする。
					UpdateDBData.updateSearchableAddColumn(db);
					mProgressHandler.onProgressed(finishTaskNum++, allTaskNum);
					
					// 情報配信スタンプチェックテーブルの作成
					db.execSQL("CREATE TABLE IF NOT EXISTS user_db.stamp_chk ("
							+ "category2 text, "
							+ "spotitemid text, "
							+ "spotstampdate text, "
							+ "stamprallydate text)");

					// トピックスメニュー登録済テーブルの作成
					if(userDBCreateing){
						Log.d("J2G", "userDBCreateing");
						db.execSQL("CREATE TABLE IF NOT EXISTS user_db.topic_menu_registered ("
								+ "id integer not null, "
								+ "registered integer, unique(id)"
								+")");
						// データ復元
						db.execSQL("INSERT INTO user_db.topic_menu_registered " 
								+ "SELECT " 
								+ "itemid, "
								+ "registered "
								+ "FROM user_db.topic_menu");
						Log.d("J2G", "topic_menu_registered");
					}

					// スタンプチェックテーブルの不要行を削除
					db.execSQL("DELETE FROM user_db.stamp_chk"
							+ " WHERE NOT EXISTS "
							+ "(SELECT 1 FROM modelcourse_spot WHERE "
							+ "user_db.stamp_chk.spotitemid = "
							+ "modelcourse_spot.spotitemid)");

					db.setTransactionSuccessful();
					db.endTransaction();
					mProgressHandler.onProgressed(finishTaskNum++, allTaskNum);

					//Database生成参照先Path切替
					DatabaseUtil.initializeDatabaseInstance();
				}
			} catch (Exception ex) {
				// 例外が発生
				ret = false;

				// A resource flag decides whether the stack trace is also kept in preferences for
				// later reporting.
				if (mContext.getResources().getBoolean(R.bool.app_function_system_background_update_save_stacktrace_to_preference)) {
					CustomUncaughtExceptionHandler.saveStackTraceToPreference(mContext, ex);
				}

				// エラーログを出力
				ex.printStackTrace();
				if(isExtractedZipData) {
					// データの復元処理
					// トランザクションの途中の場合は終了させる
					try{
						// db may be null or may have no open transaction at this point. Any error
						// from ending it is printed and ignored so that the file restore still
						// runs.
						db.endTransaction();
					}catch(Exception ex1){
						ex1.printStackTrace();
					}
					// バックアップしてあった古いDBを復旧する
					for(String langdir : langdirs) {
						//Database生成参照先Path切替
						env.setLangCode(langdir);
						
						final File bakFile = new File(env.getDatabaseDirPath() + BACKUP_APPLICATION_DATABASE_FILENAME);
						final File dbFile = new File(env.getDatabaseDirPath() + "sqlite3.db");

						final File userBakFile = new File(env.getDatabaseDirPath() + BACKUP_USER_DATABASE_FILENAME);
						final File userDbFile = new File(env.getDatabaseDirPath() + "sqlite3_user.db");
						// A language with neither backup but with an app database has nothing to
						// roll back and is left untouched.
						if (!userBakFile.exists() && !bakFile.exists() && dbFile.exists()) {
							continue;
						}

						// DBを削除
						if (dbFile.exists()) {
							dbFile.delete();
						}
						// 旧DBが存在する場合リネーム
						if (userBakFile.exists()) {
							// ユーザデータを復旧
							userDbFile.delete();
							userBakFile.renameTo(userDbFile);
							// データベースを復旧
							if (bakFile.exists()) {
								bakFile.renameTo(dbFile);
							}
						}else{
							if (userDbFile.exists()) {
								userDbFile.renameTo(dbFile);
							}else{
								// 何も無い状態
								restoreflg = true;
								if (userDbFile.exists()) {
									userDbFile.delete();
								}
							}
						}
					}
				}
			} finally {
				// キャッシュを削除
				FileUtil.deleteFilesRecursive(cachePath);
				cachePath.delete();
			}
			
			// Runs only after every language has succeeded. This loop has no catch, so an
			// exception here leaves the method by throwing rather than returning false.
			if(ret){
				// 言語ごとに画像等のファイルと不要なテーブルを削除する。
				for(String langdir : langdirs) {
					env.setLangCode(langdir);
					// Clears each language's images, thumbnails, topics and video folders after
					// the new data is installed.
					FileUtil.deleteFilesRecursive(new File(env.getImagesDirPath()));
					FileUtil.deleteFilesRecursive(new File(env.getThumbnailDirPath()));
					FileUtil.deleteFilesRecursive(new File(env.getTopicsDirPath()));
					FileUtil.deleteFilesRecursive(new File(env.getVideoDirPath()));
					// IF EXISTS makes each drop harmless when a user database never held that
					// table, as with one taken from the bundled data.
					db = DatabaseUtil.getDataBase(env);
					db.beginTransaction();
					// ユーザーデータ以外のテーブルをDROP
					db.execSQL("DROP TABLE IF EXISTS user_db._slideshow_resource_itemid");
					db.execSQL("DROP TABLE IF EXISTS user_db.latest_update_log");
					db.execSQL("DROP TABLE IF EXISTS user_db.searchable");
					db.execSQL("DROP TABLE IF EXISTS user_db.slideshow_resource");
					db.execSQL("DROP TABLE IF EXISTS user_db.spot");
					db.execSQL("DROP TABLE IF EXISTS user_db.spot_category");
					db.execSQL("DROP TABLE IF EXISTS user_db.tag");
					db.execSQL("DROP TABLE IF EXISTS user_db.topic_menu");
					db.execSQL("DROP TABLE IF EXISTS user_db.tour");
					db.execSQL("DROP TABLE IF EXISTS user_db.tour_category");
					db.execSQL("DROP TABLE IF EXISTS user_db.update_log");
					db.execSQL("DROP TABLE IF EXISTS user_db.modelcourse");
					db.execSQL("DROP TABLE IF EXISTS user_db.modelcourse_spot");
					db.setTransactionSuccessful();
					db.endTransaction();
					// 空き領域を解放
					db.execSQL("VACUUM");
					DatabaseUtil.setUserDbVersion(env);
					
					final File bakFile = new File(env.getDatabaseDirPath() + BACKUP_APPLICATION_DATABASE_FILENAME);
					final File userBakFile = new File(env.getDatabaseDirPath() + BACKUP_USER_DATABASE_FILENAME);
					// The backups are deleted only now, after the drops and version update for
					// this language have completed.
					if (bakFile.exists()) {
						bakFile.delete();
					}
					if(userBakFile.exists()){
						userBakFile.delete();
					}
				}
				mProgressHandler.onProgressed(finishTaskNum, allTaskNum);

				// 現在のアプリバージョンを保存
				final SharedPreferences.Editor editor = preferences.edit();
				// Saved only after a successful run, so a failed upgrade is retried on the next
				// call.
				editor.putInt("keyPrevisousVersionCode", NowAppVersion);
				editor.commit();
				
				// Called after the services were force-stopped at the start of the upgrade.
				ServiceUtil.checkAllService(mContext);
			}
		}
		
		return ret;
	}

	/**
	 * ファイルをコピーする
	 * @param srcFile
	 * @param dstFile
	 * @throws IOException
	 */
	public static void copyFile(File srcFile, File dstFile) throws IOException {
		// Creates the destination's parent directory, then copies in 4096-byte chunks until read
		// returns -1. An existing destination is truncated. Errors are printed and rethrown
		// unchanged, so inside updateEnvironment they lead to the rollback.
		dstFile.getParentFile().mkdirs();

		InputStream in_stream = null;
		OutputStream out_stream = null;

		try {
			in_stream = new FileInputStream(srcFile);
			out_stream = new FileOutputStream(dstFile);

			byte[] buffer = new byte[4096];
			int length;

			while (-1 != (length = in_stream.read(buffer))) {
				out_stream.write(buffer, 0, length);
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (in_stream != null) {
				in_stream.close();
			}
			if (out_stream != null) {
				out_stream.close();
			}
		}
	}
	
	/**
	 * 端末環境を初期化する(assetsフォルダの内容をファイルシステムにコピーする)
	 * 
	 * @return　処理を完了できたかどうか
	 */
	public boolean initializeEnvironment() {
		// 処理を完了したかどうか
		boolean ret = true;
		int finishTaskNum = 0;
		// Uses the same cache folder as updateEnvironment, so the two methods must not run at the
		// same time.
		File cachePath = new File(mContext.getCacheDir(), "downloaded");

		try {
			// キャッシュをいったん削除しそのあとで作り直す
			FileUtil.deleteFilesRecursive(cachePath);
			cachePath.mkdir();

			// jarを解凍
			extractZipFiles("initialData/downloaded.jar", cachePath.getPath());

			File localizedPath = new File(cachePath, "localized");
			File sharedPath = new File(cachePath, "shared");
			
			// Here the language list comes from whatever folders the jar holds under localized.
			final String langdirs[] = localizedPath.list();

			// 全部の処理のタスク数
			final int allTaskNum = langdirs.length * PROGRESS_TASK_NUM + 1;

			mProgressHandler.onProgressed(finishTaskNum++, allTaskNum);

			for(String langdir : langdirs) {
				// A cancel returns true early. The finally block still clears the cache, and the
				// version code is not saved because the flag is set.
				if(mIsExecCanceled) {
					return ret;
				}

				// アプリ環境(data,tempのパスなど)を準備
				final AppEnvironment env = new AppEnvironment(mContext);
				env.setLangCode(langdir);
				
				String fromParentDir = localizedPath.getPath() + "/" + langdir;

				// DBフォルダ
				File dbDirPath = new File(env.getDatabaseDirPath());
				if (!dbDirPath.exists()) {
					dbDirPath.mkdirs();
				}

				// データベースファイル
				copyFilesFromCache(fromParentDir, "sqlite3.db", dbDirPath);
				copyFilesFromCache(fromParentDir, "sqlite3_user.db", dbDirPath);

				mProgressHandler.onProgressed(finishTaskNum++, allTaskNum);

				//conect DB Open
				SQLiteDatabase db = SQLiteDatabase.openDatabase(env.getDatabaseFilePath(), null, SQLiteDatabase.OPEN_READWRITE);
				db.beginTransaction();

				// お気に入り用設定DBにテーブルを作成
				DatabaseUtil.createTableSlideShowPersonalItemId(db);
				
				// api用情報フィールドの追加
				DatabaseUtil.createTableForApi(db);

				//LatLon:cos,sinカラムを事前にALTER TABLEする。
				db.execSQL("ALTER TABLE searchable ADD COLUMN cosLatitude real NULL");
				db.execSQL("ALTER TABLE searchable ADD COLUMN sinLatitude real NULL");
				db.execSQL("ALTER TABLE searchable ADD COLUMN cosLongitude real NULL");
				db.execSQL("ALTER TABLE searchable ADD COLUMN sinLongitude real NULL");
				mProgressHandler.onProgressed(finishTaskNum++, allTaskNum);

				//LatLon:cos,sinカラムのvauleを設定DB登録済みの各レコードにUPDATEする。
				UpdateDBData.updateSearchableAddColumn(db);
				mProgressHandler.onProgressed(finishTaskNum++, allTaskNum);

				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();

				// アイコン用フォルダ
				copyFilesFromCache(fromParentDir, "icons", new File(env.getIconsDirPath()));
				mProgressHandler.onProgressed(finishTaskNum++, allTaskNum);
				
				// messageディレクトリ
				copyFilesFromCache(fromParentDir, "messages", new File(env.getMessagesDirPath()));
				mProgressHandler.onProgressed(finishTaskNum++, allTaskNum);

				// etc/jtbmap
				copyFilesFromCache(fromParentDir, "jtbmap", new File(env.getJTBmapDirPath()));
				mProgressHandler.onProgressed(finishTaskNum++, allTaskNum);

				// ビデオフォルダ
				File videoPath = new File(env.getVideoDirPath());
				// These folders are created empty; nothing from the jar is copied into them.
				if (!videoPath.exists()) {
					videoPath.mkdirs();
				}

				// イメージフォルダ
				File imagesPath = new File(env.getImagesDirPath());
				if (!imagesPath.exists()) {
					imagesPath.mkdirs();
				}

				// イメージサムネイルフォルダ
				File thumbnailsPath = new File(env.getThumbnailDirPath());
				if (!thumbnailsPath.exists()) {
					thumbnailsPath.mkdirs();
				}

				// トピックスフォルダ
				File topicPath = new File(env.getTopicsDirPath());
				if (!topicPath.exists()) {
					topicPath.mkdirs();
				}

				mProgressHandler.onProgressed(finishTaskNum++, allTaskNum);
				
				// htmlフォルダ
				copyFiles(null, "initialData/web", new File(env.getHtmlDirPath()));
				mProgressHandler.onProgressed(finishTaskNum++, allTaskNum);
			}

			// スライドショー用フォルダ
			final AppEnvironment commonEnv = new AppEnvironment(mContext);
			// Index 0 is common, 1 music and 2 personal. Only common and music receive files from
			// shared/slideshow; the personal folder stays empty.
			File slideshowCommonDir = new File(commonEnv.getSlideshowResourceDirPath(0));
			if (!slideshowCommonDir.exists()) {
				slideshowCommonDir.mkdirs();
			}
			File slideshowMusicDir = new File(commonEnv.getSlideshowResourceDirPath(1));
			if (!slideshowMusicDir.exists()) {
				slideshowMusicDir.mkdirs();
			}
			File slideshowPersonalDir = new File(commonEnv.getSlideshowResourceDirPath(2));
			if (!slideshowPersonalDir.exists()) {
				slideshowPersonalDir.mkdirs();
			}
			File slideShowFromPath = new File(sharedPath, "slideshow");
			copyFilesFromCache(slideShowFromPath.getPath(), "common", slideshowCommonDir);
			copyFilesFromCache(slideShowFromPath.getPath(), "music", slideshowMusicDir);
			mProgressHandler.onProgressed(finishTaskNum++, allTaskNum);
		} catch(IOException e) {
			LogEx.d(e.getMessage());
			ret = false;
		} finally {
			// キャッシュを削除
			FileUtil.deleteFilesRecursive(cachePath);
			cachePath.delete();
		}

		// 最後のデータバージョン
		if(ret && !mIsExecCanceled) {
			PackageManager packageManager = mContext.getPackageManager();
			int NowAppVersion = 0;
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
				NowAppVersion = packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				NowAppVersion = 0;
			}
			// 現在のアプリバージョンを保存
			final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
			editor.putInt("keyPrevisousVersionCode", NowAppVersion);
			editor.commit();
		}

		return ret;
	}
	
	/**
	 * assets内のファイル・フォルダを再帰的にコピーする
	 */
	private void copyFiles(String parentPath, String filename, File toDir) throws IOException {
		
		// Also returns silently once cancelled, so a cancelled copy leaves a partial tree.
		if (mIsExecCanceled) return;//中止対応

		// コピーもとのパス
		String assetpath = filename;
		if (parentPath != null) {
			assetpath = parentPath + File.separator + filename;
		}

		// For example, copyFiles(null, "initialData/web", htmlDir) creates htmlDir. For a child
		// a.html it recurses with the target htmlDir/a.html, which does not exist yet, so the else
		// branch below writes to its parent under the name a.html.
		if (isDirectory(assetpath)) {
			if (!toDir.exists()) {
				toDir.mkdirs();
			}
			for (String child : mContext.getAssets().list(assetpath)) {
				copyFiles(assetpath, child, new File(toDir, child));
			}
		} else {
			File outFile;
			if (toDir.isDirectory()) {
				outFile = new File(toDir, filename);
			} else {
				outFile = new File(toDir.getParentFile(), filename);
			}
			copyData(mContext.getAssets().open(assetpath), new FileOutputStream(outFile));
		}
	}

	/**
	 * Assetsの指定フォルダがフォルダであるかどうかを調べる
	 *
	 * @param path Assets内のフォルダパス
	 * @return フォルダの場合はtrue、そうでない場合はfalse
	 */
	private boolean isDirectory(String path) throws IOException {
		boolean isDir = false;
		// AssetManager.list returns an empty array for a plain file. In that case the path is
		// confirmed by opening it, so a missing path throws FileNotFoundException instead of
		// returning false.
		if (mContext.getAssets().list(path).length > 0) {
			isDir = true;
		} else {
			InputStream is = mContext.getAssets().open(path);
			is.close();
		}

		return isDir;
	}

	private void copyData(InputStream in, OutputStream out) throws IOException {

		if (mIsExecCanceled) return;//中止対応

		// Both streams are closed in all cases, with close errors ignored, so callers hand over
		// ownership of in and out.
		BufferedInputStream bis = new BufferedInputStream(in);
		BufferedOutputStream bos = new BufferedOutputStream(out);

		try {
			byte[] buf = new byte[1024];
			int len;
			while ((len = bis.read(buf, 0, buf.length)) > 0) {
				bos.write(buf, 0, len);
			}

			bos.flush();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException ignore) {
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException ignore) {

				}
			}
		}
	}

	/**
	 * zipファイルを解凍する
	 * @param zipName
	 * @param dest
	 * @throws IOException
	 */
	public void extractZipFiles(String zipName, String dest) throws IOException {
		// The pattern ".+$" matches any non-empty path, and the destination name always contains
		// dest plus "/", so every entry is extracted.
		extractZipFiles(zipName, dest, ".+$");
	}

	public void extractZipFiles(String zipName, String dest, String regular) throws IOException {

		Pattern p = Pattern.compile(regular);
		AssetManager assetManager = mContext.getAssets();
		InputStream inputStream = assetManager.open(zipName, AssetManager.ACCESS_STREAMING);
		ZipInputStream zipInputStream = new ZipInputStream(inputStream);
		ZipEntry zipEntry = zipInputStream.getNextEntry();
		while (zipEntry != null) {
			if(mIsExecCanceled) {
				return;
			}
		    //ZIP内のファイル名を取得
		    String entryName = zipEntry.getName();

		    String destName = dest + "/" + entryName;
		    //正規表現に一致するエントリのみ展開
		    Matcher m = p.matcher(destName);
		    if (m.find()) {
		        LogEx.d(destName);

		    	if (!zipEntry.isDirectory()) {
				    //保存ファイルの生成
		    		File dir = new File(dest + File.separator + entryName);
		    		// Zip files may list a file before its directory entry, so parent directories
		    		// are created for each file.
		    		dir.getParentFile().mkdirs();
				    FileOutputStream fileOutputStream = new FileOutputStream(destName);
				    byte[] buf = new byte[1024];
				    int n;
				    // read returns -1 at the end of the current entry, not the end of the archive,
				    // so each file stops at its own boundary.
				    while((n = zipInputStream.read(buf, 0, 1024)) > -1) {
				    	fileOutputStream.write(buf, 0, n);
				    }
				    fileOutputStream.close();
		    	} else {
		    		File dir = new File(dest + File.separator + entryName);
		    		dir.mkdirs();
		    	}
		    }
		    //次のエントリへ
		    zipInputStream.closeEntry();
		    zipEntry = zipInputStream.getNextEntry();
		}
		zipInputStream.close();
	}
	
	/**
	 * キャッシュ内のファイル・フォルダを再帰的にコピーする
	 */
	private void copyFilesFromCache(String fromPath, String filename, File toDir) throws IOException {
		if (mIsExecCanceled) return;//中止対応

		// コピーもとのパス
		File fromFullPath = new File(fromPath, filename);

		// A missing source is skipped without error, so optional folders such as jtbmap may be
		// absent from a language.
		if(fromFullPath.exists()){
			if(fromFullPath.isDirectory()){
				if(!toDir.exists()){
					toDir.mkdirs();
				}
				// Each child's target is toDir/child, which does not exist yet. The file branch
				// below therefore writes to its parent, toDir, under the same name; for example,
				// icons/a.png goes to iconsDir/a.png.
				for (String child :fromFullPath.list()) {
					copyFilesFromCache(fromFullPath.getPath(), child, new File(toDir, child));
				}
			}else if(fromFullPath.isFile()){
				File outFile;
				if (toDir.isDirectory()) {
					outFile = new File(toDir, filename);
				} else {
					outFile = new File(toDir.getParentFile(), filename);
				}
		
				LogEx.d("InitializeData: copyFilesFromCache: from: " + fromPath + ", fileName: " + filename + ", toDir: " + toDir);
				
		        // Copies the whole file in one transferTo call from offset 0. An existing target
		        // file is truncated by FileOutputStream.
		        FileChannel iChannel = new FileInputStream(fromFullPath).getChannel();
		        FileChannel oChannel = new FileOutputStream(outFile).getChannel();
		
				//データのコピー
				iChannel.transferTo(0, iChannel.size(), oChannel);
			
				iChannel.close();
				oChannel.close();
			}
		}
	}
}
