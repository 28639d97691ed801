/*
 * Builds the settings menu screen. It inflates the list layout, wires each button, and shows the
 * version label. It also hides entries according to feature flags in boolean resources. The user
 * and app setting entries push detail fragments through the hosting SettingsActivity, and the
 * catalog entry opens a web viewer. The initialize and update entries each open a confirmation
 * dialog that is stored on SettingsActivity fields, and isDialogShowing reads those fields so that
 * neither dialog opens while the other is visible. Initialize waits for any running data update to
 * stop and then wipes databases, most preferences, cookies, web storage and created files before
 * restarting the app. Two debug buttons, set GONE here, can reset or log the New-EE timeline
 * tables.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.norvemex.j2g.omotenashiIoT.new_ee.DatabaseUtilNewEE;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseFragment;
import jp.co.norvemex.j2g.omotenashiIoT.util.DataUpdateChecker;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtilLocation;
import jp.co.norvemex.j2g.omotenashiIoT.util.FileUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.InAppLocaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.MediaPlayerSingleton;
import jp.co.norvemex.j2g.omotenashiIoT.util.ServerURLUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ServiceUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;
import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WifiAccountUtil;

/**
 * Several methods cast getActivity() to SettingsActivity, so this fragment must be hosted by that
 * activity or those casts throw ClassCastException.
 */
public class SettingsListFragment extends BaseFragment {

	/**
	 * Button references are assigned in setupUIElements and stay null until onCreateView has run.
	 */
	Button buttonUserSetting;
	Button buttonAppSetting;
	Button buttonInitializeApp;
	Button buttonUpdate;
    Button buttonAppCatalog;
    Button buttonResetNewEEdb;
    Button buttonExportNewEEdb;
    /**
     * Root of the inflated layout, kept after onCreateView returns it to the framework.
     */
    View fragmentView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        // The saved in-app locale is applied before inflation so that strings resolved while
        // inflating use the chosen language. The step is skipped when the fragment is not attached
        // to an activity.
        if(getActivity()!=null) {
            // 以前に設定したロケール情報をロード
            Locale locale = InAppLocaleUtil.getLocaleFromPreference(getActivity());
            InAppLocaleUtil.setAppLocaleToAppConfig(getActivity(), locale);
        }
		
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		fragmentView = inflater.inflate( R.layout.fragment_settings_list, container, false );
		setupUIElements( fragmentView );
		
