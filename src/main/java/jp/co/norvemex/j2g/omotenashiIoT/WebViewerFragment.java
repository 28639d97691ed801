/*
 * Hosts a WebView that opens a URL given before the view is created, sends PDFs either to an
 * embedded online viewer or to a download-and-open flow, and intercepts link navigation to pass
 * special schemes and media files to other activities. setupUIElements applies the settings,
 * installs the lazily built WebViewClient and a WebChromeClient, then starts the first load. The
 * clients share fields such as nowURL, lastFailingUrl and videoView with the fragment. An optional
 * OnWebViewLoadStateChangedHandler and the protected injection hooks let callers and subclasses
 * observe page start, finish and error. For http URLs, a PageAccessChecker task probes the address
 * while the page loads and shows a connection error if the probe fails.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.co.norvemex.j2g.omotenashiIoT.util.AsyncDownloadItem;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseFragment;
import jp.co.norvemex.j2g.omotenashiIoT.util.Connectivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.Const;
import jp.co.norvemex.j2g.omotenashiIoT.util.ErrorDialogUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.MediaPlayerSingleton;
import jp.co.norvemex.j2g.omotenashiIoT.util.ServerURLUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;

/**
 * WEB閲覧
 *
 */
public class WebViewerFragment extends BaseFragment {
    /**
     * Receives load events; onInitialized fires once at the end of setupUIElements, after every
     * setting is applied and before any URL is loaded, so the handler sees a fully configured
     * WebView.
     */
    public static abstract class OnWebViewLoadStateChangedHandler {
        public abstract void onInitialized(WebView webview);
        public abstract void onPageStarted(WebView webview, String currentURL, Bitmap favicon);
        public abstract void onPageFinished(WebView webview, String currentURL);
        public abstract void onReceivedError(WebView webview, int errorCode, String description, String failingUrl);
    }

    /**
     * Passed with startActivityForResult when opening the media player; onActivityResult compares
     * against it to decide whether the host activity should close.
     */
    private final static int REQUESTCODE_MEDIAPLAYER = 1000;

    /**
     * Read by setupUIElements, so setWebPageURL must be called before onCreateView; for inline
     * PDFs it is overwritten with the wrapped viewer URL.
     */
    String webPageURL;
    View fragmentView;
    WebView webViewContent;
    WebViewClient _webViewClient;
    WebChromeClient _webChromeClient;
    View videoView;
    WebChromeClient.CustomViewCallback videoPlayCallback;
    View viewOverlay;
    /**
     * Set by onReceivedError and cleared by onPageFinished; onPageStarted leaves the WebView
     * hidden when a start targets this same failed URL, keeping the error dialog uncovered.
     */
    String lastFailingUrl;
    /**
     * URL of the page that most recently started; the Basic-auth handler reloads it after storing
     * credentials.
     */
    String nowURL;
    /**
     * When true, links the user actually touched open in a new WebViewerActivity instead of
     * navigating inside this WebView.
     */
    boolean isFirstTier;
    ViewGroup viewErrorDialogContainer;

    /**
     * Read only once in setupUIElements, so setEnableCache has effect only before the view is
     * created; true maps to LOAD_DEFAULT, false to LOAD_NO_CACHE.
     */
    boolean enableCache = true;

