/*
 * Shows the emergency information screen in a WebView. When the saved country code is JP, a
 * ready-made asset page is loaded, in Japanese or English depending on the app language. For any
 * other country, an HTML template is read from assets, its comment markers are swapped for
 * localized strings and a generated embassy list, and the result is loaded with the template
 * folder as its base. Every link tap is intercepted, logged, and then opened in a map app, the
 * dialer or an in-app viewer.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.CountryInfoManager;
import jp.co.norvemex.j2g.omotenashiIoT.util.EmbassyManager;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.TouchCallbackWebView;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class EmergencyActivity extends BaseActivity {

    private ProgressBar mProgressWebView;
    private TouchCallbackWebView mWebViewContent;

    private final String HTML_BASE_ASSET_PATH = "initialData/country/";
    private final String HTML_DESIGN_JP_LANGUAGE_JP_PATH = HTML_BASE_ASSET_PATH + "ja_JP";
    private final String HTML_DESIGN_JP_LANGUAGE_EN_PATH = HTML_BASE_ASSET_PATH + "en_JP";
    private final String HTML_DESIGN_TEMPLATE_PATH = HTML_BASE_ASSET_PATH + "template/";

    @Override
    protected void setupView() {
        super.setupView();
        setContentView(R.layout.activity_emergency);
        setupUIElements();
    }

    /**
     * The function, screen and data-type IDs are passed to AppLogger with each intercepted link
     * tap.
     */
    @Override
    public int getFunctionID() {
        return 16;
    }

    @Override
    public int getScreenID() {
        return 130;
    }

    @Override
    public int getDataType() {
        return 9;
    }

    protected void setupUIElements() {
        mProgressWebView = (ProgressBar) findViewById(R.id.emergencyDetailWebViewProgressBar);
        mWebViewContent = (TouchCallbackWebView) findViewById(R.id.emergencyDetailWebView);
        mWebViewContent.getSettings().setJavaScriptEnabled(true);
        // Every navigation goes through shouldOverrideUrlLoadingWebView, which returns true in all
        // cases, so the WebView itself never leaves the loaded page.
        mWebViewContent.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return shouldOverrideUrlLoadingWebView(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // ページの読み込み完了を受けてProgressBarを消す
                mProgressWebView.setVisibility(View.INVISIBLE);
            }
        });
        // Loading starts only after the client is set, so onPageFinished can hide the progress bar
        // for this first page.
        loadEmergencyHtml();
    }

    private void loadEmergencyHtml() {
        CountryInfoManager countryInfoMgr = CountryInfoManager.getInstance(this);
        String countryCode = countryInfoMgr.getCountryCodeFromPreferences();
        AppEnvironment appEnv = new AppEnvironment(this);
        String langCode = appEnv.getLangCode();

        // For example, country JP with language code JP loads
        // initialData/country/ja_JP/index.html, and country JP with any other language loads
        // en_JP/index.html.
        if (countryCode.equals("JP")) {
            String dirPath = HTML_DESIGN_JP_LANGUAGE_EN_PATH;
            if (langCode.equals("JP")) {
                dirPath = HTML_DESIGN_JP_LANGUAGE_JP_PATH;
            }
            mWebViewContent.loadUrl("file:///android_asset/" + String.format("%s/index.html", dirPath));
        } else {
            // The HTML is passed as a string, so this base URL is what lets relative references in
            // the template resolve inside the template asset folder.
            String htmlBasePath = "file:///android_asset/" + HTML_DESIGN_TEMPLATE_PATH;
            mWebViewContent.loadDataWithBaseURL(htmlBasePath, loadHTML(), "text/html", "UTF-8", null);
        }
    }

    /**
     * Reads the template asset into one string and replaces each marker comment with its text. On
     * an I/O error the message is logged and an empty string is returned, which gives a blank
     * page.
     */
    private String loadHTML() {
        InputStream is = null;
        BufferedReader br = null;
        StringBuilder sb = null;
        String htmlString = "";

        try {
            // Each key is a literal HTML comment expected in the template. String.replaceAll below
            // treats each key as a regular expression and each value as a replacement string.
            HashMap<String, String> replace = new HashMap<String, String>();
            replace.put("<!-- pageTitle -->", getResources().getString(R.string.emergency_info_header));

            // 警察署
            replace.put("<!-- PoliceStationTitle -->", getResources().getString(R.string.emergency_policestation_title));
            replace.put("<!-- PoliceStationSummary -->", getResources().getString(R.string.emergency_policestation_summary));

            // 消防署
            replace.put("<!-- FireStationTitle -->", getResources().getString(R.string.emergency_firestation_title));
            replace.put("<!-- FireStationSummary -->", getResources().getString(R.string.emergency_firestation_summary));

            replace.put("<!-- telTitle -->", getResources().getString(R.string.emergency_tel_title));

            // 大使館
            replace.put("<!-- embassyString -->", getEmbassyString());

            AssetManager assetMgr = getAssets();
            is = assetMgr.open(HTML_DESIGN_TEMPLATE_PATH + "index.html");
            br = new BufferedReader(new InputStreamReader(is));

            sb = new StringBuilder();
            String line;
            // readLine strips line terminators, so the template lines are joined with nothing
            // between them.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            htmlString = sb.toString();

            final Set<String> keySet = replace.keySet();
            // Every occurrence of each marker is replaced, one key at a time.
            for (String key : keySet) {
                htmlString = htmlString.replaceAll(key, replace.get(key));
            }

        } catch (FileNotFoundException e) {
            LogEx.d(e.getMessage());
        } catch (IOException e) {
            LogEx.d(e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return htmlString;
    }

    @SuppressLint("DefaultLocale")
    private String getEmbassyString() {
        String title = getResources().getString(R.string.emergency_embassy);
        String mapButtonTitle = getResources().getString(R.string.emergency_embassy_mapbutton_title);
        String addTitle = getResources().getString(R.string.emergency_address_title);
        String telTitle = getResources().getString(R.string.emergency_tel_title);
        String urlTitle = getResources().getString(R.string.emergency_url_title);

        StringBuilder sb = new StringBuilder();

        EmbassyManager embassyMgr = EmbassyManager.getInstance(this);
        ArrayList<EmbassyManager.Embassy> embassyList = embassyMgr.getEmbassies();
        // A null list gives no embassy section at all, just as an empty list does.
        if (embassyList == null) return "";

        for (EmbassyManager.Embassy embassy : embassyList) {
            if (embassy.name.length() == 0) continue;

            // タイトル
            if (sb.length() == 0) {
                sb.append(String.format("<h2 class=\"embassy-title\">%s</h2>", title));
            }

            sb.append("<div class=\"embassy-contents\">");

            sb.append(String.format("<h2>%s</h2>", embassy.name));

            // 大使館Apple Map
            String url = "";
            try {
                // A map link is built only when the coordinates lie strictly inside the ranges, so
                // latitude 90 or longitude -180 gives no link. The name is URL-encoded for the
                // query, and %f prints six decimals, so 35.66 becomes 35.660000.
                if (embassy.latitude < 90 && embassy.latitude > -90 && embassy.longitude < 180 && embassy.longitude > -180)
                    url = String.format("http://maps.apple.com/?q=%s&ll=%f,%f", URLEncoder.encode(embassy.name, "UTF-8"), embassy.latitude, embassy.longitude);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String tag;

            // 郵便番号
            tag = embassy.postalcode.length() > 0 ? String.format("<p>%s</p>", embassy.postalcode) : "";
            String postalcode = tag;

            // 大使館住所
            tag = embassy.address.length() > 0 ? String.format("<p class=\"address\">%s</p>", embassy.address) : "";
            String address = tag;

            // 大使館Apple Map
            tag = url.length() > 0 ? String.format("<div class=\"box1\"><p><a href=\"%s\">%s</a></p></div>", url, mapButtonTitle) : "";
            String mapHTML = tag;

            // 住所
            if (postalcode.length() > 0 || address.length() > 0 || tag.length() > 0) {
                sb.append(String.format("<h3>%s</h3>", addTitle));

                sb.append(postalcode);
                sb.append(address);
                sb.append(mapHTML);
            }

            // TEL
            String tels[] = embassy.tel.split(",");
            if (tels.length > 0) {
                sb.append(String.format("<h3>%s</h3>", telTitle));
                for (String tel : tels) {
                    sb.append(String.format("<p class=\"tel\"><a href=\"tel:%s\">%s</a><p>", tel, tel));
                }
            }

            // URL
            if (embassy.url != null && !embassy.url.isEmpty()) {
                sb.append(String.format("<div class=\"box1\"><p><a href=\"%s\">%s</a></p></div>", embassy.url, urlTitle));
            }

            sb.append("</div>");

            sb.append("<hr />");
        }

        return sb.toString();
    }

    /**
     * The maps prefix is tested before the general http prefix because map links also start with
     * http; https links fall into the last branch. Each branch logs the URL under its own action
     * code before opening it. A URL matching no prefix is dropped, yet still blocked.
     */
    private boolean shouldOverrideUrlLoadingWebView(WebView view, String url) {
        if (url.startsWith("http://maps.apple.com/")) {
            HashMap<String, String> optionParamMap = new HashMap<String, String>();
            optionParamMap.put("REMARKS_URL", url);
            AppLogger.getInstance(EmergencyActivity.this).log(getFunctionID(), getScreenID(), 711, 1, getDataType(), getScreenID(), null, optionParamMap);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } else if (url.startsWith("tel")) {
            HashMap<String, String> optionParamMap = new HashMap<String, String>();
            optionParamMap.put("REMARKS_URL", url);
            AppLogger.getInstance(EmergencyActivity.this).log(getFunctionID(), getScreenID(), 712, 1, getDataType(), getScreenID(), null, optionParamMap);
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            // The dialer intent is checked for a handling activity first; on a device with none, a
            // toast is shown and nothing is started.
            PackageManager pm = getPackageManager();
            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
            if (resolveInfoList == null || resolveInfoList.size() <= 0) {
                Toast.makeText(EmergencyActivity.this, getString(R.string.contents_detail_not_supported_phone_number_message), Toast.LENGTH_SHORT).show();
                return true;
            }
            startActivity(intent);
        } else if (url.startsWith("http")) {
            HashMap<String, String> optionParamMap = new HashMap<String, String>();
            optionParamMap.put("REMARKS_URL", url);
            AppLogger.getInstance(EmergencyActivity.this).log(getFunctionID(), getScreenID(), 713, 1, getDataType(), getScreenID(), null, optionParamMap);
            // Web links open in the app's WebViewerActivity, with the URL passed as the intent
            // data.
            Intent intent = new Intent(this, WebViewerActivity.class);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
        return true;
    }
}
