/*
 * Removes one pair of enclosing double quotes from a Wi-Fi SSID. The WifiInfo and ScanResult
 * overloads read the raw SSID, return null when the source or its SSID is null, and otherwise
 * delegate to the String overload, which does the regex check and unwrap.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * wi-fiのSSID関連処理を行う
 */
public class WifiSSIDUtil {

    /**
     * [WifiInfo]からダブルクォートを取り除いたSSIDを取得する。
     * SSIDの取得に失敗した場合はnullを返す。
     * @param wifiInfo Wifiデバイスから取得した[WifiInfo]のインスタンス
     * @return ダブルクォートを取り除いたSSID
     */
    public static String getNotQuotedSSID(WifiInfo wifiInfo) {
        String ssid = null;
        if (wifiInfo != null) {
            String infoSsid = wifiInfo.getSSID();
            if (infoSsid != null) {
                // Only reached with a non-null SSID, so a null result here means the WifiInfo
                // itself or its SSID was null.
                ssid = getNotQuotedSSID(infoSsid);
            }
        }

        return ssid;
    }

    /**
     * [ScanResult]からダブルクォートを取り除いたSSIDを取得する。
     * SSIDの取得に失敗した場合はnullを返す。
     * @param scanResult Wifiデバイスから取得した[ScanResult]のインスタンス
     * @return ダブルクォートを取り除いたSSID
     */
    public static String getNotQuotedSSID(ScanResult scanResult) {
        String ssid = null;
        if (scanResult != null) {
            if (scanResult.SSID != null) {
                ssid = getNotQuotedSSID(scanResult.SSID);
            }
        }

        return ssid;
    }

    /**
     * SSIDからダブルクォートを取り除く
     * @param ssid ダブルクォートが付いたSSID
     * @return ダブルクォートが取り除かれたSSID
     */
    public static String getNotQuotedSSID(String ssid) {
        if (ssid != null) {
            //正規表現 ^"(.+)"$ でssidがダブルクォートで囲まれているか確認する。
            Pattern pattern = Pattern.compile("^\"(.+)\"$");
            Matcher matcher = pattern.matcher(ssid);
            // Anchors plus a greedy group strip only the outermost quotes: "\"Cafe\"" gives Cafe,
            // "\"a\"b\"" gives a"b, and an unquoted Cafe is returned unchanged. A bare pair of
            // quotes also stays unchanged, because .+ needs at least one character.
            if (matcher.find()) {
                ssid = matcher.group(1);
            }
        }
        return ssid;
    }

}