    OnWebViewLoadStateChangedHandler webViewStateChangedHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_web_viewer, container, false);
        // All setters must already have run, because setupUIElements reads the URL, cache flag and
        // handler here and starts loading at once.
        setupUIElements(fragmentView);

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Halts network activity when the view hierarchy goes away; the WebView object itself is
        // destroyed later, in onDestroy.
        webViewContent.stopLoading();
    }

    // メモリリーク対策。WebView を解放する
    @Override
    public void onDestroy() {
        // Detaching the WebView and clearing both clients before destroy drops its references back
        // to this fragment; webViewContent is null afterward, so nothing may use it once onDestroy
        // has run.
        FrameLayout parent = (FrameLayout)fragmentView.findViewById(R.id.webViewFragmentContainer);
        parent.removeView(webViewContent);
        webViewContent.setWebChromeClient(null);
        webViewContent.setWebViewClient(null);
        webViewContent.destroy();
        webViewContent = null;

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the media-player result is handled here; other request codes are left to the base
        // class.
        if (requestCode == REQUESTCODE_MEDIAPLAYER) {
            if (webViewContent.getUrl() == null) {
                // このwebviewにURLが設定されていない場合はビデオ再生しか行っていないのでFragmentも返戻
                getActivity().finish();
            }
        }
    }

    @Override
    public void adjustViewScale(View view) {
        // The error-dialog container is passed to ViewScaleUtil before the base scaling runs, so
        // that setting is already in place when super.adjustViewScale processes the view.
        ViewScaleUtil.getInstance(getActivity()).setViewChildScalableFalse(viewErrorDialogContainer);

        super.adjustViewScale(view);
    }

    @SuppressLint("NewApi")
    protected void setupUIElements(View fragmentView) {
        webViewContent = (WebView)fragmentView.findViewById(R.id.webViewContent);
        viewOverlay = fragmentView.findViewById(R.id.viewOverlay);
        viewErrorDialogContainer = (ViewGroup)fragmentView.findViewById(R.id.viewErrorDialogContainer);

        webViewContent.getSettings().setJavaScriptEnabled(true);
        // getWebViewSettingForPdf returns false only for a .pdf URL on an API level below 21, so
        // on those devices PDF pages get no wide viewport and no zoom; every other case gets true.
        webViewContent.getSettings().setUseWideViewPort(getWebViewSettingForPdf(webPageURL));
        webViewContent.getSettings().setSupportZoom(getWebViewSettingForPdf(webPageURL));
        webViewContent.getSettings().setBuiltInZoomControls(getWebViewSettingForPdf(webPageURL));
        webViewContent.getSettings().setLoadWithOverviewMode(true);
        // setDisplayZoomControls exists only from API 11, hence the version check and the NewApi
        // suppression on this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webViewContent.getSettings().setDisplayZoomControls(false);
        }
        // Both clients are installed before any loadUrl call so that the very first page's
        // callbacks reach them.
        webViewContent.setWebViewClient(getWebViewClient());
        webViewContent.setWebChromeClient(getWebChromeClient());

        // 位置情報の利用
        webViewContent.getSettings().setGeolocationEnabled(true);

        webViewContent.getSettings().setDomStorageEnabled(true);

        webViewContent.getSettings().setAppCacheEnabled(true);
        webViewContent.getSettings().setAllowFileAccess(true);
        // 1024*1024*32 is 33,554,432 bytes, a 32 MiB app-cache limit; onReachedMaxAppCacheSize in
        // the chrome client can raise the quota further.
        webViewContent.getSettings().setAppCacheMaxSize(1024*1024*32);
        webViewContent.getSettings().setCacheMode(enableCache ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
        // The app cache lives in the application's internal cache directory.
        String appCachePath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
        webViewContent.getSettings().setAppCachePath(appCachePath);

        if (webViewStateChangedHandler != null) {
            webViewStateChangedHandler.onInitialized(webViewContent);
        }

        if (webPageURL != null) {
            //WebViewは基本的にPDFを表示できないためGoogleDocsPDFViewerで閲覧できるようにする
            if (webPageURL.toLowerCase().endsWith(".pdf")) {
                // A boolean resource selects the flow: true wraps the PDF in the embedded online
                // viewer, false downloads it and opens an external viewer.
                if (getActivity().getResources().getBoolean(R.bool.app_function_webview_pdf_inline)) {
                    try {
                        String pdfView = "https://drive.google.com/viewerng/viewer?embedded=true&url=%s";
                        // The PDF URL is percent-encoded so its own slashes, colons and query
                        // characters stay inside the viewer's url parameter; a space becomes "+"
                        // and "/" becomes "%2F". The wrapped URL replaces webPageURL.
                        webPageURL = String.format(pdfView, URLEncoder.encode(webPageURL, "UTF-8"));
                        webViewContent.loadUrl(webPageURL);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    downloadViewPDF(webPageURL);
                }
            } else {

                //httpの場合のみアクセスチェックを行う
                if (webPageURL.startsWith("http")) {
                    final PageAccessChecker util = new PageAccessChecker(webPageURL);
                    util.setOnCallBack(new PageAccessChecker.CallBackTask() {
                        @Override
                        public void AccessCheck(Boolean result) {
                            super.AccessCheck(result);
                            if (!result && webViewContent != null) {
                                webViewContent.stopLoading();
                                ErrorDialogUtil.showInternetConnectionError(getActivity(), viewErrorDialogContainer, null);
                            }
                        }
                    });
                    util.executeEx();
                }

                webViewContent.loadUrl(webPageURL);
            }
        }
    }

    /**
     * Null URL and API 21 or later both yield true; only an older device given a URL ending in
     * .pdf yields false.
     */
    private boolean getWebViewSettingForPdf(String url){
        if (url == null){
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            return true;
        }else{
            return !url.toLowerCase().endsWith(".pdf");
        }
    }

    protected WebViewClient getWebViewClient() {
        // Built once and reused, so every call returns the same client instance.
        if (_webViewClient == null) {
            _webViewClient = new WebViewClient() {
                // ページの読み込み開始
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    // The subclass hook runs before the fragment updates its own state and before
                    // the external handler is told.
                    onPageStartedInjection(view, url, favicon);

                    nowURL = url;
                    // The overlay works as a loading cover: shown on every page start, hidden
                    // again on finish or error.
                    viewOverlay.setVisibility(View.VISIBLE);
                    // Example: after URL X fails the WebView is GONE; if X starts again it stays
                    // hidden, while a start for any other URL makes it visible.
                    if (!url.equals(lastFailingUrl)) {
                        webViewContent.setVisibility(View.VISIBLE);
                    }

                    if (webViewStateChangedHandler != null) {
                        webViewStateChangedHandler.onPageStarted(view, url, favicon);
                    }
                }

                // ページの表示完了
                @Override
                public void onPageFinished(WebView view, final String url) {
                    super.onPageFinished(view, url);

                    onPageFinishedInjection(view, url);

                    // Clearing the failure lets a later start of the same URL show the WebView
                    // again.
                    lastFailingUrl = null;
                    viewOverlay.setVisibility(View.INVISIBLE);

                    if (webViewStateChangedHandler != null) {
                        webViewStateChangedHandler.onPageFinished(view, url);
                    }

                    // Facebookファンページプラグイン対応
                    final Activity fActivity = getActivity();
                    if (fActivity != null) {
                        // The Facebook hook is opt-in through this intent extra; without it the
                        // page-finish handling ends here.
                        boolean isHookFacebook = fActivity.getIntent().getBooleanExtra("extraWebViewerIsHookFacebook", false);
                        if (isHookFacebook) {
                            if ((url.contains("m.facebook.com/plugins/close_popup.php") || url.contains("www.facebook.com/plugins/close_popup.php"))
                                    && fActivity instanceof WebViewerActivity) {
                                // The Handler binds to the looper of the thread running
                                // onPageFinished, so setting the result and finishing happen on
                                // that thread 200 ms after the page finishes.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (url.contains("m.facebook.com/plugins/close_popup.php")) {
                                            fActivity.setResult(Const.ACTIVITY_RESULTCODE_FACEBOOK_LOGIN_SUCCESS);
                                        }
                                        else if (url.contains("www.facebook.com/plugins/close_popup.php")) {
                                            fActivity.setResult(Const.ACTIVITY_RESULTCODE_FACEBOOK_CONFIRM_SUCCESS);
                                        }
                                        // The log entry is saved before finish so it is recorded
                                        // while the activity is still alive.
                                        getBaseActivity().saveThisLogInfoBackward();
                                        fActivity.finish();
                                    }
                                }, 200);
                            }
                        }
                    }
                }

                // ページの表示エラー
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    onReceivedErrorInjection(view, errorCode, description, failingUrl);

                    // Remembering the failing URL makes onPageStarted keep the WebView hidden if
                    // the same URL is retried.
                    lastFailingUrl = failingUrl;
                    viewOverlay.setVisibility(View.INVISIBLE);
                    webViewContent.setVisibility(View.GONE);

                    //オンライン確認して表示するエラーダイアログの文言を変える
                    if (!Connectivity.isOnline(getActivity())) {
                        ErrorDialogUtil.showInternetConnectionError(getActivity(), viewErrorDialogContainer, null);
                    } else {
                        ErrorDialogUtil.showError(getActivity(), description, viewErrorDialogContainer, null);
                    }

                    if (webViewStateChangedHandler != null) {
                        webViewStateChangedHandler.onReceivedError(view, errorCode, description, failingUrl);
                    }
                }

                // リンククリック時の動作設定
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // true tells the WebView not to load the URL itself; only the branches that
                    // call super hand loading back to the WebView.
                    boolean result = true;

                    // A PDF link never loads in this WebView: it either opens in a new
                    // WebViewerActivity or goes through the download flow.
                    if (url.toLowerCase().endsWith(".pdf")) {
                        //PDFファイルへのアクセスの場合
                        if (getActivity().getResources().getBoolean(R.bool.app_function_webview_pdf_inline)) {
                            //新たなWebViewを起動
                            Intent intent = new Intent(getActivity(), WebViewerActivity.class) ;
                            intent.setData(Uri.parse(url));
                            startActivity(intent);

                        } else {
                            downloadViewPDF(url);
                        }
                    } else {
                        // Plain substring test, so any URL containing "youtube.com" anywhere,
                        // including in a query, stops the BGM and blocks its restart.
                        if (url.contains("youtube.com")) {
                            //Youtube再生時は事前にSingleTonBGMの再生許可フラグをfalse(再生不可)、再生停止	をセットして下さい。
                            MediaPlayerSingleton.getInstance(getActivity()).setSoundStartPermission(false);
                            // さらに、BaseActivityのstopBGM()をセットすることで、BGMは停止されます。
                            getBaseActivity().stopBGM();
                        }

                        // The plain hook runs for every non-PDF link; the next hook may then claim
                        // the URL, and when it returns true the built-in scheme handling below is
                        // skipped and result stays true.
                        shouldOverrideUrlLoadingInjection(view, url);
                        if (shouldOverrideUrlLoadingInjectionForStartActivity(view, url)) {
                            // Activityが起動されているのでnop
                        } else {
                            // googleplay, mail, phoneをビルトインアプリで処理
                            if (url.startsWith("market:")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            } else if (url.startsWith("mailto:")) {
                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                                startActivity(intent);
                            } else if (url.startsWith("tel:")) {
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                startActivity(intent);

                            } else if (url.toLowerCase().endsWith("mp3") ||
                                    url.toLowerCase().endsWith("mp4") ||
                                    url.toLowerCase().endsWith("mpg") ||
                                    url.toLowerCase().endsWith("m4v") ||
                                    url.toLowerCase().endsWith("m4a")) {
                                //音声・動画ファイル再生
                                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class) ;
                                // Suffixes are matched without a dot, so any URL ending in those
                                // letters opens the player; the request code brings the result
                                // back to onActivityResult.
                                intent.setData(Uri.parse(url));
                                startActivityForResult(intent, REQUESTCODE_MEDIAPLAYER);

                            } else if (url.startsWith("skype:")) {
                                //Skype起動処理
                                Context context = getActivity().getApplicationContext();
                                // Skypeがインストールされているかを確認するメソッドの実行
                                // インストールされている場合のみ、Skypeを起動
                                // 未インストールの場合はSkypeアプリのインストール画面へ遷移
                                if (!isSkypeClientInstalled()) {
                                    // When the app is missing, the dialog offers OK, which does
                                    // nothing, and an install button that opens the download page
                                    // in a new WebViewerActivity.
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                    alertDialog.setMessage(getActivity().getResources().getString(R.string.contact_center_skype_no_installed));
                                    alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // NOP
                                        }
                                    });
                                    alertDialog.setPositiveButton(getString(R.string.contact_center_skype_install), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent it = new Intent(getActivity(), WebViewerActivity.class) ;
                                            it.setData(Uri.parse("https://go.skype.com/android.mobile.download"));
                                            startActivity(it);
                                        }
                                    });
                                    alertDialog.create();
                                    alertDialog.show();
                                } else {
                                    //Skype起動処理
                                    Uri skypeUri = Uri.parse(url);
                                    Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);
                                    // An explicit component targets the Skype main activity in its
                                    // package instead of letting the system pick a handler.
                                    myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
                                    // NEW_TASK is needed because the intent is started from the
                                    // application context rather than from an activity.
                                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(myIntent);
                                }
                            } else if (url.startsWith("localaction://open-with-browser.local")) {
                                // メニュー画面を背面表示して外部ブラウザで開く
                                String externalURL = Uri.parse(url).getQueryParameter("url");
                                // The target comes from the url query parameter; only an http or
                                // https target is opened, any other or a missing one is ignored,
                                // and since result stays true nothing loads in the WebView either.
                                Uri externalUri = externalURL != null ? Uri.parse(externalURL) : null;
                                String externalScheme = externalUri != null ? externalUri.getScheme() : null;
                                if ("http".equalsIgnoreCase(externalScheme) || "https".equalsIgnoreCase(externalScheme)) {
                                    // Marks the coming background transition as caused by an
                                    // external intent before the browser is launched.
                                    getBaseActivity().markGotoBackgroundLogForExternalIntent();
                                    Intent intent = new Intent(Intent.ACTION_VIEW, externalUri);
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    startActivity(intent);
                                }

                            } else if (isFirstTier) {
                                // A hit-test type above UNKNOWN_TYPE means the WebView holds a hit
                                // target for the last touch; only then does the link open in a new
                                // WebViewerActivity, otherwise the WebView decides through super.
                                if (view.getHitTestResult() != null && view.getHitTestResult().getType() > WebView.HitTestResult.UNKNOWN_TYPE) {
                                    // リンク先を新たなWebViewで開く
                                    Intent intent = new Intent(getActivity(), WebViewerActivity.class) ;
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);

                                } else {
                                    // The base WebViewClient returns false here, so the WebView
                                    // loads the URL in place.
                                    result = super.shouldOverrideUrlLoading(view, url);
                                }
                            } else {
                                result = super.shouldOverrideUrlLoading(view, url);
                            }
                        }
                    }

                    return result;
                }

                //SkypeのClientがインストールされているかを確認するメソッド
                public boolean isSkypeClientInstalled() {
                    // getPackageInfo throws NameNotFoundException when the package is absent,
                    // which is the only way appInstalled stays false.
                    boolean appInstalled = false;
                    Context context = getActivity().getApplicationContext();
                    PackageManager pm = context.getPackageManager();
                    try {
                        pm.getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES);
                        appInstalled = true;
                    } catch (PackageManager.NameNotFoundException e) {
                        appInstalled = false;
                    }
                    return appInstalled;
                }

                // Basic認証
                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                    // Credentials already stored for this host and realm are reused, but only when
                    // exactly a user and a password come back.
                    String[] authInfo = view.getHttpAuthUsernamePassword(host, realm);
                    if(authInfo != null && authInfo.length == 2){
                        handler.proceed(authInfo[0],authInfo[1]);
                    }else{
                        // The current request is always cancelled; for the known hosts below,
                        // credentials are stored and the page reloaded, while any other host
                        // simply stays cancelled.
                        handler.cancel();

                        // The port is stripped before comparing, so "host:8080" is matched as
                        // "host".
                        String targetHost = host.split(":")[0];
                        if (targetHost.equals(ServerURLUtil.getBasicauthServerName(getActivity())) ||
                                targetHost.equals(ServerURLUtil.getBasicouthRecorceServerName(getActivity()))){
                            //ビルド対象のURLと、素材取得先のURLの場合は、BasicAuthが必要
                            view.loadUrl("about:blank");
                            view.setHttpAuthUsernamePassword(host, realm, getString(R.string.server_basicauth_user), getString(R.string.server_basicauth_password));
                            view.loadUrl(nowURL);
                        } else if(targetHost.equals(getActivity().getResources().getString(R.string.server_basicauth_appcatalog_srvname_debug))) {
                            // The catalog host uses the same user string resource with its own
                            // password resource and the same blank, store, reload order.
                            view.loadUrl("about:blank");
                            view.setHttpAuthUsernamePassword(host, realm, getString(R.string.server_basicauth_user), getString(R.string.server_basicauth_password_appcatalog));
                            view.loadUrl(nowURL);
                        }
                    }
                }
            };
        }

        return _webViewClient;
    }

    protected WebChromeClient getWebChromeClient() {
        // Returns _webChromeClient when it is non-null; otherwise a fresh anonymous client is
        // built on each call.
        return _webChromeClient == null ? new WebChromeClient() {
            @Override
            public void onReachedMaxAppCacheSize(
                    long requiredStorage,
                    long quota,
                    WebStorage.QuotaUpdater quotaUpdater) {
                // Grants twice the requested size: a request for 5 MB yields a 10 MB quota.
                quotaUpdater.updateQuota(requiredStorage * 2);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);

                // Only one custom view is taken at a time; further calls are ignored until
                // onHideCustomView clears videoView.
                if (videoView == null) {
                    videoView = view;
                    videoPlayCallback = callback;
                    // fullscreen
                    ViewGroup viewVideoContainer = (ViewGroup)getActivity().findViewById(R.id.viewVideoContainer);
                    if (viewVideoContainer != null) {
                        viewVideoContainer.addView(view);
                        view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                        viewVideoContainer.setVisibility(View.VISIBLE);

                        // The listener consumes every touch so none reach the views underneath the
                        // fullscreen video container.
                        viewVideoContainer.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });
                    }

                    // The window goes fullscreen even when no video container exists in the
                    // activity layout.
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();

                // The WebView is told once that the custom view is gone, then the callback is
                // dropped so it is not called twice.
                if (videoPlayCallback != null) {
                    videoPlayCallback.onCustomViewHidden();
                    videoPlayCallback = null;
                }

                videoView = null;

                ViewGroup viewVideoContainer = (ViewGroup)getActivity().findViewById(R.id.viewVideoContainer);
                if (viewVideoContainer != null) {
                    viewVideoContainer.removeAllViews();
                    viewVideoContainer.setVisibility(View.GONE);
                }

                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            @Override
            public View getVideoLoadingProgressView() {
                // The inflated view is shown by the WebView while the video is still buffering.
                View view = getActivity().getLayoutInflater().inflate(R.layout.video_loading, null);
                return view;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

                //位置情報利用時のダイアログを表示する
                final String url = origin;
                // Origin and callback are copied to finals so the button listeners can use them
                // after this method returns.
                final GeolocationPermissions.Callback locationCallback = callback;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(R.drawable.ic_launcher); //アイコン設定
                builder.setTitle(R.string.app_name); //タイトル設定
                builder.setMessage(
                        String.format(getResources().getString(R.string.webview_current_location_permission),
                        origin)
                );
                builder.setPositiveButton(R.string.str0_19, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Grants location to the origin; the third argument asks the WebView to
                        // remember the decision. The negative button invokes nothing.
                        locationCallback.invoke(url, true, true);
                    }

                });
                builder.setNegativeButton(R.string.str0_18, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                builder.show();
            }

            @Override
            public void onCloseWindow(WebView webView) {
                final Activity fActivity = getActivity();
                // The window is closed with a confirm-success result only when the Facebook hook
                // extra is set; otherwise the close request is ignored.
                boolean isHookFacebook = fActivity.getIntent().getBooleanExtra("extraWebViewerIsHookFacebook", false);
                if (isHookFacebook) {
                    super.onCloseWindow(webView);

                    webViewContent.stopLoading();

                    fActivity.setResult(Const.ACTIVITY_RESULTCODE_FACEBOOK_CONFIRM_SUCCESS);
                    getBaseActivity().saveThisLogInfoBackward();
                    fActivity.finish();
                }
            }
        } : _webChromeClient;
    }

    // PDF ファイルを外部ストレージにDLして表示し、Activityを終了する
    protected void downloadViewPDF(String url) {
        // 1.外部ストレージを使える状態か
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as usable; read-only and every other state show the storage
        // error instead of downloading.
        boolean mExternalStorageAvailable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageAvailable = false;
        }

        if (!mExternalStorageAvailable) {
            ErrorDialogUtil.showError(getActivity(), getString(R.string.web_view_fragment_external_storage_cant_use), viewErrorDialogContainer, null);
        } else {
            viewOverlay.setVisibility(View.VISIBLE);

            // A fixed temp.pdf in the external cache directory is used, and any existing copy is
            // deleted first, so each download replaces the last.
            final String fileName = getActivity().getExternalCacheDir() + "/temp.pdf";
            File f = new File(fileName);
            if(f.exists()){
                f.delete();
            }
            final AsyncDownloadItem util = new AsyncDownloadItem(getActivity(), f);

            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.str28_1));
            progressDialog.setIndeterminate(true);	//　progressdialogの左に表示されるぐるぐる　のくるくる
            // Back cancels the dialog but an outside touch does not; cancelling stops the task and
            // finishes the host activity.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    util.cancel(false);
                    getBaseActivity().finish();
                }
            });
            progressDialog.show();

            util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
                @Override
                public void downloaded(boolean isResult) {

                    progressDialog.dismiss();
                    if (isResult) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse("file://" + fileName), "application/pdf");
                        startActivity(intent);
                    }

                    getBaseActivity().finish();
                }
            });

            // The URL reaches the download task as its only parameter.
            util.execute(new String[]{url});
        }
    }

    //
    // 補助プロダクト用
    //

    public boolean isVideoViewShowing() {
        // True from onShowCustomView until onHideCustomView, that is while a fullscreen custom
        // view is shown.
        return videoView != null;
    }

    /**
     * Empty hooks for subclasses; each is called from the WebViewClient before the fragment's own
     * handling of that event.
     */
    protected void onPageStartedInjection(WebView view, String url, Bitmap favicon) {
    }

    protected void onPageFinishedInjection(WebView view, final String url) {
    }

    protected void onReceivedErrorInjection(WebView view, int errorCode, String description, String failingUrl) {
    }

    protected void shouldOverrideUrlLoadingInjection(WebView view, String url) {
    }

    // Activityを起動した場合はtrueを返す
    protected boolean shouldOverrideUrlLoadingInjectionForStartActivity(WebView view, String url) {
        // Returning true means the subclass handled the URL itself; the default false keeps the
        // built-in handling.
        return false;
    }

    public WebView getWebView() {
        return webViewContent;
    }

    public void setOnWebViewLoadStateChangedHandler(OnWebViewLoadStateChangedHandler handler) {
        // The handler is read at each event, so it can be set later, but onInitialized reaches it
        // only if it is set before onCreateView.
        webViewStateChangedHandler = handler;
    }

    public void setWebPageURL(String newURL) {
        webPageURL = newURL;
    }

    public void setFirstTier(boolean isFirstTear) {
        // Read in shouldOverrideUrlLoading on each link, so changes take effect for the next
        // navigation.
        isFirstTier = isFirstTear;
    }

    public void setEnableCache(boolean enableCache) {
        this.enableCache = enableCache;
    }

    /**
     * Probes whether the URL can be reached by opening an HTTP connection off the main thread and
     * reports the outcome to a CallBackTask on the main thread.
     */
    public static class PageAccessChecker extends AsyncTask<String, Void, Boolean>{
        private String testURL;

        public PageAccessChecker(String url){
            testURL = url;
        }

        /**
         * The params array is ignored; the URL comes from the constructor. The result is true as
         * soon as connect() returns, whatever the HTTP status, and any exception gives false.
         */
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            HttpURLConnection urlConnection = null;

            try {
                URL objUrl = new URL (testURL);
                urlConnection = (HttpURLConnection) objUrl.openConnection();

                // A fixed User-Agent, and Connection: close, so the probe does not hold a
                // kept-alive connection.
                urlConnection.setRequestProperty("User-Agent", "Android");

                urlConnection.setRequestProperty("Connection", "close");

                // 10 * 1000 ms gives a 10-second limit each for connecting and for reading.
                urlConnection.setConnectTimeout(10 * 1000);  //10秒
                urlConnection.setReadTimeout(10 * 1000);  //10秒

                urlConnection.setUseCaches(false);
                urlConnection.connect();

                result = true;
            }catch (Exception e){
                result = false;
            }finally {
                // Disconnect runs in finally so the connection is released on both success and
                // failure.
                if (urlConnection != null){
                    urlConnection.disconnect();
                }
            }

            return result;
        }

        @SuppressLint("NewApi")
        public void executeEx(){
            // From API 11 plain execute uses a serial executor, so the thread pool lets the probe
            // run alongside other AsyncTasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                super.execute();
            }
        }

        public void setOnCallBack(CallBackTask _cbj) {
            mCallbacktask = _cbj;
        }
        private CallBackTask mCallbacktask;

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Runs on the main thread after doInBackground; without a callback the result is
            // dropped.
            if(mCallbacktask != null)
            {
                mCallbacktask.AccessCheck(result);
            }
        }

        /**
         * A concrete class with an empty method, so a caller overrides only AccessCheck and
         * calling super does nothing.
         */
        public static class CallBackTask {
            public void AccessCheck(Boolean result) {}
        }
    }
}
