/*
 * Shows SettingsUserSettingFragment by itself in the settings layout under the str0_4 title, with
 * fixed log IDs and back action 51. The fragment is added once; on recreation it is found by its
 * class-name tag and the back stack is popped instead. When the app_function_emergency resource is
 * true, Back does nothing until a fragment has been pushed, so the root page cannot be left with
 * Back.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;

/**
 * 設定画面Activity.
 *
 *
 */
public class SettingsUserSettingInitialActivity extends BaseActivity {

	SettingsUserSettingFragment settingsUserSettingFragment;

	@Override
	protected void setupView() {
		super.setupView();
		setContentView(R.layout.activity_settings);

		setTitle(R.string.str0_4);

		final FragmentManager fragmentManager = getSupportFragmentManager();


		// 初期表示.
		settingsUserSettingFragment = (SettingsUserSettingFragment)fragmentManager.findFragmentByTag(SettingsUserSettingFragment.class.getName());

		if(settingsUserSettingFragment == null) {

			// 画面の初期化時に、メインフラグメントを生成
			settingsUserSettingFragment = new SettingsUserSettingFragment();
			// The flag is set before the transaction commits, so it is already in place when the
			// fragment is attached.
			settingsUserSettingFragment.isSuppressScreenDisplayLog = true;
			FragmentTransaction tran = fragmentManager.beginTransaction();
			tran.add(R.id.fragmentContainer, settingsUserSettingFragment, SettingsUserSettingFragment.class.getName());
			tran.commit();

		} else {
			// 現在のスタックをポップする
			fragmentManager.popBackStack();

		}
	}

	@Override
	public void adjustViewScale(View rootView) {

		// タイトルのリサイズ指定を外す
		TextView title = (TextView)findViewById(R.id.textViewTitle);
		// The title TextView is handed to setViewChildScalableFalse before the base scaling pass.
		ViewScaleUtil.getInstance(this).setViewChildScalableFalse(title);

		super.adjustViewScale(rootView);
	}


	@Override
	public int getFunctionID() {
		return 11;
	}

	@Override
	public int getScreenID() {
		return 28;
	}


	@Override
	public int getDataType() {
		return 9;
	}

	@Override
	public int getActionIDForBackButtonPressed() {

		int actionID = 51;

		return actionID;
	}

	@Override
	public void onBackPressed() {

		if(!getResources().getBoolean(R.bool.app_function_emergency)) {

			super.onBackPressed();

		} else {

			final FragmentManager fragmentManager = getSupportFragmentManager();
			int backstackCount = fragmentManager.getBackStackEntryCount();

			// バックスタックが無い場合は何もしない.
			if(backstackCount != 0) {

				// バックスタックがある場合、通常通りBackした時の動作
				super.onBackPressed();
			}

		}

	}
}
