/*
 * Runs an automatic Wi-Fi hotspot login in the background. On start, if the device is on a
 * supported SSID it starts WISPr login at once. Otherwise it turns Wi-Fi on, listens for scan and
 * network broadcasts, joins the first supported access point in priority order, and logs in after
 * the link settles. The login result, or a timeout from the Timer, is broadcast on
 * "<package>.WIFI_SERVICE" with extra "extraWISPrAuthResult", and the service then stops itself.
 * mLastDetectedSSID blocks repeated joins to one AP until Wi-Fi or connection state changes;
 * mPrevState makes login follow a real change into CONNECTED.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WISPrAuthUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WifiAuthResult;
import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WifiInfoUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WifiSSIDUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WifiUtil;

public class WifiLoginService extends Service {

	private final IBinder mBinder = new LocalBinder();
	private WiFiStatusReceiver mWifiStatusReceiver;
	private Timer mTimer;
	private String mLastDetectedSSID;
	private State mPrevState;
	/**
	 * Counts the results sent so far. After the first one, a PRIV_RESCODE_NO_WISPR_PARAM result is
	 * not broadcast again.
	 */
	private int mBroadcastCount = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Lets clients bound in the same process call the service object directly.
	 */
	public class LocalBinder extends Binder {
		WifiLoginService getService() {
			return WifiLoginService.this;
		}
	}

	protected void performLogin() {
		performLogin(0);
	}

	protected void performLogin(int retryCount) {
		performWISPrAuthImpl(retryCount);
	}

	/**
	 * doLogin runs on a background thread and the result is handled on the main thread. Only
	 * PRIV_RESCODE_OTHER_ERROR is retried, up to wifi_wispr_retry_count times; any other result is
	 * broadcast at once.
	 */
	protected void performWISPrAuthImpl(int retryCount) {
		new AsyncTask<Void, Void, WifiAuthResult>() {

			@Override
			protected WifiAuthResult doInBackground(Void... params) {
				// WISPr認証リトライの場合はディレイを入れる
				if (retryCount > 0) {
					try {
						// Exponential backoff of base × 2^(retryCount−1). With a base of 1000 ms,
						// retries 1, 2 and 3 wait 1000, 2000 and 4000 ms.
						Thread.sleep((long) (getResources().getInteger(R.integer.wifi_wispr_retry_delay_base) * Math.pow(2d, retryCount - 1)));
					} catch (InterruptedException e) {
					}
				}
				return WISPrAuthUtil.doLogin(WifiLoginService.this, false,
						getResources().getInteger(R.integer.wifi_connection_timeout), getResources().getInteger(R.integer.wifi_socket_timeout));
			}

			@Override
			protected void onPostExecute(WifiAuthResult wifiAuthResult) {
				super.onPostExecute(wifiAuthResult);

				if (wifiAuthResult.getResponseCode() == WifiAuthResult.PRIV_RESCODE_OTHER_ERROR
						&& retryCount < getResources().getInteger(R.integer.wifi_wispr_retry_count)) {
					// リトライする
					performLogin(retryCount + 1);

				} else {
					sendLoginBroadcast(wifiAuthResult);
				}
			}

		}.execute();
	}

	/**
	 * Called both for a login result and from the timeout timer. Each call ends the login process.
	 */
	protected void sendLoginBroadcast(WifiAuthResult wifiAuthResult) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPackageName() + ".WIFI_SERVICE");
		broadcastIntent.putExtra("extraWISPrAuthResult", wifiAuthResult);

		// Sends unless this is a repeat NO_WISPR_PARAM result. A first result of that code is
		// sent; later ones are dropped, but they are still counted.
		if (!(mBroadcastCount > 0 && wifiAuthResult.getResponseCode() == WifiAuthResult.PRIV_RESCODE_NO_WISPR_PARAM)) {
			sendBroadcast(broadcastIntent);
		}
		mBroadcastCount++;

		stopLoginProcess();
	}

	/**
	 * スキャン結果から対応SSIDのAPを探し、見つかればそのAPへ接続を試みる。
	 * @param isConfirmationRequired AP接続中フラグ（AP接続中の場合はtrue)
	 */
	protected void evalAccessPoint(boolean isConfirmationRequired) {
		List<ScanResult> scanResultList = getWifiManager().getScanResults();
		if (scanResultList != null) {

			//		表示したい優先順でWifiの情報を取得する
			List<String> ssids = WifiInfoUtil.getSupportedSSIDs(this);
			ScanResult matchedScanResult = null;
			// The outer loop follows the supported-SSID priority order, so the first listed SSID
			// present in the scan wins even if another is stronger. The inner break leaves only
			// the inner loop, hence the check below.
			for (String ssid : ssids) {
				for (ScanResult scanResult : scanResultList) {
					if (ssid.equals(WifiSSIDUtil.getNotQuotedSSID(scanResult))) {
						matchedScanResult = scanResult;
						break;
					}
				}
				if (matchedScanResult != null) {
					break;
				}
			}

			if (matchedScanResult != null) {
				String matchedSSID = WifiSSIDUtil.getNotQuotedSSID(matchedScanResult);
				
				LogEx.d("matchedSSID=" + matchedSSID);
				LogEx.d("mLastDetectedSSID=" + mLastDetectedSSID);

				LogEx.d("AP level:" + matchedScanResult.level);
				
				//		接続中でなくて、AP検出してから接続するまでの間再度検出されていないAPである場合
				//		取得してきたssidのAPへ接続を試みる
				WifiInfo wifiInfo = getWifiManager().getConnectionInfo();
				// Joins only when three things hold: the device is not already on this SSID, no
				// join to it has been tried since the last reset, and its level (dBm, negative)
				// reaches the minimum. With a minimum of -80, an AP at -85 is skipped.
				if ((wifiInfo == null || !matchedSSID.equals(WifiSSIDUtil.getNotQuotedSSID(wifiInfo))) 
						&& !matchedSSID.equals(mLastDetectedSSID)
						&& matchedScanResult.level >= getResources().getInteger(R.integer.wifi_ap_detect_min_level)) {
					WifiUtil wifiUtil = new WifiUtil(this);

					// 取得してきたssidのAP情報がまだ登録されていないならばWi-Fi設定に登録
					wifiUtil.addWifiConfig(matchedSSID, "", 1);

					// 取得してきたssidへ接続開始（ただし、戻り値が接通開始成功であるということで接続完了まで待つロジックはない）
					wifiUtil.enableNetworkForSSID(matchedSSID);
					LogEx.d("mLastDetectedSSID is saved as " + matchedSSID);
					// 現状のssidを今回手に入れたssidで置き換え
					mLastDetectedSSID = matchedSSID;					
				}
			} 
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		LogEx.d("WifiLoginService onDestroy");

		LogEx.d("mLastDetectedSSID reset onCreate");
		// An empty string rather than null lets the equals checks above run without null handling.
		// UNKNOWN marks that no network state has been seen yet.
		mLastDetectedSSID = "";
		mPrevState = NetworkInfo.State.UNKNOWN;
	}

	@Override
	public void onDestroy() {
		LogEx.d("WifiLoginService onDestroy");

		// The receiver exists only if onStartCommand took the branch that scans for an AP.
		if (mWifiStatusReceiver != null) {
			unregisterReceiver(mWifiStatusReceiver);
		}

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogEx.d("WifiLoginService onStartCommand");

		WifiManager wifiManager = getWifiManager();

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		List<String> ssids = WifiInfoUtil.getSupportedSSIDs(this);

		String nowSSID = WifiSSIDUtil.getNotQuotedSSID(wifiInfo);

		// A network ID of -1 means there is no configured network, so an SSID match alone is not
		// enough.
		if (ssids.contains(nowSSID) && wifiInfo.getNetworkId() != -1) {
			performLogin();
		} else {
			// Wi-FiをONにする
			WifiUtil wifiUtil = new WifiUtil(this);
			wifiUtil.setWifiEnabled(true);

			// ブロードキャスト登録
			mWifiStatusReceiver = new WiFiStatusReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
			intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        	registerReceiver(mWifiStatusReceiver, intentFilter);

			// AP検知スキャン開始
			getWifiManager().startScan();
		}

		// タイマー登録
		mTimer = new Timer();
		// The task runs on the Timer's own thread. If it fires before a result arrives, it
		// broadcasts PRIV_RESCODE_PROCESS_TIMEOUT and stops the service.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// ログインタイムアウトを伝えるブロードキャストを送信する
				WifiAuthResult wifiAuthResult = new WifiAuthResult();
				wifiAuthResult.setMessageType(WifiAuthResult.WISPR_MSGTYPE_AUTH);
				wifiAuthResult.setResponseCode(WifiAuthResult.PRIV_RESCODE_PROCESS_TIMEOUT);
				sendLoginBroadcast(wifiAuthResult);

				// 自身を終了する
				stopLoginProcess();
			}

		}, getResources().getInteger(R.integer.wifi_login_process_timeout));

		return super.onStartCommand(intent, flags, startId);
	}

	protected void stopLoginProcess() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		stopSelf();
	}

	protected WifiManager getWifiManager() {
		return (WifiManager) getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Drives AP detection and login from system Wi-Fi broadcasts. A scan result triggers a delayed
	 * join attempt. A Wi-Fi state change clears mLastDetectedSSID. Network state changes either
	 * start login or request another scan.
	 */
	private class WiFiStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogEx.d("WifiLoginService: WiFiStatusReceiver: " + intent.getAction());

			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				// 一定時間待ってからスキャン結果を評価し、APへの接続を行う
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						try {
							// Waits wifi_ap_detect_delay off the main thread; evalAccessPoint then
							// runs back on the main thread.
							Thread.sleep(getResources().getInteger(R.integer.wifi_ap_detect_delay));
						} catch (InterruptedException e) {
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);

						WifiInfo wifiInfo = getWifiManager().getConnectionInfo();
						evalAccessPoint(wifiInfo != null && wifiInfo.getNetworkId() >= 0);
					}

				}.execute();

				// WIFI_STATE_CHANGED: 端末のWiFi機能の有効・無効または有効化中・無効化中が変更された場合
			} else if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){                      
				LogEx.d("mLastDetectedSSID reset WIFI_STATE_CHANGED_ACTION");            
				mLastDetectedSSID = "";
				
				// NETWORK_STATE_CHANGED: 接続状態が変更された場合。接続直後と切断時にブロードキャストが送られる。
			} else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				
				Bundle extras = intent.getExtras();
				if (extras != null) {
					NetworkInfo info = extras.getParcelable(WifiManager.EXTRA_NETWORK_INFO);
					if (info != null) {
						LogEx.d("NetworkState: " + info.getState());
						//		接続または切断したら
						if (info.getState().equals(State.CONNECTED)
								|| info.getState().equals(State.DISCONNECTED)) {
							LogEx.d("mLastDetectedSSID reset NETWORK_STATE_CHANGED_ACTION");
							mLastDetectedSSID = "";
						}
						
						// Logs in only on a move into CONNECTED from a different, known state, for
						// example DISCONNECTED to CONNECTED. The first state seen after
						// registering only sets mPrevState.
						if (info.getState().equals(State.CONNECTED) 
								&& mPrevState != State.UNKNOWN 
								&& !info.getState().equals(mPrevState)) {
							
							//		表示したい優先順でWifiの情報を取得する
							List<String> ssids = WifiInfoUtil.getSupportedSSIDs(context);
							WifiInfo wifiInfo = getWifiManager().getConnectionInfo();
							
							if (wifiInfo != null && wifiInfo.getNetworkId() != -1
									&& ssids.contains(WifiSSIDUtil.getNotQuotedSSID(wifiInfo))) {

								new AsyncTask<Void, Void, Void>() {

									@Override
									protected Void doInBackground(Void... params) {
										try {
											Thread.sleep(getResources().getInteger(R.integer.wifi_login_after_connected_to_wifi_ap));
										} catch (InterruptedException e) {
											e.printStackTrace();
										}

										return null;
									}

									@Override
									protected void onPostExecute(Void result) {
										super.onPostExecute(result);

										performLogin();
									}

								}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						} else {
							// Any state that does not start login requests a new scan, so AP
							// detection keeps running.
							getWifiManager().startScan();
						}
						// Stored after handling, so the next broadcast is compared against this
						// one.
						mPrevState = info.getState();
					}
				}
			}
		}
	}
}
