/*
 * Hosts the settings fragments in fragmentContainer and keeps the title, the log screen ID and the
 * back-button action ID in step with the top of the fragment back stack. setupView adds
 * SettingsListFragment on first creation. On recreation it pops the top entry instead, and pushes
 * that page again when isChangingLanguage is set. Back presses and dialogs can be blocked for one
 * slide-animation duration through Handler timers. While started, and only if the beacon feature
 * resource is on, the activity binds BeaconApplicationService so that sendRangedBeaconInfo can
 * forward to it.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.beacon.BeaconApplicationService;

/**
 * 設定画面Activity.
 *
 *
 */
public class SettingsActivity extends BaseActivity {

	/**
	 * While either dialog is showing, getScreenID and getActionIDForBackButtonPressed report the
	 * dialog rather than the fragment stack.
	 */
	protected AlertDialog alertDialogInitialize;
	protected AlertDialog alertDialogUpdate;

	// バックボタン操作・ダイアログ表示を一時的に抑止するフラグ
	boolean isBackButtonBlocked = false;
	boolean isShowDialogBlocked = false;
	/**
	 * When true, setupView rebuilds the top settings page after recreation instead of resetting
	 * the title.
	 */
	protected boolean isChangingLanguage = false;

	SettingsListFragment settingListFragment;

