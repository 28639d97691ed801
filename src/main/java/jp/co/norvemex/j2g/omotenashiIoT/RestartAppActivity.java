/*
 * Relaunches the app's entry flow only when the static isRestartApp flag is set; otherwise the
 * activity finishes at once. It clears the flag and starts OpeningActivity if the stored
 * terms-of-use consent is true, or AgreeToTermsOfUseActivity if not, passing on its own extras. It
 * finishes itself once that activity returns any result.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.Intent;
import android.os.Bundle;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

/**
 * アプリ再起動用Activity.
 */
public class RestartAppActivity extends BaseActivity {

	/**
	 * アプリ再起動フラグ.
	 */
	public static boolean isRestartApp = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if(!isRestartApp) {
			// アプリ再起動がオンで無い場合は何もせずに終了
			finish();

		}
		else {

			// アプリ再起動フラグを下ろす.
			// これを下ろさないと、コンポーネント再実行された場合、常にアプリ再起動がtrueとなるので.
			isRestartApp = false;

			Intent intent = new Intent();

			// The preference defaults to false, so a missing consent value leads to the terms
			// screen.
			if(getPrefs().getBoolean("keyIsAgreeToTermOfUse", false)) {
				// 同意取得済みの場合
				intent = new Intent(this, OpeningActivity.class);
			}
			else {
				// 同意未取得の場合
				intent = new Intent(this, AgreeToTermsOfUseActivity.class);
			}

			// RestartAppActivityのExtraを引き継ぐ.
			intent.putExtras(getIntent());

			// onActivityResult ignores the request and result codes, so this screen stays
			// underneath until the started activity finishes.
			startActivityForResult(intent, 0);

			// 画面表示ログを抑止
			isSuppressScreenDisplayLog = true;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		finish();
	}

	@Override
	public int getFunctionID() {
		return -1;
	}

	@Override
	public int getScreenID() {
		return -1;
	}

	@Override
	public int getDataType() {
		return -1;
	}

	@Override
	public void saveThisLogInfoForward() {
		// 一つ前の値で補完
		AppLogger appLogger = AppLogger.getInstance(this);

		appLogger.setPrevInfo(getFunctionID(), appLogger.getPrevScreenID(), getDataType(), appLogger.getPrevLogOptionMap());
	}


}
