/*
 * Sends form-encoded POST requests to the Wi-Fi server on a background thread and returns either
 * the response body or the thrown exception to a listener. callAPI wraps callAPIImpl in an
 * AsyncTask. callAPIImpl builds the body through makePostParams, which always appends the API key,
 * platform ID and install ID, and it rejects any status other than 200 with HttpResponseException.
 * Static helpers then turn a parsed response, its "Result" string or a caught exception into one
 * WifiAuthResult integer. The server URL and API key are both chosen from resources by the same
 * deploy-mode integer.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.wifi;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiAPIAccessor {
	
	/**
	 * For each callAPI with a non-null listener, exactly one of these is called, from
	 * onPostExecute rather than from the worker thread.
	 */
	public interface APICallCompletionListener {
		public void onSucceeded(String responseBody);
		public void onFailed(Exception e);
	}
	
	/**
	 * Used for the User-Agent string, the string and integer resources, and the install ID sent
	 * with every request.
	 */
	private Context mContext;
	
	public WifiAPIAccessor(Context context) {
		mContext = context;
	}
	
	/**
	 * WifiサーバのAPIにPOSTリクエストを送り、結果をレスポンスボディが返ってくるので、
	 * 非同期的にAPIを呼び出す
	 * @param urlString POSTするURL
	 * @param addedParams 追加有無は自由
	 * @param connectTimeout msec
	 * @param soTimeout msec
	 * @param listener APIの呼び出しが完了したとき、呼び出し元が通知を受け取るリスナー
	 */
	public void callAPI(final String urlString, final List<Pair<String, String>> addedParams, final int connectTimeout, final int soTimeout, final APICallCompletionListener listener) {
		// THREAD_POOL_EXECUTOR lets several calls run at once instead of queuing behind each other
		// on AsyncTask's serial executor.
		new AsyncTask<Void, Void, Exception>() {
			// Set only when callAPIImpl returns normally; on failure it stays null and only the
			// exception is passed on.
			String returnString;
			@Override
			protected Exception doInBackground(Void... unused) {
				try {
					returnString = callAPIImpl(urlString, addedParams, connectTimeout, soTimeout);
					return null;
				} catch (Exception e) {
					// Every failure is returned rather than thrown, including
					// HttpResponseException and SocketTimeoutException, so that onPostExecute can
					// hand it to onFailed.
					return e;
				}
			}
			
			@Override
			protected void onPostExecute(Exception e) {
				super.onPostExecute(e);
				
				// A null listener makes the call fire-and-forget; the result is dropped.
				if (listener != null) {
					if (e == null) {
						listener.onSucceeded(returnString);
					} else {
						listener.onFailed(e);
					}
				}
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * WifiサーバのAPIにPOSTリクエストを送り、結果をレスポンスボディが返ってくる
	 * @param urlString POSTするURL
	 * @param addedParams 追加有無は自由
	 * @param connectTimeout msec
	 * @param soTimeout msec
	 * @return レスポンスボディ
	 * @throws Exception
	 */
    private String callAPIImpl(String urlString, List<Pair<String, String>> addedParams, int connectTimeout, int soTimeout) throws Exception {
    	// Declared before the try so that the finally block can release whatever was opened before
    	// a failure.
    	HttpURLConnection conn = null;
    	InputStream is = null;
    	ByteArrayOutputStream bos = null;
        try {
        	// ポストデータを作成
        	String bodyString = makePostParams(addedParams);
        	URL url = new URL(urlString);
        	conn = (HttpURLConnection) url.openConnection();
			conn.setInstanceFollowRedirects(true);
        	conn.setRequestMethod("POST");
        	conn.setDoOutput(true);
        	conn.setUseCaches(false);
        	conn.setConnectTimeout(connectTimeout);
        	conn.setReadTimeout(soTimeout);
        	conn.setRequestProperty("User-Agent", APIUserAgentUtil.getUserAgentString(mContext));
        	
			// Writing the body connects implicitly, so the later connect() has no further effect.
			// The default charset of PrintWriter does not matter, because makePostParams outputs
			// URL-encoded ASCII.
			PrintWriter pw = new PrintWriter(conn.getOutputStream());
			pw.print(bodyString);
			pw.close();
        	conn.connect();
        	
        	// Only 200 is accepted. For example, a 404 throws HttpResponseException(404), which
        	// getAPIResponseCode(Exception) maps to 59000 + 404 = 59404.
        	if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        		throw new HttpResponseException(conn.getResponseCode());
        	}
     
        	byte[] buff = new byte[1024];
        	is = conn.getInputStream();
        	bos = new ByteArrayOutputStream();
        	int length;
        	// read returns -1 at end of stream, which stops the loop. A full 1024-byte buffer
        	// never yields 0.
        	while((length = is.read(buff)) > 0) {
        		bos.write(buff, 0, length);
        	}
        	// The body is always decoded as UTF-8, whatever charset the response declares.
        	String returnString = bos.toString("utf-8");
        	return returnString;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    ;
                }
            }

            if (bos != null) {
                try {
                	bos.close();
                } catch (IOException e) {
                    ;
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * POSTパラメータを生成する。Wifiサーバに必須のAPIKeyやPlatformIDを自動的に付加するので意識する必要なし。
     * @param addedParams
     * @return
     */
    private String makePostParams(List<Pair<String, String>> addedParams) {
        // Works on a copy, so the caller's list is never modified. A null list means only the
        // three fixed parameters are sent.
        List<Pair<String, String>> allParams = new ArrayList<Pair<String,String>>();
        if (addedParams != null) {
	    	allParams.addAll(addedParams);
        }
        // The fixed parameters come after the caller's. If a caller also passes "APIKey", the key
        // appears twice. Example: [("k","a b")] becomes "k=a+b&APIKey=…&PlatformID=…&UUID=…".
        allParams.add(new Pair<String, String>("APIKey", getAPIKey(mContext)));
        allParams.add(new Pair<String, String>("PlatformID", mContext.getString(R.string.wifi_platform_id)));
        allParams.add(new Pair<String, String>("UUID", AppLogger.getInstance(mContext).getInstallID()));
        
        StringBuilder sb = new StringBuilder();
        for (Pair<String, String> param : allParams) {
        	if (sb.length() > 0) {
        		sb.append("&");
        	}
			// UTF-8 must be supported by every Java platform, so this catch never runs in
			// practice.
			try {
				sb.append(String.format("%s=%s", URLEncoder.encode(param.first, "utf-8"), URLEncoder.encode(param.second, "utf-8")));
			} catch (UnsupportedEncodingException e) {
				// ありえない
			}
        }
        return sb.toString();
    }

    /**
     * 成功フラグを返す
     * @param jsonObj WifiサーバAPIのレスポンスのJSONObject
     * @return
     */
    public static boolean isAPISucceeded(JSONObject jsonObj) {
    	// Stays false if "Result" is missing or not readable, or if jsonObj itself fails. Any
    	// value that starts with "RS_OK_" counts as success, not only RS_OK_SUCCEEDED.
    	boolean succeeded = false;
    	try {
			succeeded = jsonObj.getString("Result").startsWith("RS_OK_");
		} catch (Exception e) {
		}
		return succeeded;
    }

    /**
     * 内部使用のレスポンスコードを返す
     * @param jsonObj WifiサーバAPIのレスポンスのJSONObject
     * @return 内部使用のレスポンスコード
     */
    public static int getAPIResponseCode(JSONObject jsonObj) {
    	// A response without a usable "Result" maps to 5999.
    	int responseCode = WifiAuthResult.WIFI_API_RESCODE_INTERNAL_ERROR;
    	try {
			responseCode = getAPIResponseCode(jsonObj.getString("Result"));
		} catch (Exception e) {
		}
		return responseCode;
    }

    /**
     * Wifiサーバから返ってきた結果を内部使用のレスポンスコードに変換する
     * @param result WifiサーバAPIのレスポンスの「Result」要素の値
     * @return 内部使用のレスポンスコード
     */
    public static int getAPIResponseCode(String result) {
    	// Exact string match, with the constant on the left, so a null result simply falls through
    	// to 5999. For example, "RS_NG_PARAM_FORMAT" gives 5002. A new server result needs both a
    	// branch here and a constant in WifiAuthResult.
    	return
    		"RS_OK_SUCCEEDED".equals(result) ? WifiAuthResult.WIFI_API_RESCODE_OK_SUCCEEDED :
    		"RS_NG_MISSING_REQUIRED_PARAM".equals(result) ? WifiAuthResult.WIFI_API_RESCODE_NG_MISSING_REQUIRED_PARAM :
    		"RS_NG_PARAM_FORMAT".equals(result) ? WifiAuthResult.WIFI_API_RESCODE_NG_PARAM_FORMAT :
    		"RS_NG_INVALID_APIKEY".equals(result) ? WifiAuthResult.WIFI_API_RESCODE_NG_INVALID_APIKEY :
    		"RS_NG_INVALID_PLATFORM".equals(result) ? WifiAuthResult.WIFI_API_RESCODE_NG_INVALID_PLATFORM :
    		"RS_NG_INCONSISTENT_PARAM".equals(result) ? WifiAuthResult.WIFI_API_RESCODE_NG_INCONSISTENT_PARAM :
    		"RS_NG_OTHER_ERROR".equals(result) ? WifiAuthResult.WIFI_API_RESCODE_NG_OTHER_ERROR :
    		"RS_NG_MAIL_ADDR_NOT_EXISTS".equals(result) ? WifiAuthResult.WIFI_API_RESCODE_NG_MAIL_ADDR_NOT_EXISTS :
    		"RS_NG_MAIL_ADDR_NOT_ACTIVATED".equals(result) ? WifiAuthResult.WIFI_API_RESCODE_NG_MAIL_ADDR_NOT_ACTIVATED :
    		"RS_NG_MAIL_ADDR_EXPIRED".equals(result) ? WifiAuthResult.WIFI_API_RESCODE_NG_MAIL_ADDR_EXPIRED :
    		"RS_NG_NO_ASSIGNABLE_WIFI_ACCOUNT".equals(result) ? WifiAuthResult.WIFI_API_RESCODE_NG_NO_ASSIGNABLE_WIFI_ACCOUNT :
    		WifiAuthResult.WIFI_API_RESCODE_INTERNAL_ERROR;
    }

    /**
     * WIFI関連のAPIで発生した例外を内部使用のレスポンスコードに変換する
     * @param	e	APIで発生した例外
     * @return 内部使用のレスポンスコード
     */
    public static int getAPIResponseCode(Exception e) {
    	// Anything not matched below, such as a JSONException, stays 5999.
    	int resCode = WifiAuthResult.WIFI_API_RESCODE_INTERNAL_ERROR;
		if (e instanceof SocketTimeoutException) {
			resCode = WifiAuthResult.WIFI_API_RESCODE_COM_TIMEOUT;
		} else if (e instanceof HttpResponseException) {
			// The HTTP status is added to the base: a 503 becomes 59503.
			resCode = WifiAuthResult.WIFI_API_RESCODE_HTTP_ERROR + ((HttpResponseException)e).getResponseCode();
		} else if (e instanceof WiFiAPIException) {
			// Maps through the response's "Result" string. A missing Result reaches this as "" and
			// so also gives 5999.
			resCode = getAPIResponseCode(((WiFiAPIException)e).getResult());
		}
    	
		return resCode;
    }

    /**
     * デプロイモードに応じたWifiサーバのURLを返す
     * @param context
     * @return WifiサーバのURL
     */
    public static String getWifiServerURL(Context context) {
    	// Deploy mode 0 selects the debug URL; any other value selects the release URL.
    	return context.getResources().getInteger(R.integer.wifi_app_deploy_mode) == 0
    			? context.getString(R.string.wifi_server_url_debug)
    			: context.getString(R.string.wifi_server_url_release);
    }

    /**
     * デプロイモードに応じたAPIKeyを返す
     * @param context
     * @return APIKey
     */
    public static String getAPIKey(Context context) {
    	// Uses the same switch as getWifiServerURL, so the key always matches the server that is
    	// chosen.
    	return context.getResources().getInteger(R.integer.wifi_app_deploy_mode) == 0
    			? context.getString(R.string.wifi_apikey_debug)
    			: context.getString(R.string.wifi_apikey_release);
    }
    
    /**
     * Wifiサーバから返ってきたHTTPエラーを表す例外。HTTPレスポンスコードはgetResponseCode()で取得できる
     */
    public static class HttpResponseException extends IOException {

		private static final long serialVersionUID = 1L;
		/**
		 * Stays 0 unless the int constructor is used.
		 */
		private int mResponseCode;

        public HttpResponseException() {
            super();
        }

        public HttpResponseException(String message, Throwable cause) {
            super(message, cause);
        }

        public HttpResponseException(String message) {
            super(message);
        }

        public HttpResponseException(Throwable cause) {
            super(cause);
        }
        
        /**
         * Leaves the message null; only the status code is carried.
         */
        public HttpResponseException(int responseCode) {
        	mResponseCode = responseCode;
        }
        
        public int getResponseCode() {
        	return mResponseCode;
        }
    }
    
    /**
     * WifiサーバからのレスポンスがAPIエラーで、アプリケーションでの処理に必要な情報を保持する例外
     */
    public static class WiFiAPIException extends Exception {
    	
		private static final long serialVersionUID = 1L;
		/**
		 * Holds the whole failed response, so Result and ErrDescr are read only when asked for.
		 */
		private JSONObject mJsonObj;
    	
    	public WiFiAPIException(JSONObject jsonObj) {
    		mJsonObj = jsonObj;
    	}
    	
    	/**
    	 * @return 「Result」要素の値
    	 */
		public String getResult() {
			// Returns "" when "Result" is absent, so callers never receive null.
			String result = "";
			try {
				result = mJsonObj.getString("Result");
			} catch (JSONException e) {
			}
			return result;
		}

    	/**
    	 * @return 「ErrDescr」要素の値
    	 */
		public String getErrDescr() {
			String errDescr = "";
			try {
				errDescr = mJsonObj.getString("ErrDescr");
			} catch (JSONException e) {
			}
			return errDescr;
		}

		@Override
		public String toString() {
			// For example, "RS_NG_OTHER_ERROR:" followed by the server's description, or just ":"
			// if both fields are missing.
			return getResult() + ":" + getErrDescr();
		}

		@Override
		public String getMessage() {
			// Both messages come from the server's ErrDescr text, so logs show the server's
			// wording.
			return getErrDescr();
		}

		@Override
		public String getLocalizedMessage() {
			return getErrDescr();
		}
    }
}
