/*
 * Drives captive-portal login and logoff over HTTP. doLogin fetches a configured trial URL,
 * follows 3xx replies by recursion and parses a 200 body for a gateway parameter block. If the
 * block is found and checkOnly is false, it posts the stored credentials to the block's https
 * LoginURL. A successful login saves the reply's LogoffURL and the current BSSID through
 * WifiAccountUtil, and doLogoff later fetches that URL and clears both. Every path returns a
 * WifiAuthResult code instead of throwing; exceptions become a timeout code or a generic error
 * code.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;

public class WISPrAuthUtil {
	/**
	 * Zero timeouts make HttpURLConnection wait without limit.
	 */
	public static WifiAuthResult doLogin(Context context, boolean checkOnly) {
		return doLogin(context, checkOnly, 0, 0);
	}
	
	public static WifiAuthResult doLogin(Context context, boolean checkOnly, int connectionTimeout, int soTimeout) {
		return doLoginImpl(null, context, checkOnly, connectionTimeout, soTimeout);
	}
	
	/**
	 * A null firstURL means start from the configured trial URL; a non-null one is a redirect
	 * target taken from an earlier call. The result starts as a no-error auth message, and each
	 * branch overwrites its code.
	 */
	private static WifiAuthResult doLoginImpl(String firstURL, Context context, boolean checkOnly, int connectionTimeout, int soTimeout) {
		WifiAuthResult returnResult = new WifiAuthResult();
		returnResult.setMessageType(WifiAuthResult.WISPR_MSGTYPE_AUTH);
		returnResult.setResponseCode(WifiAuthResult.WISPR_RESCODE_NO_ERROR);
		
		HttpURLConnection conn = null;
		 
	    InputStream is = null;
	    ByteArrayOutputStream bos = null;
		try {
			String targetURL = firstURL;
			if(firstURL == null)
				targetURL = getWISPrAccessTrialURL(context);
			conn = (HttpURLConnection)(new URL(targetURL)).openConnection();
			// HttpURLConnection follows redirects on its own only within the same protocol, so the
			// 3xx cases below handle the others, such as http to https.
			conn.setInstanceFollowRedirects(true);
			conn.setRequestMethod("GET");
			
			conn.setDoOutput(false);
			conn.setUseCaches(false);
			conn.setConnectTimeout(connectionTimeout);
			conn.setReadTimeout(soTimeout);
			LogEx.d("WISPrAuthUtil:doLogin:timeout: " + connectionTimeout + ", " + soTimeout);
			String userAgentStr = APIUserAgentUtil.getUserAgentString(context);
			conn.setRequestProperty("User-Agent", userAgentStr);
		
			conn.connect();
			
	        // ステータスコードの取得
			int statusCode = conn.getResponseCode();

			switch(statusCode) {
				case HttpURLConnection.HTTP_OK:
			    	byte[] buff = new byte[1024];
				    int length = 0;
				    is = conn.getInputStream();
				    bos = new ByteArrayOutputStream();
				    
				    // read returns -1 at end of stream, which ends the loop; the whole body is
				    // collected before it is decoded as UTF-8.
				    while ((length = is.read(buff)) > 0) {
				        bos.write(buff, 0, length);
				    }
			        String content = bos.toString("utf-8");
		        
					WISPrContentParser contentParser = new WISPrContentParser();
					contentParser.parseContent(content);
		
				    if(contentParser.isWISPrDetected()) {
				    	// With checkOnly set, the call only reports that a login is needed,
				    	// without sending credentials.
				    	if(checkOnly) {
		    				returnResult.setResponseCode(WifiAuthResult.PRIV_RESCODE_WISPR_LOGIN_REQUIRED);
				    	} else {
				    		// Replaces the result entirely, so the outcome is whatever the
				    		// credential POST reports.
				    		returnResult = doWISPrAuth(context, contentParser, connectionTimeout, soTimeout);
				    	}
	    			} else {
				    	// A 200 page without the parameter block means no gateway login is offered
				    	// at this URL.
				    	returnResult.setResponseCode(WifiAuthResult.PRIV_RESCODE_NO_WISPR_PARAM);
	    			}
					break;
				case HttpURLConnection.HTTP_MOVED_TEMP:
				case HttpURLConnection.HTTP_MOVED_PERM:
				case HttpURLConnection.HTTP_SEE_OTHER:
				    // Location ヘッダの取得
				    String newURLString = conn.getHeaderField("Location");
			    	// Recursion opens a new connection to the Location target and carries the same
			    	// timeouts and checkOnly flag.
			    	returnResult = doLoginImpl(newURLString, context, checkOnly, connectionTimeout, soTimeout);
					break;
				default:
		    		// Any other status becomes the HTTP-error base plus the status; for example,
		    		// 404 gives PRIV_RESCODE_HTTP_ERROR + 404.
		    		returnResult.setResponseCode(WifiAuthResult.PRIV_RESCODE_HTTP_ERROR + statusCode);
					break;	
			}

		} catch(Exception e) {
    		LogEx.d("WISPrAuthUtil: doLogin: exception: " + e.toString());
    		returnResult.setResponseCode(getWISPrResponseCode(e));
		} finally {
			// Close failures are swallowed so that cleanup never replaces the result already set.
			if(is != null) {
				try {
					is.close();
				} catch(IOException e) {
					// do nothing
				}
			}
			if(bos != null) {
				try {
					bos.close();
				} catch(IOException e) {
					// do nothing
				}
			}
			if(conn != null) {
				conn.disconnect();
			}
		}
		return returnResult;
	}

	/**
	 * Posts the stored credentials to the gateway's LoginURL and returns the gateway's own
	 * MessageType and ResponseCode in place of the defaults.
	 */
	private static WifiAuthResult doWISPrAuth(Context context, WISPrContentParser contentParser, int connectionTimeout, int soTimeout) {
		WifiAuthResult returnResult = new WifiAuthResult();
		returnResult.setMessageType(WifiAuthResult.WISPR_MSGTYPE_AUTH);
		returnResult.setResponseCode(WifiAuthResult.WISPR_RESCODE_NO_ERROR);
		HttpURLConnection conn = null;
		InputStream is = null;
	    ByteArrayOutputStream bos = null;
	    
		String loginURL = contentParser.get("LoginURL");
		if(loginURL == null || !loginURL.regionMatches(true, 0, "https://", 0, 8)) {
			// ラストゲートウェイ情報が取得できない場合はwispr未検出と同じエラーコードを返しておく
			returnResult.setResponseCode(WifiAuthResult.PRIV_RESCODE_NO_WISPR_PARAM);
			return returnResult;
		}

		WifiAccountUtil.WifiAccountInfo accountInfo = WifiAccountUtil.getInstance(context).getSBAccountInfo();
		// A missing account or a missing credential stops the login before any network traffic.
		if(accountInfo == null || accountInfo.userName == null || accountInfo.password == null) {
			returnResult.setResponseCode(WifiAuthResult.PRIV_RESCODE_NO_USER_INFO);
			return returnResult;
		}

		try {
			conn = (HttpURLConnection)(new URL(loginURL)).openConnection();
			conn.setInstanceFollowRedirects(true);
			conn.setRequestMethod("POST");
			
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(connectionTimeout);
			conn.setReadTimeout(soTimeout);
			LogEx.d("WISPrAuthUtil:doWISPrAuth:timeout: " + connectionTimeout + ", " + soTimeout);
			String userAgentStr = APIUserAgentUtil.getUserAgentString(context);
			conn.setRequestProperty("User-Agent", userAgentStr);
	
			// Both values are URL-encoded as UTF-8, so a character such as & or = in a password
			// cannot split the form body.
			String postValue = String.format("UserName=%s&Password=%s",
					URLEncoder.encode(accountInfo.userName, "utf-8"),
					URLEncoder.encode(accountInfo.password, "utf-8"));
	
			// Closing the writer flushes the body before the status is read.
			PrintWriter pw = new PrintWriter(conn.getOutputStream());
			pw.print(postValue);
			pw.close();

			conn.connect();
			
	        // ステータスコードの取得
			int statusCode = conn.getResponseCode();
	
			switch(statusCode) {
				case HttpURLConnection.HTTP_OK:
			    	byte[] buff = new byte[1024];
				    int length = 0;
				    is = conn.getInputStream();
				    bos = new ByteArrayOutputStream();
				    
				    while ((length = is.read(buff)) > 0) {
				        bos.write(buff, 0, length);
				    }
			        String content = bos.toString("utf-8");
	
			    	WISPrContentParser replyContentParser = new WISPrContentParser();
				    replyContentParser.parseContent(content);
				    
					// If the reply has no MessageType or ResponseCode, parseInt throws, and the
					// catch turns that into the generic error code.
					returnResult.setMessageType(Integer.parseInt(replyContentParser.get("MessageType")));
					returnResult.setResponseCode(Integer.parseInt(replyContentParser.get("ResponseCode")));
	
					if(returnResult.getResponseCode() == WifiAuthResult.WISPR_RESCODE_LOGIN_SUCCEEDED) {
						WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						String bssid = wifiInfo.getBSSID();

						// On success, the account record gets the reply's LogoffURL, which
						// doLogoff depends on, and the current BSSID; a null BSSID keeps the
						// earlier one. The same object is then written back.
						accountInfo.logoffURL = replyContentParser.get("LogoffURL");
						if(bssid != null)
							accountInfo.BSSID = bssid;
						
						WifiAccountUtil wau = WifiAccountUtil.getInstance(context);
						wau.setSBAccountInfo(accountInfo);						
					}
					break;
				default:
		    		returnResult.setResponseCode(WifiAuthResult.PRIV_RESCODE_HTTP_ERROR + statusCode);
					break;	
			}
		} catch(Exception e) {
    		LogEx.d("WISPrAuthUtil: doWISPrAuth: exception: " + e.toString());
    		returnResult.setResponseCode(getWISPrResponseCode(e));
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch(IOException e) {
					// do nothing
				}
			}
			if(bos != null) {
				try {
					bos.close();
				} catch(IOException e) {
					// do nothing
				}
			}
			if(conn != null) {
				conn.disconnect();
			}
		}
		
		return returnResult;
	}

	public static WifiAuthResult doLogoff(Context context) {
		return doLogoff(context, 0, 0);
	}
	
	/**
	 * Fetches the LogoffURL saved by a successful login. When the gateway reports logoff success,
	 * it clears the URL and BSSID, so a second call returns the no-logoff-URL code without
	 * touching the network.
	 */
	public static WifiAuthResult doLogoff(Context context, int connectionTimeout, int soTimeout) {
		WifiAuthResult returnResult = new WifiAuthResult();
		returnResult.setMessageType(WifiAuthResult.WISPR_MSGTYPE_LOGOFF);
		returnResult.setResponseCode(WifiAuthResult.WISPR_RESCODE_NO_ERROR);
		HttpURLConnection conn = null;
		InputStream is = null;
	    ByteArrayOutputStream bos = null;

		WifiAccountUtil.WifiAccountInfo accountInfo = WifiAccountUtil.getInstance(context).getSBAccountInfo();
		if(accountInfo == null || accountInfo.logoffURL == null) {
			// ログオフURLが未設定の場合はログオフしない
			returnResult.setResponseCode(WifiAuthResult.PRIV_RESCODE_NO_LOGOFF_URL);
			return returnResult;
		}

		try {
			URL url = new URL(accountInfo.logoffURL);
			conn = (HttpURLConnection)url.openConnection();
			conn.setInstanceFollowRedirects(true);
			conn.setRequestMethod("GET");
			
			conn.setDoOutput(false);
			conn.setUseCaches(false);
			
			conn.setConnectTimeout(connectionTimeout);
			conn.setReadTimeout(soTimeout);
			LogEx.d("WISPrAuthUtil:doLogoff:timeout: " + connectionTimeout + ", " + soTimeout);
			String userAgentStr = APIUserAgentUtil.getUserAgentString(context);
			conn.setRequestProperty("User-Agent", userAgentStr);
		
			conn.connect();
			
	        // ステータスコードの取得
			int statusCode = conn.getResponseCode();

			switch(statusCode) {
			case HttpURLConnection.HTTP_OK:
				byte[] buff = new byte[1024];
				int length = 0;
				is = conn.getInputStream();
				bos = new ByteArrayOutputStream();
				
				while ((length = is.read(buff)) > 0) {
				    bos.write(buff, 0, length);
				}
				String content = bos.toString("utf-8");
	        
				WISPrContentParser replyContentParser = new WISPrContentParser();
				replyContentParser.parseContent(content);
				
				// As in login, a reply missing either field makes parseInt throw, which leads to
				// the generic error code.
				returnResult.setMessageType(Integer.parseInt(replyContentParser.get("MessageType")));
				returnResult.setResponseCode(Integer.parseInt(replyContentParser.get("ResponseCode")));
				if(returnResult.getResponseCode() == WifiAuthResult.WISPR_RESCODE_LOGOFF_SUCCEEDED) {
					accountInfo.logoffURL = null;
					accountInfo.BSSID = null;
					
					WifiAccountUtil wau = WifiAccountUtil.getInstance(context);
					wau.setSBAccountInfo(accountInfo);						
				}
				break;
			default:
	    		returnResult.setResponseCode(WifiAuthResult.PRIV_RESCODE_HTTP_ERROR + statusCode);
				break;	
			}
		} catch(Exception e) {
    		LogEx.d("WISPrAuthUtil: doLogoff: exception: " + e.toString());
    		returnResult.setResponseCode(getWISPrResponseCode(e));
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch(IOException e) {
					// do nothing
				}
			}
			if(bos != null) {
				try {
					bos.close();
				} catch(IOException e) {
					// do nothing
				}
			}
			if(conn != null) {
				conn.disconnect();
			}
		}
		return returnResult;
	}
	
	/**
	 * Only socket timeouts get their own code; every other exception, including URL and
	 * number-parse errors, maps to the generic error.
	 */
	public static int getWISPrResponseCode(Exception e) {
		int resCode = WifiAuthResult.PRIV_RESCODE_OTHER_ERROR;
		if(e instanceof SocketTimeoutException) {
			resCode = WifiAuthResult.PRIV_RESCODE_COM_TIMEOUT;
		}
		return resCode;
	}
	
	public static String getWISPrAccessTrialURL(Context context) {
		// Deploy mode 0 selects the debug trial URL, and any other value selects the release one.
		int wifiAppDeployMode = context.getResources().getInteger(R.integer.wifi_app_deploy_mode);
        if(wifiAppDeployMode == 0) {
        	return context.getString(R.string.wispr_access_trial_url_debug);
        } else {
        	return context.getString(R.string.wispr_access_trial_url_release);
        }
	}

}
