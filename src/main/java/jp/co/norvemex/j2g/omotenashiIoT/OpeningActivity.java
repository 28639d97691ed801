/*
 * Startup screen that prepares the app's data on a background task and then moves on to either the
 * slideshow or the top screen. Control passes from setupView to doInitialProcess, then to
 * InitializeTask, and on success to checkFetchData. From there, doFetchData or a plain two-second
 * delay leads to gotoNextActivity. The field progressTaskState records which stage is running, so
 * that onDestroy can stop that stage. The progress bar is divided between initialization, which
 * takes the share held in mProgressRateInitialize, the update-log download and the final RSS share
 * set by PROGRESS_RATE_RSS.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.DataUpdateChecker;
import jp.co.norvemex.j2g.omotenashiIoT.util.EditParseCore;
import jp.co.norvemex.j2g.omotenashiIoT.util.InitializeData;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.SdLog;
import jp.co.norvemex.j2g.omotenashiIoT.util.TopItemIconUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.UpdateDBData;
import jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher.LauncherItem;
import jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher.LauncherItemDataUtil;

/**
 * 起動画面
 */
@SuppressLint("NewApi")
public class OpeningActivity extends BaseActivity {

	/** リアルデータ(RSS)更新の進捗率配分 */
	static final float PROGRESS_RATE_RSS = 0.02f;

	/** プログレス状態：初期状態　*/
	static final int PROGRESS_TASK_IDLE = 0;
	
	/** プログレス状態：初期化　*/
	static final int PROGRESS_TASK_INITIALIZING = 1;

	/** プログレス状態：DB更新　*/
	static final int PROGRESS_TASK_DBUPDATING = 2;

	
	/** 初期化処理の進捗率　*/
	static float mProgressRateInitialize = 0;

	
	/** プログレス状態　*/
	int progressTaskState;

	/** データ初期化されたか否か　 trueなら初期化あり */
	boolean isInitialize;

	/** 初期化タスク　*/
	InitializeTask initTask;

	/** Message */
	TextView textViewMessage;

	/** プログレスウィジェット */
	ProgressBar progressBarLoading;

