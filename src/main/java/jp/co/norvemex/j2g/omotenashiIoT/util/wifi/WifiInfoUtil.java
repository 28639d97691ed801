/*
 * Reads the bundled asset wifi_conf/WifiList.json, a JSON array of objects, and returns each
 * object's "SSID" value in file order. Any failure is printed and swallowed, and the SSIDs
 * collected so far are returned. Callers therefore get an empty or partial list rather than an
 * exception.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.wifi;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WifiInfoUtil {
	/**
	 * 本アプリがサポートするネットワークのSSID一覧を返す
	 * @param context
	 * @return
	 */
	public static List<String> getSupportedSSIDs(Context context) {
		ArrayList<String> returnValue = new ArrayList<String>();
		
		InputStream input = null;
		ByteArrayOutputStream output = null;
		
		try {
			input = context.getAssets().open("wifi_conf/WifiList.json");
			output = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			
			int length;
			// Reads the whole asset into memory; read returns -1 at end of stream, which stops the
			// loop.
			while((length = input.read(buff)) > 0) {
				output.write(buff, 0, length);
			}
			
			String jsonString = new String(output.toByteArray(), "utf-8");
			
			JSONArray jsonArray = new JSONArray(jsonString);
			// An entry without "SSID" throws at that index. Earlier SSIDs stay in the list and
			// later ones are skipped.
			for(int i=0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String SSID = jsonObject.getString("SSID");
				returnValue.add(SSID);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
				}
			}
		}
		
		return returnValue;
	}
}
