/*
 * Runs Google Maps directions searches inside a hidden WebView with JavaScript enabled, then hands
 * the parsed JSON result to registered callbacks. The constructor fills a language token in an
 * asset HTML template, writes the page to the cache directory and loads it. Either WebViewClient
 * callback then sets isInitialized. route waits in the background for that flag, calls the page's
 * route function with the option's parameter literal, and starts a timeout. The page answers
 * through JSInterface: success is parsed and passed to OnSuccessHandler, while failure or timeout
 * reaches OnFailHandler. Static helpers read the first route, its bounds, its first leg's steps
 * and its path points from that JSON.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDirectionsJS {
	
	/**
	 * Receives the parsed result object; while it is null, results are still parsed but not
	 * delivered.
	 */
	private OnSuccessHandler onSuccessHandler;
	/**
	 * Receives a localized message for search failures and timeouts, or a null message with an
	 * exception when parsing or string lookup fails.
	 */
	private OnFailHandler onFailHandler;

    /** テンプレートHTML格納ディレクトリ */
	public static final String DIRECTIONS_HTML_TEMPLATE_FILE_PATH = "html/directions.html";
	
	/**
	 * Fixed name inside the app cache directory, so every instance overwrites the same generated
	 * page.
	 */
	public static final String DIRECTIONS_HTML_TEMP_FILE_NAME = "_googledirections_directions.html";
	/**
	 * replyWithResult removes exactly this many leading characters before decoding, without
	 * comparing them to the prefix.
	 */
	public static final String SCHEME_ROUTE_SEARCH_OK = "ogapp://directions/result/";
	public static final String SCHEME_ROUTE_SEARCH_NG = "ogapp://directions/error/";

	public abstract static class OnSuccessHandler {
		public abstract void onSuccess(JSONObject result);
	}
	
	public abstract static class OnFailHandler {
		public abstract void onFail(String resultString, Exception e);
	}
	
	/** webView処理系で利用するコンテキスト */
	protected Context mContext;
	
	/**
	 * Set true by both onPageFinished and onReceivedError, so route stops waiting even when the
	 * page failed to load.
	 */
	boolean isInitialized;
    WebView webView;
    /**
     * Bound to the looper of the thread that constructs this object; the timeout runnable posted
     * by route runs there.
     */
    protected Handler mHandler;

	
    /**
     * コンストラクタ
     * @param context
     */
	public GoogleDirectionsJS(Context context) {
		mContext = context;
		webView = new WebView(mContext);
        mHandler = new Handler();

		// Required both for the template's own script and for the javascript: URLs that route
		// loads.
		webView.getSettings().setJavaScriptEnabled(true);
        mJSInterface = new JSInterface();
		// The page reaches directionsSearchSucceeded and directionsSearchFailed under the global
		// name JSInterface.
		webView.addJavascriptInterface(mJSInterface, "JSInterface");
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				isInitialized = true;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				LogEx.d("GoogleDirectionsJS.onReceivedError");
				super.onReceivedError(view, errorCode, description, failingUrl);
				
				// Counting an error as ready keeps route from sleeping the full ten seconds.
				isInitialized = true;
			}
		});
		
		try {
			// htmlの準備
			// asset格納のtemplateファイルから、htmlを構成します
			AssetManager as = mContext.getResources().getAssets();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(as.open("web/" + DIRECTIONS_HTML_TEMPLATE_FILE_PATH)));
			StringBuffer buffer = new StringBuffer();
			String oneLine = reader.readLine();
			while(oneLine != null) {
				// readLine strips line endings, so each line gets the platform separator back.
				buffer.append(oneLine + System.getProperty("line.separator"));
				oneLine = reader.readLine();
			}
			String baseHTML = buffer.toString();
			
			// Every __language__ token becomes the language code of the locale stored in
			// preferences, for example ja.
			String replacedHTML = baseHTML.replace("__language__", InAppLocaleUtil.getLocaleFromPreference(mContext).getLanguage());
			
			// cache に保存して、loadUrlします
			File file = new File(context.getCacheDir(),DIRECTIONS_HTML_TEMP_FILE_NAME);
			// The page is written to a file and loaded by URL rather than kept as a string;
			// getBytes encodes it with the platform default charset.
			FileOutputStream stream = null;
			try {
				stream = new FileOutputStream(file);
				stream.write(replacedHTML.getBytes());
	    		LogEx.d("GoogleDirectionsJS stream");
			}
			finally {
				// Closing in finally keeps a failed write from leaving the file handle open.
				if( stream != null ) stream.close();
			}
			// Loading is asynchronous; isInitialized is only set later, by the WebViewClient.
			webView.loadUrl("file://" + file.getAbsolutePath());
		}
		catch(Exception e) {
			if (onFailHandler != null) {
				onFailHandler.onFail(null, e);
			}
		}
	}

    /**
     * ルート探索成功処理のGetter
     * @return
     */
	public OnSuccessHandler getOnSuccessHandler() {
		return onSuccessHandler;
	}

    /**
     * ルート探索成功処理のSetter
     * @param onSuccessHandler
     */
	public void setOnSuccessHandler(OnSuccessHandler onSuccessHandler) {
		this.onSuccessHandler = onSuccessHandler;
	}

    /**
     * ルート探索失敗処理のGetter
     * @return
     */
	public OnFailHandler getOnFailHandler() {
		return onFailHandler;
	}

    /**
     * ルート探索失敗処理のSetter
     * @param onFailHandler
     */
	public void setOnFailHandler(OnFailHandler onFailHandler) {
		this.onFailHandler = onFailHandler;
	}

    /**
     * ルート情報取得処理
     * @param result
     * @return
     */
	public static JSONObject getRoute(JSONObject result) {
        // Returns the first element of routes, or null when result is null, has no routes array,
        // the array is empty, or its first item is not an object.
        JSONObject object = null;
        try {
            object = result.getJSONArray("routes").getJSONObject(0);
        }
        catch (Exception e) {
        }
        return object;
	}

    /**
     * LatLng取得処理
     * @param latlng
     * @return
     */
	public static LatLng getLatLng(String latlng) {
		// Expects "lat,lng": "35.68, 139.76" gives LatLng(35.68, 139.76) because parseDouble trims
		// spaces. A missing comma or a non-number throws, and nothing here catches it.
		String[] tmp = latlng.split(",");
		double latitude = Double.parseDouble(tmp[0]);
		double longitude = Double.parseDouble(tmp[1]);
		return(new LatLng(latitude,  longitude));
	}

    /**
     * ルートバウンド概念取得処理
     * @param route
     * @return
     */
	public static HashMap<String,String> boundsFromRoute(JSONObject route) {
        HashMap<String,String> rtnMap = null;
        try {
            LogEx.d("boundsFromRoute Start");
			// bounds is read as a string, not an object, and split on commas; logging parts 0 to 3
			// throws when there are fewer than four.
			String bounds = route.getString("bounds");
            LogEx.d("bounds" + bounds);
            rtnMap = new HashMap<String,String>();
			String[] tmpNeSw = bounds.split(",");
            LogEx.d("tmpNeSw1 " + tmpNeSw[0]);
            LogEx.d("tmpNeSw2 " + tmpNeSw[1]);
            LogEx.d("tmpNeSw3 " + tmpNeSw[2]);
            LogEx.d("tmpNeSw4 " + tmpNeSw[3]);

            // Braces are removed and everything up to the first colon is dropped, so the part
            // {south:35.6 gives south = 35.6. Keys are tested in the order south, west, north,
            // east. A part naming none of them is skipped, and a later part with the same key
            // overwrites the earlier value.
            for (String tmpLatLng : tmpNeSw) {
                if (tmpLatLng.indexOf("south") != -1) {
                    String south = tmpLatLng.replace("{", "").replace("}", "");
                    south = south.substring(south.indexOf(":") + 1);
                    LogEx.d("south" + south + "!");
                    rtnMap.put("south", south);
                } else if (tmpLatLng.indexOf("west") != -1) {
                    String west = tmpLatLng.replace("{", "").replace("}", "");
                    west = west.substring(west.indexOf(":") + 1);
                    LogEx.d("west" + west + "!");
                    rtnMap.put("west", west);
                } else if (tmpLatLng.indexOf("north") != -1) {
                    String north = tmpLatLng.replace("{", "").replace("}", "");
                    north = north.substring(north.indexOf(":") + 1);
                    LogEx.d("north" + north + "!");
                    rtnMap.put("north", north);
                } else if (tmpLatLng.indexOf("east") != -1) {
                    String east = tmpLatLng.replace("{", "").replace("}", "");
                    east = east.substring(east.indexOf(":") + 1);
                    LogEx.d("east" + east + "!");
                    rtnMap.put("east", east);
                }
            }
		} catch(Exception e) {
			// Any failure, including fewer than four parts, gives null rather than a partly filled
			// map.
			rtnMap = null;
		}
		return rtnMap;
	}

    /**
     * ルートステップ情報取得処理
     * @param route
     * @return
     */
	public static JSONArray stepFromRoute(JSONObject route) {
		JSONArray array = null;
		try {
			// Only the first leg is read; null results when route is null or any level is missing.
			array = route.getJSONArray("legs").getJSONObject(0).getJSONArray("steps");
		} catch (Exception e) {
		}
		return(array);
	}

    /**
     * ルート位置情報取得処理
     * @param route
     * @return
     */
	public static List<LatLng> pathLocationsFromRoute(JSONObject route) {

		// Always returns a list, which is empty when there are no steps.
		List<LatLng> returnList = new ArrayList<LatLng>();
		
		JSONArray steps = stepFromRoute(route);
		if( steps != null ) {
			try {
				for(int i = 0; i < steps.length(); i++) {
					// Each step's path holds "lat,lng" strings, and points from all steps are
					// appended in step order.
					JSONArray path = steps.getJSONObject(i).getJSONArray("path");
					for(int j = 0; j < path.length(); j++) {
						String[] tmp = path.getString(j).split(",");
						double latitude = Double.parseDouble(tmp[0]);
						double longitude = Double.parseDouble(tmp[1]);
						LatLng latlng = new LatLng(latitude,  longitude);
						returnList.add(latlng);
					}
				}
			} catch (JSONException e) {
			}
		}
		return returnList;
	}

    /**
     * スキームからの結果返答アクセス
     * @param url
     * @return
     */
	public JSONObject replyWithResult(String url) {
        JSONObject jsonObj = null;
		String s = url.substring(SCHEME_ROUTE_SEARCH_OK.length());
		try {
			// The remainder is URL-decoded as UTF-8 before it is parsed as a JSON object.
			String resultString = URLDecoder.decode(s, "utf-8");
			jsonObj = new JSONObject(resultString);
			if( onSuccessHandler != null ) {
				onSuccessHandler.onSuccess(jsonObj);
			}
		} catch (Exception e) {
			onFailHandler.onFail(null, e);
		}
		// An exception thrown inside onSuccess also lands in the catch, and the already parsed
		// object is still returned; null is returned only when decoding or parsing failed.
		return jsonObj;	
	}

    /**
     * JSON文字列からの結果返答アクセス
     * @param resultString
     * @return
     */
	public JSONObject replyWithResultFromJSONString(String resultString) {
        JSONObject jsonObj = null;
		try {
			// Same flow as replyWithResult without prefix removal or decoding; JSInterface
			// delivers results through here.
			jsonObj = new JSONObject(resultString);
			if( onSuccessHandler != null ) {
				onSuccessHandler.onSuccess(jsonObj);
			}
		} catch (Exception e) {
			onFailHandler.onFail(null, e);
		}
		return jsonObj;	
	}

    /**
     * Reset by each route call and shared by all searches on this instance. A success is dropped
     * once the timeout has fired, and the timeout does nothing once any response has arrived.
     */
    boolean mIsResponseReceived = false;
    boolean mIsTimeouted = false;
    /**
     * ルート探索実施処理
     * @param option
     */
	@SuppressLint("NewApi")
	public void route(final GoogleDirectionsOption option) {
		AsyncTask<Void,Void,Void> task = new AsyncTask<Void,Void,Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Polls once a second: the post-decrement allows at most ten sleeps, about ten
				// seconds, then proceeds whether the page is ready or not.
				int limit = 10;
				while( !isInitialized && 0 < limit-- ) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				LogEx.d("webView.loadUrl(urlCallJS);");
                // onPostExecute runs on the main thread, so the flags are reset and the WebView is
                // called there.
                mIsResponseReceived = false;
                mIsTimeouted = false;
				// The argument is a JavaScript object literal with an unquoted travel mode, so it
				// is inlined as code in the call, not passed as a JSON string.
				String urlCallJS = "javascript:route(" + option.toAPIParamJSONString(mContext) + ")"; 		
				LogEx.d("urlCallJS:" + urlCallJS);
				webView.loadUrl(urlCallJS);

                // 応答待ちを開始します
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after the resource value in milliseconds, because postDelayed takes
                        // milliseconds.
                        if (!mIsResponseReceived) {
                            // タイムアウトなのでここで強制的に失敗応答をします
                            webView.stopLoading();
                            // Set before the failure call so that a success arriving later is
                            // ignored.
                            mIsTimeouted = true;
                            // Reuses the page's failure callback, so a timeout gives the same
                            // localized message as a failed search and also sets
                            // mIsResponseReceived.
                            mJSInterface.directionsSearchFailed("Timeout");
                        }
                    }
                }, mContext.getResources().getInteger(R.integer.contents_route_search_timeout));
			}
		};
		
		// From Honeycomb on, execute runs tasks one at a time; the thread pool keeps this wait
		// from queueing behind other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
		} else {
			task.execute((Void)null);
		}
	}

    /**
     * ファイナライズ処理
     * @throws Throwable
     */
	@SuppressLint("NewApi")
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}


    /**
     * JavaScript 側からルート探索の結果を受け取るインタフェース
	 */
    JSInterface mJSInterface ;
	public class JSInterface {
        @JavascriptInterface
        public void directionsSearchSucceeded(String jsonString) {
            LogEx.d("directionsSearchSucceeded");
            // Marking the response stops the pending timeout from reporting a failure.
            mIsResponseReceived = true;
            if (!mIsTimeouted) {
                replyWithResultFromJSONString(jsonString);
            }
        }
        @JavascriptInterface
        public void directionsSearchFailed(String message) {
            LogEx.d("directionsSearchFailed" + message);
            // The page's message is only logged; handlers get the localized error string instead.
            mIsResponseReceived = true;
            try {
                String errorString = StringUtil.format("%s",
                        mContext.getString(R.string.error_routemap_failed));
                if (onFailHandler != null) {
                    onFailHandler.onFail(errorString, null);
                }
            }
            catch(Exception e) {
                // Reached if building the string fails; the handler then gets a null message and
                // the exception.
                if (onFailHandler != null) {
                    onFailHandler.onFail(null, e);
                }
            }
        }
	}
}
