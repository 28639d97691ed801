/*
 * Shows the user whether the device is logged in to a supported hotspot's captive portal, and
 * drives login, logoff and state checks. A login runs in WifiLoginService, which is started with
 * startService; its result comes back as a broadcast to WifiLoginServiceReceiver. State checks and
 * logoff run WISPrAuthUtil on AsyncTask workers. Their results all go through showMessage, which
 * updates the Wi-Fi icon, the button label and the on-screen log. Both receivers are registered in
 * onStart and unregistered in onStop, so results and network changes only reach the screen while
 * it is started. mIsLoginChecking keeps two state checks from running at once.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;
import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WISPrAuthUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WifiAccountUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WifiAuthResult;
import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WifiInfoUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WifiSSIDUtil;

/**
 * 認証画面 - TOP Fragment.
 */
public class WifiPortalLoginFragment extends WifiPortalBaseFragment {


    /**
     * mSSIDTextView doubles as state: showMessage later reads the SSID shown here to decide
     * whether an already-online result counts as connected to a supported network.
     */
    TextView                        mSSIDTextView;
    TextView                        mLogTextView;
    ImageView                       mWifiIconView;
    // プログレスダイアログ
    View                            mProgressBarContainer;
    // サインインボタン
    Button                          mLoginButton;

    /**
     * Created in onCreate on the main thread, so everything posted through it runs on the UI
     * thread, after the current call returns.
     */
    Handler                         mHandler;

    /**
     * Created and registered in onStart, then unregistered and nulled in onStop; the two calls
     * must stay paired, or the second unregister or register will fail or leak.
     */
    private WifiLoginServiceReceiver    mLoginServiceReceiver;
    private WifiStateReceiver           mWifiStateReceiver;