	/**
	 * 画面構築 (install & upgradeの場合 初期化処理が走る)
	 */
	@Override
	protected void setupView() {
		super.setupView();
		setContentView(R.layout.activity_opening);

		// The listener is never removed here, so it fires on every global layout of this view tree
		// and refreshes the stored app area each time.
		final ApplicationShare applicationShare = (ApplicationShare)this.getApplication();
		final View mView = findViewById(R.id.activity_opening_root);
		ViewTreeObserver viewTreeObserver = mView.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						int w = mView.getWidth();
						int h = mView.getHeight();
						applicationShare.setAppArea(w, h);
						LogEx.d("AppArea(h:" + h + "w:" + w + ")");
					}
				}
		);

		textViewMessage = (TextView)findViewById(R.id.textViewMessage);
		progressBarLoading = (ProgressBar)findViewById(R.id.progressBarLoading);
		// The bar stays indeterminate until the first progress report arrives. A secondary
		// progress of 100 fills the secondary track completely.
		progressBarLoading.setIndeterminate(true);
		progressBarLoading.setSecondaryProgress(100);

		// 起動中フラグON
		{
			// commit() writes synchronously, so the flag is stored before initialization starts.
			SharedPreferences.Editor e = getPrefs().edit();
			e.putBoolean("keyIsAppBooting", true);
			e.commit();
		}
		//全体進捗率を設定する
		//起動中にデータ更新も行う場合は初期化の進捗率を 0.1 とする
		if(getResources().getBoolean(R.bool.app_function_system_background_update) == false
				&& getResources().getBoolean(R.bool.app_function_system_startup_update) == true) {
			// Foreground startup update: initialization fills the bar only up to 10%. The update
			// log then runs from 10 to 98 and RSS from 98 to 100. In the else case initialization
			// alone reaches 98%.
			mProgressRateInitialize = 0.1f;
		}
		else {
			mProgressRateInitialize = 1 - PROGRESS_RATE_RSS;
		}

		// 初期化処理などを開始
		doInitialProcess();
	}

	/**
	 * 後処理
	 */
	@Override
	protected void onDestroy() {
		// What is stopped depends on the running stage. In background-update mode a DB update
		// stage is left running.
		super.onDestroy();
		if (progressTaskState == PROGRESS_TASK_INITIALIZING) {
			// cancel(true) interrupts the worker. InitializeTask.onCancelled then cancels
			// initializeData, and onPostExecute is not called, so no fetch or navigation follows.
			initTask.cancel(true);
		}
		else if(progressTaskState == PROGRESS_TASK_DBUPDATING) {
			if(getResources().getBoolean(R.bool.app_function_system_background_update) == false) {
				DataUpdateChecker.setOpeningUpdateFlag(false);
				DataUpdateChecker.stopUpdating(getApplicationContext(), null);
			}
		}
	}

	/**
	 * 初期化処理 <br>
	 */
	@SuppressLint("NewApi")
	protected void doInitialProcess() {
		// 初期化タスク開始
		initTask = new InitializeTask();
		// The state is set before the task starts, so destroying the screen from now on cancels
		// the task.
		progressTaskState = PROGRESS_TASK_INITIALIZING;

		//ログファイルを削除
		SdLog.deleteLogFile();

		// On Honeycomb and later, execute() runs tasks one at a time. The thread pool lets this
		// task run alongside other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
		} else {
			initTask.execute((Void)null);
		}
	}

	/**
	 * データ更新チェック
	 */
	@SuppressLint("NewApi") protected void checkFetchData() {

		// CheckDataUpdateのバージョンチェック
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The default of -1 means nothing has been recorded yet. Any installed versionCode,
		// including the 0 left when the package lookup fails, then counts as newer. Example:
		// stored -1 and installed 5 leads to a template update.
		final int lastversion = prefs.getInt("keyLastCheckDataUpdateVersion", -1);
		PackageManager packageManager = getPackageManager();
		int version = 0;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName() , PackageManager.GET_ACTIVITIES );
			version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if(lastversion < version)DataUpdateChecker.updateHTMLTemplate(this);
		
		// There are three paths. With startup update off, the screen waits 2 s and moves on. With
		// it on in foreground mode, any running update is stopped before fetching. In background
		// mode, the fetch starts directly.
		if(getResources().getBoolean(R.bool.app_function_system_startup_update)) {
			
			if(getResources().getBoolean(R.bool.app_function_system_background_update) == false) {
				Context context = getApplicationContext();
				// If stopUpdating returns true, the completion handler calls doFetchData. If it
				// returns false, the fetch starts here at once.
				if(!DataUpdateChecker.stopUpdating(context, new DataUpdateChecker.CompletionHandler() {
					@Override
					public void onCompleted() {
						doFetchData();
					}
				})) {
					doFetchData();
				}
			}
			else {
				doFetchData();
			}
		}
		else {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						// The pause keeps the opening screen visible. onPostExecute runs on the UI
						// thread, so navigation happens there.
						Thread.sleep(2000L);
					} catch (InterruptedException e) {}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					gotoNextActivity();	
				}
			};
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
			} else {
				task.execute((Void)null);
			}
		}
	}

	/**
	 * データ取得
	 */
	@SuppressLint("NewApi") protected void doFetchData() {

		// After this switch, onDestroy stops the update instead of cancelling the init task. The
		// opening flag is cleared again in gotoNextActivity or onDestroy.
		progressTaskState = PROGRESS_TASK_DBUPDATING;
		DataUpdateChecker.setOpeningUpdateFlag(true);
		
		//バックグラウンド更新で起動する場合
		if(getResources().getBoolean(R.bool.app_function_system_background_update)) {

			// Background mode starts no update here. It only shows the screen for 2 s before
			// moving on.
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						Thread.sleep(2000L);
					} catch (InterruptedException e) {}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					gotoNextActivity();	
				}
			};
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
			} else {
				task.execute((Void)null);
			}
		}
		//フォアグランドでデータを更新する場合
		else {
			// The wait comes from the opening_display_wait resource. Progress reports are sent to
			// progressUpdateDB, and completion leads to navigation.
			DataUpdateChecker.checkDataUpdate(OpeningActivity.this , getResources().getInteger(R.integer.opening_display_wait) , false, new DataUpdateChecker.CompletionHandler() {

				@Override
				public void onCompleted() {
					gotoNextActivity();
				}

			}, new UpdateDBData.ProgressHandler() {

				@Override
				public void onProgressed(int count, int taskNum, int progressType) {
					progressUpdateDB(count, taskNum, progressType);
				}

			}, null);
		}
	}

	/**
	 * 次の画面へ遷移
	 */
	protected void gotoNextActivity() {

		// The bar is forced to full, whichever path led here.
		progressBarLoading.setIndeterminate(false);
		progressBarLoading.setProgress(100);

		// TopLauncherアイテムの設定値修正 
		applyTopLauncherItemConfig();

		DataUpdateChecker.setOpeningUpdateFlag(false);

		// When the activity is already finishing, for example after the back key during the wait,
		// no next screen is started.
		if (isFinishing() == false) {
			Intent i = getIntent();
			// Both branches copy the launching intent's extras into the next screen's intent. Only
			// the top-screen path starts the battery status receiver.
			if (getResources().getBoolean(R.bool.app_function_system_startup_sequence_in_slideshow)) {
				ApplicationShare as = (ApplicationShare)this.getApplication();
				as.setFromTopScreen(false);
				Intent intent = new Intent(OpeningActivity.this, SlideshowActivity.class);
				intent.putExtras(i);
				startActivity(intent);
			} else {
				Intent intent = new Intent(OpeningActivity.this, TopActivity.class);

				// ログ出力準備
				((ApplicationShare)this.getApplicationContext()).startBatteryStatusReceiver();

				intent.putExtras(i);
				startActivity(intent);
			}

			isSuppressGotoBackgroundLog = true;
			finish();
		}
	}

	/**
	 * 初期化プログレス更新
	 * 
	 * @param count 進捗カウント
	 * @param taskNum 全体のタスク数
	 */
	protected void progressInitialize(final int count, final int taskNum) {
		if (taskNum != 0) {
			// The integer division happens before scaling. Example: with count 3 of 7, 3*100/7
			// gives 42. Multiplied by 0.1 this is 4.2, shown as 4. Multiplied by 0.98 it is 41.16,
			// shown as 41. A taskNum of 0 switches the bar to indeterminate instead of dividing by
			// zero.
			final int progress = (int)((count * 100 / taskNum) * mProgressRateInitialize);
			runOnUiThread(new Runnable() {
				public void run() {
					progressBarLoading.setProgress(progress);
					progressBarLoading.setIndeterminate(false);
				}
			});
			LogEx.d("Initialize Progress:" + progress + "(" + count + "/" + taskNum + ")");
		}
		else {
			runOnUiThread(new Runnable() {
				public void run() {
					progressBarLoading.setIndeterminate(true);
				}
			});
		}
	}

	/**
	 * DB更新プログレス更新
	 * 
	 * @param count 進捗カウント
	 * @param taskNum 全体のタスク数
	 * @param progressType データ更新の進捗状態を示す
	 */
	protected void progressUpdateDB(final int count, final int taskNum, final int progressType) {
		
		// The update-log phase starts at processRegain and spans processRate. Example after
		// first-run initialization at 0.1: rate 0.88, offset 10, so 5 of 10 gives 50*0.88+10 = 54.
		// Without initialization the same count gives 49. Other progress types take 98 + 50*0.02 =
		// 99.
		float progress;
		int progressLimit = 100;
		// UpdateLog時プログレスは98%まで
		float processRate = 1 - PROGRESS_RATE_RSS;
		int processRegain = 0;

		if(progressType == UpdateDBData.PROGRESS_TYPE_UPDATELOG) {
			// (int)(0.02f*100) gives 2, so the limit is 98. A taskNum of 0 gives 100, which is
			// clamped to 98 in this phase.
			progressLimit = 100 - (int)(PROGRESS_RATE_RSS * 100);
			if(isInitialize) {
				// progressUpdateDB is only called in foreground mode, where
				// mProgressRateInitialize is 0.1, so this phase starts where initialization ended.
				processRate = processRate - mProgressRateInitialize;
				processRegain = (int)(mProgressRateInitialize * 100);
			}
		}
		else {
			processRate = PROGRESS_RATE_RSS;
			processRegain = 100 - (int)(PROGRESS_RATE_RSS * 100);
		}

		if (taskNum != 0) {
			progress = (count * 100 / taskNum) * processRate + (float)processRegain;
		}
		else {
			progress = 100;
		}

		if (progress > progressLimit) {
			progress = progressLimit;
		}

		final int shownProgress = (int)progress;
		// The update reports progress from its worker thread, so the bar is updated on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				progressBarLoading.setIndeterminate(false);
				progressBarLoading.setProgress(shownProgress);
			}
		});
		LogEx.d("Progress:" + progress + "(" + count + "/" + taskNum + ")");
	}

	/**
	 * データベースアップグレードエラーダイアログ表示
	 */
	private void databaseUpgreadErrorDialog() {

		// Touches outside the dialog do not dismiss it. OK closes the screen without navigating,
		// so the app stops here.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("本体の空き容量を増やしてからもう一度立ち上げてください。");

		if (isInitialize) {
			builder.setTitle("データベースの初期化に失敗しました。");
		}
		else {
			builder.setTitle("データベースのアップグレードに失敗しました。");
		}
		builder.setNegativeButton(getString(R.string.ok)
				, new DialogInterface.OnClickListener()
				{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	/**
	 * データべースリストアが実行されると表示する
	 */
	private void databaseRestoreDialog() {
		// Shown instead of the upgrade error when InitializeData.restoreflg is set after a failed
		// run.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("データベース破損");
		builder.setMessage("データに不整合が発生し、データベースが破損しました。データベースを初期化します。アプリケーションをもう一度立ち上げてください。");
		builder.setNegativeButton(getString(R.string.ok)
				, new DialogInterface.OnClickListener()
				{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	/**
	 * 個別初期化タスク
	 */
	protected class InitializeTask extends AsyncTask<Void, Void, Boolean> {

		/** 初期データクラス */
		InitializeData initializeData;

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean result;

			// 初回起動時のみ初期化処理
			if (! getPrefs().getBoolean("keyIsDataInitialized", false)) {

				// 初期化フラグON
				isInitialize = true;
				// 初回起動時の処理
				initializeData = new InitializeData(OpeningActivity.this, new InitializeData.ProgressHandler() {
					@Override
					public void onProgressed(int count, int taskNum) {
						progressInitialize(count, taskNum);
					}
				});
				result = initializeData.initializeEnvironment();
			}
			// 初回起動時以外の処理
			else {
				initializeData = new InitializeData(OpeningActivity.this, new InitializeData.ProgressHandler() {
					@Override
					public void onProgressed(int count, int taskNum) {
						progressInitialize(count, taskNum);
					}
				});
				result = initializeData.updateEnvironment();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// 未初期化フラグOFF
			if (result) {
				SharedPreferences.Editor e = getPrefs().edit();
				// The flag is set only when the task succeeded. After a failed first run,
				// the next launch takes the initializeEnvironment path again.
				e.putBoolean("keyIsDataInitialized", true);
				e.commit();
			}

			// 初期化失敗
			if(! result) {
				//データベースが破損し復元された場合
				if(InitializeData.restoreflg){
					// InitializeData.restoreflg is static, so its value comes from the run that
					// just failed.
					databaseRestoreDialog();
				}
				else {
					databaseUpgreadErrorDialog();
				}
			}
			else {
				// 成功時にはデータ更新を実行
				checkFetchData();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// The task can be cancelled before doInBackground has assigned initializeData, hence
			// the null check.
			if (initializeData != null) {
				initializeData.cancel();
			}
		}
	}


	/**
	 * トップランチャーアイテムに関する設定
	 */
	protected void applyTopLauncherItemConfig() {

		String prefKey = LauncherItemDataUtil.getLauncherItemPrefKey(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Setup runs only when the saved launcher layout is missing or empty, so an existing user
		// arrangement is kept.
		if (! prefs.contains(prefKey) || prefs.getString(prefKey, "").length() == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			List<LauncherItem> listLauncherItem = LauncherItemDataUtil.getLauncherItemList(this, true);
			// At most getItemIconPerPage*4-1 items are registered. Example: with 12 icons per
			// page, the first 47 items are registered.
			if (listLauncherItem.size() > TopItemIconUtil.getItemIconPerPage(this) * 4 - 1) {
				listLauncherItem = listLauncherItem.subList(0, TopItemIconUtil.getItemIconPerPage(this) * 4 - 1);
			}
			for (LauncherItem launcherItem : listLauncherItem) {
				LauncherItemDataUtil.updateRegistered(this, launcherItem, true);
			}
			// The JSON comes from a fresh list read after registration, so it includes the
			// registered flags just set.
			String jsonString = LauncherItemDataUtil.toJSONObjectFromLauncherItemArray(LauncherItemDataUtil.getLauncherItemList(this, false, true));
			LogEx.d("JSON: " + jsonString);
			editor.putString(prefKey, jsonString);
			editor.commit();
		}

		// This runs on every launch, whether or not the launcher items were reset.
		EditParseCore.updateParseCore(this.getApplicationContext());
	}

	/**
	 * Fixed identifiers for this screen. None of them depends on the progress state or on
	 * preferences.
	 */
	@Override
	public int getFunctionID() {
		return 0;
	}

	@Override
	public int getScreenID() {
		return 3;
	}

	@Override
	public int getDataType() {
		return 9;
	}
}
