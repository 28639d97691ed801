/*
 * Base for the app's fragment activities that ties lifecycle callbacks to screen logging,
 * background music, the in-app locale and a one-time view scale pass. onCreate applies the stored
 * locale, calls setupView, registers a screen-state receiver and counts live instances. onStart,
 * onRestart, onPause and onStop use the static prevActivityClassName and the previous-screen info
 * stored in AppLogger to decide whether to log a screen display, a return to the foreground or a
 * move to the background. Subclasses supply the logged identifiers by overriding getFunctionID,
 * getScreenID, getDataType and the related getters. Music plays only while the screen is on, BGM
 * is enabled, the app is in the foreground and the top activity is the slideshow.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.TopActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

@SuppressLint("Registered")
public class BaseActivity extends FragmentActivity {
	/**
	 * Each instance registers its own receiver in onCreate and unregisters it in onDestroy. It
	 * tracks screen lock to start or stop the music and to mute the foreground log while the
	 * screen is off.
	 */
	class ScreenStateReceiver extends BroadcastReceiver
	{
		@Override
		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			MediaPlayerSingleton mp = MediaPlayerSingleton.getInstance(BaseActivity.this.getApplicationContext());
			LogEx.d("BaseActivity: ScreenStateReceiver: onReceive: action: " + action);
			// ACTION_USER_PRESENT arrives once the keyguard is dismissed, so the music may resume
			// and the next foreground log is allowed again.
			if (action.equals(Intent.ACTION_USER_PRESENT)) {
				mp.setScreenLocked(false);
				startBGM();
				isSuppressGotoForegroundLog = false;
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				mp.setScreenLocked(true);
				stopBGM();
				isSuppressGotoForegroundLog = true;
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					KeyguardManager keyguardManager =
							(KeyguardManager) BaseActivity.this.getSystemService(Context.KEYGUARD_SERVICE);
					
					if (keyguardManager.isKeyguardLocked() == false) {
						isSuppressGotoForegroundLog = false;						
					}
				} else {
					isSuppressGotoForegroundLog = false;
				}
			}
		}
	}
	ScreenStateReceiver screenStateReceiver;
	
	/**
	 * 生成済みで未破棄の BaseActivity インスタンス数
	 */
	protected static int baseActivityInstansNum = 0;
	
	/**
	 * 最後に onPause() された BaseActivity のクラス名を保持する
	 */
	protected static String prevActivityClassName = null;
	
	/**
	 * When true, onStart skips both the leave/back log for the previous screen and this screen's
	 * display log.
	 */
	protected boolean isSuppressScreenDisplayLog = false;
	
	/**
	 * When true, onBackPressed writes no back-button log, but it still saves this screen's info
	 * and goes back.
	 */
	protected boolean isSuppressBackButtonPressedLog = false;	
	
	/**
	 * When true, onStop omits the move-to-background log unless isForceGotoBackgroundLog is set.
	 */
	protected boolean isSuppressGotoBackgroundLog = false;
	
	/**
	 * Set by ScreenStateReceiver from screen off until unlock, so that onRestart does not log a
	 * foreground return caused only by unlocking.
	 */
	protected boolean isSuppressGotoForegroundLog = false;
	
	/**
	 * ユーザがバックグラウンドからフォアグランドに「復帰」したと「認識」した場合は
	 * isAfterEnteringForegroundにtrueが設定される. 
	 */
	boolean isAfterEnteringForeground = false;
	
	/**
	 * trueの場合, onStop() で isSuppressGotoBackgroundLog やフォアグラウンド判定に関わらず
	 * バックグランド移行ログを出力する.
	 */
	protected boolean isForceGotoBackgroundLog = false;
	
	/**
	 * startActivity, startActivityForResult が連続で複数回呼ばれてしまう場合があるため,
	 * 明示的にstartActivity系メソッドが呼ばれた状態の場合は, それ以降のstartActivity系メソッドは「無効」化して,
	 * 1回だけしか実行されないようにする. Activityのライフサイクルメソッドが呼ばれるたびにこのフラグは falseにクリアされる
	 */
	boolean isStartActivityAlreadyCalled = false;
	/**
	 * The counterpart of isStartActivityAlreadyCalled for startActivityForResult. Both flags are
	 * cleared in onStart, onRestart, onResume and onActivityResult.
	 */
	boolean isStartActivityForResultAlreadyCalled = false;

	/**
	 * 直近に適用したアプリ内ロケール
	 */
	protected Locale prevLocale;
	
	/**
	 * Kept in a field so that the anonymous listener can remove itself after its first run.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The locale applied here is kept in prevLocale, so onStart can detect a language change
		// made while this activity was stopped.
		prevLocale = InAppLocaleUtil.getLocaleFromPreference(this);
		InAppLocaleUtil.setAppLocaleToAppConfig(this, prevLocale);
		setupView();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		
		screenStateReceiver = new ScreenStateReceiver();
		registerReceiver(screenStateReceiver, filter);
		// Counted once per onCreate and paired with the decrement in onDestroy; music stops only
		// when the count falls back to 0.
		baseActivityInstansNum ++;
		
		// The scale pass waits for the first global layout, so it runs after the subclass has set
		// its content and the views are measured.
		if (shouldAdjustViewScale()) {
			setLayoutListener(findViewById(android.R.id.content));
		}
	}
	
	/**
	 * setLayoutListener
	 * Viewのレイアウトが調整された後で、ViewScaleUtil での scaleViews を実行するためのリスナーを動作させる
	 */
	void setLayoutListener(final View view) {
		mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Scales, marks the whole tree as scaled, then removes the listener so the pass
				// runs only once; later layouts would otherwise scale again.
				adjustViewScale(view);
				finishAdjustViewScale(view);
				view.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
			}
		};
		view.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
	}
	
	/**
	 * adjustViewScale
	 * 画面上での拡縮を調整するための処理を実行する
	 *
	 * @param view View
	 */
	public void adjustViewScale(View view) {
		// Passes forceChange as false, so the scaled marks set earlier are left as they are.
		adjustViewScale(view, false);
	}
	
	/**
	 * adjustViewScale
	 * 画面上での拡縮を調整するための処理を実行する
	 *
	 * @param view View
	 * @param forceChange boolean : ターゲットのViewにすでに拡縮の調整がされている場合に、強制的に再調整するかどうかのフラグ
	 */
	public void adjustViewScale(View view, boolean forceChange) {
		// Only a ViewGroup is processed; a plain View is ignored.
		if (view instanceof ViewGroup) {
			if (forceChange) {
				// すでにViewScale調整が施されている場合に、再度強制調整する場合
				ViewScaleUtil.getInstance(BaseActivity.this).setAlreadyViewScaledRecursive(view, false);
			}
			ViewScaleUtil.getInstance(BaseActivity.this).alignViewRecursive((ViewGroup)view);
		}
	}

	/**
	 * finishAdjustViewScale
	 * 画面上での拡縮を調整するための処理が適用された後の後処理を行う
	 *
	 * @param view View
	 */
	private void finishAdjustViewScale(View view) {
		// Marks the whole tree as scaled; adjustViewScale(view, true) clears these marks before
		// scaling again.
		ViewScaleUtil.getInstance(BaseActivity.this).setAlreadyViewScaledRecursive(view, true);
	}

	
	/**
	 * このメソッドが true を返すと, このアクティビティが表示された時点で
	 * ViewScaleUtilによる拡縮調整処理を行うようになる
	 *
	 * @return boolean : 常時許可しておく
	 */
	public boolean shouldAdjustViewScale() {
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A new lifecycle step lifts the duplicate-launch guard, so starts blocked since the last
		// launch work again.
		this.isStartActivityAlreadyCalled = false;
		this.isStartActivityForResultAlreadyCalled = false;

		Locale currentLocale = InAppLocaleUtil.getLocaleFromPreference(this);
		// Rebuilds the views only if the preferred locale differs from the last one applied and
		// the activity is not finishing. For example, after the language is switched in settings
		// and the user comes back, setupView runs once with the new locale.
		if (!currentLocale.equals(prevLocale) && !isFinishing()) {
			prevLocale = currentLocale;
			setupView();
		}

		Intent intent = getIntent();
		// For a start from a notification, a foreground log with APP_ACTIVE_MODE 6 is written. The
		// info saved in onPause through setPrevInfoForNotification is then restored as the
		// previous screen, and the extra is removed so that a later onStart does not log it again.
		if (intent.getBooleanExtra("extraIsStartupViaNotification", false)) {
			HashMap<String, String> optionParamMap = new HashMap<String, String>();
			optionParamMap.put("APP_ACTIVE_MODE", Integer.toString(6));
			AppLogger.getInstance(this).log(0, getScreenID(), 0, 3, 9, 0, null, optionParamMap);
			
			Integer prevFunctionID = AppLogger.getInstance(this).getPrevFunctionIDForNotification();
			Integer prevScreenID = AppLogger.getInstance(this).getPrevScreenIDForNotification();
			Integer prevDataType = AppLogger.getInstance(this).getPrevDataTypeForNotification();
			
			// 通知からの復帰時に "前" ログが記録されるような処理をする.
			AppLogger.getInstance(this).setPrevInfo(prevFunctionID, prevScreenID, prevDataType, null);
			intent.removeExtra("extraIsStartupViaNotification");
		}
		
		// Skipped right after a return from the background, because onRestart sets
		// isAfterEnteringForeground; resuming the app therefore does not count as a new screen
		// display.
		if (!isSuppressScreenDisplayLog && this.isAfterEnteringForeground == false){
			
			Integer prevFunctionID = AppLogger.getInstance(this).getPrevFunctionID();
			Integer prevScreenID = AppLogger.getInstance(this).getPrevScreenID();
			Integer prevDataType = AppLogger.getInstance(this).getPrevDataType();
			Map<String, String> prevLogOptionMap = AppLogger.getInstance(this).getPrevLogOptionMap();
			
			// The leave/back log is written only when all three saved values are present, the
			// screen ID is above 0 and the other two are at least 0. A previous screen left at the
			// default ID of -1 never produces it.
			if (prevScreenID != null && prevScreenID > 0 && prevFunctionID != null && prevFunctionID >= 0 && prevDataType != null && prevDataType >= 0) {
				// "離脱・戻る" ログ記録
				AppLogger.getInstance(BaseActivity.this).log(prevFunctionID, prevScreenID, 2, 2, prevDataType, prevScreenID, this.getScreenID(), prevLogOptionMap);
			}
			
			// 自functionIDログ記録
			AppLogger.getInstance(BaseActivity.this).log(this.getFunctionID(), this.getScreenID(), 1, 2, this.getDataType(), prevScreenID, null, this.getLogOpenMap());
		}
		// Cleared every time, so only the onStart right after onRestart is suppressed.
		this.isAfterEnteringForeground = false;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		this.isStartActivityAlreadyCalled = false;
		this.isStartActivityForResultAlreadyCalled = false;
		
		// Holds the class that was paused last, written by onPause of any BaseActivity.
		String topClassName = BaseActivity.prevActivityClassName;
		// Counts as a return from the background when the app is not in the foreground, or when it
		// is and this same class was paused last. For example, going back from screen A to screen
		// B within the app fails both tests, because A was paused last.
		if ((ActivityTaskStackUtil.isAppForeground(this) && topClassName.equals(this.getClass().getName())) 
			|| ActivityTaskStackUtil.isAppForeground(this) == false) {
			/* 最後に表示されていたのがこのクラス, またはアプリがフォアグラウンドでない場合は
			 * バックグランドからの復帰とみなす
			 */
			LogEx.d("Resume from fackground: className: " + this.getClass().getName() + ", screenID = " + this.getScreenID());
			this.isAfterEnteringForeground = true;
			
			// The foreground log is skipped while the screen-off flag is set, but the music is
			// still tried.
			if (this.isSuppressGotoForegroundLog == false) {
				HashMap<String, String> optionParamMap = new HashMap<String, String>();
				optionParamMap.put("APP_ACTIVE_MODE", Integer.toString(2));
				AppLogger.getInstance(this).log(
						0, 
						this.getScreenID(), 
						0, 
						3, 
						9, 
						0, 
						null, 
						optionParamMap);
			}
			
			// startBGM checks screen, setting, foreground state and top activity on its own, so
			// this call may play nothing.
			this.startBGM();	
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.isStartActivityAlreadyCalled = false;
		this.isStartActivityForResultAlreadyCalled = false;
		
		// Cleared on every resume, so a mark set by markGotoBackgroundLogForExternalIntent applies
		// only to the onStop that follows it.
		this.isForceGotoBackgroundLog = false;
		// Runs only when the contents_ingress_display resource is 2. Offline, a connectivity
		// receiver is registered; online, if a receiver was running before going to the
		// background, the running flag is cleared and the download runs again.
		if (this.getResources().getInteger(R.integer.contents_ingress_display) == 2) {
			if (Connectivity.isOnline(this) == false) {
				IngressManager.getInstance(this).registerConnectivityReceiver();
			} else {
				if (this.getResources().getInteger(R.integer.contents_ingress_display) == 2 
						&& IngressManager.getInstance(this).isConnectivityReceiverRunningBeforeBackground()) {
					IngressManager.getInstance(this).setConnectivityReceiverRunning(false);
					IngressManager.getInstance(this).downloadIngressRestrict();
				}
			}
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// The receiver is kept when the leave follows a startActivity made through BaseFragment,
		// which sets this flag.
		if (this.isStartActivityAlreadyCalled == false) {
			IngressManager.getInstance(this).unregisterConnectivityReceiverByGotoBackground();
		}
	}
	
	
	
	
	
	@Override
	protected void onPause() {
		super.onPause();

		// 通知からの復帰時のログ記録で必要になるので, 今回表示された functionID, screenID, dataTypeを保存.
		AppLogger.getInstance(this).setPrevInfoForNotification(this.getFunctionID(), this.getScreenID(), this.getDataType());
		// Static, so every BaseActivity's onPause overwrites it; onRestart and onStop compare it
		// with their own class name.
		BaseActivity.prevActivityClassName = this.getClass().getName(); 
		
		Locale currentLocale = InAppLocaleUtil.getLocaleFromPreference(this);
		// Only records the new locale; the views are not rebuilt here.
		if (!currentLocale.equals(prevLocale) && !isFinishing()) {
			prevLocale = currentLocale;
		}

	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		String topClassName = BaseActivity.prevActivityClassName;
		// The forced mode writes the background log with APP_ACTIVE_MODE 3, regardless of
		// foreground state and the suppress flag.
		if (this.isForceGotoBackgroundLog) {
			HashMap<String, String> optionParamMap = new HashMap<String, String>();
			optionParamMap.put("APP_ACTIVE_MODE", Integer.toString(3));
			AppLogger.getInstance(this).log(
					0, 
					this.getScreenID(), 
					0, 
					3, 
					9, 
					0, 
					null, 
					optionParamMap);
		} else if (ActivityTaskStackUtil.isAppForeground(this) == false && topClassName.equals(this.getClass().getName())) {
			/* 最後に表示されていたのがこのクラスで, アプリがフォアグラウンドでなくなった場合のみ
			 * バックグランド移行ログを出力する
			 */
			if (this.isSuppressGotoBackgroundLog == false) {
				// Only the class that was paused last passes the test above, so when the app goes
				// to the background, one stopped activity writes this log rather than every
				// activity in the stack.
				HashMap<String, String> optionParamMap = new HashMap<String, String>();
				optionParamMap.put("APP_ACTIVE_MODE", Integer.toString(3));
				AppLogger.getInstance(this).log(
						0, 
						this.getScreenID(), 
						0, 
						3, 
						9, 
						0, 
						null, 
						optionParamMap);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		baseActivityInstansNum --;

		// onCreate()の時に登録した receiverを登録解除
		unregisterReceiver(this.screenStateReceiver);
		
		LogEx.d("BaseActivity : onDestory baseActivityInstansNum : " + BaseActivity.baseActivityInstansNum);
		// Music stops only when the last BaseActivity instance is destroyed.
		if (BaseActivity.baseActivityInstansNum == 0) {
			this.stopBGM();
		}
		
		// Clears the saved notification info, so a later notification start does not restore this
		// destroyed screen as the previous one.
		AppLogger.getInstance(this).setPrevInfoForNotification(null, null, null);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 呼び出し先から戻ってきたので, startActivity系の多重呼び出し防止フラグをクリアする
		this.isStartActivityAlreadyCalled = false;
		this.isStartActivityForResultAlreadyCalled = false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Reapplies the stored locale after a configuration change, such as a system language
		// switch, so the app keeps its own locale. prevLocale is updated so that onStart sees no
		// change.
		prevLocale = InAppLocaleUtil.getLocaleFromPreference(this);
		InAppLocaleUtil.setAppLocaleToAppConfig(this, prevLocale);
	}
	
	// Override MenuSetting
	@Override  
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}
	
	public void startBGM() {
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		
		boolean isForeground = ActivityTaskStackUtil.isAppForeground(getApplicationContext());
		boolean isScreenOn = pm.isScreenOn();
		// If the user never set the preference, the resource value_init_app_setting_bgm is the
		// default.
		boolean isBgmEnabled = getPrefs().getBoolean("keyAppSettingBGM", getResources().getBoolean(R.bool.value_init_app_setting_bgm));
		// Compares the top activity's class name with the slideshow class as a string.
		boolean isPlayActivity = ActivityTaskStackUtil.getTopClassName(getApplicationContext()).equals("jp.co.norvemex.j2g.omotenashiIoT.SlideshowActivity");

		// All four conditions must hold. For example, with the app in the foreground and the
		// screen on but a screen other than the slideshow on top, nothing plays.
		if (isScreenOn && isBgmEnabled && isForeground && isPlayActivity) {
			MediaPlayerSingleton mp = MediaPlayerSingleton.getInstance(this, true);
			mp.start();
		}
	}
	
	public void stopBGM() {
		MediaPlayerSingleton mp = MediaPlayerSingleton.getInstance(this);
		
		boolean isBgmEnabled = getPrefs().getBoolean("keyAppSettingBGM", getResources().getBoolean(R.bool.value_init_app_setting_bgm));
		
		// When BGM is disabled, nothing is touched. Otherwise the music is paused and rewound to
		// 0, so the next start plays from the beginning.
		if (isBgmEnabled) {
			mp.pause();
			mp.seekTo(0);
		}
	}
	
	public SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// The title view is optional; layouts without R.id.textViewTitle get only the window
		// title.
		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle); 
		if (textViewTitle != null) {
			float initialTextSize = getResources().getDimension(R.dimen.navbar_title_text_size);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screeWidth = dm.widthPixels;
			// The width left between two nav buttons. For example, a 1080 px screen with 144 px
			// buttons gives 1080 - 288 = 792 px for the title.
			float maxWidth = screeWidth - getResources().getDimension(R.dimen.navbar_button_size) * 2;
			TextViewUtil.setTextToTextViewWithResize(textViewTitle, title.toString(), maxWidth, initialTextSize, 0);

			// Runs after the fit-to-width resize, so ViewScaleUtil adjusts the size already
			// chosen.
			ViewScaleUtil.getInstance(this).changeFontSize(textViewTitle);
		} 
	}
	
	@Override
	public void setTitle(int titleId) {
		setTitle(getString(titleId));
	}
	
	/**
	 * setupView
	 * ビューのsetupメソッドである。引数なし。
	 */
	protected void setupView() {
	
	}

	public void saveThisLogInfoForward() {
		// Stores this screen in AppLogger as the previous screen; the next BaseActivity's onStart
		// reads it for the leave/back log.
		AppLogger.getInstance(this).setPrevInfo(this.getFunctionID(), this.getScreenID(), this.getDataType(), null);		
	}
	
	public void saveThisLogInfoBackward() {
		// Stores the same values as saveThisLogInfoForward; it is called on back and finish, so
		// the screen shown next sees this one as its previous screen.
		AppLogger.getInstance(this).setPrevInfo(this.getFunctionID(), this.getScreenID(), this.getDataType(), null);	
	}
	
	/**
	 * 既に startActivityForResult が呼ばれている場合は, 次のライフサイクルメソッドまで
	 * 以降の呼び出しを無視する
	 */
	@Override  
	public void startActivityForResult(Intent intent, int requestCode) {
		
		
		// Drops repeat calls, for example from a double tap, until a lifecycle callback or
		// onActivityResult clears the flag.
		if (this.isStartActivityForResultAlreadyCalled) {
			
			
			return;
		} else {
			// The flag is set before the log info is saved and the launch starts, so a reentrant
			// call during the launch is dropped.
			this.isStartActivityForResultAlreadyCalled = true;
			
			
			
			// ここで, 現在のアクティビティの情報をとって, 「戻る」ログに利用する
			saveThisLogInfoForward();
			
			super.startActivityForResult(intent, requestCode);
		}
	}
	
	/**
	 * 戻るボタン押下時のアクションログを記録してから戻る
	 */
	@Override
	public void onBackPressed() {
		// The back log is written only when it is not suppressed and the action ID is not
		// negative; a subclass can return a negative ID to skip it.
		if (this.isSuppressBackButtonPressedLog == false) {
			if (this.getActionIDForBackButtonPressed() >= 0) {
				AppLogger.getInstance(this).log(
					this.getFunctionID(), 
					this.getScreenID(), 
					this.getActionIDForBackButtonPressed(), // actionID == 戻るボタンタップを示す
					this.getLogTypeForBackButtonPressed(), 
					this.getDataType(), 
					this.getScreenID(), 
					null, 
					this.getLogBackButtonPressedMap());
			} 
		}
		
		// An exact class match, so subclasses of TopActivity do not unregister here.
		if (this.getClass().equals(TopActivity.class)) {
			IngressManager.getInstance(this).unregisterConnectivityReceiverByGotoBackground();
		}

		// Saved before super.onBackPressed, which may call finish and save the same values again.
		saveThisLogInfoBackward();
		
		super.onBackPressed();		
	}
	
	@Override
	public void finish() {
		
	
		
	
		
		// Every finish, including one reached from onBackPressed, stores this screen as the
		// previous one for the screen shown next.
		saveThisLogInfoBackward();
		
		super.finish(); 
	}

	/**
	 *
	 * overrideすることで, log送信's FunctionIDが返せる
	 *
	 * @return int functionID
	 */
	public int getFunctionID() {
		return 0;
	}
	/**
	 *
	 * overrideすることで, log送信's ScreenIDが返せる
	 *
	 * @return int screenID
	 */	
	public int getScreenID() {
		// The default of -1 fails the above-0 test in onStart, so a subclass that does not
		// override this is never logged as a previous screen.
		return -1;
	}
	/**
	 *
	 * overrideすることで, log送信's dataTypeが返せる
	 *
	 * @return int dataType
	 */
	public int getDataType() {
		return 9;
	}
	/**		
	 *	
	 * overrideすることで, log送信's logOpenMapが返せる	
	 *	
	 * @return Map<String, String> セットするlogOpenMap	
	 */	
	public Map<String, String> getLogOpenMap () {		
		return null;		
	}
	/**
	 * 
	 * overrideすることで, BackButton押下時のactionIDが返せる
	 *
	 * @return int actionID
	 */
	public int getActionIDForBackButtonPressed() {
		// The default back action ID; returning a negative value disables the back log.
		return 18;
	}

	/**
	 *
	 * overrideすることで, BackButton押下時のlogTypeが返せる
	 *
	 * @return int logType
	 */
	public int getLogTypeForBackButtonPressed() {
		return 1;
	}

	/**
	 *
	 * overrideすることで, BackButton押下時のログのオプションが返せる
	 *
	 * @return Map<String, String> 
	 */
	public Map<String, String> getLogBackButtonPressedMap() {
		return null;
	}

	/**
	 * BaseActivity#onStopが呼ばれたら強制的に Gotobackgroundログを送信する
	 * フラグを立てるためのメソッド。
	 */
	public void markGotoBackgroundLogForExternalIntent() {
		// Call before launching an external intent; the next onStop then logs the background move
		// unconditionally, and onResume clears the flag.
		this.isForceGotoBackgroundLog = true;
	}
	
	public final void setKeyboardListener(final OnKeyboardVisibilityListener listener) {
	    // Measures the first child of the content root, so the content view must be set before
	    // this is called.
	    final View activityRootView =
	    		((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
	
	    activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
	            new ViewTreeObserver.OnGlobalLayoutListener() {
	                private int visibleHeightWithoutKeyboard = 0;
	                private final Rect r = new Rect();
	                private boolean wasOpened;
	
	                @Override
	                public void onGlobalLayout() {
	                    activityRootView.getWindowVisibleDisplayFrame(r);
	                    // The first layout's visible height becomes the keyboard-closed baseline;
	                    // if the keyboard is already open then, later changes are measured from
	                    // that smaller height.
	                    if (visibleHeightWithoutKeyboard == 0) {
	                        visibleHeightWithoutKeyboard = r.height();
	                    }
	
	                    // 可視領域が 100px を超えて減っていればキーボード表示中とみなす
	                    boolean isOpen = visibleHeightWithoutKeyboard - r.height() > 100;
	                    // Notifies only on a change, not on every layout. For example, with a
	                    // baseline of 1800 and a current height of 1100, the difference of 700
	                    // reports open.
	                    if (isOpen != wasOpened) {
	                        wasOpened = isOpen;
	                        listener.onVisibilityChanged(isOpen);
	                    }
	                }
	        });
	}

	public static interface OnKeyboardVisibilityListener {
	    void onVisibilityChanged(boolean visible);
	}

	
	public void pushDetailFragment(
			String classFullName, 
			String breadClumbTitle,
			boolean isDisableEnterAnimation,
			Fragment forResultCallerFragment, Integer firResultRequestCode){
		// Replaces the container's content with the fragment named by classFullName and pushes it
		// on the back stack under its class name.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction tran = fm.beginTransaction();
		// The enter animation can be turned off with 0; the exit and pop animations always slide.
		tran.setCustomAnimations(
				isDisableEnterAnimation ? 0 : R.anim.fragment_slide_right_enter,
				R.anim.fragment_slide_left_exit,
				R.anim.fragment_slide_left_enter,
				R.anim.fragment_slide_right_exit
				);
		
		
		
		
		// The tag is the class name used in replace below, so a fragment already added for the
		// same class is reused instead of a new instance.
		Fragment f = fm.findFragmentByTag(classFullName);
		
		
		
		if (f == null) {
			try {
				// Reflection requires a public no-argument constructor; a failure is only logged.
				Class clazz = Class.forName(classFullName);
				f = (Fragment)clazz.newInstance();
			}catch(Exception e){
				LogEx.d(e.toString());
			}
		}
		
		// The target is set only when both a caller fragment and a request code are given, so the
		// new fragment can return a result to its caller.
		if (forResultCallerFragment!=null && firResultRequestCode!=null){
			f.setTargetFragment(forResultCallerFragment, firResultRequestCode);
		}
		
		tran.replace(R.id.fragmentContainer, f, f.getClass().getName());
		tran.setBreadCrumbTitle(breadClumbTitle);
		tran.addToBackStack(f.getClass().getName());
		// commit is asynchronous; the transaction runs on a later pass of the main thread.
		tran.commit();		
	}


}
