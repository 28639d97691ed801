/*
 * Shows a sign-in page in a web view and watches each page load for the sign-in's return address.
 * When a load starts with that prefix, the verifier text from the URL is saved to the default
 * shared preferences, a success result is set, and the activity finishes. Without a verifier it
 * finishes with no result. An overlay covers the view while a page loads.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.Const;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

import twitter4j.Twitter;

public class TwitterAuthActivity extends BaseActivity {
	
	WebView webViewContent;
	View viewOverlay;
	
	Twitter twitter;

	@Override
	protected void setupView() {
		super.setupView();
		
		setContentView(R.layout.activity_twitter_auth);
		
		webViewContent = (WebView)findViewById(R.id.webViewContent);
		viewOverlay = findViewById(R.id.viewOverlay);
		
		webViewContent.getSettings().setJavaScriptEnabled(true);
		// Keeps the web view from storing the password typed on the sign-in page.
		webViewContent.getSettings().setSavePassword(false);
		
		webViewContent.setWebViewClient(getWebViewClient());
		
		Intent intent = getIntent();
		
		// The page to open arrives as the intent's data; with none, nothing loads.
		if (intent.getData() != null) {
			webViewContent.loadUrl(intent.getDataString());
		}
	}

	protected WebViewClient getWebViewClient() {
		return new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The overlay stays up until onPageFinished or onReceivedError hides it.
				viewOverlay.setVisibility(View.VISIBLE);
				
				// Matching happens in onPageStarted, so the activity finishes as soon as the
				// return address begins to load.
				if (url.startsWith("http://twitter-client.local")) {
					// Clears AppLogger's stored previous-screen info with -1 codes and no map
					// before leaving.
					AppLogger.getInstance(TwitterAuthActivity.this).setPrevInfo(-1, -1, -1, null);
					
					// Takes everything after "oauth_verifier=" (14 characters plus one) to the end
					// of the URL, including any later parameters. A denied sign-in has no verifier
					// and returns no result.
					if (url.indexOf("oauth_verifier") >= 0) {
					String queries = url.substring(url.indexOf("oauth_verifier") + 15);
					
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor ed = pref.edit();
					ed.putString("oauth_verifier", queries);
					ed.commit();
					
					setResult(Const.ACTIVITY_RESULTCODE_TWITTER_LOGIN_SUCCESS);
					}
					
					finish();
				}
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				viewOverlay.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				viewOverlay.setVisibility(View.INVISIBLE);
			}
		};
	}
}
