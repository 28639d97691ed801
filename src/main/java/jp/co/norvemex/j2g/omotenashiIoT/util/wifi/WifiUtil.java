/*
 * Wraps the system WifiManager, taken from the Context given to the constructor, to add, remove,
 * enable, disable and look up saved network configurations by SSID. Matching compares each stored
 * SSID with the target wrapped in double quotes, the same form addWifiConfig writes. The
 * addWifiConfig overloads chain down to the five-argument version. That version deletes or checks
 * for existing entries, builds the configuration for the chosen security mode, adds it and saves.
 * The enable, disable and status methods all go through findConfiguration, which returns only the
 * first match.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.Iterator;
import java.util.List;

/**
 * Wi-Fiを操作するためのユーティリティクラス。
 */
public class WifiUtil {

    /** セキュリティモード：なし */
    public static final int WIFI_SECURITY_MODE_NONE = 1;
    /** セキュリティモード：WEP */
    public static final int WIFI_SECURITY_MODE_WEP = 2;
    /** セキュリティモード：WPA */
    public static final int WIFI_SECURITY_MODE_WPA = 3;

    Context mContext;
    /** 端末のWifiManager */
    WifiManager myWifiManager;

    public WifiUtil(Context context) {
        mContext = context;
        // The manager is fetched once here and used by every other method, so all operations act
        // on the Context given at construction.
        myWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * 既存設定を上書きする設定でWifiネットワーク設定を追加する。優先度は1
     * @param ssid SSIDを指定。複数のWifi設定で基となるSSIDが同一のものは指定できない
     * @param password Wifiのパスワード
     * @param wifiSecurityMode Wifiの暗号化タイプ
     */
    public void addWifiConfig(String ssid, String password, int wifiSecurityMode) {
        // Defaults to overwriting and, through the next overload, to priority 1.
        addWifiConfig(ssid, password, wifiSecurityMode, true);
    }

    /**
     * Wifiネットワーク設定を追加する
     * @param ssid SSIDを指定。複数のWifi設定で基となるSSIDが同一のものは指定できない
     * @param password Wifiのパスワード
     * @param wifiSecurityMode Wifiのセキュリティーモード
     * @param isOverwrite 既存設定を上書きするかどうか
     */
    public void addWifiConfig(String ssid, String password, int wifiSecurityMode, boolean isOverwrite) {
        addWifiConfig(ssid, password, wifiSecurityMode,  isOverwrite, 1);
    }

    /**
     * Wi-fi設定を行う。SSIDの同一ネットワークへの設定は複数できない
     * @param ssid SSIDを指定。複数のWifi設定で基となるSSIDが同一のものは指定できない
     * @param password Wifiのパスワード
     * @param wifiSecurityMode Wifiのセキュリティーモード
     * @param isOverwrite 既存設定を上書きするかどうか
     * @param priority Wifi接続優先度
     */
    public void addWifiConfig(String ssid, String password, int wifiSecurityMode, boolean isOverwrite, int priority) {

        // With overwrite, every stored entry for this SSID is removed and saved first, so the new
        // one is the only match afterwards.
        if (isOverwrite) {
            //同じSSIDの設定を削除
            deleteWifiConfigs(ssid);

        } else {
            //同じSSIDのものがあれば追加処理をせず終了
            if (findConfiguration(ssid) != null) {
                // Without overwrite, an existing entry is left as it is and nothing is added or
                // saved.
                return;
            }
        }

        //設定作成
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // Stored quoted, as Android expects for a text SSID; MyAP becomes "MyAP", which is the
        // exact form that findConfiguration and deleteWifiConfigs compare against.
        wifiConfig.SSID = "\"" + ssid + "\"";
        wifiConfig.hiddenSSID = true;
        wifiConfig.status = WifiConfiguration.Status.ENABLED;
        wifiConfig.priority = priority;	// 優先度

        //セキュリティーモードによって細かい設定が必要
        wifiConfig.hiddenSSID = true;
        // An unrecognised mode falls to default, so the network is added with no key-management
        // bits set.
        switch (wifiSecurityMode) {
            case WIFI_SECURITY_MODE_NONE:
                // コンフィギュレーションにKMgmtNoneを設定
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;

            case WIFI_SECURITY_MODE_WEP:
                // WEPの場合は対応するWEPキーも設定する
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

                // A null password throws NullPointerException here and in the WPA branch.
                int length = password.length();
                // WEP-40, WEP-104,HEX形式の場合はダブルクォートなしで設定します
                if ((length == 10 || length == 26 || length == 58) && password.matches("[0-9A-Fa-f]*")) {
                    wifiConfig.wepKeys[0] = password;
                } else {
                    wifiConfig.wepKeys[0] = '"' + password + '"';
                }
                // Points transmission at slot 0, the only key slot written above.
                wifiConfig.wepTxKeyIndex = 0;
                break;

            case WIFI_SECURITY_MODE_WPA:
                // WPAの場合は対応するWEPキーは必要ない。WPAキーの設定、その他必要な設定を設定
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                // WPAの場合は暗号化キーの形式を考慮して設定
                if (password.matches("[0-9A-Fa-f]{64}")) {
                    wifiConfig.preSharedKey = password;
                } else {
                    wifiConfig.preSharedKey = '"' + password + '"';
                }
                break;

            default:
                break;
        }

        // wifiネットワーク設定追加
        myWifiManager.addNetwork(wifiConfig);

        // 設定保存
        myWifiManager.saveConfiguration();
    }

    /**
     * SSIDが同じ設定を削除する
     * @param targetSsid 削除対象のSSID
     */
    public void deleteWifiConfigs(String targetSsid) {
        //同じSSIDをもったWifi設定を全て削除
        List<WifiConfiguration> confList = myWifiManager.getConfiguredNetworks();
        // If no list is returned, nothing is removed and no save is made.
        if (confList == null) {
            return;
        }
        // Unlike findConfiguration, this loop removes every entry with the SSID, not just the
        // first.
        for (WifiConfiguration curConf: confList) {
            // A stored config with a null SSID never matches.
            if (("\""+ targetSsid + "\"").equals(curConf.SSID)) {
                myWifiManager.removeNetwork(curConf.networkId);
            }
        }

        // 設定保存
        myWifiManager.saveConfiguration();
    }

    /**
     * Defaults the disable-others flag to true.
     */
    public void enableNetworkForSSID(String targetSsid) {
        enableNetworkForSSID(targetSsid, true);
    }

    public void enableNetworkForSSID(String targetSsid, boolean disableOthers) {
        WifiConfiguration conf = findConfiguration(targetSsid);
        if (conf != null) {
            // If no saved entry matches, the call does nothing and reports nothing.
            myWifiManager.enableNetwork(conf.networkId, disableOthers);
        }
    }

    /**
     * 対象SSIDのネットワークへの接続を無効化
     * @param ssid 対象のSSID
     */
    public void disableNetworkForSSID(String ssid){
        // An SSID with no saved entry is ignored silently.
        WifiConfiguration conf = findConfiguration(ssid);
        if (conf != null) {
            myWifiManager.disableNetwork(conf.networkId);
        }
    }

    /**
     * 対象SSID設定状態が有効ならtrue(常にコネクションがある＝有効とは言い切れないことに注意)
     * @param ssid 対象のSSID
     * @return 対象SSID設定状態が有効ならtrue
     */
    public boolean isNetworkEnabledForSSID(String ssid) {
        // A missing configuration counts as not enabled, so this returns false.
        WifiConfiguration conf = findConfiguration(ssid);
        //statusがENABLEDまたはCURRENTなら有効
        return conf != null && (conf.status == WifiConfiguration.Status.ENABLED || conf.status == WifiConfiguration.Status.CURRENT);
    }

    /**
     * Wifi-ONかどうか
     * @return Wifi-ONならtrue
     */
    public boolean isWifiEnabled(){
        return myWifiManager.isWifiEnabled();
    }
    /**
     * Wifi-ON/OFFを切り替える
     */
    public void setWifiEnabled(boolean b) {
            myWifiManager.setWifiEnabled(b);
    }

    /**
     * WifiConfigurationの検索
     * @param targetSsid 検索対象のSSID
     * @return targetSSIDと一致するWifiConfiguration　一致しない場合はnull
     */
    private WifiConfiguration findConfiguration(String targetSsid) {
        // Returns null when the manager gives no list, which callers treat the same as no match.
        List<WifiConfiguration> confList = myWifiManager.getConfiguredNetworks();
        if (confList == null) {
            return null;
        }
        Iterator<WifiConfiguration> it = confList.iterator();
        //同じSSIDの設定を検索
        while(it.hasNext()) {
            WifiConfiguration curConf = it.next();
            // The first entry in list order wins, so when duplicates exist, enable and disable
            // affect only that one.
            if(("\""+ targetSsid + "\"").equals(curConf.SSID)) {
                return curConf;
            }
        }
        return null;
    }

}
