/*
 * Base fragment that runs a one-time ViewScaleUtil scale pass on its view after the first layout
 * and routes activity starts through the host's duplicate-launch flags and log info. The host must
 * be a BaseActivity, because getBaseActivity casts getActivity() and the start methods read and
 * set its flags. Subclasses receive results through onActivityResultInjection.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class BaseFragment extends Fragment {
	// レイアウト完了後に ViewScaleUtil の拡縮処理を一度だけ行うためのリスナー
	private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Runs on every view creation before the listener is added, so it comes ahead of the scale
		// pass.
		ViewScaleUtil.getInstance(getActivity()).setViewChildScalableFalse(view);
		if (shouldAdjustViewScale()) {
			setLayoutListener(view);
		}
	}
	
	/**
	 * setLayoutListener
	 * Viewのレイアウトが調整された後で、ViewScaleUtil での scaleViews を実行するためのリスナーを動作させる
	 */
	void setLayoutListener(final View view) {
		mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				adjustViewScale(view);
				finishAdjustViewScale(view);
				// The same once-only order as in BaseActivity: scale, mark as scaled, then remove
				// the listener.
				view.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
			}
		};
		view.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
	}
	
	/**
	 * adjustViewScale
	 * Fragmentで生成されたViewにたいして、画面上での拡縮を調整するための処理を実行する
	 *
	 * @param view View
	 */
	public void adjustViewScale(View view) {
		adjustViewScale(view, false);
	}
	
	/**
	 * adjustViewScale
	 * Fragmentで生成されたViewにたいして、画面上での拡縮を調整するための処理を実行する
	 *
	 * @param view View
	 * @param forceChange boolean : ターゲットのViewにすでに拡縮の調整がされている場合に、強制的に再調整するかどうかのフラグ
	 */
	public void adjustViewScale(View view, boolean forceChange) {
		if (view instanceof ViewGroup) {
			if (forceChange) {
				// すでにViewScale調整が施されている場合に、再度強制調整する場合
				ViewScaleUtil.getInstance(getActivity()).setAlreadyViewScaledRecursive(view, false);
			}
			ViewScaleUtil.getInstance(getActivity()).alignViewRecursive((ViewGroup)view);
		}
	}

	/**
	 * finishAdjustViewScale
	 * Fragmentで生成されたViewにたいして、画面上での拡縮を調整するための処理が適用された後の後処理を行う
	 *
	 * @param view View
	 */
	private void finishAdjustViewScale(View view) {
		ViewScaleUtil.getInstance(getActivity()).setAlreadyViewScaledRecursive(view, true);
	}

	
	/**
	 * このメソッドが true を返すと, このFragmentのViewが生成された時点で
	 * ViewScaleUtilによる拡縮調整処理を行うようになる
	 *
	 * @return boolean : 常時許可しておく
	 */
	public boolean shouldAdjustViewScale() {
		return true;
	}

	public SharedPreferences getPrefs() {
		// Returns null while the fragment is not attached to an activity, so callers must check.
		return getActivity() == null ? null : PreferenceManager.getDefaultSharedPreferences(getActivity());
	}
	
	public BaseActivity getBaseActivity() {
		return (BaseActivity) getActivity();
	}

	/**
	 * 表示内容を更新する. サブクラスでオーバーライドする
	 */
	public void refreshContent() {
		
		
		
	}
	
	@Override
	public void startActivity(Intent intent) {
		// The flag lives on the activity, so a second start from this or any other fragment of
		// that activity is dropped until the activity's next lifecycle callback clears it.
		if (getBaseActivity().isStartActivityAlreadyCalled) {
			return;
		} else {
			getBaseActivity().isStartActivityAlreadyCalled = true; 
			// Records the host activity's screen, not this fragment, as the previous screen for
			// the log.
			getBaseActivity().saveThisLogInfoForward();
			super.startActivity(intent);
		}
	}
	
	@Override  
	public void startActivityForResult(Intent intent,int requestCode) {
		// Shares the activity's startActivityForResult flag, so launches from the activity and
		// from its fragments block one another.
		if (getBaseActivity().isStartActivityForResultAlreadyCalled) {
			return;
		} else {
			getBaseActivity().isStartActivityForResultAlreadyCalled = true;
			getBaseActivity().saveThisLogInfoForward();
			super.startActivityForResult(intent, requestCode);
		}
	}
	
	/**
	 * 結果の処理は onActivityResultInjection をオーバーライドして行う
	 */
	@Override  
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// super runs first, then the hook; subclasses override the hook instead of
		// onActivityResult.
		onActivityResultInjection(requestCode, resultCode, data);
	}

	/**
	 * onActivityResult の内部でこのメソッドが呼ばれる
	 */	
	protected void onActivityResultInjection(int requestCode, int resultCode, Intent data) {

	}
}
