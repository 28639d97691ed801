/*
 * Re-applies a view's current alpha to refresh it; below Honeycomb, which lacks setAlpha, it does
 * nothing.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

/**
 * Viewをrefreshするユーティリティクラス
 */
public class ViewRefresher {
	/**
	 * 強制的にViewをrefreshする<br>
	 */
	@SuppressLint("NewApi")
	public static void refreshView(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setAlpha(view.getAlpha());
		}
	}
}
