/*
 * Shows the Wi-Fi account registration web page in a WebView and turns what that page reports into
 * stored account data and a result for the caller. onCreate clears the cache and cookies, then
 * POSTs the API key, platform ID, install ID and language code to the registration URL. After each
 * page finishes without error, a script sends the page's account object back through the
 * JavaScript bridge. If the page came from the Wi-Fi server's scheme, host and port, the bridge
 * stores each account entry and finishes with a result saying whether mail verification is still
 * needed. Load errors show an overlay whose reload button picks between re-POSTing, reloading and
 * going back.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Locale;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;
import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WifiAPIAccessor;
import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WifiAccountUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WifiBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiUserRegistrationActivity extends WifiBaseActivity {

    /**
     * Created in setupUIElements and set to null in onDestroy after being destroyed.
     */
    WebView mWebView;
    View mProgressBarContainer;
    View mErrorOverlay;
    TextView mTitleTextView;
    Handler mHandler;
    /**
     * URL of the page now loading or loaded, written by the WebView callbacks and read by the
     * bridge method; volatile because JavaScript bridge calls run on a thread other than the UI
     * thread.
     */
    volatile String mLoadedPageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_user_registration);
        mHandler = new Handler();
        // Must run before the lines below, because they use the WebView it finds.
        setupUIElements();

        // Dropping the cache and every cookie means each registration starts without a stored web
        // session.
        mWebView.clearCache(true);
        removeWebViewCookie();
        loadUserRegistrationPage();
    }

    @Override
    protected void onPause() {
        mWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    protected void onDestroy() {
        // Takes the WebView out of its parent and clears both clients before destroy(), so no
        // further page callbacks reach this activity's views.
        if (mWebView != null) {
            mWebView.stopLoading();
            ViewParent vp = mWebView.getParent();
            if (vp != null && vp instanceof ViewGroup) {
                ((ViewGroup) vp).removeView(mWebView);
            }
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    void setupUIElements() {
        mWebView = (WebView) findViewById(R.id.webView);
        setupWebView();
        mProgressBarContainer = findViewById(R.id.progressBarContainer);
        mErrorOverlay = findViewById(R.id.errorOverlay);
        mTitleTextView = (TextView) findViewById(R.id.title_textview);

        // Consuming every touch on the progress container stops taps from reaching the page under
        // it while a load is in progress.
        mProgressBarContainer.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        Button reloadButton = (Button) findViewById(R.id.reload_button);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ログ書き込み
                AppLogger.getInstance(WifiUserRegistrationActivity.this).log(
                        getFunctionID(),
                        getScreenID(),
                        653,
                        1,
                        getDataType(),
                        getScreenID(),
                        null,
                        null
                );
                // The reload button sits on the error overlay, so this runs after a failed load.
                reloadPage();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // AppLogger
        AppLogger.getInstance(this).log(
                getFunctionID() ,
                getScreenID(),
                18,
                1 ,
                getDataType() ,
                getScreenID() ,
                null ,
                null ) ;

        // super.onBackPressed() is not called, so Back never pops WebView history; it always
        // leaves through closeThis().
        closeThis();
    }

    /**
     * Returns to the top screen when the caller passed "screenTop" as extraFromScreen, otherwise
     * to the initial user settings screen. FLAG_ACTIVITY_CLEAR_TOP finishes this activity only
     * when the target is already below it in the task.
     */
    void closeThis() {
        Intent intent;
        if ("screenTop".equals(getIntent().getStringExtra("extraFromScreen"))) {
            intent = new Intent(this, TopActivity.class);
        } else {
            intent = new Intent(this, SettingsUserSettingInitialActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    void setupWebView() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        // Passwords and form data typed into the page are not kept by the WebView.
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setSaveFormData(false);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The JavaScript object name must match the one used in the script that execJS builds.
        mWebView.addJavascriptInterface(new __J2G_WIFI_IF__(), "__J2G_WIFI_IF__");

        mWebView.setWebViewClient(new WebViewClient() {
            // Set by onReceivedError and cleared 500 ms after the next onPageFinished, so an
            // onPageFinished for the failed load keeps the error overlay up; a new error in that
            // window cancels the pending reset.
            boolean isLoadError;
            Runnable resetLoadError = new Runnable() {
                @Override
                public void run() {
                    isLoadError = false;
                }
            };

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means the WebView does not load the URL itself; the default
                // client returns false, which lets it load.
                boolean result = true;

                Uri uri = Uri.parse(url);
                // A link whose scheme is terms-of-use opens the native terms screen and leaves the
                // web page where it is.
                if ("terms-of-use".equals(uri.getScheme())) {

                    // ログ書き込み
                    AppLogger.getInstance(WifiUserRegistrationActivity.this).log(
                            getFunctionID(),
                            getScreenID(),
                            606,
                            1,
                            getDataType(),
                            getScreenID(),
                            null,
                            null
                    );
                    Intent intent = new Intent(WifiUserRegistrationActivity.this, WifiTermsOfUseActivity.class);
                    startActivity(intent);
                } else if ("__RegisterCanceled__".equals(uri.getLastPathSegment())) {
                    // The clients are cleared before leaving so that later page events from this
                    // WebView no longer change the screen.
                    mWebView.setWebViewClient(null);
                    mWebView.setWebChromeClient(null);
                    closeThis();
                } else {
                    result = super.shouldOverrideUrlLoading(view, url);
                }
                return result;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mLoadedPageUrl = url;
                mProgressBarContainer.setVisibility(View.VISIBLE);
                mTitleTextView.setText("");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mLoadedPageUrl = url;
                mProgressBarContainer.setVisibility(View.GONE);
                if (!isLoadError) {
                    mErrorOverlay.setVisibility(View.GONE);
                    // On a page that has no __j2g_wifi_account_info__ the script throws a
                    // ReferenceError, so the bridge is not called and the activity stays open.
                    execJS("JSON.stringify(__j2g_wifi_account_info__)");
                    mTitleTextView.setText(mWebView.getTitle());
                }
                mHandler.postDelayed(resetLoadError, 500L);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                mProgressBarContainer.setVisibility(View.GONE);
                mErrorOverlay.setVisibility(View.VISIBLE);
                mHandler.removeCallbacks(resetLoadError);
                isLoadError = true;
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // Resends POST data at once without asking the user; this covers going back or
                // reloading after the registration POST.
                resend.sendToTarget();
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                mTitleTextView.setText(title);
            }
        });
    }

    void removeWebViewCookie() {
        // Removes both persistent and session cookies, then syncs so the removal is written out
        // before the page is loaded.
        CookieSyncManager csm = CookieSyncManager.createInstance(getApplicationContext());
        csm.startSync();
        CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookie();
        cm.removeSessionCookie();
        csm.stopSync();
        csm.sync();
    }

    void loadUserRegistrationPage() {
        String url = WifiAPIAccessor.getWifiServerURL(this) + getString(R.string.wifi_registration_url_path);

        // Gives a body like "APIKey=k&PlatformID=p&UUID=u&Locale=ja", where k, p and u are the
        // key, platform ID and install ID.
        String postValue = String.format(
                Locale.US,
                "APIKey=%s&PlatformID=%s&UUID=%s&Locale=%s",
                WifiAPIAccessor.getAPIKey(this),
                getString(R.string.wifi_platform_id),
                AppLogger.getInstance(this).getInstallID(),
                new AppEnvironment(this).getLangCode()
        );
        try {
            // postUrl sends the body as application/x-www-form-urlencoded.
            mWebView.postUrl(url, postValue.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * The registration page is a POST, so it is loaded again with loadUserRegistrationPage().
     * Example: history [registration, B] with B current and no forward entry; the entry before B
     * is the registration URL, so it is re-POSTed instead of using goBack().
     */
    void reloadPage() {
        if (getRegistrationPageURL().equals(mWebView.getUrl())) {
            loadUserRegistrationPage();
        } else if (mWebView.canGoForward()) {
            mWebView.reload();
        } else if (mWebView.canGoBack()) {
            WebBackForwardList list = mWebView.copyBackForwardList();
            String url = list.getItemAtIndex(list.getCurrentIndex() - 1).getUrl();
            if (getRegistrationPageURL().equals(url)) {
                loadUserRegistrationPage();
            } else {
                mWebView.goBack();
            }
        } else {
            loadUserRegistrationPage();
        }
    }

    String getRegistrationPageURL() {
        return WifiAPIAccessor.getWifiServerURL(this) + getString(R.string.wifi_registration_url_path);
    }

    void execJS(String jsString) {
        // The script's value is passed as the argument to the bridge method, so it arrives in
        // sendValueToNative as a JSON string.
        mWebView.loadUrl("javascript:__J2G_WIFI_IF__.sendValueToNative(" + jsString + ")");
    }

    private boolean isWifiServerPage(String url) {
        if (url == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri server = Uri.parse(WifiAPIAccessor.getWifiServerURL(this));
        return server.getScheme() != null && server.getScheme().equalsIgnoreCase(page.getScheme())
                && server.getHost() != null && server.getHost().equalsIgnoreCase(page.getHost())
                && server.getPort() == page.getPort();
    }

    /**
     * Its public sendValueToNative method can be called from scripts of the loaded page; the
     * mLoadedPageUrl check limits its effect to pages from the Wi-Fi server.
     */
    class __J2G_WIFI_IF__ {

        @JavascriptInterface
        public void sendValueToNative(String value) {
            if (value != null && isWifiServerPage(mLoadedPageUrl)) {
                try {
                    JSONObject jsonObj = new JSONObject(value);
                    // A missing MailVerifyRequired key raises JSONException, which is caught
                    // below, so nothing is stored and the activity stays open.
                    boolean isMailVerifyRequired = jsonObj.getBoolean("MailVerifyRequired");
                    if (!isMailVerifyRequired) {
                        JSONObject wifiAccountInfos = jsonObj.getJSONObject("WifiAccountInfo");
                        // Each key of WifiAccountInfo is one vendor whose object is turned into a
                        // WifiAccountInfo and stored.
                        Iterator<String> iter = wifiAccountInfos.keys();
                        while (iter.hasNext()) {
                            String vendor = iter.next();
                            WifiAccountUtil.WifiAccountInfo newWifiAccountInfo = new WifiAccountUtil.WifiAccountInfo(wifiAccountInfos.getJSONObject(vendor));
                            WifiAccountUtil.getInstance(WifiUserRegistrationActivity.this).setAccountInfo(newWifiAccountInfo);
                        }
                    }
                    // The result is set and the activity finished whether or not verification is
                    // required; accounts are stored only when it is not.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("extraWiFiIsMailVerifyRequired", isMailVerifyRequired);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int getFunctionID() {
        // Function, screen and data-type IDs used in every AppLogger call in this activity.
        return 80;
    }

    @Override
    public int getScreenID() {
        return 102;
    }

    @Override
    public int getDataType() {
        return 9;
    }
}
