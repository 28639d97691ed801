/*
 * Downloads one server file on a background thread into the File given at construction and reports
 * the outcome through CallBackTask. Callers construct it, optionally call setOnCallBack, then call
 * executeEx with the URL. doInBackground passes the context, URL and save file to
 * HttpRequestUtil.getServerFile, and onPostExecute then runs on the main thread to choose the
 * callback overload.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * サーバのファイルを非同期でダウンロードし、指定ファイルに保存して結果を通知する
 */
public class AsyncDownloadItem extends AsyncTask<String, Void, Boolean> {
	File mSaveFile;
	Context mContext;
	CallBackTask mCallBackTask;
	/**
	 * -1 means no position was given; any value from 0 up routes the result to the position
	 * overload.
	 */
	int mPosition;
	Object mObject;


	public AsyncDownloadItem(Context context, File saveFile) {
		this.mSaveFile = saveFile;
		this.mContext = context;
		this.mCallBackTask = null;
		this.mPosition = -1;
		this.mObject = null;
	}

	public AsyncDownloadItem(Context context, File saveFile, int position) {
		this(context, saveFile);
		this.mPosition = position;
	}

	public AsyncDownloadItem(Context context, File saveFile, Object object) {
		this(context, saveFile);
		this.mObject = object;
	}

	public void setOnCallBack(CallBackTask _cbj) {
		mCallBackTask = _cbj;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		boolean isRet = false;
		// Only status 200 counts as success; any other returned code reports false.
		if(HttpRequestUtil.getServerFile(mContext, params[0], this.mSaveFile) == HttpURLConnection.HTTP_OK) {
			isRet = true;
		}


		return isRet;
	}

	@SuppressLint("NewApi")
	public void executeEx(String url) {
		String params[] = new String[] { url };

		// On API 11 and later the task uses the thread pool, so several downloads can run at the
		// same time instead of waiting in the serial queue.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			super.execute(params);
		}

	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Object beats position, and position beats the plain form; result is never null here
		// because doInBackground returns a boolean.
		if(mCallBackTask != null) {
			if(mObject != null) {
				mCallBackTask.downloaded(result, mObject);
			} else if(this.mPosition > -1) {
				mCallBackTask.downloaded(result.booleanValue(), mPosition);
			} else {
				mCallBackTask.downloaded(result);
			}


		}
	}

	/**
	 * No-op defaults let a caller override only the overload that matches how the task was built.
	 */
	public static class CallBackTask {
		public void downloaded(boolean isResult) {/* 処理なし */}
		public void downloaded(boolean isResult, int callPosition) {/* 処理なし */}
		public void downloaded(boolean isResult, Object callOject) {/* 処理なし */}
	}
}
