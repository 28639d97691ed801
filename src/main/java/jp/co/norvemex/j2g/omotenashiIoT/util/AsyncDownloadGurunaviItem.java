/*
 * AsyncTask with the same constructors, executeEx entry point and callback class as
 * AsyncDownloadItem, but doInBackground transfers nothing. Callers construct it, optionally set a
 * CallBackTask, then call executeEx; onPostExecute runs on the main thread and picks one
 * downloaded overload to call.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;

/**
 * 非同期ダウンロードタスク（ダウンロードは行わず、常に成功として結果を通知する）
 */
public class AsyncDownloadGurunaviItem extends AsyncTask<String, Void, Boolean> {
	File mSaveFile;
	Context mContext;
	CallBackTask mCallBackTask;
	/**
	 * -1 means no position was given; onPostExecute uses the position overload only for values
	 * above -1.
	 */
	int mPosition;
	Object mObject;


	public AsyncDownloadGurunaviItem(Context context, File saveFile) {
		this.mSaveFile = saveFile;
		this.mContext = context;
		this.mCallBackTask = null;
		this.mPosition = -1;
		this.mObject = null;
	}

	public AsyncDownloadGurunaviItem(Context context, File saveFile, int position) {
		this(context, saveFile);
		this.mPosition = position;
	}

	public AsyncDownloadGurunaviItem(Context context, File saveFile, Object object) {
		this(context, saveFile);
		this.mObject = object;
	}

	public void setOnCallBack(CallBackTask _cbj) {
		mCallBackTask = _cbj;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		boolean isRet = true;

		return isRet;
	}

	/**
	 * On API 11 and later the task runs on the shared thread pool, so several tasks run in
	 * parallel instead of one after another as plain execute would run them.
	 */
	@SuppressLint("NewApi")
	public void executeEx(String url) {
		String params[] = new String[] { url };

		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			super.execute(params);
		}

	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A non-null object takes precedence over a position, and the plain overload is called
		// only when neither was given; with no callback set, the result is dropped.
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
	 * Every overload does nothing by default, so a subclass overrides only the one that matches
	 * the constructor it used.
	 */
	public static class CallBackTask {
		public void downloaded(boolean isResult) {/* 処理なし */}
		public void downloaded(boolean isResult, int callPosition) {/* 処理なし */}
		public void downloaded(boolean isResult, Object callOject) {/* 処理なし */}
	}
}
