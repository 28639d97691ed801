/*
 * Holds app-wide state and runs the app's startup work. onCreate installs the crash handler,
 * initialises Parse push, the databases and an optional mapping database, and starts a recurring
 * connectivity check. It starts the battery receiver only if the terms were accepted, and it
 * builds the in-app language tables from resources, aborting startup if the default locale is not
 * among them. The connectivity check runs on a one-thread scheduled executor; each run schedules
 * the next one, updates isGoogleBlocked, and posts to the main-thread handler so TopActivity is
 * told when the flag changes. isGoogleBlockedIndeed lets the UI force an immediate recheck before
 * trusting a blocked flag.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.parse.Parse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.co.norvemex.j2g.omotenashiIoT.clashlog.CustomUncaughtExceptionHandler;
import jp.co.norvemex.j2g.omotenashiIoT.new_ee.DatabaseUtilNewEE;
import jp.co.norvemex.j2g.omotenashiIoT.util.CountryDBOpenHelper;
import jp.co.norvemex.j2g.omotenashiIoT.util.EmbassyManager;
import jp.co.norvemex.j2g.omotenashiIoT.util.IngressManager;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.SeasonsInfoGetUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.kochizu.MappingDBOpenHelper;
import jp.co.norvemex.j2g.omotenashiIoT.util.kochizu.MappingDBUtils;

public class ApplicationShare extends Application
{
    public  String			mPushMsg;				/** プッシュ通知のメッセージ保持	*/
    public  Intent			mIntent;				/** Activity呼び出し時のIntent	*/
    public  boolean		mTopFlg;

    /**
     * Set in onCreate, so getContext returns null if it is called earlier.
     */
    private static ApplicationShare mContext = null;
    private BatteryStatusReceiver mBatteryStatusReceiver = null;
    /**
     * Written by BatteryStatusReceiver on each battery broadcast and stays 0 until the first
     * broadcast arrives.
     */
    private int mBatteryLevel = 0;		/** バッテリーレベル	*/
	private boolean				mFromTopScreen = false;

    /**
     * TOP画面からの遷移かどうか
     * @return trueがTOP画面からの遷移
     */
    public boolean isFromTopScreen() {
        return mFromTopScreen;
    }

    /**
     * TOP画面からの遷移フラグを設定する
     *
     */
    public void setFromTopScreen(boolean fromTopScreen) {
        this.mFromTopScreen = fromTopScreen;
    }


    /**
     * 画面サイズを保持する
     *
     */
    public void setAppArea(int nWidth, int nHeight) {
        SharedPreferences    preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor    editor = preferences.edit();
        // The key is spelled "keyDisplayWhidth" here and in getAppAreaWidth; both places must use
        // the same spelling, or reads fall back to 0.
        editor.putInt("keyDisplayWhidth", nWidth);
        editor.putInt("keyDisplayHeight", nHeight);
        editor.commit();
    }

    /**
     * 画面の横幅を取得する。
     * @return 幅[px]
     */
    public int getAppAreaWidth() {
        SharedPreferences    preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns 0 if setAppArea has never run.
        int nWidth = preferences.getInt("keyDisplayWhidth", 0);
        return nWidth;
    }

    /**
     * 画面の高さを取得する。
     * @return 高さ[px]
     */
    public int getAppAreaHeight() {
        SharedPreferences    preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int nHeight = preferences.getInt("keyDisplayHeight", 0);
        return nHeight;
    }

    /**
     * バッテリーレベルをセットする 
     * @param batteryLevel バッテリーレベル
     */
    public void setBatteryLevel(int batteryLevel) {
    	this.mBatteryLevel = batteryLevel;
    }
    
    /**
     * バッテリーレベルの取得
     * @return 残量を0-100の範囲で表現
     */
    public int getBatteryLevel() {
        return this.mBatteryLevel;
    }
    
	/** Googleの接続チェックを行うかどうか */
	private final boolean USE_GENERATE_204 = true;

	/** Googleの接続チェックのタイムアウト時間 */
    private final int GOOGLE_CHECK_CONNECT_TIMEOUT = 5000;

	/** Googleの接続チェックのデータ受信タイムアウト時間 */
    private final int GOOGLE_CHECK_READ_TIMEOUT = 6000;

	/** 通常時の接続チェックの間隔 */
    private final int GOOGLE_CHECK_NORMAL_NEXT_DELAY = 300;

	/** 障害発生時の接続チェックの間隔 */
    private final int GOOGLE_CHECK_RAPID_NEXT_DELAY = 10;

	/** 接続障害中状態に移行する時の接続リトライ回数 */
    private final int GOOGLE_CHECK_BLOCK_DETECT_COUNT = 3;

	/** 現在接続障害中かどうかのフラグ */
	public boolean isGoogleBlocked = true;

	/** Googleへの接続チェック繰り返しを実行するタスクオブジェクト */
	private Runnable mGoogleCheckTask = null;

	/** Googleへの接続チェック繰り返しの管理 */
	private ScheduledThreadPoolExecutor mExecutor = null;

	/** 予約済みの接続チェック */
	private volatile ScheduledFuture<?> mGoogleCheckFuture = null;

	/** 現在の接続エラー回数 */
	private int mConnectFailCount = 0;

	/**
	 * Created in onCreate, which Android runs on the main thread, so runnables posted from the
	 * check task run on the UI thread.
	 */
	private Handler mHandler;

	/**
	 * Set through setTopActivity; while it is null, changes to the blocked flag reach no screen.
	 */
	private TopActivity mTopActivity = null;


    /**
     *  Android OSのロケール設定値
     */
    public	Locale		mHardwareLocal = null;

	/**
	 * 言語リスト
	 */
    public String []	mLangListIdentifier;
    public String []	mLangListServer;
    public Locale []	mLangListAndroidLocale;
    public String []	mLanguageListDisplayname;
    public Locale		mDefaltLocale;
    /**  デフォルトのアプリ内ロケール	  */
    public int  		mDefaltLocaleIndex;




	@Override
	public void onCreate() {
		mContext = this;
		// Installed before any other setup so that an exception thrown later in onCreate also goes
		// to the custom handler.
		Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler(mContext));

		Parse.enableLocalDatastore(mContext);

		// The application ID and server come from string resources, and no client key is sent.
		Parse.initialize(new Parse.Configuration.Builder(mContext)
			.applicationId(mContext.getString(R.string.push_application_id))
			.clientKey(null)
			.server(mContext.getString(R.string.push_server_ip))
			.build());


    	// アプリ共通で持つ変数の初期化
    	mPushMsg		= "";							// プッシュメッセージ
    	mIntent			= null;							// インテント情報

    	// The returned value is ignored here.
    	DatabaseUtilNewEE.getDataBase(mContext);

    	//マッピングDBの初期化
    	if (getResources().getBoolean(R.bool.app_function_map_change_kochizu)) {
    		MappingDBOpenHelper.createSharedInstance(mContext);
    		MappingDBUtils.init();
    	}

    	mHandler = new Handler();

		// The first check runs 5 seconds after startup; until a check succeeds, isGoogleBlocked
		// keeps its initial value true.
		startGoogleBlockCheck(5);

    	if (mHardwareLocal == null) {
    		// Records the device locale as it is at application start.
    		mHardwareLocal = Locale.getDefault();
    	}

		// 利用規約の同意になっていない場合はバッテリーステータスレシーバ開始しない。
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keyIsAgreeToTermOfUse", false)) {
			startBatteryStatusReceiver();
		}

		// アプリ内ロケール情報
		mLangListIdentifier 		= getResources().getStringArray(R.array.language_list_furatto);
		mLangListServer 			= getResources().getStringArray(R.array.language_list_server);
		String[] langListAndroidLocale	= getResources().getStringArray(R.array.language_list_android);
		mLanguageListDisplayname	= getResources().getStringArray(R.array.language_list_displayname);
		mLangListAndroidLocale = new Locale[langListAndroidLocale.length];
		int i;
		for (i = 0; i < langListAndroidLocale.length; i++) {
			// Each entry must have the form language-country with a hyphen: "ja-JP" gives new
			// Locale("ja", "JP"), while an entry with no hyphen throws
			// ArrayIndexOutOfBoundsException and aborts startup.
			String[] lang = langListAndroidLocale[i].split("-");
			mLangListAndroidLocale[i] = new Locale(lang[0], lang[1]);
		}
		// デフォルトロケール
		String[] lang = getResources().getString(R.string.language_list_default).split("-");
		mDefaltLocale = new Locale(lang[0], lang[1]);
		mDefaltLocaleIndex = -1;
		// The loop does not break, so if the default locale appears twice, the last matching index
		// is kept.
		for (i = 0; i < mLangListAndroidLocale.length; i++) {
			if (mLangListAndroidLocale[i].equals(mDefaltLocale)) {
				mDefaltLocaleIndex = i;
			}
		}
		if (-1 == mDefaltLocaleIndex) {
			// エラー
			LogEx.d("デフォルト言語が言語リストに含まれていません。\"res\\value\\lanlist.xml\"を確認して下さい。");
			// A missing default language is treated as a configuration error, so the app stops at
			// launch instead of running without a default locale.
			throw(new RuntimeException("デフォルト言語が言語リストに含まれていません。\"res\\value\\lanlist.xml\"を確認して下さい。"));
		}


		SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoCategories();

		CountryDBOpenHelper.createSharedInstance(mContext);
		if (getResources().getBoolean(R.bool.app_function_emergency)) {
			EmbassyManager.getInstance(this).downloadEmbassyInfos();
		}
		// Ingress restrictions are downloaded only when this integer resource equals 2.
		if (getResources().getInteger(R.integer.contents_ingress_display) == 2) {
			IngressManager.getInstance(this).downloadIngressRestrict();
		}
	}


	@Override
	public void onTerminate() {
		// Before the terms are agreed the receiver was never registered, so there is nothing to stop.
		if (mBatteryStatusReceiver != null) {
			stopBatteryStatusReceiver();
		}
	}


	/**
	 * Returns the running Application instance, or null before onCreate has run.
	 */
	public static Context getContext() {
		return mContext;
	}


	/**
	 * Googleへのアクセスチェックを行う<br>
	 * "https://clients3.google.com/generate_204"へのアクセスを行い<br>
	 * レスポンスコード204と、"Content-Length:0"だった場合<br>
	 * にTrueを返す。<br>
	 * 
	 * @return true:Appsからアクセス可、false:Appsからアクセス不可
	 */
	private boolean testGoogleConnection() {
		// Stays false on any IOException or timeout, and also for a 204 whose reported length is
		// not 0, or for any other status code.
		boolean result = false;
		String testURL = "https://clients3.google.com/generate_204";


		try {
			URL url = new URL(testURL);
			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setRequestProperty("User-Agent", "Android");
			// Together with disabled caches, this makes each check reach the network instead of
			// reusing an earlier answer.
			urlConnection.setRequestProperty("Connection", "close");
			urlConnection.setConnectTimeout(GOOGLE_CHECK_CONNECT_TIMEOUT);//5000
			urlConnection.setReadTimeout(GOOGLE_CHECK_READ_TIMEOUT);//6000
			//キャッシュのクリア
			urlConnection.setUseCaches(false);
			urlConnection.connect();

			// レスポンス204かつContent-Lengthが0の場合をアクセス可とみなす
			if ( urlConnection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT && urlConnection.getContentLength() == 0) {
				result = true;// googleアクセス可
			}

		} catch (MalformedURLException e) {
			// MalformedURLExceptionの発生理由はまずない。
		} catch (IOException e) {
			// testURLからのレスポンスが無い等。
		}
		return result;
	}


	/**
	 * Google接続チェックを開始する。<br>
	 * 指定の遅延後に接続チェックタスクを実行する。
	 * 
	 * @param delaySec 起動するまでの
	 *                  ディレイ時間[秒]
	 */
	private void startGoogleBlockCheck(int delaySec) {

		// The executor and the task are created once and reused; each call schedules one more run
		// and overwrites mGoogleCheckFuture with its handle.
		if ( mExecutor == null ) {
			mExecutor = new ScheduledThreadPoolExecutor(1);
		}

		if ( mGoogleCheckTask == null ) {
			mGoogleCheckTask = new Runnable() {
				@Override
				public void run() {

					// Googleへの接続チェック実行
					boolean testResult = testGoogleConnection();

					// 現在の状態を保持
					boolean prevIsGoogleBlocked = isGoogleBlocked;

					// 接続チェックの実行結果からフラグを調整
					if ( testResult ) {
						// Google接続可
						isGoogleBlocked = false;
						// A success resets the failure count, so a later outage again needs three
						// failures in a row before the flag is set.
						mConnectFailCount = 0;
						// 次のチェックの予約
						startGoogleBlockCheck(GOOGLE_CHECK_NORMAL_NEXT_DELAY);
					} else {
						// Google接続不可
						int nextDelay = GOOGLE_CHECK_RAPID_NEXT_DELAY;
						mConnectFailCount++;// 接続エラー回数インクリメント
						// Worked example from a working state: the first failure sets the count to
						// 1 and retries in 10 s, the second sets it to 2 and retries in 10 s, and
						// the third reaches 3, sets the blocked flag and returns to the 300 s
						// interval.
						if (mConnectFailCount >= GOOGLE_CHECK_BLOCK_DETECT_COUNT) {
							// 指定のエラー回数を超えたので、接続不可にする。
							isGoogleBlocked = true;
							nextDelay = GOOGLE_CHECK_NORMAL_NEXT_DELAY;
						} else {
							// 未だエラー回数に達していない場合は、短いディレイ時間でリトライを実行
							nextDelay = GOOGLE_CHECK_RAPID_NEXT_DELAY;
						}

						// 次のチェックを予約
						startGoogleBlockCheck(nextDelay);
					}

					// フラグがスイッチした場合はアプリケーションに通知(Handler)
					if ( prevIsGoogleBlocked != isGoogleBlocked ) {
						// Only a change of state is reported, and the runnable goes through the
						// main-thread handler because TopActivity updates its UI.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if ( mTopActivity != null ) {
									mTopActivity.updateUIByGoogleBlockedState();
								}
							}
						});
					}
				}
			};
		}
		// Delays are in seconds: 300 gives a five-minute normal interval, and 10 gives quick
		// retries after a failure.
		mGoogleCheckFuture = mExecutor.schedule(mGoogleCheckTask, delaySec,  TimeUnit.SECONDS);
	}


	/**
	 * 内部フラグがGoogleへの接続不可を示している場合に
	 * 再度Googleへの接続チェックを行い、接続不可の場合
	 * Trueを返します。<br>
	 * UIで操作を行わせないトリガとして使用します。
	 * 
	 * @return true:Googleへアクセス出来ない、false:Googleへアクセス出来る
	 */
	public boolean isGoogleBlockedIndeed() {
		// Sleeps the calling thread for 700 ms after scheduling an immediate check; because a
		// check may take up to 5000 ms to connect plus 6000 ms to read, a slow check can leave the
		// earlier flag value in the result.
		boolean result;

		result = isGoogleBlocked;

		// A false flag is returned at once without a new check; only a blocked state triggers the
		// recheck.
		if ( result == true ) {
			// 予約済みのタスクを削除し、遅延なしでチェックタスクを発行
			if ( mExecutor == null ) {
				startGoogleBlockCheck(0);
			} else {
				// The pending check is cancelled first so the immediate one does not leave two
				// chained schedules behind.
				mGoogleCheckFuture.cancel(false);
				// 実行予約だけするためディレイは0
				startGoogleBlockCheck(0);
			}

			// googleへの接続チェックを待つ
			SystemClock.sleep(700);// 700ms待つ

			// 上で再チェックを行ったので、フラグはまた変わっている可能性があるので再取得
			result = isGoogleBlocked;
		}

		return result;
	}


	/**
	 * バッテリーレシーバー開始
	 */
	public void startBatteryStatusReceiver() {
		// The null check prevents a second registration; the field is cleared again only by
		// stopBatteryStatusReceiver.
		if (mBatteryStatusReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			mBatteryStatusReceiver = new BatteryStatusReceiver();
			intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			registerReceiver(mBatteryStatusReceiver, intentFilter);
		}
	}


	/**
	 * バッテリーレシーバー停止
	 */
	public void stopBatteryStatusReceiver() {
		// Must be called only after startBatteryStatusReceiver has registered the receiver, as
		// onTerminate checks.
		unregisterReceiver(mBatteryStatusReceiver);
		mBatteryStatusReceiver = null;
	}

	/**
	 * TopActivityの保持
	 *
	 * @param mTopActivity TopActivity
	 */
	public void setTopActivity(TopActivity mTopActivity) {
		this.mTopActivity = mTopActivity;
	}


    /**
     * getter
     * @return プッシュ通知メッセージ
     */
    public String getPushMessage() {
        return mPushMsg;
    }

    /**
     * setter
     * @param msg プッシュ通知メッセージ
     */
    public void setPushMessage(String msg) {
        mPushMsg = msg;
    }

    /**
     * getter
     * @return Intent
     */
    public Intent getIntent() {
        return mIntent;
    }

    /**
     * setter
     * @param intent Intent
     */
    public void setIntent(Intent intent) {
        mIntent = intent;
    }

}
