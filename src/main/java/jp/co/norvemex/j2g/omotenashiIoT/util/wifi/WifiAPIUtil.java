/*
 * Fetches the member's Wi-Fi account credentials from the server and stores each vendor's entry in
 * WifiAccountUtil. doGetAccountInfo posts to the server base URL plus the account-info path, with
 * no extra parameters and with timeouts taken from resources. On an OK Result it walks the
 * "WifiAccountInfo" object, saves one WifiAccountInfo per key and then notifies the listener. A
 * non-OK Result becomes a WiFiAPIException, and any parsing error takes the same onFailed route.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.wifi;

import android.content.Context;

import java.util.Iterator;

import jp.co.norvemex.j2g.omotenashiIoT.R;

import org.json.JSONObject;

public class WifiAPIUtil {

	/**
	 * Must be non-null, since both callbacks are invoked without a null check.
	 */
	public interface GetAccountInfoAPICompletionListener {
		public void onSucceeded();
		public void onFailed(Exception e);
	}
	
	/**
	 * 会員のWifiパスワード情報を取得し、WifiAccountUtilにセット
	 * @param context
	 * @param listener
	 */
	public static void doGetAccountInfo(final Context context, final GetAccountInfoAPICompletionListener listener) {
    	WifiAPIAccessor accessor = new WifiAPIAccessor(context);
    	accessor.callAPI(WifiAPIAccessor.getWifiServerURL(context) + context.getString(R.string.wifi_api_get_account_info),
    			null, 
    			context.getResources().getInteger(R.integer.wifi_connection_timeout), 
    			context.getResources().getInteger(R.integer.wifi_socket_timeout),
    			new WifiAPIAccessor.APICallCompletionListener() {
					
					@Override
					public void onSucceeded(String responseBody) {
						try {
							JSONObject jsonObj = new JSONObject(responseBody);
							if (WifiAPIAccessor.isAPISucceeded(jsonObj)) {
								JSONObject wifiAccountInfos = jsonObj.getJSONObject("WifiAccountInfo");
								Iterator<String> iter = wifiAccountInfos.keys();
								while (iter.hasNext()) {
									String vendor = iter.next();
									// Each entry needs WifiID, WifiPassword, WifiVendor and a
									// numeric Expiration. A bad entry jumps to onFailed, but
									// entries saved before it stay stored.
									WifiAccountUtil.WifiAccountInfo newAccountInfo = new WifiAccountUtil.WifiAccountInfo(wifiAccountInfos.getJSONObject(vendor));
									// Stored under the entry's own WifiVendor value, not under the
									// key being iterated.
									WifiAccountUtil.getInstance(context).setAccountInfo(newAccountInfo);
								}
								
								listener.onSucceeded();
							} else {
								// Wrapping the response lets callers get a code through
								// getAPIResponseCode(Exception) and the server text through
								// getErrDescr.
								onFailed(new WifiAPIAccessor.WiFiAPIException(jsonObj));
							}
						} catch (Exception e) {
							onFailed(e);
						}
					}
					
					@Override
					public void onFailed(Exception e) {
						listener.onFailed(e);
					}
				}
    	);
	}
}
