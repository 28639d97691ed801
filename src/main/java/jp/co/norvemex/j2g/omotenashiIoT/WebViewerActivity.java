/*
 * Hosts a WebViewerFragment that shows the intent's URL, with optional back, forward, stop and
 * reload buttons. It also feeds the function, screen and data-type values and an option map from
 * intent extras into BaseActivity's logging hooks. setupView reads those extras, may lock the
 * screen to landscape, attaches the fragment with a handler that refreshes the buttons on every
 * load event, and wires each button to the WebView. Resume and pause are forwarded to the WebView.
 * The back key first closes a fullscreen video, and leaving a forced-landscape screen switches
 * back to portrait.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.MediaPlayerSingleton;
import jp.co.norvemex.j2g.omotenashiIoT.util.TintableImageButton;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewEnabledUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class WebViewerActivity extends BaseActivity {
	/**
	 * Filled from intent extras in setupView and returned by the logging getters at the end of the
	 * class.
	 */
	int functionID;
	int dataType;
	int screenID;
	boolean isLogBrowserOperation;
	boolean isDisplayLandscape;
	
	boolean isVisibleBrowserNavigationButton;
	/**
	 * Null when the intent has no option map; the log getters then return null.
	 */
	HashMap<String, String> optionParamMap;
	
	/**
	 * Created in setupView; onResume, onPause, the back key and the button handlers all
	 * dereference it, so they rely on setupView having run.
	 */
	WebViewerFragment webViewerFragment;
	
	View viewButtonContainer;
	TintableImageButton buttonBack;
	TintableImageButton buttonForward;
	TintableImageButton buttonStop;
	TintableImageButton buttonReload;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		// Grants sound-start permission again when this screen is destroyed.
		MediaPlayerSingleton.getInstance(this).setSoundStartPermission(true);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		webViewerFragment.getWebView().onResume();
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		super.onPause();
		// WebView.onPause exists only from Honeycomb on, hence the version guard.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webViewerFragment.getWebView().onPause();
		}
	}
	
	@Override
	protected void setupView() {
		super.setupView();
		
		setContentView(R.layout.activity_web_viewer);
		
		Intent intent = getIntent();
		// The default values apply whenever the caller leaves an extra out.
		functionID = intent.getIntExtra("extraFunctionID", 9);
		screenID = intent.getIntExtra("extraScreenID", 37);
		dataType = intent.getIntExtra("extraDataType", 5);
		isLogBrowserOperation = intent.getBooleanExtra("extraIsLogBrowserOperation", false);
		isVisibleBrowserNavigationButton = intent.getBooleanExtra("extraIsBrowserNavigationButton", true);
		optionParamMap = (HashMap<String, String>) intent.getSerializableExtra("extraAppLogOptionParamMap");
		// Delete COURSE_ID
		if(optionParamMap != null) {
			// Removed from the map received in the intent, so none of the log calls from this
			// screen carry COURSE_ID.
			optionParamMap.remove("COURSE_ID");
		}
		isDisplayLandscape = intent.getBooleanExtra("extraWebViewerIsLandscape", false);
		// The lock stays in place until onBackPressed switches the screen back to portrait.
		if(isDisplayLandscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		webViewerFragment = new WebViewerFragment();
		// Every load event refreshes the buttons: Stop is enabled only while a page is loading,
		// Reload only when it isn't, and Back and Forward follow the WebView history.
		webViewerFragment.setOnWebViewLoadStateChangedHandler(new WebViewerFragment.OnWebViewLoadStateChangedHandler() {
			@Override
			public void onInitialized(WebView view) {
				updateButtonState(false);
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				updateButtonState(true);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				updateButtonState(false);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				updateButtonState(false);
			}
		});
		String url = intent.getDataString();
		// With no data string, the fragment is given no URL.
		if(url != null)
			webViewerFragment.setWebPageURL(url);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction tran = fragmentManager.beginTransaction();
		tran.add(R.id.fragmentContainer, webViewerFragment);
		tran.commit();
		
		viewButtonContainer = findViewById(R.id.viewButtonContainer);
		buttonBack = (TintableImageButton) findViewById(R.id.buttonBack);
		buttonForward = (TintableImageButton) findViewById(R.id.buttonForward);
		buttonStop = (TintableImageButton) findViewById(R.id.buttonStop);
		buttonReload = (TintableImageButton) findViewById(R.id.buttonReload);
		
		// GONE also frees the buttons' layout space; hidden buttons still receive listeners and
		// state updates.
		if(!isVisibleBrowserNavigationButton) {
			buttonBack.setVisibility(View.GONE);
			buttonForward.setVisibility(View.GONE);
			buttonStop.setVisibility(View.GONE);
			buttonReload.setVisibility(View.GONE);
		}
		
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonBack(v);
			}
		});
		buttonForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonForward(v);
			}
		});
		buttonStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonStop(v);
			}
		});
		buttonReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonReload(v);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		if(isDisplayLandscape) {
			// Restores portrait before leaving, so the previous screen doesn't inherit the forced
			// landscape.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onBackPressed();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		
		// While the fragment shows a fullscreen video, the back key hides it and consumes the
		// event; otherwise normal dispatch runs, which can reach onBackPressed.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && webViewerFragment.isVideoViewShowing()) {
			// 動画の再生中にバックボタンが押下されたら動画表示を中止する。
			webViewerFragment.getWebChromeClient().onHideCustomView();
			handled = true;
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		
		return handled;
	}
	
	protected void updateButtonState(boolean isLoading) {
		ViewEnabledUtil.setViewEnabled(buttonBack, webViewerFragment.getWebView().canGoBack());
		ViewEnabledUtil.setViewEnabled(buttonForward, webViewerFragment.getWebView().canGoForward());
		ViewEnabledUtil.setViewEnabled(buttonStop, isLoading);
		ViewEnabledUtil.setViewEnabled(buttonReload, !isLoading);
	}
	
	protected void onClickButtonBack(View v) {
		// Checked again here, even though updateButtonState already disables the button when there
		// is no history.
		if(webViewerFragment.getWebView().canGoBack())
			webViewerFragment.getWebView().goBack();
	}
	
	protected void onClickButtonForward(View v) {
		if(webViewerFragment.getWebView().canGoForward())
			webViewerFragment.getWebView().goForward();
	}
	
	protected void onClickButtonStop(View v) {
		webViewerFragment.getWebView().stopLoading();
	}
	
	protected void onClickButtonReload(View v) {
		webViewerFragment.getWebView().reload();
	}
	
	@Override
	public int getFunctionID() {
		return functionID;
	}
	
	@Override
	public int getScreenID() {
		return screenID;
	}
	
	@Override
	public int getDataType() {
		return dataType;
	}
	
	@Override
	public Map<String, String> getLogOpenMap() {
		// Returns the same map as getLogBackButtonPressedMap, so open and back events carry
		// identical options.
		return optionParamMap;
	}
	
	@Override
	public Map<String, String> getLogBackButtonPressedMap() {
		return optionParamMap;
	}
	
	@Override
	public void saveThisLogInfoBackward() {
		// 本画面の情報を前画面情報としてログ機能に直接通知する。
		AppLogger.getInstance(this).setPrevInfo(this.getFunctionID(), this.getScreenID(), this.getDataType(), optionParamMap);
	}
}
