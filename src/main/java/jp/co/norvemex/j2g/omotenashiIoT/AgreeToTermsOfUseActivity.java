/*
 * Shows the terms of use in an embedded web fragment with agree and disagree buttons, and on
 * agreement records consent and moves on to OpeningActivity. setupView builds the layout and adds
 * the fragment, and onResume then switches off the web view's scroll bars and zoom controls, so
 * the fragment must be assigned by then. Agreeing writes the "keyIsAgreeToTermOfUse" preference,
 * which ApplicationShare reads at startup to decide whether to start battery monitoring, then logs
 * the event and finishes this screen. Disagreeing only shows an information dialog; while it is
 * visible, getScreenID reports 2 instead of 1.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import java.util.HashMap;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.RegalUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class AgreeToTermsOfUseActivity extends BaseActivity {
	Button						buttonAgree;
	Button						buttonDisagree;
	AlertDialog					dialogDisagree;
	WebViewerFragment			webViewerFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isSuppressBackButtonPressedLog = true;
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume and dereferences webViewerFragment and its web view directly, so
		// setupView must have assigned the fragment and its view must exist before the first
		// resume.
		webViewerFragment.getWebView().setVerticalScrollBarEnabled(false);
		webViewerFragment.getWebView().setHorizontalScrollBarEnabled(false);
		webViewerFragment.getWebView().getSettings().setBuiltInZoomControls(false);
	}



	@Override
	protected void setupView() {
		super.setupView();
		setContentView(R.layout.activity_agree_to_terms_of_use);

		buttonAgree = (Button) findViewById(R.id.buttonAgree);
		buttonDisagree = (Button) findViewById(R.id.buttonDisagree);

		buttonAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonAgree(v);
			}
		});

		buttonDisagree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonDisagree(v);
			}
		});

		// A new fragment is created on each setupView call, and its URL is set before the
		// transaction commits, so it loads the terms page returned by RegalUtil.
		webViewerFragment = new WebViewerFragment();
		webViewerFragment.setWebPageURL(RegalUtil.getTermsOfUseURL(this));
		FragmentManager    fragmentManager = getSupportFragmentManager();
		FragmentTransaction tran = fragmentManager.beginTransaction();
		tran.add(R.id.fragmentContainer, webViewerFragment);
		tran.commit();
	}


	@Override
	public void adjustViewScale(View view) {
		super.adjustViewScale(view);
		// Both buttons are adjusted after the base scaling, so setupView must already have
		// assigned them.
		ViewScaleUtil.getInstance(this).changeViewMinimumSize(buttonAgree);
		ViewScaleUtil.getInstance(this).changeViewMinimumSize(buttonDisagree);
	}


	protected void onClickButtonAgree(View v) {
		SharedPreferences.Editor    editor;
		editor = getPrefs().edit();
		// commit writes synchronously, so the flag is stored before OpeningActivity starts and
		// before any later launch reads it in ApplicationShare.onCreate.
		editor.putBoolean("keyIsAgreeToTermOfUse", true);
		editor.commit();
		// The force flag is set only around the log calls below and is cleared again right after
		// them, before leaving the screen.
		AppLogger.getInstance(this).setForceTosVersionZero(true);
		Integer prev = AppLogger.getInstance(this).getPrevScreenID();
		// When AppLogger has no earlier screen ID (null, 0 or negative), one extra entry with
		// APP_ACTIVE_MODE set to "1" is logged before the agreement entry.
		if (prev == null || prev <= 0) {
			new HashMap<String, String>();
			HashMap<String, String> optionParamMap = new HashMap<String, String>();
			optionParamMap.put("APP_ACTIVE_MODE", Integer.toString(1));
			AppLogger.getInstance(this).log(0, 0, 0, 3, 9, 0, null, optionParamMap);
		}
		HashMap<String, String> optionParamMap = new HashMap<String, String>();
		optionParamMap.put("AGREE_TOS_VERSION", "1.0");
		// The agreement entry takes its IDs from the overrides below, so it is tagged with screen
		// 1 unless the disagree dialog is still showing.
		AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 7, 1, getDataType(), getScreenID(), null, optionParamMap);
		AppLogger.getInstance(this).setForceTosVersionZero(false);
		gotoNextActivity();
	}


	protected void onClickButtonDisagree(View v) {
		// A new dialog is built only when none is visible, so repeated taps do not stack dialogs,
		// and a dismissed dialog is replaced by a fresh one.
		if (dialogDisagree == null || !dialogDisagree.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.agree_to_term_of_use_message_disagree);
			// OK only closes the dialog: the user stays on this screen and the terms remain
			// unaccepted.
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// なにもしない
				}
			});
			dialogDisagree = builder.create();
			dialogDisagree.show();
		}
	}


	protected void gotoNextActivity() {
		Intent  intent = new Intent(this, OpeningActivity.class);
		startActivity(intent);
		// finish removes this screen, so pressing Back in OpeningActivity does not return to the
		// terms.
		finish();
	}


	@Override
	public int getFunctionID() {
		return 0;
	}


	@Override
	public int getScreenID() {
		// For example, a log entry written while the disagree dialog is on screen is tagged with
		// screen 2, and at any other time with screen 1.
		return (dialogDisagree != null && dialogDisagree.isShowing()) ? 2 : 1;
	}


	@Override
	public int getDataType() {
		return 9;
	}
}
