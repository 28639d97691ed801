/*
 * WebView that reports the action code of each touch it receives to an optional callback, then
 * handles the touch as usual.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * タッチされた事を通知するコールバック用インタフェースを追加したWebView
 */
public class TouchCallbackWebView extends WebView {

	private OnTouchEventCallback mOnTouchEventCallback;

	public TouchCallbackWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TouchCallbackWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchCallbackWebView(Context context) {
		super(context);
	}

	public void setOnTouchEventCallback(OnTouchEventCallback onTouchEventCallback) {
		mOnTouchEventCallback = onTouchEventCallback;
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		// The raw getAction value is passed, so multi-touch actions include pointer index bits;
		// with no callback set, the event only goes to WebView.
		if (mOnTouchEventCallback != null) {
			mOnTouchEventCallback.onTouchStateChanged(event.getAction());
		}

		return super.onTouchEvent(event);
	}

	public interface OnTouchEventCallback {
		public void onTouchStateChanged(int action);
	}
}