    /**
     * True from the start of doLoginStateCheck until the check ends on any path: an early exit,
     * the final result, or the fragment being detached. Every exit must clear it, or later checks
     * are silently skipped.
     */
    boolean                         mIsLoginChecking;
    /**
     * Wi-Fi接続状態
     */
    boolean                         mIsWifiStateEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_portal_login, container, false);

        // Runs before the other views are looked up; it needs only the inflated root view.
        setupDebugView(view);

        mSSIDTextView = (TextView)view.findViewById(R.id.ssid_textview);

        mLogTextView = (TextView)view.findViewById(R.id.log_textview);

        mWifiIconView = (ImageView)view.findViewById(R.id.wifi_icon_view);

        mProgressBarContainer = view.findViewById(R.id.progressBarContainer);

        // ログインボタン
        mLoginButton = (Button) view.findViewById(R.id.login_button);
        // プログレス表示中はタッチを無効化
        mProgressBarContainer.setOnTouchListener(new View.OnTouchListener() {
            // Returning true consumes every touch, so while the overlay is visible the buttons
            // beneath it cannot be pressed during a login.
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // Starts hidden; doLogin shows it, and the service result or onStop hides it.
        mProgressBarContainer.setVisibility(View.GONE);

        // ログインボタン押下
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mIsWifiStateEnabled is the last value passed to showWifiStatus, so the event
                // code logged (655 or 654) follows what the icon and button label currently show.
                if(mIsWifiStateEnabled){
                    AppLogger.getInstance(getActivity()).
                            log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 655, 1,
                                    getBaseActivity().getDataType() ,getBaseActivity().getScreenID() ,null, null);
                }else{
                    AppLogger.getInstance(getActivity()).
                            log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 654, 1,
                                    getBaseActivity().getDataType() ,getBaseActivity().getScreenID() ,null, null);
                }

                // WiFi接続する
                // WiFiボタン押下時にSB IDをチェック
                if(WifiAccountUtil.getInstance(getActivity()).hasValidSBAccountInfo()){
                    // Only a valid stored account reaches the service-based login. The result
                    // arrives later through WifiLoginServiceReceiver, not here.
                    doLogin();
                }else{
                    // With an invalid account, the code logs event 661, clears the stored account
                    // and switches to the account-expired screen instead of attempting a login.
                    AppLogger.getInstance(getActivity()).
                            log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 661, 3,
                                    getBaseActivity().getDataType() ,getBaseActivity().getScreenID() ,null, null);
                    // SB IDが不正な場合
                    WifiAccountUtil.getInstance(getActivity()).clearSBAccountInfo();
                    getPortalActivity().showAccountExpiredFragment();
                }
            }
        });

        // ログオフボタン
        Button logoffButton = (Button) view.findViewById(R.id.logoff_button);
        logoffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logoff result is shown through the LOGOFF branch of showMessage, without a
                // dialog.
                doLogoff();
            }
        });

        // ログイン状態チェックボタン
        Button stateCheckButton = (Button) view.findViewById(R.id.state_check_button);
        stateCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual trigger for the same check that WifiStateReceiver runs on network
                // changes; it is ignored while a check is already in progress.
                doLoginStateCheck();
            }
        });

        // 再案内ボタン
        Button infoButon = (Button) view.findViewById(R.id.info_button);
        infoButon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs event 656 before moving to the re-guidance screen.
                AppLogger.getInstance(getActivity()).
                        log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 656, 1,
                                getBaseActivity().getDataType() ,getBaseActivity().getScreenID() ,null, null);
                // 再案内画面へ遷移する
                getPortalActivity().showReGuidanceFragment();
            }
        });

        return view;
    }

    /**
     * The wifi_hide_debug_view integer picks the mode: 1 hides the debug panel, and any other
     * value shows it. Only 0 also fills in the stored user name and password. For example, a value
     * of 2 shows an empty panel.
     */
    private void setupDebugView(View view) {
        View debugView = view.findViewById(R.id.debug_view);
        int debugMode = getActivity().getResources().getInteger(R.integer.wifi_hide_debug_view);
        debugView.setVisibility((debugMode == 1) ? View.GONE : View.VISIBLE);
        if (debugMode == 0){
            TextView tvUserName = (TextView)view.findViewById(R.id.usename_textview);
            TextView tvPassword = (TextView)view.findViewById(R.id.password_textview);
            WifiAccountUtil.WifiAccountInfo wifiAaccountInfo = WifiAccountUtil.getInstance(getActivity()).getSBAccountInfo();
            tvUserName.setText(wifiAaccountInfo.userName);
            tvPassword.setText(wifiAaccountInfo.password);
        }
    }

    /**
     * The service-result filter uses an action built from the package name, e.g.
     * "<package>.WIFI_SERVICE", so it must match the action WifiLoginService broadcasts.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Receiver生成
        mLoginServiceReceiver = new WifiLoginServiceReceiver();
        IntentFilter mintFilter = new IntentFilter();
        mintFilter.addAction(getActivity().getPackageName() + ".WIFI_SERVICE");
        // From Android 13 (TIRAMISU) on, the receiver is registered as not exported, so only this
        // app's own broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mLoginServiceReceiver, mintFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mLoginServiceReceiver, mintFilter);
        }

        // NETWORK_STATE_CHANGED_ACTION is a sticky broadcast, so registering here delivers the
        // current state at once. That normally starts a state check each time the screen starts.
        mWifiStateReceiver = new WifiStateReceiver();
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(mWifiStateReceiver, wifiFilter);
    }

    /**
     * Unregisters both receivers first, so no result arrives after the views stop being updated.
     * It then stops any running login service and hides the overlay, so a later start never shows
     * a stale spinner.
     */
    @Override
    public void onStop() {
        // 一応Receiver解除
        getActivity().unregisterReceiver(mLoginServiceReceiver);
        mLoginServiceReceiver = null;
        getActivity().unregisterReceiver(mWifiStateReceiver);
        mWifiStateReceiver = null;

        // サービスが動いていたら停止
        Intent serviceIntent = new Intent(getActivity(), WifiLoginService.class);
        getActivity().stopService(serviceIntent);

        // プログレスダイアログ消す
        setProgressDialogVisible(false);
        super.onStop();
    }

    /**
     * Decides locally whether a WISPr check is worth running. It requires an associated Wi-Fi
     * network (network id not -1, Wi-Fi enabled, SSID not null and not "0x") whose SSID is in the
     * supported list, and no other active non-Wi-Fi connection. Failing any of these marks the
     * status as disabled and ends the check without network traffic.
     */
    protected void doLoginStateCheck() {
        if(!mIsLoginChecking){

            // Set before any work, so a network-change broadcast arriving mid-check does not start
            // a second one.
            mIsLoginChecking = true;

            mSSIDTextView.setText("");

            // The list of supported SSIDs comes from WifiInfoUtil; the SSID is compared without
            // surrounding quotes.
            List<String> ssids = WifiInfoUtil.getSupportedSSIDs(getActivity());


            WifiInfo w_info = getWifiManager().getConnectionInfo();
            mSSIDTextView.setText(WifiSSIDUtil.getNotQuotedSSID(w_info));
            // Wi-Fi接続状態チェック
            if(w_info != null
                    && WifiSSIDUtil.getNotQuotedSSID(w_info) != null
                    && getWifiManager().isWifiEnabled()
                    && w_info.getNetworkId() != -1
                    && !"0x".equals(WifiSSIDUtil.getNotQuotedSSID(w_info))){

                // SSIDチェック
                if (!ssids.contains(WifiSSIDUtil.getNotQuotedSSID(w_info))) {
                    // Wi-Fi接続対象外
                    appendDebugLog("Wi-Fi接続対象外");
                    showWifiStatus(false);
                    mIsLoginChecking = false;
                }else{
                    // Wi-Fi接続状態チェック
                    ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = conMgr.getActiveNetworkInfo();
                    // If another transport such as mobile data is the active connection, the state
                    // is shown as not connected to the hotspot and the portal is not probed.
                    if (info != null && info.isConnected() && info.getType() != ConnectivityManager.TYPE_WIFI) {
                        appendDebugLog("Wi-Fi以外のインターネット接続");
                        showWifiStatus(false);
                        mIsLoginChecking = false;
                    } else {
                        // The first attempt passes retryCount 0, so it runs without a delay.
                        doWISPrStateCheckImpl(0);
                    }
                }

            }else{
                // The "no SSID" text replaces the SSID shown just above, so showMessage never
                // treats it as a supported network.
                mSSIDTextView.setText(getString(R.string.wifi_str_msg_no_ssid));
                appendDebugLog("Wi-Fi接続なし");
                showWifiStatus(false);
                mIsLoginChecking = false;
            }

        }
    }
    /**
     * Runs one WISPr check on a worker thread and retries itself with exponential backoff when the
     * result is PRIV_RESCODE_OTHER_ERROR. The delay before attempt n (n ≥ 1) is base × 2^(n−1).
     * For example, with a base of 1000 the delays are 1000, 2000 and 4000 ms.
     */
    void doWISPrStateCheckImpl(int retryCount){
        // Read while attached; the worker may still run after the fragment has left.
        final Context context = getActivity();
        final Resources resources = getResources();
        // WISPr状態チェック処理
        new AsyncTask<Void, Void, WifiAuthResult>(){

            @Override
            protected WifiAuthResult doInBackground(Void... params) {
                // The initial attempt (0) is not delayed. An interrupted sleep simply proceeds to
                // the check early.
                if(retryCount > 0){
                    try{
                        Thread.sleep(
                                (long)(resources.getInteger(R.integer.wifi_wispr_retry_delay_base)
                                        * Math.pow(2, retryCount - 1)));
                    }catch(InterruptedException e){

                    }
                }
                // The network call uses the connection and socket timeouts from resources, read
                // through the captured Resources object so it does not depend on the fragment
                // still being attached.
                return WISPrAuthUtil.doLogin(context,
                                             true,
                                             resources.getInteger(R.integer.wifi_connection_timeout),
                                             resources.getInteger(R.integer.wifi_socket_timeout));
            }

            @Override
            protected void onPostExecute(WifiAuthResult wifiAuthResult) {
                // If the fragment is detached, the flag is still cleared so a later check can run,
                // but no UI is touched and no retry is scheduled.
                if(!isAdded()){
                    mIsLoginChecking = false;
                    return;
                }
                LogEx.d(wifiAuthResult.toString());
                // 処理結果を画面表示する（その他のエラーは指数バックオフで再試行）
                if(   wifiAuthResult.getResponseCode() == WifiAuthResult.PRIV_RESCODE_OTHER_ERROR
                        && retryCount < getResources().getInteger(R.integer.wifi_wispr_retry_count)){
                    // A retry keeps mIsLoginChecking set, so the whole retry chain counts as one
                    // check. For example, with wifi_wispr_retry_count 3, attempts 0 to 3 run (four
                    // in all) before the error is shown.
                    doWISPrStateCheckImpl(retryCount + 1);
                }else{
                    mIsLoginChecking = false;
                    showMessage(wifiAuthResult);
                }

            }
        }.execute();
    }
    /**
     * Runs the WISPr logoff on a worker thread with the same timeout resources. Its result is
     * shown in the LOGOFF branch of showMessage.
     */
    void doLogoff(){
        // ログオフ処理
        new AsyncTask<Void, Void, WifiAuthResult>(){

            @Override
            protected WifiAuthResult doInBackground(Void... params) {
                return WISPrAuthUtil.doLogoff(getActivity(),
                                              getResources().getInteger(R.integer.wifi_connection_timeout),
                                              getResources().getInteger(R.integer.wifi_socket_timeout));
            }

            @Override
            protected void onPostExecute(WifiAuthResult wifiAuthResult) {
                LogEx.d(wifiAuthResult.toString());
                // 処理結果を画面表示する
                showMessage(wifiAuthResult);
            }
        }.execute();
    }
    /**
     * The isAdded guard avoids starting the service or touching views when the fragment has no
     * activity. The overlay stays up until WifiLoginServiceReceiver or onStop hides it.
     */
    void doLogin(){
        if(isAdded()){
            setProgressDialogVisible(true);
            // ログイン処理開始
            Intent i = new Intent(getActivity(), WifiLoginService.class);
            getActivity().startService(i);

        }
    }
    void setProgressDialogVisible(boolean visible){
        if(visible){
            mProgressBarContainer.setVisibility(View.VISIBLE);
        }else{
            mProgressBarContainer.setVisibility(View.GONE);
        }
    }
    boolean isProgressDialogVisible(){
        return mProgressBarContainer.getVisibility() == View.VISIBLE ? true : false;
    }
    /**
     * The flag is updated at once, but the icon and button label change only when the posted
     * Runnable runs. When several calls happen in one pass, the last posted one decides the final
     * look.
     */
    void showWifiStatus(boolean isEnabled){
        mIsWifiStateEnabled = isEnabled;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(isEnabled){
                    mWifiIconView.setImageResource(R.drawable.wifi_enabled);
                    mLoginButton.setText(R.string.wifi_str_btn_wifi_reconnect);
                }else{
                    mWifiIconView.setImageResource(R.drawable.wifi_disabled);
                    mLoginButton.setText(R.string.wifi_str_btn_wifi_connect);
                }
            }
        });

    }
    void showMessage(WifiAuthResult wifiAuthResult){
        showMessage(wifiAuthResult, false);
    }
    /**
     * Maps an AUTH or LOGOFF result to a log line and a status. For AUTH results it first posts a
     * disabled status, and then posts an enabled status only for a successful login, or for an
     * already-online result on a supported SSID. Dialogs and event logging happen only when
     * showsErrorDialog is true, which is the case only for service login results.
     */
    void showMessage(WifiAuthResult wifiAuthResult, boolean showsErrorDialog){
        String msg = null;

        // The icon is set to disabled synchronously here. A posted showWifiStatus(true) from below
        // can still turn it back to enabled.
        mWifiIconView.setImageResource(R.drawable.wifi_disabled);
        if(wifiAuthResult.getMessageType() == WifiAuthResult.WISPR_MSGTYPE_AUTH){
            showWifiStatus(false);
            switch(wifiAuthResult.getResponseCode()){
                case WifiAuthResult.WISPR_RESCODE_LOGIN_SUCCEEDED:
                    msg = "AUTH: ログイン成功";
                    showWifiStatus(true);
                    break;
                case WifiAuthResult.WISPR_RESCODE_LOGIN_FAILED:
                    msg = "AUTH: ログイン失敗";
                    break;
                case WifiAuthResult.PRIV_RESCODE_NO_WISPR_PARAM:
                    msg = "AUTH: インターネット接続済み";
                    // Compares the SSID currently shown in mSSIDTextView against the supported
                    // list, so an already-online result on some other network leaves the status
                    // disabled.
                    if(WifiInfoUtil.getSupportedSSIDs(getActivity())
                            .contains(mSSIDTextView.getText())){
                        showWifiStatus(true);
                    }
                    break;
                case WifiAuthResult.PRIV_RESCODE_WISPR_LOGIN_REQUIRED:
                    msg = "AUTH: ログイン必要";
                    break;
                case WifiAuthResult.WISPR_RESCODE_GATEWAY_ERROR:
                    msg = "AUTH: ゲートウェイエラー";
                    break;
                case WifiAuthResult.PRIV_RESCODE_PROCESS_TIMEOUT:
                    msg = "AUTH: タイムアウト";
                    break;
                case WifiAuthResult.PRIV_RESCODE_OTHER_ERROR:
                    msg = "AUTH: その他のエラー";
                    break;
                default:
                    break;
            }
            // The dialog choice is checked in order: already online, then any of the three timeout
            // codes, then any other non-success code. A successful login shows no dialog. Each
            // message is formatted with the response code using Locale.US.
            if(showsErrorDialog){
                if(wifiAuthResult.getResponseCode() == WifiAuthResult.PRIV_RESCODE_NO_WISPR_PARAM){
                    // Wi-Fi接続済み
                    showErrorDialog(getString(R.string.wifi_str_alert_title_already_wifi_connected),
                            String.format(Locale.US, getString(R.string.wifi_str_alert_msg_already_wifi_connected), wifiAuthResult.getResponseCode()));
                }else if(wifiAuthResult.getResponseCode() == WifiAuthResult.WIFI_API_RESCODE_COM_TIMEOUT ||
                        wifiAuthResult.getResponseCode() == WifiAuthResult.PRIV_RESCODE_COM_TIMEOUT ||
                        wifiAuthResult.getResponseCode() == WifiAuthResult.PRIV_RESCODE_PROCESS_TIMEOUT){
                    // タイムアウト
                    showErrorDialog(getString(R.string.wifi_str_alert_title_timeout),
                            String.format(Locale.US, getString(R.string.wifi_str_alert_msg_timeout), wifiAuthResult.getResponseCode()));
                }else if(wifiAuthResult.getResponseCode() != WifiAuthResult.WISPR_RESCODE_LOGIN_SUCCEEDED){
                    // その他エラー
                    showErrorDialog(getString(R.string.wifi_str_alert_title_wifi_connection_failed),
                            String.format(Locale.US, getString(R.string.wifi_str_alert_msg_wifi_connection_failed), wifiAuthResult.getResponseCode()));
                }
                // Success and already-online both log event 660; every other code logs 661.
                if(wifiAuthResult.getResponseCode() == WifiAuthResult.WISPR_RESCODE_LOGIN_SUCCEEDED ||
                        wifiAuthResult.getResponseCode() == WifiAuthResult.PRIV_RESCODE_NO_WISPR_PARAM){
                    AppLogger.getInstance(getActivity()).
                            log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 660, 3,
                                    getBaseActivity().getDataType() ,getBaseActivity().getScreenID() ,null, null);
                }else{
                    AppLogger.getInstance(getActivity()).
                            log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 661, 3,
                                    getBaseActivity().getDataType() ,getBaseActivity().getScreenID() ,null, null);
                }
            }
        }else if(wifiAuthResult.getMessageType() == WifiAuthResult.WISPR_MSGTYPE_LOGOFF){
            // Only a successful logoff changes the status. Other LOGOFF codes just add a log line,
            // and unknown codes add nothing.
            switch(wifiAuthResult.getResponseCode()){
                case WifiAuthResult.WISPR_RESCODE_LOGOFF_SUCCEEDED:
                    msg = "LOGOFF: ログオフ成功";
                    showWifiStatus(false);
                    break;
                case WifiAuthResult.PRIV_RESCODE_NO_LOGOFF_URL:
                    msg = "LOGOFF: ログオフURLなし";
                    break;
                case WifiAuthResult.WISPR_RESCODE_GATEWAY_ERROR:
                    msg = "LOGOFF: ゲートウェイエラー";
                    break;
                case WifiAuthResult.PRIV_RESCODE_OTHER_ERROR:
                    msg = "LOGOFF: その他のエラー";
                    break;
                default:
                    break;
            }
        }

        // New lines are prepended, so the newest message stays at the top of the log view.
        // Unmatched codes leave the log unchanged.
        if(msg != null){
            mLogTextView.setText(msg + "\n" + mLogTextView.getText());
        }
    }

    /**
     * Goes through mHandler, so the text is prepended after the current call finishes rather than
     * immediately.
     */
    void appendDebugLog(final String msg){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLogTextView.setText(msg + "\n" + mLogTextView.getText());
            }
        });
    }

    protected WifiManager getWifiManager() {
        return (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
    }
    // サービスからの完了イベント受信
    class WifiLoginServiceReceiver extends BroadcastReceiver{

        /**
         * Accepts only a WifiAuthResult under "extraWISPrAuthResult"; a missing or different extra
         * is ignored, and the overlay stays visible. A valid result is shown with dialogs enabled,
         * and then the progress overlay is removed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null){
                Object extra = intent.getSerializableExtra("extraWISPrAuthResult");
                if(!(extra instanceof WifiAuthResult)){
                    return;
                }
                WifiAuthResult wifiAuthResult = (WifiAuthResult) extra;
                LogEx.d(wifiAuthResult.toString());
                // 処理結果を画面表示する
                showMessage(wifiAuthResult, true);
                setProgressDialogVisible(false);
            }
        }
    }
    class WifiStateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only CONNECTED and DISCONNECTED states start a check; intermediate states such as
            // CONNECTING are logged and ignored. Checks requested while one is running are dropped
            // by doLoginStateCheck.
            if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    NetworkInfo info = extras.getParcelable(WifiManager.EXTRA_NETWORK_INFO);
                    if (info != null) {
                        LogEx.d("NetworkState: " + info.getState());
                        // WifiStateの変化チェック
                        if (info.getState().equals(NetworkInfo.State.CONNECTED) ||
                                info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                            doLoginStateCheck();
                        }
                    }
                }
            }
        }
    }
}
