/*
 * Serializable holder that pairs a message type with a response code, together with every code
 * constant used by the Wi-Fi flows. The codes fall into bands: WISPr results (50–255), private
 * codes (9001–9999 and 99000), and server API codes (5000–5999 and 59000).
 * WIFI_API_RESCODE_HTTP_ERROR is a base to which getAPIResponseCode(Exception) adds the HTTP
 * status. toString prints the code first, then the type.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.wifi;

import java.io.Serializable;

public class WifiAuthResult implements Serializable {
	
	private static final long serialVersionUID = 1L;

	// 成功
	public static final int WISPR_RESCODE_NO_ERROR = 0;							// エラー無し
	
	// メッセージ種別
	public static final int WISPR_MSGTYPE_AUTH = 120;						// WiSPr ログイン認証
	/**
	 * Values for setMessageType that tell a login result from a logoff result.
	 */
	public static final int WISPR_MSGTYPE_LOGOFF = 130;						// WiSPr ログオフ

		
	// *******************************************************************************
	// * WISPr認証の結果コード
	// *******************************************************************************
	public static final int WISPR_RESCODE_GATEWAY_ERROR = 255;					// ゲートウェイエラー
	public static final int WISPR_RESCODE_LOGIN_FAILED = 100;					// ログイン失敗

	public static final int WISPR_RESCODE_LOGIN_SUCCEEDED = 50;					// ログイン成功
	public static final int WISPR_RESCODE_LOGOFF_SUCCEEDED = 150;				// ログオフ成功
	public static final int WISPR_RESCODE_AUTH_SERVER_ERROR = 102;				// 認証サーバエラー
	
	// *******************************************************************************
	// * 内部結果コード
	// *******************************************************************************
	public static final int PRIV_RESCODE_NO_USER_INFO = 9001;				// 設定されている認証情報無し
	public static final int PRIV_RESCODE_NO_WISPR_PARAM = 9002;				// WISPrパラメータが無い
	public static final int PRIV_RESCODE_NO_LOGOFF_URL = 9003;				// ログオフURLが無い
	public static final int PRIV_RESCODE_WISPR_LOGIN_REQUIRED = 9004;		// WISPR認証が必要 
	
	public static final int PRIV_RESCODE_COM_TIMEOUT = 9901;				// 通信タイムアウト
	public static final int PRIV_RESCODE_PROCESS_TIMEOUT = 9902;			// 処理タイムアウト
	
	public static final int PRIV_RESCODE_OTHER_ERROR = 9999;				// その他のエラー
	
	public static final int PRIV_RESCODE_HTTP_ERROR = 99000;				// HTTPエラー

	// *******************************************************************************
	// * WifiサーバAPIの結果コード
	// *******************************************************************************
	public static final int WIFI_API_RESCODE_OK_SUCCEEDED = 5000;					// OK SUCCEEDED
	/**
	 * Each code from 5001 to 5104 is produced by exactly one RS_NG_ string in
	 * WifiAPIAccessor.getAPIResponseCode(String).
	 */
	public static final int WIFI_API_RESCODE_NG_MISSING_REQUIRED_PARAM = 5001;		// NG MISSING REQUIRED PARAM 必須パラメータが存在しない
	public static final int WIFI_API_RESCODE_NG_PARAM_FORMAT = 5002;				// NG PARAM FORMAT パラメータのフォーマットが不正
	public static final int WIFI_API_RESCODE_NG_INVALID_APIKEY = 5003;				// NG INVALID APIKEY APIKeyが不正
	public static final int WIFI_API_RESCODE_NG_INVALID_PLATFORM = 5004;			// NG INVALID PLATFORM PlatformIDが不正
	public static final int WIFI_API_RESCODE_NG_INCONSISTENT_PARAM = 5005;			// NG INCONSISTENT PARAM パラメータに整合性が取れない
	public static final int WIFI_API_RESCODE_NG_OTHER_ERROR = 5099;					// NG OTHER ERROR その他のエラー
	public static final int WIFI_API_RESCODE_NG_MAIL_ADDR_NOT_EXISTS = 5101;		// NG MAIL_ADDR_NOT_EXISTS メールアドレスが存在しなかった
	public static final int WIFI_API_RESCODE_NG_MAIL_ADDR_NOT_ACTIVATED = 5102;		// NG MAIL_ADDR_NOT_ACTIVATED メールアドレスが有効化されていなかった
	public static final int WIFI_API_RESCODE_NG_MAIL_ADDR_EXPIRED = 5103;			// NG MAIL_ADDR_EXPIRED	メールアドレスが有効期限切れだった
	public static final int WIFI_API_RESCODE_NG_NO_ASSIGNABLE_WIFI_ACCOUNT = 5104;	// NG NO ASSIGNABLE WIFI ACCOUNT 割り振り可能なアカウントが無かった

	public static final int WIFI_API_RESCODE_COM_TIMEOUT = 5901;					// WifiサーバAPI タイムアウトエラー
	/**
	 * The HTTP status is added on top: 59000 + 500 = 59500. Three-digit statuses keep results
	 * between 59100 and 59999, clear of the 5xxx codes.
	 */
	public static final int WIFI_API_RESCODE_HTTP_ERROR = 59000;					// WifiサーバAPI HTTPエラー
	
	/**
	 * The fallback for unknown Result strings, missing Result fields and unrecognised exceptions.
	 */
	public static final int WIFI_API_RESCODE_INTERNAL_ERROR = 5999;					// その他の内部エラー


	
	/**
	 * Both fields start at 0, which equals WISPR_RESCODE_NO_ERROR until a setter is called.
	 */
	private int mMessageType;
	private int mResponseCode;


	public int getMessageType() {
		return mMessageType;
	}

	public void setMessageType(int messageType) {
		mMessageType = messageType;
	}
	
	public int getResponseCode() {
		return mResponseCode;
	}

	public void setResponseCode(int responseCode) {
		mResponseCode = responseCode;
	}

	@Override
	public String toString() {
		// For example, code 50 with type 120 prints "50, 120".
		return String.valueOf(getResponseCode()) + ", " + String.valueOf(getMessageType());
	}
}
