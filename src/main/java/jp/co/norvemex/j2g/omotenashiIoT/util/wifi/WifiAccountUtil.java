/*
 * Keeps per-vendor Wi-Fi credentials in one process-wide JSONObject keyed by vendor name. That
 * object is mirrored into the default SharedPreferences as one AES-encrypted, Base64 string. The
 * singleton decrypts and loads on its first getInstance, then writes back at once. Every set or
 * clear changes the in-memory object, then re-encrypts and commits the whole object. Reads rebuild
 * a WifiAccountInfo from the stored entry; missing fields come back as null or 0. Validity
 * compares the expiration in milliseconds with the current time.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiAccountUtil {
	
	// Wifiベンダの一覧
	public static final String WIFI_VENDOR_SOFTBANK = "SoftBank";	// ソフトバンク

	// SharedPreferencesの中ではベンダ名をキーとしてアカウント情報を保持する
	// {
	//   "ベンダ名1": WifiAccountInfo,
	//   "ベンダ名2": WifiAccountInfo
	// }
	private static final String KEY_JSON_WISPR_VENDOR = "WifiVendor";					// String ベンダ名
	/**
	 * These key names are shared by the server response, which WifiAccountInfo(JSONObject) parses,
	 * and by the stored format, so renaming one changes both.
	 */
	private static final String KEY_JSON_WISPR_USERNAME = "WifiID";						// String ユーザID
	private static final String KEY_JSON_WISPR_PASSWORD = "WifiPassword";				// String パスワード
	private static final String KEY_JSON_WISPR_EXPIRATION = "Expiration";				// Long 有効期限
	private static final String KEY_JSON_WISPR_LOGOFF_URL = "LogoffURL";				// String ログオフURL
	private static final String KEY_JSON_WISPR_BSSID_FOR_LOGOFF_URL = "BSSID";			// String 接続中のAPのBSSID
	
	/**
	 * The single preference entry that holds the whole encrypted object.
	 */
	private static final String KEY_WIFI_ACCOUNT_INFO = "keyWifiAccountInfo";
	
	/**
	 * Both AES methods derive their key from this value. Its UTF-8 form must fit in 16 bytes.
	 * Changing it makes existing stored data undecryptable, which loadPrefIfNeeded turns into an
	 * empty store.
	 */
	private static final String ENCRYPT_KEY = "ENCRYPT_KEY_HERE";
	
	/**
	 * Created lazily. The Context from the first getInstance call is kept for the life of the
	 * process.
	 */
	private static WifiAccountUtil _wifiAccountUtil = null;
	
	private Context mContext;
	/**
	 * Never null after construction, because loadPrefIfNeeded assigns it on every branch.
	 */
	private JSONObject mWifiAccountInfo;
	
	/**
	 * Wifiのアカウント情報
	 */
	public static class WifiAccountInfo {
		public String userName;
		public String password;
		public String vendor;
		public long expiration;
		public String logoffURL;
		public String BSSID;
		
		public WifiAccountInfo() {}
		/**
		 * Only four fields come from the server; logoffURL and BSSID stay null. Expiration is read
		 * as text and parsed, so "1500" becomes 1500L. Non-numeric text throws
		 * NumberFormatException.
		 */
		public WifiAccountInfo(JSONObject jsonObj) throws JSONException {
			userName = jsonObj.getString(KEY_JSON_WISPR_USERNAME);
			password = jsonObj.getString(KEY_JSON_WISPR_PASSWORD);
			expiration = Long.parseLong(jsonObj.getString(KEY_JSON_WISPR_EXPIRATION));
			vendor = jsonObj.getString(KEY_JSON_WISPR_VENDOR);
		}
	}

	/**
	 * 初回のインスタンス取得にはContextが必要なので注意
	 */
	public static WifiAccountUtil getInstance(Context context) {
		// Later calls ignore their context argument and return the existing instance.
		if (_wifiAccountUtil == null) {
			_wifiAccountUtil = new WifiAccountUtil(context);
		}
		return _wifiAccountUtil;
	}
	
	private WifiAccountUtil(Context context) {
		mContext = context;
		// Saving right after loading re-encrypts the data. Stored data that cannot be decrypted or
		// parsed is therefore replaced by an encrypted empty object.
		loadPrefIfNeeded();
		savePref();
	}
	
	/**
	 * 指定されたベンダのWifiユーザ名、パスワード、有効期限を取得
	 * @param vendor 取得したいベンダ名
	 * @return
	 */
	public WifiAccountInfo getAccountInfo(String vendor) {
		WifiAccountInfo returnInfo = null;
		// An unknown vendor returns null. A stored entry with missing fields still returns an
		// object, with null strings or an expiration of 0.
		if (mWifiAccountInfo.has(vendor)) {
			try {
				JSONObject jsonObject = mWifiAccountInfo.getJSONObject(vendor);
				
				returnInfo = new WifiAccountInfo();
				returnInfo.userName = getJSONString(jsonObject, KEY_JSON_WISPR_USERNAME);
				returnInfo.password = getJSONString(jsonObject, KEY_JSON_WISPR_PASSWORD);
				// Taken from the argument rather than from the stored WifiVendor field.
				returnInfo.vendor = vendor;
				returnInfo.expiration = getJSONLong(jsonObject, KEY_JSON_WISPR_EXPIRATION);
				returnInfo.logoffURL = getJSONString(jsonObject, KEY_JSON_WISPR_LOGOFF_URL);
				returnInfo.BSSID = getJSONString(jsonObject, KEY_JSON_WISPR_BSSID_FOR_LOGOFF_URL);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return returnInfo;
	}
	
	/**
	 * ソフトバンクのWifiユーザ名、パスワード、有効期限を取得
	 * @return
	 */
	public WifiAccountInfo getSBAccountInfo() {
		return getAccountInfo(WIFI_VENDOR_SOFTBANK);
	}
	
	/**
	 * 指定ベンダの有効期限内のアカウント情報を持っているか
	 * @param vendor
	 * @return
	 */
	public boolean hasValidAccountInfo(String vendor) {
		WifiAccountInfo wifiAccountInfo = getAccountInfo(vendor);
		// Expiration is in milliseconds since the epoch, and an exact match still counts as valid.
		// A missing expiration reads as 0 and is therefore never valid.
		return wifiAccountInfo != null && wifiAccountInfo.expiration >= new Date().getTime();
	}

	/**
	 * ソフトバンクの有効期限内のアカウント情報を持っているか
	 * @return
	 */
	public boolean hasValidSBAccountInfo() {
		return hasValidAccountInfo(WIFI_VENDOR_SOFTBANK);
	}
	
	/**
	 * アカウント情報を更新
	 * @param accountInfo WifiAccountInfo
	 */
    public void setAccountInfo(WifiAccountInfo accountInfo) {
    	try {
	        JSONObject jsonAccountInfo = new JSONObject();
	        jsonAccountInfo.put(KEY_JSON_WISPR_USERNAME, accountInfo.userName);
	        jsonAccountInfo.put(KEY_JSON_WISPR_PASSWORD, accountInfo.password);
	        jsonAccountInfo.put(KEY_JSON_WISPR_VENDOR, accountInfo.vendor);
	        // Stored as a number, which getJSONLong reads back directly.
	        jsonAccountInfo.put(KEY_JSON_WISPR_EXPIRATION, accountInfo.expiration);
	        jsonAccountInfo.put(KEY_JSON_WISPR_LOGOFF_URL, accountInfo.logoffURL);
	        jsonAccountInfo.put(KEY_JSON_WISPR_BSSID_FOR_LOGOFF_URL, accountInfo.BSSID);
	        
	        // Replaces any earlier entry for the same vendor.
	        mWifiAccountInfo.put(accountInfo.vendor, jsonAccountInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	// Saves even when building the entry failed, which rewrites the unchanged object.
    	savePref();
    }

	/**
	 * ソフトバンクのアカウント情報を更新
	 * @param accountInfo WifiAccountInfo
	 */
    public void setSBAccountInfo(WifiAccountInfo accountInfo) {
    	// Overwrites the vendor field on the caller's own object before storing it.
    	accountInfo.vendor = WIFI_VENDOR_SOFTBANK;
		setAccountInfo(accountInfo);
    }
    
    /**
     * 指定ベンダのアカウント情報を削除する
     */
    public void clearAccountInfo(String vendor) {
    	// Removing a vendor that is not present changes nothing, but the object is still saved.
    	mWifiAccountInfo.remove(vendor);
    	savePref();
    }

    /**
     * ソフトバンクのアカウント情報を削除する
     */
    public void clearSBAccountInfo() {
    	clearAccountInfo(WIFI_VENDOR_SOFTBANK);
    }

    /**
     * すべてのベンダのアカウント情報をクリアする
     */
    public void clearAllAccountInfo() {
    	mWifiAccountInfo = new JSONObject();
    	savePref();
    }

	/**
	 * SharedPreferencesからユーザ名やパスワードやvendor名などを含むJSONObjectをロード
	 * もし存在しなければJSONObjectを初期化して空の状態にする
	 */
	private void loadPrefIfNeeded() {
		if (mWifiAccountInfo == null) {
			try {
				// A missing preference, or one that fails to decrypt, makes AESDecrypt return
				// null, which leads to the empty-object branch.
				final String wifiAccountInfoString = AESDecrypt(getPref().getString(KEY_WIFI_ACCOUNT_INFO, null), ENCRYPT_KEY);;
				if (wifiAccountInfoString != null) {
					mWifiAccountInfo = new JSONObject(wifiAccountInfoString);
				} else {
					mWifiAccountInfo = new JSONObject();
				}
			} catch (JSONException e) {
				mWifiAccountInfo = new JSONObject();
			}
		}
	}
	
	/**
	 * JSONObjectをSharedPreferencesに保存
	 */
	private void savePref() {
		if (mWifiAccountInfo != null) {
			// AESEncrypt returns null on failure, and that null is what gets written.
			final String wifiAccountInfoString = AESEncrypt(mWifiAccountInfo.toString(), ENCRYPT_KEY);
			// commit writes synchronously on the calling thread before returning.
			getPref().edit().putString(KEY_WIFI_ACCOUNT_INFO, wifiAccountInfoString).commit();
		}
	}
	
	private SharedPreferences getPref() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}
	
	/**
	 * Returns null instead of throwing when the key is missing.
	 */
	private String getJSONString(JSONObject jsonObj, String key) {
		String value = null;
		try {
			value = jsonObj.getString(key);
		} catch (Exception e) {
		}
		return value;
	}
	
	/**
	 * Returns 0 instead of throwing when the key is missing.
	 */
	private long getJSONLong(JSONObject jsonObj, String key) {
		long value = 0;
		try {
			value = jsonObj.getLong(key);
		} catch (Exception e) {
		}
		return value;
	}
	
	private String AESEncrypt(String data, String key) {
		String result = null;	// 暗号化失敗時はnullを返す
		try {
			// The key's UTF-8 bytes are copied into a zero-filled 16-byte array, which gives
			// AES-128. A key longer than 16 bytes overruns the array inside the try, so null is
			// returned.
			final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			final byte[] keyByte = key.getBytes("utf-8");
			final byte[] keyBytePadding = new byte[16];
			for (int i = 0; i < keyByte.length; i++) {
				keyBytePadding[i] = keyByte[i];
			}
			final SecretKeySpec secret = new SecretKeySpec(keyBytePadding, "AES");
			cipher.init(Cipher.ENCRYPT_MODE, secret);
			// Base64.DEFAULT inserts line breaks; AESDecrypt decodes with the same flag.
			result = Base64.encodeToString(cipher.doFinal(data.getBytes("utf-8")), Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Must match AESEncrypt's key derivation, cipher mode and Base64 flag exactly, or stored data
	 * cannot be read back.
	 */
	private String AESDecrypt(String data, String key) {
		String result = null;	// 復号失敗時はnullを返す
		try {
			final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			final byte[] keyByte = key.getBytes("utf-8");
			final byte[] keyBytePadding = new byte[16];
			for (int i = 0; i < keyByte.length; i++) {
				keyBytePadding[i] = keyByte[i];
			}
			final SecretKeySpec secret = new SecretKeySpec(keyBytePadding, "AES");
			cipher.init(Cipher.DECRYPT_MODE, secret);
			final byte[] decodedText = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
			result = new String(decodedText, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
