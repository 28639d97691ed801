/*
 * Static helpers that disable or re-enable input on views and WebViews.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;

/**
 * Viewの押下処理を無効にするユーティリティクラス
 */
public class ViewEnabledUtil {
	public static void setViewEnabled(View view, boolean enabled) {
		view.setEnabled(enabled);
		view.setClickable(enabled);
	}

	/**
	 * Entries that are not View instances are skipped silently.
	 */
	public static void setViewsEnabled(ArrayList viewArray, boolean enabled) {
		for (Object obj : viewArray) {
			if (obj instanceof View) {
				setViewEnabled((View) obj, enabled);
			}
		}
	}

	public static void setWebViewEnabled(WebView webView, boolean enabled) {
		// A disabled WebView gets a touch listener that consumes every touch and a key listener
		// that consumes all keys except Back and Menu. Enabling installs a touch listener that
		// consumes nothing and removes the key listener.
		webView.setOnTouchListener(createOnTouchListener(enabled));
		if (enabled) {
			webView.setOnKeyListener(null);
		} else {
			// 無効の場合
			webView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
						// Back/Menu以外のキー入力は無効にする
						return false;
					} else {
						return true;
					}
				}
			});
		}
	}


	private static View.OnTouchListener createOnTouchListener(final boolean enabled) {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 無効の時だけtrue、有効の時はfalse
				return !enabled;
			}
		};
	}
}
