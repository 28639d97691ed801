/*
 * Downloads a URL with an HTTP GET on a background thread, parses the whole response body as one
 * JSON object, and hands the result to a registered callback on the main thread. The caller builds
 * the task with a context and optionally an extra object, registers a CallBackTask with
 * setOnCallBack, and starts it with executeEx. The result is null when the status is not 200 or
 * when any step throws.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.co.norvemex.j2g.omotenashiIoT.R;

import org.json.JSONObject;

public class AsyncDownloadJsonData extends AsyncTask<String, Void, JSONObject> {
	/**
	 * Both overloads are empty defaults, so a subclass overrides only the one it needs. Which one
	 * runs depends on whether an extra object was given to the constructor.
	 */
	public static class CallBackTask{
		public void downloaded(JSONObject _json){}
		public void downloaded(JSONObject _json,Object _obj){}
	}
	CallBackTask mCallBackTask;
	
	Context mContext;
	/**
	 * Passed back unchanged with the result; when it is null, the single-argument callback is used
	 * instead.
	 */
	Object mObject;

	public AsyncDownloadJsonData(Context _context){
		mContext = _context;
		mObject = null;
	}
	
	public AsyncDownloadJsonData(Context _context,Object obj){
		mContext = _context;
		mObject = obj;
	}
	
	@Override
	protected JSONObject doInBackground(String... url) {
		try {
			boolean isSSL = false;
			// Only the first argument is used as the URL.
			URL restSearch = new URL(url[0]);
			// The index is 0 only when the protocol starts with "https"; for "http" it is -1.
			if (restSearch.getProtocol().indexOf("https")==0){
				isSSL = true;
			}

			HttpURLConnection con = (HttpURLConnection)restSearch.openConnection();
			con.setRequestMethod("GET");
			// The read and connect timeouts come from the same integer resource, which
			// HttpURLConnection takes as milliseconds.
			con.setReadTimeout(mContext.getResources().getInteger(R.integer.contents_connection_timeout));
			con.setConnectTimeout(mContext.getResources().getInteger(R.integer.contents_connection_timeout));
			con.connect();
			int status;
			if (isSSL){
				status = ((HttpsURLConnection)con).getResponseCode();
			} else {
				status = con.getResponseCode();
			}
			// Any status other than 200, even another 2xx code such as 204, returns null without
			// reading the body.
			if(status != HttpURLConnection.HTTP_OK) {
				return null;
			} 
			
			BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Reads in 1024-byte chunks until read returns -1 at end of stream; a zero-length read
			// writes nothing and loops again.
			while(true) {
				int readSize = bis.read(buf);
				if(readSize == -1) {
					break;
				}else if(readSize > 0) {
					bos.write(buf,0,readSize);
				}
			}
			
			// The bytes are decoded with the platform default charset, and the body must be one
			// JSON object; an array or invalid text throws and ends in the catch below.
			JSONObject json = new JSONObject(new String(bos.toByteArray()));
			return json;
		} catch (Exception e) {
			LogEx.d("Exception：" + e);
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(JSONObject json) {
		// Runs on the main thread. With no callback registered the result is dropped; a null
		// result is still passed on, so callbacks must check for null.
		if (mCallBackTask!=null) {
			if (mObject!=null){
				mCallBackTask.downloaded(json,mObject);
			} else {
				mCallBackTask.downloaded(json);
			}
		}
	}
	
	@SuppressLint("NewApi")
	public void executeEx(String url) {
		// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool executor
		// lets several downloads run in parallel; older versions use execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		} else {
			super.execute(url);
		}
	}
	
	public void setOnCallBack(CallBackTask _cbj){
		mCallBackTask = _cbj;
	}

}