		return fragmentView;
	}

	@Override
	public boolean shouldAdjustViewScale() {
		
		return false;	// スケーリングは不要
	}
	
	/**
	 * Must receive a view inflated from fragment_settings_list, because every lookup below uses
	 * ids from that layout and the results are used without null checks. The listeners delegate to
	 * protected methods, so a subclass can change an action without rewiring the buttons.
	 */
	@SuppressLint("NewApi")
	protected void setupUIElements(View fragmentView) {

		buttonUserSetting = (Button)fragmentView.findViewById(R.id.buttonUserSetting);
		buttonAppSetting = (Button)fragmentView.findViewById(R.id.ButtonAppSetting);
		buttonInitializeApp = (Button)fragmentView.findViewById(R.id.ButtonInitializeApp);
		buttonUpdate = (Button)fragmentView.findViewById(R.id.buttonUpdate);
		
		buttonUserSetting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		
				onClickButtonUsageSetting(v);
			}
		});
		
		buttonAppSetting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		
				onClickButtonAppSetting(v);
			}
		});

		buttonInitializeApp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		
				onClickButtonInitializedApp(v);
			}
		});

		buttonUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		
				onClickButtonUpdate(v);
			}
		});

        PackageInfo packageInfo = null;
        // The label reads "<versionName><suffix> <areaId>". For example, versionName "2.1.0",
        // deploy mode 0 and area id 5 give "2.1.0 Dev03 05". Any other deploy mode drops the
        // suffix and gives "2.1.0 05". The %02d conversion needs an integral area id and pads it
        // to two digits.
        final TextView versionText = (TextView)fragmentView.findViewById(R.id.versionText);
        try {
            // Only versionName is read from the result, although the call also asks for meta-data.
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        versionText.setText(String.format("%s%s %02d",
                packageInfo.versionName,
                getActivity().getResources().getInteger(R.integer.app_deploy_mode)==0 ? " Dev03" : "",
                ServerURLUtil.getAreaId(getBaseActivity())));

        buttonAppCatalog = (Button)fragmentView.findViewById(R.id.buttonAppCatalog);
        buttonAppCatalog.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
		
				openAppCatalog();
			}
		});
		
		// アプリ機能設定がない場合は、アプリ機能設定ボタンを非表示化する。
		if (getResources().getBoolean(R.bool.app_function_slide_show)==false &&
			getResources().getBoolean(R.bool.app_function_emotional_experience)==false &&
			getResources().getBoolean(R.bool.app_function_augmented_reality)==false &&
			getResources().getBoolean(R.bool.app_function_gps_notify)==false &&
			getResources().getBoolean(R.bool.app_function_favorites)==false &&
			getResources().getBoolean(R.bool.app_function_language_setting)==false) {
			// Reached only when all six feature flags are false. The divider is hidden together
			// with the button so no separator is left between neighbouring rows.
			buttonAppSetting.setVisibility(View.GONE);
            View v = fragmentView.findViewById(R.id.ButtonAppSettingDevider);
            v.setVisibility(View.GONE);
        }

        // アプリカタログ機能がない場合はアプリカタログを非表示化し、
        // 代わりにアップデートにラウンドボタンの指定をするようにする
        buttonAppCatalog = (Button)fragmentView.findViewById(R.id.buttonAppCatalog);
        buttonAppCatalog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openAppCatalog();
            }
        });

        // With the catalog row gone, the update button is the last visible row, so it takes the
        // bottom-row background. The catalog's divider is removed along with it.
        if (getResources().getBoolean(R.bool.app_function_app_catalog)==false){
            buttonAppCatalog.setVisibility(View.GONE);
            buttonUpdate.setBackgroundResource(R.drawable.xml_btn_settings_list_bottom);
            View v = fragmentView.findViewById(R.id.ButtonAppCatalogDevider);
            v.setVisibility(View.GONE);
        }

        // New-EEの de-novo タイムライン再構築のためのDBリセットボタン
        buttonResetNewEEdb = (Button)fragmentView.findViewById(R.id.buttonResetNewEE);
        // The four statements run in one transaction: they clear every uploaded flag, empty
        // timelinehistory, and delete recodeType 0 rows except KOUDOU 3, 4 and 9, plus recodeType
        // 2 rows with an empty photo array. The history is then rebuilt from every activity row,
        // after the deletion has been committed. Culling runs last.
        buttonResetNewEEdb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SQLiteDatabase db = DatabaseUtilNewEE.getDataBase( getActivity() );

                // When no database is returned, the handler does nothing and shows no toast.
                if (db != null) {
                    db.beginTransaction();
                    db.execSQL("UPDATE activity SET uploaded = null");
                    db.execSQL("DELETE FROM timelinehistory");
                    db.execSQL("DELETE FROM timeline WHERE recodeType = 0 AND KOUDOU <> 3 AND KOUDOU <> 4 AND KOUDOU <> 9 ");
                    db.execSQL("DELETE FROM timeline WHERE recodeType = 2 AND PHOTOARARRAY = ''");
                    // Marking the transaction successful before endTransaction is what commits the
                    // four statements. Without it, endTransaction rolls them all back.
                    db.setTransactionSuccessful();
                    db.endTransaction();

                    Cursor cr = db.rawQuery("SELECT timestamp,timezone FROM activity",null);
                    // moveToFirst returns false on an empty table, so the loop body never runs and
                    // no history is added.
                    for(boolean isRecordExists = cr.moveToFirst(); isRecordExists; isRecordExists = cr.moveToNext()) {
                        DatabaseUtilNewEE.addTimeLineHistory(getActivity(), cr.getLong(0),
                                TimeZone.getTimeZone(cr.getString(1)));
                    }
                    DatabaseUtilNewEE.ActivityDataCulling(getActivity(), true);

                    Toast.makeText(SettingsListFragment.this.getActivity(),
                            "New EE Timeline Database reset.", Toast.LENGTH_LONG).show();
                }
            }
        });
        // The button and its divider are hidden here without any condition. The handler above only
        // becomes reachable if these visibility lines are changed.
        buttonResetNewEEdb.setVisibility(View.GONE);
        // The local v is reused below for the export divider.
        View v = fragmentView.findViewById(R.id.ButtonResetNewEEDevider);
        v.setVisibility(View.GONE);

        // New-EEのActivity,timeline,locationのDBをログに出力するボタン
        buttonExportNewEEdb = (Button)fragmentView.findViewById(R.id.buttonExportNewEE);
        // Writes each row of the timeline, activity and location tables, in that order, as one
        // debug log line per row, and then runs the same culling call as the reset handler.
        // Nothing happens when the database is unavailable.
        buttonExportNewEEdb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SQLiteDatabase db = DatabaseUtilNewEE.getDataBase( getActivity() );

                if (db != null) {
                    // SELECT * lets the put methods look up their columns by name, so column order
                    // in the schema does not matter.
                    Cursor cr1 = db.rawQuery("SELECT * FROM timeline", null);
                    for (boolean isRecordExists = cr1.moveToFirst(); isRecordExists; isRecordExists = cr1.moveToNext()) {
                        putTimeline(cr1);
                    }
                    Cursor cr2 = db.rawQuery("SELECT * FROM activity", null);
                    for (boolean isRecordExists = cr2.moveToFirst(); isRecordExists; isRecordExists = cr2.moveToNext()) {
                        putActivity(cr2);
                    }
                    Cursor cr3 = db.rawQuery("SELECT * FROM location", null);
                    for (boolean isRecordExists = cr3.moveToFirst(); isRecordExists; isRecordExists = cr3.moveToNext()) {
                        putLocation(cr3);
                    }

                    DatabaseUtilNewEE.ActivityDataCulling(getActivity(), true);

                    Toast.makeText(SettingsListFragment.this.getActivity(),
                            "New EE Timeline Database Export.", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Hidden without any condition, like the reset button, together with its divider.
        buttonExportNewEEdb.setVisibility(View.GONE);
        v = fragmentView.findViewById(R.id.ButtonExportNewEEDevider);
        v.setVisibility(View.GONE);
    }

	/**
	 * Logs the tap first, then opens the user settings detail fragment with setting_menu1 as its
	 * breadcrumb title.
	 */
	protected void onClickButtonUsageSetting(View v) {

        AppLogger.getInstance(getActivity()).log(
				getBaseActivity().getFunctionID(),
				getBaseActivity().getScreenID(),
				47,
				1,
				getBaseActivity().getDataType(),
				getBaseActivity().getScreenID(),
				null,null);
		
		pushDetailFragment(SettingsUserSettingFragment.class.getName(), getString(R.string.setting_menu1));
	}
	
	/**
	 * Same sequence as the user setting entry, but opens SettingsAppSettingFragment2 with
	 * setting_menu2 as the title.
	 */
	protected void onClickButtonAppSetting(View v) {

        AppLogger.getInstance(getActivity()).log(
				getBaseActivity().getFunctionID(),
				getBaseActivity().getScreenID(),
				48,
				1,
				getBaseActivity().getDataType(),
				getBaseActivity().getScreenID(),
				null,null);
		
		pushDetailFragment(SettingsAppSettingFragment2.class.getName(), getString(R.string.setting_menu2));
	}

	/**
	 * The tap is logged even when nothing else happens. If neither dialog is showing, the
	 * dialog-open events are logged and a two-button confirmation is built. The dialog is then
	 * stored in SettingsActivity.alertDialogInitialize, which isDialogShowing reads to block a
	 * second dialog.
	 */
	protected void onClickButtonInitializedApp(View v) {

		AppLogger.getInstance(getActivity()).log(
				getBaseActivity().getFunctionID(),
				getBaseActivity().getScreenID(),
				49,
				1,
				getBaseActivity().getDataType(),
				getBaseActivity().getScreenID(),
				null,null);

		// すでにアラートダイアログが開いている時は何もしない
		if (isDialogShowing()==false) {
            // These two entries record the dialog opening, before the dialog is actually shown.
            AppLogger.getInstance(getActivity()).log(
                    getBaseActivity().getFunctionID(),
                    getBaseActivity().getScreenID(),
                    2, 2,
                    getBaseActivity().getDataType(),
                    getBaseActivity().getScreenID(), 32, null);
            AppLogger.getInstance(getActivity()).log(
                    getBaseActivity().getFunctionID(),
                    32, 1, 2,
                    getBaseActivity().getDataType(), 27, null, null);

            // Built with the activity context, because a dialog needs a window owned by an
            // activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.instruction_please_select);

			// "初期化する"ボタン
			builder.setPositiveButton(R.string.instruction_initialize, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {

                    // The confirmation is logged, and saveThisLogInfoForward is called, before
                    // initialization starts deleting files and databases.
                    AppLogger.getInstance(getActivity()).log(
                            getBaseActivity().getFunctionID(),
                            getBaseActivity().getScreenID(),
                            55, 1,
                            getBaseActivity().getDataType(),
                            getBaseActivity().getScreenID(), null, null);
                    AppLogger.getInstance(getActivity()).log(
                            getBaseActivity().getFunctionID(),
                            32, 2, 2,
                            getBaseActivity().getDataType(), 32,
                            1, null);

					// AppLog出力を通常より先行して行う
					getBaseActivity().saveThisLogInfoForward();
					
					// stopUpdating returns false when no update is running, and then the
					// initialization starts at once; otherwise it is deferred to the completion
					// handler, so doInitialize runs exactly once and never while an update is
					// still writing data. The activity is taken now, as the user may have left
					// the screen by then.
					final Activity activity = getActivity();
					if (!DataUpdateChecker.stopUpdating(getActivity().getApplicationContext(), new DataUpdateChecker.CompletionHandler() {
						
						@Override
						public void onCompleted() {

                            doInitialize(activity);
						}
					})) {

                        doInitialize(activity);
					}						
				}
			});
			
			// "中止する"ボタン
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {

                    // Cancel only writes log entries. No state changes, and the dialog closes
                    // through the builder's default button handling.
                    AppLogger.getInstance(getActivity()).log(
                            getBaseActivity().getFunctionID(),
                            getBaseActivity().getScreenID(),
                            37, 1,
                            getBaseActivity().getDataType(),
                            getBaseActivity().getScreenID(), null, null);
                    AppLogger.getInstance(getActivity()).log(
                            getBaseActivity().getFunctionID(),
                            32, 2, 2,
                            getBaseActivity().getDataType(), 32, 27, null);
                    AppLogger.getInstance(getActivity()).log(
                            getBaseActivity().getFunctionID(),
                            27, 1, 2,
                            getBaseActivity().getDataType(), 32, null, null);

				}
			});
            // Back key and outside touches cannot close this dialog, so it closes only through the
            // two buttons above, and each of them logs its choice.
            builder.setCancelable(false); // タッチキャンセルを不可にするではなくこのダイアログをキャンセルするを不可にしている

			((SettingsActivity)getActivity()).alertDialogInitialize = builder.create();
			((SettingsActivity)getActivity()).alertDialogInitialize.show();
		}
	}
	
	/**
	 * Follows the same guard and logging pattern as the initialize entry. The positive button
	 * starts a data update check instead of a reset, and the dialog is stored in
	 * SettingsActivity.alertDialogUpdate.
	 */
	protected void onClickButtonUpdate(View v) {

        AppLogger.getInstance(getActivity()).log(
				getBaseActivity().getFunctionID(),
				getBaseActivity().getScreenID(),
				50,
				1,
				getBaseActivity().getDataType(),
				getBaseActivity().getScreenID(),
				null,null);

		// すでにアラートダイアログが開いている時は何もしない
		if (isDialogShowing()==false) {
            AppLogger.getInstance(getActivity()).log(
                    getBaseActivity().getFunctionID(),
                    getBaseActivity().getScreenID(),
                    2, 2,
                    getBaseActivity().getDataType(),
                    getBaseActivity().getScreenID(), 33, null);
            AppLogger.getInstance(getActivity()).log(
                    getBaseActivity().getFunctionID(),
                    33, 1, 2,
                    getBaseActivity().getDataType(), 27, null, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.instruction_please_select);

			// "更新する"ボタン
			builder.setPositiveButton(R.string.instruction_update, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {

                    AppLogger.getInstance(getActivity()).log(
                            getBaseActivity().getFunctionID(),
                            getBaseActivity().getScreenID(),
                            56, 1,
                            getBaseActivity().getDataType(),
                            getBaseActivity().getScreenID(), null, null);

					// The application context is captured before the stop request, so the
					// completion handler does not depend on this fragment still being attached
					// when it runs.
					final Context appContext = getActivity().getApplicationContext();
					// Uses the same deferral as the initialize path: a fresh update check starts
					// right away when nothing is running, or after the current update reports it
					// has stopped.
					if (!DataUpdateChecker.stopUpdating(appContext, new DataUpdateChecker.CompletionHandler() {
						
						@Override
						public void onCompleted() {

							// アプリ更新処理
							DataUpdateChecker.checkDataUpdate(appContext, 0, true, null, null, null);
						}
					})) {

						// アプリ更新処理
						DataUpdateChecker.checkDataUpdate(appContext, 0, true, null, null, null);
					}
				}
			});
			
			// "中止する"ボタン
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				// Cancel logs its choice here. The close events are logged by the dismiss listener
				// instead.
				@Override
				public void onClick(DialogInterface dialog, int which) {

                    AppLogger.getInstance(getActivity()).log(
                            getBaseActivity().getFunctionID(),
                            getBaseActivity().getScreenID(),
                            37, 1,
                            getBaseActivity().getDataType(),
                            getBaseActivity().getScreenID(), null, null);
				}
			});

			((SettingsActivity)getActivity()).alertDialogUpdate = builder.create();
			((SettingsActivity)getActivity()).alertDialogUpdate.setOnDismissListener(new DialogInterface.OnDismissListener() {

				// The dismiss listener runs whenever the dialog closes, whether through either
				// button or a back-key cancel, since this dialog stays cancelable. Close logging
				// therefore happens in one place.
				@Override
				public void onDismiss(DialogInterface dialog) {

                    // ダイアログが閉じられたことをログに記録する
                    AppLogger.getInstance(getActivity()).log(
                            getBaseActivity().getFunctionID(),
                            33, 2, 2,
                            getBaseActivity().getDataType(), 33, 27, null);
                    AppLogger.getInstance(getActivity()).log(
                            getBaseActivity().getFunctionID(),
                            27, 1, 2,
                            getBaseActivity().getDataType(), 33, null, null);
				}
			});
			((SettingsActivity)getActivity()).alertDialogUpdate.show();
		}
	}

	/**
	 * A null field means that dialog was never created on this SettingsActivity. The method
	 * returns true if either stored dialog is currently visible, and both button handlers use it
	 * to ignore taps while a dialog is up.
	 */
	protected boolean isDialogShowing() {
		
		AlertDialog alertDialogInitialize = ((SettingsActivity)getActivity()).alertDialogInitialize;
		AlertDialog alertDialogUpdate = ((SettingsActivity)getActivity()).alertDialogUpdate;
		if ( (alertDialogInitialize!=null && alertDialogInitialize.isShowing()) ||
			 (alertDialogUpdate!=null && alertDialogUpdate.isShowing()) ) {
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Performs the full app reset in a fixed order. First it resets the database instances, stops
	 * playback, services and the battery receiver, and clears notifications. Next it clears
	 * cookies, Wi-Fi accounts, preferences and web data. Then it resets the database instances
	 * again and deletes the files and database directories. Finally it clears notifications once
	 * more and starts RestartAppActivity. The activity parameter is used for every context need,
	 * so the caller can pass an activity captured before any asynchronous wait.
	 */
	protected void doInitialize(Activity activity) {
		
		// 独自のSQLiteDatabaseインスタンスを削除
		DatabaseUtil.initializeDatabaseInstance();
		// 独自のSQLiteDatabaseインスタンスを削除
		DatabaseUtilNewEE.initializeDatabaseInstance();
        // All three database holders are reset before the services that might use them are
        // stopped.
        DatabaseUtilLocation.initializeDatabaseInstance();

		
		// 一部のサービス処理を停止
		MediaPlayerSingleton.getInstance(activity).stop();
		// Playback and services are stopped before their files and databases are removed further
		// down.
		ServiceUtil.stopAllServiceForced(activity);
		// イベントレシーバー停止・削除
		((ApplicationShare)activity.getApplicationContext()).stopBatteryStatusReceiver();
		
		// 通知「お知らせ」画面を元にする
		NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app has posted. It is called again after the
		// file deletion.
		manager.cancelAll();

		// Cookieをクリア
		CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(activity.getApplicationContext());
		// removeAllCookie is wrapped in startSync and stopSync of the legacy CookieSyncManager,
		// which has to be created with createInstance before it is used.
		CookieManager cookieManager = CookieManager.getInstance(); 
		cookieSyncMngr.startSync();
		cookieManager.removeAllCookie();
		cookieSyncMngr.stopSync();
		
		// wifiアカウント情報をクリア
		WifiAccountUtil.getInstance(activity).clearAllAccountInfo();
		
		// キャッシュ、設定をクリア
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = pref.edit();
		// Every preference key is removed except the install ID and the two locale keys, so the
		// logger's install identity and the chosen language survive the reset. For example,
		// {keyAppLoggerInstallID, keyLocaleChangerLanguage, foo} loses only foo. When there are no
		// preferences at all, no edit is committed.
		Map<String,?> keys = pref.getAll();
		if(keys.size() > 0){
			for(String key:keys.keySet()){
                if (key.equals("keyAppLoggerInstallID")==false &&
                        key.equals("keyLocaleChangerCountry")==false &&
                        key.equals("keyLocaleChangerLanguage")==false) {
                    editor.remove(key);
                }
			}
			// commit writes synchronously, so the removals are on disk before the restart is
			// launched.
			editor.commit();
		}

		// WEBキャッシュをクリア
		WebView webView = new WebView(activity);
		webView.clearCache(true);
		webView.clearHistory();
		WebStorage webStorage = WebStorage.getInstance();
		// deleteAllData clears the web storage that WebStorage manages for all origins.
		webStorage.deleteAllData();

        // 独自のSQLiteDatabaseインスタンスを削除
        DatabaseUtil.initializeDatabaseInstance();
        // The second reset comes right before the database directory is deleted.
        DatabaseUtilNewEE.initializeDatabaseInstance();
        DatabaseUtilLocation.initializeDatabaseInstance();

		// 作成したファイルを削除
		AppEnvironment appEnvironment = new AppEnvironment(activity);
		File directory = new File(appEnvironment.getFilesRootDirPath());
		// File.delete cannot remove a non-empty directory, so the contents are deleted recursively
		// first and then the emptied directory itself.
		FileUtil.deleteFilesRecursive(directory);
		directory.delete();
		
		// 作成したDBを削除
		directory = new File(appEnvironment.getDatabaseRootDirPath());
		// The database files are removed the same way, contents first and then the directory.
		FileUtil.deleteFilesRecursive(directory);
		directory.delete();
		
		// 通知「お知らせ」画面を元にする
		manager.cancelAll();
		
		// アプリ再起動
		Intent intent = new Intent(activity, RestartAppActivity.class);
		// The static isRestartApp flag is set before startActivity so that RestartAppActivity sees
		// it when it starts.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		RestartAppActivity.isRestartApp = true;
		activity.startActivity(intent);
	}
	
	/**
	 * Delegates to SettingsActivity with false as the third argument. This requires the
	 * SettingsActivity host noted on the class.
	 */
	protected void pushDetailFragment(String className, String breadClumbTitle)
	{
		((SettingsActivity)getActivity()).pushDetailFragment(className, breadClumbTitle, false);
	}

    /**
     * Logs the tap, then opens FirstTierWebViewerActivity. The catalog URL from resources is
     * passed as the intent data, along with the function, screen and data-type ids and a mode
     * string as extras.
     */
    protected void openAppCatalog() {

        AppLogger.getInstance(getActivity()).log(
                getBaseActivity().getFunctionID(),
                getBaseActivity().getScreenID(),
                506,
                1,
                getBaseActivity().getDataType(),
                getBaseActivity().getScreenID(),
                null,null);

        Intent intent = new Intent(getActivity(), FirstTierWebViewerActivity.class);
        String url = getActivity().getResources().getString(R.string.application_catalog_url);
        intent.setData(Uri.parse(url));
        intent.putExtra("extraFunctionID", 11);
        intent.putExtra("extraScreenID", 47);
        intent.putExtra("extraDataType", 9);
        intent.putExtra("extraMode", "extraAppCatalog");
        startActivity(intent);
    }

    // タイムラインのデータをDebugログに出力(動作確認用メソッド)
    protected void putTimeline(Cursor cr){

        // Builds one log line per timeline row, tagged with the star prefix and mostly
        // tab-separated. Each column is found by name with getColumnIndex, and ints, doubles and
        // strings are read with the matching getter. The cursor must already be positioned on a
        // row, as the export loop ensures.
        String logText = "TimeLine\u2605:";

        int idColIdx = cr.getColumnIndex("id");
        int id = cr.getInt(idColIdx);
        logText += "id=" + id;

        idColIdx = cr.getColumnIndex("timestamp");
        String stamp = cr.getString(idColIdx);
        logText += "\ttimestamp=" + stamp;

        idColIdx = cr.getColumnIndex("timestamp2");
        stamp = cr.getString(idColIdx);
        logText += "timestamp2=" + stamp;

        idColIdx = cr.getColumnIndex("name");
        String nm = cr.getString(idColIdx);
        logText += "\tname=" + nm;

        idColIdx = cr.getColumnIndex("recodeType");
        id = cr.getInt(idColIdx);
        logText += "\trecodeType=" + id;

        idColIdx = cr.getColumnIndex("textMain");
        nm = cr.getString(idColIdx);
        logText += "\ttextMain=" + nm;

        idColIdx = cr.getColumnIndex("photoArArray");
        nm = cr.getString(idColIdx);
        logText += "\tphotoArArray=" + nm;

        idColIdx = cr.getColumnIndex("wetherNum");
        id = cr.getInt(idColIdx);
        logText += "\t wetherNum=" + id;

        idColIdx = cr.getColumnIndex("timezone");
        nm = cr.getString(idColIdx);
        logText += "\ttimezone=" + nm;

        idColIdx = cr.getColumnIndex("duration");
        id = cr.getInt(idColIdx);
        logText += "\tduration=" + id;

        idColIdx = cr.getColumnIndex("isTemporry");
        id = cr.getInt(idColIdx);
        logText += "\tisTemporry=" + id;

        idColIdx = cr.getColumnIndex("latitude");
        double dl = cr.getDouble(idColIdx);
        logText += "\tlatitude=" + dl;

        idColIdx = cr.getColumnIndex("longitude");
        dl = cr.getDouble(idColIdx);
        logText += "\tlongitude=" + dl;


        // One debug call per row keeps all of a record's fields together on a single log line.
        LogEx.d(logText);
    }

    // Activityのデータをログに出力(動作確認用メソッド)
    protected void putActivity(Cursor cr){

        // Formats one activity row the same way. The five activity and confidence pairs are read
        // as longs, the timestamp, timezone and created columns as strings, and the accuracy,
        // position, speed and sine/cosine columns as doubles. The id comes last.
        long tm;
        double db;
        String logText = "Activity\u2605:";

        int idColIdx = cr.getColumnIndex("activity1");
        tm = cr.getLong(idColIdx);
        logText += "activity1=" + tm;

        idColIdx = cr.getColumnIndex("confidence1");
        tm = cr.getLong(idColIdx);
        logText += "\tconfidence1=" + tm;

        idColIdx = cr.getColumnIndex("activity2");
        tm = cr.getLong(idColIdx);
        logText += "\tactivity2=" + tm;

        idColIdx = cr.getColumnIndex("confidence2");
        tm = cr.getLong(idColIdx);
        logText += "\tconfidence2=" + tm;

        idColIdx = cr.getColumnIndex("activity3");
        tm = cr.getLong(idColIdx);
        logText += "\tactivity3=" + tm;

        idColIdx = cr.getColumnIndex("confidence3");
        tm = cr.getLong(idColIdx);
        logText += "\tconfidence3=" + tm;

        idColIdx = cr.getColumnIndex("activity4");
        tm = cr.getLong(idColIdx);
        logText += "\tactivity4=" + tm;

        idColIdx = cr.getColumnIndex("confidence4");
        tm = cr.getLong(idColIdx);
        logText += "\tconfidence4=" + tm;

        idColIdx = cr.getColumnIndex("activity5");
        tm = cr.getLong(idColIdx);
        logText += "\tactivity5=" + tm;

        idColIdx = cr.getColumnIndex("confidence5");
        tm = cr.getLong(idColIdx);
        logText += "\tconfidence5=" + tm;

        idColIdx = cr.getColumnIndex("timestamp");
        String stamp = cr.getString(idColIdx);
        logText += "\ttimestamp=" + stamp;

        idColIdx = cr.getColumnIndex("timezone");
        stamp = cr.getString(idColIdx);
        logText += "\ttimezone=" + stamp;

        idColIdx = cr.getColumnIndex("created");
        stamp = cr.getString(idColIdx);
        logText += "\tcreated=" + stamp;


        idColIdx = cr.getColumnIndex("accuracy");
        db = cr.getDouble(idColIdx);
        logText += "\taccuracy=" + db;

        idColIdx = cr.getColumnIndex("latitude");
        db = cr.getDouble(idColIdx);
        logText += "\tlatitude=" + db;

        idColIdx = cr.getColumnIndex("longitude");
        db = cr.getDouble(idColIdx);
        logText += "\tlongitude=" + db;

        idColIdx = cr.getColumnIndex("speed");
        db = cr.getDouble(idColIdx);
        logText += "\tspeed=" + db;

        idColIdx = cr.getColumnIndex("sinlat");
        db = cr.getDouble(idColIdx);
        logText += "\tsinlat=" + db;

        idColIdx = cr.getColumnIndex("coslat");
        db = cr.getDouble(idColIdx);
        logText += "\tcoslat=" + db;

        idColIdx = cr.getColumnIndex("sinlng");
        db = cr.getDouble(idColIdx);
        logText += "\tsinlng=" + db;

        idColIdx = cr.getColumnIndex("coslng");
        db = cr.getDouble(idColIdx);
        logText += "\tcoslng=" + db;

        idColIdx = cr.getColumnIndex("id");
        int id = cr.getInt(idColIdx);
        logText += "\tid=" + id;

        // The whole row is emitted in a single call, like the timeline rows.
        LogEx.d(logText);
    }

    // Locationのデータをログに出力(動作確認用メソッド)
    protected void putLocation(Cursor cr){

        // Formats one location row with id first, then altitude, position, course, accuracy and
        // speed as doubles. The timestamp, timezone, created and uploaded columns are read as
        // strings, and the sine/cosine columns close the line.
        double db;
        int id;
        String logText = "Location\u2605:";

        int idColIdx = cr.getColumnIndex("id");
        id = cr.getInt(idColIdx);
        logText += "id=" + id;

        idColIdx = cr.getColumnIndex("altitude");
        db = cr.getDouble(idColIdx);
        logText += "\taltitude=" + db;

        idColIdx = cr.getColumnIndex("latitude");
        db = cr.getDouble(idColIdx);
        logText += "\tlatitude=" + db;

        idColIdx = cr.getColumnIndex("longitude");
        db = cr.getDouble(idColIdx);
        logText += "\tlongitude=" + db;

        idColIdx = cr.getColumnIndex("course");
        db = cr.getDouble(idColIdx);
        logText += "\tcourse=" + db;

        idColIdx = cr.getColumnIndex("horizontal_accuracy");
        db = cr.getDouble(idColIdx);
        logText += "\thorizontal_accuracy=" + db;

        idColIdx = cr.getColumnIndex("speed");
        db = cr.getDouble(idColIdx);
        logText += "\tspeed=" + db;

        idColIdx = cr.getColumnIndex("timestamp");
        String stamp = cr.getString(idColIdx);
        logText += "\ttimestamp=" + stamp;

        idColIdx = cr.getColumnIndex("timezone");
        stamp = cr.getString(idColIdx);
        logText += "\ttimezone=" + stamp;

        idColIdx = cr.getColumnIndex("created");
        stamp = cr.getString(idColIdx);
        logText += "\tcreated=" + stamp;

        idColIdx = cr.getColumnIndex("uploaded");
        stamp = cr.getString(idColIdx);
        logText += "\tuploaded=" + stamp;

        idColIdx = cr.getColumnIndex("sinlat");
        db = cr.getDouble(idColIdx);
        logText += "\tsinlat=" + db;

        idColIdx = cr.getColumnIndex("coslat");
        db = cr.getDouble(idColIdx);
        logText += "\tcoslat=" + db;

        idColIdx = cr.getColumnIndex("sinlng");
        db = cr.getDouble(idColIdx);
        logText += "\tsinlng=" + db;

        idColIdx = cr.getColumnIndex("coslng");
        db = cr.getDouble(idColIdx);
        logText += "\tcoslng" + db;

        // One debug line per location row, emitted after all columns have been appended.
        LogEx.d(logText);
    }

}
