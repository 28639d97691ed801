/*
 * Decides when to run a background data update and reports completion through callbacks.
 * checkDataUpdate reads the last check time and the last app version from default
 * SharedPreferences. After a version increase it refreshes the HTML templates from assets. It then
 * either skips, calling the handler possibly after a delay, or starts an
 * UpdateDBData.UpdateDataTask under a loading notification. All state is static and shared:
 * isUpdating drops overlapping runs, while updateDataTask and cancellationHandler let stopUpdating
 * cancel the running task unless isOpeningUpdate, set through setOpeningUpdateFlag, is true.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import jp.co.norvemex.j2g.omotenashiIoT.R;

public class DataUpdateChecker {

	/**
	 * Epoch milliseconds of the last started check; a missing value reads as -1 and marks first
	 * start.
	 */
	public static final String KEY_LAST_CHECK_DATA_UPDATE_DATE = "keyLastCheckDataUpdateDate";
	/**
	 * The versionCode for which the HTML templates were last refreshed.
	 */
	public static final String KEY_LAST_CHECK_DATA_UPDATE_VERSION = "keyLastCheckDataUpdateVersion";
	/**
	 * Set in the task's onPreExecute and cleared in onPostExecute or onCancelled.
	 */
	private static boolean isUpdating = false;
	private static boolean isOpeningUpdate = false;

	/**
	 * Built on the first call with that call's context and progressHandler, then reused by later
	 * calls.
	 */
	private static UpdateDBData updateDBData;
	private static CompletionHandler cancellationHandler;
	private static UpdateDBData.UpdateDataTask updateDataTask;
	/**
	 * Overwritten on every call and handed to the next task that starts.
	 */
	private static String mLimit = null;

	public static abstract class CompletionHandler {
		public abstract void onCompleted();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void checkDataUpdate(
			final Context context,
			final long delay,
			final boolean isForced,
			final CompletionHandler completionHandler,
			UpdateDBData.ProgressHandler progressHandler,
			String limit
	) {
		if (updateDBData == null) {
			updateDBData = new UpdateDBData(context, progressHandler);
		}

		mLimit = limit;

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		final long lastCheckDataUpdateDateLong = sharedPreferences.getLong(KEY_LAST_CHECK_DATA_UPDATE_DATE, -1);
		final boolean isFirstStart = lastCheckDataUpdateDateLong < 0;
		String prefsDBLastModified = DatabaseUtil.getSharedPreferenceDBLastModified(context);
		int LastCheckDataUpdateVersion = sharedPreferences.getInt(KEY_LAST_CHECK_DATA_UPDATE_VERSION, -1);
		int NowAppVersion = 0;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			NowAppVersion = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A missing value (-1) is below any versionCode of 0 or more, so templates are also copied
		// on the first run. If the package lookup fails, NowAppVersion stays 0.
		if(LastCheckDataUpdateVersion < NowAppVersion){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt(KEY_LAST_CHECK_DATA_UPDATE_VERSION, NowAppVersion);
			editor.commit();
			// assetsにあるHTMLテンプレートファイルで上書き
			updateHTMLTemplate(context);
		}

		// Skips only when all of these hold: not forced, checked before, the DB last-modified
		// preference is non-null, and elapsed ms ≤ interval − 10000. Example: with an interval of
		// 3600000 and a last check 3500000 ms ago, 3500000 ≤ 3590000, so the update is skipped.
		// stopUpdating clears the last-modified value, so the call after a cancel runs.
		if (!isForced && lastCheckDataUpdateDateLong >= 0 && prefsDBLastModified != null && ((new Date().getTime() - lastCheckDataUpdateDateLong) <= context.getResources().getInteger(R.integer.data_update_check_interval) - 10000)) {
			LogEx.d("DataUpdateChecker: checkDataUpdate: Update skipped");
			executeHandler(completionHandler, delay);
		} else {
			LogEx.d("Update fired");
			// A concurrent request is dropped; its completionHandler is still called.
			if (isUpdating) {
				LogEx.d("DataUpdateChecker: checkDataUpdate: Other update process running");
				executeHandler(completionHandler, delay);
			} else {
				// The time is stored before the connectivity check, so an offline attempt also
				// restarts the interval.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putLong(KEY_LAST_CHECK_DATA_UPDATE_DATE, new Date().getTime());
				editor.commit();

				if (Connectivity.isOnline(context)) {
					NotificationUtil.showLoadingNotification(context);
					LogEx.d("NotificationUtil.showLoadingNotification()");
					LogEx.d("DataUpdateChecker: checkDataUpdate: Update execute started");

					// An anonymous subclass lets the callbacks capture this call's context and
					// completionHandler.
					updateDataTask = updateDBData.new UpdateDataTask(progressHandler, isForced, isFirstStart, lastCheckDataUpdateDateLong, mLimit) {

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							isUpdating = true;
						}

						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);

							NotificationUtil.cancelLoadingNotification(context);
							LogEx.d("NotificationUtil.cancelLoadingNotification()");
							isUpdating = false;

							DataUpdateChecker.executeHandler(completionHandler, 0);
						}
						@Override
						protected void onCancelled() {
							super.onCancelled();

							NotificationUtil.cancelLoadingNotification(context);
							LogEx.d("NotificationUtil.cancelLoadingNotification()");
							isUpdating = false;

							// Runs the handler stored by stopUpdating, not this call's
							// completionHandler.
							DataUpdateChecker.executeHandler(cancellationHandler, 0);
						}
					};

					// From Honeycomb on, plain execute runs tasks one at a time, so the thread
					// pool is used to avoid queuing behind other AsyncTasks.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						updateDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
					} else {
						updateDataTask.execute((Void) null);
					}
				} else {
					LogEx.d("DataUpdateChecker: checkDataUpdate: Update execute failed: offline");
					executeHandler(completionHandler, delay);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private static void executeHandler(final CompletionHandler completionHandler, final long delay) {
		LogEx.d("DataUpdateChecker: executeHandler: delay=" + delay );
		if (delay > 0) {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					if (completionHandler != null) {
						completionHandler.onCompleted();
					}
				}
			};
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
			} else {
				task.execute((Void) null);
			}
		} else if (completionHandler != null) {
			completionHandler.onCompleted();
		}
	}

	/**
	 * Returns true only when a cancel was requested, which needs a running task that is not
	 * flagged as opening. ch is stored for onCancelled. Clearing the DB last-modified preference
	 * makes the next checkDataUpdate run instead of skipping.
	 */
	public static boolean stopUpdating(Context context, CompletionHandler ch) {
		boolean isRet = false;
		LogEx.d("stopUpdating");
		if (isUpdating && !isOpeningUpdate && updateDataTask != null) {
			isRet = true;
			cancellationHandler = ch;
			updateDataTask.cancel(true);

	        DatabaseUtil.setSharedPreferenceDBLastModified(context,null);

			LogEx.d("cacnel call");
		}
		return isRet;
	}

	public static void setOpeningUpdateFlag(boolean flag) {
		DataUpdateChecker.isOpeningUpdate = flag;
	}

	@SuppressLint("NewApi")
	public static void updateHTMLTemplate(final Context context) {
		AsyncTask<Context, Void, Void> task = new AsyncTask<Context, Void, Void>() {

			@Override
			protected Void doInBackground(Context ...context) {
				Context c = context[0];
				Log.d("dataupdate", "update HTML Template.");

				String[] allLangs = c.getResources().getStringArray(R.array.language_list_server);

				for (String langdir : allLangs) {
					AppEnvironment env = new AppEnvironment(c);
					env.setLangCode(langdir);

					try {
						// assetsにあるHTMLテンプレートファイルをコピー
						DataUpdateChecker.copyFiles(c, null, "initialData/web", new File(env.getHtmlDirPath()));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
		} else {
			task.execute(context);
		}
	}

	/**
	 * parentPath is null only at the top level. For a directory, it creates to_dir and recurses
	 * into each child with to_dir/child as the target. For a file, the target is to_dir/filename
	 * if to_dir is an existing directory, otherwise filename in to_dir's parent. Example: child
	 * "a.html" gets target html/a.html, which is not a directory, so the output is html/a.html.
	 * FileOutputStream truncates, so existing files are overwritten.
	 */
	private static void copyFiles(Context context, String parentPath, String filename, File to_dir) throws IOException {
		String assetpath;
		if(parentPath == null) {
			assetpath = filename;
		} else {
			assetpath = parentPath + File.separator + filename;
		}
		// 送り先がディレクトリの場合は、その中へcopyするという意味にする
		if (isDirectory(context, assetpath)) {
			if (!to_dir.exists()) {
				to_dir.mkdirs();
			}
			for (String child : context.getAssets().list(assetpath)) {
				copyFiles(context, assetpath, child, new File(to_dir, child));
			}
		} else {
			File out_file;
			if(to_dir.isDirectory()) {
				// 送り先がディレクトリの場合
				out_file = new File(to_dir, filename); // 同じファイル名でコピー
			} else {
				// 送り先がファイルの場合
				// 送り先ファイルの存在するディレクトリに、送り元ファイル名でコピー
				out_file = new File(to_dir.getParentFile(), filename);
			}
			copyData(context.getAssets().open(assetpath), new FileOutputStream(out_file));
		}
	}

	private static boolean isDirectory(Context context, String path) throws IOException {
		boolean isDir;
		// AssetManager.list returns entries for a directory; an empty result falls through to
		// open, which throws IOException if no such file exists.
		if(context.getAssets().list(path).length > 0) {
			// Directoryの場合、listの戻り値の配列サイズは正なので
			isDir = true;
		} else {
			// ファイルが存在しない場合はIOExceptionをThrows
			// （存在しない場合、IOExceptionがThrowされる）
			InputStream is = context.getAssets().open(path);
			is.close();
			// ここまできた場合、ファイル
			isDir = false;
		}
		return isDir;
	}

	/**
	 * Copies in 1024-byte chunks until read returns a value ≤ 0. Both streams are closed even when
	 * the copy fails, and errors on close are ignored.
	 */
	private static void copyData(InputStream in, OutputStream out) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(in);
		BufferedOutputStream bos = new BufferedOutputStream(out);
		try {
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = bis.read(buf, 0, buf.length)) > 0) {
				bos.write(buf, 0, len);
			}
			bos.flush();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException ignored) {}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException ignored) {}
			}
		}
	}

}