	@Override
	protected void setupView() {
		super.setupView();
		setContentView(R.layout.activity_settings);

		final FragmentManager fragmentManager = getSupportFragmentManager();

		// バックスタックの変更時に、タイトルを設定します
		fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

			@Override
			public void onBackStackChanged() {
				LogEx.d("getBackStackEntryCount: " + fragmentManager.getBackStackEntryCount());
				// The title follows the breadcrumb title of the top back stack entry, and falls
				// back to menu7 once the stack is empty.
				int backstackCount = fragmentManager.getBackStackEntryCount();
				if (backstackCount > 0) {
					FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(backstackCount - 1);
					setTitle(entry.getBreadCrumbTitle());
				} else {
					setTitle(R.string.menu7);
				}

			}
		});


		// 初期表示.
		settingListFragment = (SettingsListFragment)fragmentManager.findFragmentByTag(SettingsListFragment.class.getName());

		// The fragment is looked up by its class-name tag, so after recreation the restored
		// instance is reused rather than added a second time.
		if(settingListFragment == null) {

			setTitle(R.string.str0_2);

			// 画面の初期化時に、メインフラグメントを生成
			settingListFragment = new SettingsListFragment();
			FragmentTransaction tran = fragmentManager.beginTransaction();
			tran.add(R.id.fragmentContainer, settingListFragment, SettingsListFragment.class.getName());
			tran.commit();

		} else {
			// 現在のスタックをポップする
			fragmentManager.popBackStack();

			// popBackStack only enqueues the pop, so the count read here still includes the popped
			// entry. Its name is the class of the page that was showing, which is pushed again
			// with the enter animation off, and the scale pass is then forced.
			if (isChangingLanguage) {
				int backstackCount = fragmentManager.getBackStackEntryCount();
				if (backstackCount > 0) {
					FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(backstackCount - 1);
					pushDetailFragment(entry.getName(), getString(R.string.setting_menu2), true);
				}

				// forceパラメータ付きでadjustViewScale呼び出し.
				View view = findViewById(android.R.id.content);
				adjustViewScale(view, true);


			} else {
				setTitle(R.string.str0_2);
			}

		}
	}

	/**
	 * スケール調整.
	 * @param view 子供まで対象
	 */
	@Override
	public void adjustViewScale(View view) {
		adjustViewScale(view, false);
	}

	/**
	 *
	 * @param view　子供まで対象
	 * @param forceChange　trueの場合viewの差し替えが無くてもスケール調整実行する.
	 *
	 */
	@Override
	public void adjustViewScale(View view, boolean forceChange) {
		// タイトルのリサイズ指定を外す
		TextView title = (TextView)findViewById(R.id.textViewTitle);
		// The title TextView is handed to setViewChildScalableFalse before the base scaling pass
		// runs.
		ViewScaleUtil.getInstance(this).setViewChildScalableFalse(title);

		super.adjustViewScale(view, forceChange);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binding happens only when the app_function_use_beacon resource is true; BIND_AUTO_CREATE
		// creates the service if it is not already running.
		if (getResources().getBoolean(R.bool.app_function_use_beacon)) {
			Intent beaconAppServiceIntent = new Intent(this, BeaconApplicationService.class);
			bindService(beaconAppServiceIntent, mConnection,  Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (getResources().getBoolean(R.bool.app_function_use_beacon)) {
			// unbindService is called only after onServiceConnected has set the bound flag, which
			// is then cleared here.
			if (mBeaconAppServiceBound) {
				unbindService(mConnection);
				mBeaconAppServiceBound = false;
			}
		}
	}



	/**
	 * フラグメント追加.
	 * @param className 追加するフラグメント名
	 * @param breadcrumb パンくずリスト
	 * @param isDisableEnterAnimation エンターアニメーションを無効化する.
	 */
	protected void pushDetailFragment(String className, String breadcrumb, boolean isDisableEnterAnimation) {

		pushDetailFragment(className, breadcrumb, isDisableEnterAnimation, null, null);
	}

	@Override
	public void onBackPressed() {

		// While the back button is blocked the press is dropped; after a handled press,
		// isShowDialogBlocked is raised for one animation duration.
		if(!isBackButtonBlocked) {
			super.onBackPressed();

			startShowDialogBlockedTimer();
		}

	}

	/**
	 * バックボタン復旧時間を開始する.
	 *
	 */
	protected void startBackButtonBlockedTimer() {

		isBackButtonBlocked = true;

		// フラグメントのスライドアニメーション時間後に解除
		final Handler handler = new Handler();
		// The delay is the fragment_slide_animation_duration string resource parsed as
		// milliseconds, so that resource must hold a plain integer or parseInt throws
		// NumberFormatException.
		handler.postDelayed(new Runnable() {
			public void run() {
				isBackButtonBlocked = false;
			}
		}, Integer.parseInt(this.getString(R.string.fragment_slide_animation_duration)));
	}

	protected void startShowDialogBlockedTimer() {
		isShowDialogBlocked = true;

		// フラグメントのスライドアニメーション時間後に解除
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				isShowDialogBlocked = false;
			}
		}, Integer.parseInt(this.getString(R.string.fragment_slide_animation_duration)));

	}

	@Override
	public int getFunctionID() {
		return 11;
	}

	@Override
	public int getScreenID() {

		int screenID = 0;

		final FragmentManager fragmentManager = getSupportFragmentManager();
		int backstackCount = fragmentManager.getBackStackEntryCount();

		// Checks run in priority order: the initialize dialog, the update dialog, an empty stack,
		// then the top entry's fragment class. For example, the update dialog shown over the
		// user-setting page still yields 33, and an unrecognised top fragment yields 0.
		if( alertDialogInitialize != null
			&& alertDialogInitialize.isShowing() ) {

			screenID = 32;

		}
		else if( alertDialogUpdate != null
				&& alertDialogUpdate.isShowing() ) {

			screenID = 33;

		}
		else if (backstackCount == 0) {
			screenID = 27;
		}
		else {
			FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(backstackCount - 1);
			if( backStackEntry.getName().equals(SettingsUserSettingFragment.class.getName())) {
				// ユーザ情報設定フラグメント
				screenID = 28;
			}
			else if( backStackEntry.getName().equals(SettingsAppSettingFragment2.class.getName())) {
				// アプリ設定フラグメント
				screenID = 31;
			}
			else {
				screenID = 0;
			}
		}
		return screenID;
	}


	@Override
	public int getDataType() {
		return 9;
	}

	@Override
	public int getActionIDForBackButtonPressed() {

		int actionID = -1;

		// A showing dialog returns -1 without consulting the base class. Otherwise the
		// user-setting page gives 51, and any other state falls back to super's action ID.
		if( (alertDialogInitialize != null && alertDialogInitialize.isShowing())
		|| (alertDialogUpdate != null && alertDialogUpdate.isShowing()) ) {

			actionID = -1;
		}
		else {
			final FragmentManager fragmentManager = getSupportFragmentManager();
			int backstackCount = fragmentManager.getBackStackEntryCount();

			if (backstackCount > 0) {

				FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(backstackCount - 1);
				if( backStackEntry.getName().equals(SettingsUserSettingFragment.class.getName())) {
					// ユーザ情報設定からの戻る操作
					actionID = 51;
				}
			}

			if (actionID == -1) {
				actionID = super.getActionIDForBackButtonPressed();
			}
		}
		return actionID;
	}


	/**
	 * Set from the binder in onServiceConnected, and used only while mBeaconAppServiceBound is
	 * true.
	 */
	private BeaconApplicationService mBeaconAppService;
	private boolean mBeaconAppServiceBound = false;
	// アプリからBeaconApplicationServiceへrangingしたIBeaconの検知情報を渡したい
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			BeaconApplicationService.BeaconApplicationBinder binder = (BeaconApplicationService.BeaconApplicationBinder) service;
			mBeaconAppService = binder.getService();
			mBeaconAppServiceBound = true;
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBeaconAppServiceBound = false;
		}
	};

	public void sendRangedBeaconInfo() {
		if (mBeaconAppServiceBound) {
			mBeaconAppService.sendRangedBeaconInfo();

		}
	}

}
