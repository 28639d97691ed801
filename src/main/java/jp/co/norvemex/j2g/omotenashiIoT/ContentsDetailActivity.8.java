package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppSettingUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.AsyncDownloadItem;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.Connectivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ErrorDialogUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.InAppLocaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LocationUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.TouchCallbackWebView;
import jp.co.norvemex.j2g.omotenashiIoT.util.backgroundhttp.BackgroundHTTPGet;
import jp.co.norvemex.j2g.omotenashiIoT.util.backgroundhttp.BackgroundHTTPResult;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentsDetailActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    TouchCallbackWebView mWebViewContent;
    AppEnvironment mEnv;

    int mSearchType;
    String mItemId;
    String mSpotTitle;
    boolean isExistDBData;
    JSONObject mPageData;

    private String mStreetViewInnerURLString;

    private String        mPDFViewURLString;      //PDF連携用URL

    private String mFujitsuSmartUrl;
    /**
     * 乗り換え連携ボタン表示用
     */
    public void SpotNorikaeAnnai() {
        // ログを残す
        HashMap<String, String> optionParamMap = getSpotInfoForLog();
        AppLogger.getInstance(this).log(getFunctionID(),
                getScreenID(),
                25,
                1,
                getDataType(),
                getScreenID(),
                null,
                optionParamMap);

        // 乗り換え連携URL作成
        double dstLatitude = 0.0;
        double dstLongitude = 0.0;
        try {
            // 到着地情報
            dstLatitude = mPageData.getDouble("latitude");
            dstLongitude = mPageData.getDouble("longitude");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // If the title cannot be read or encoded, dstName stays null or unencoded and the check
        // below decides whether the link is built.
        String dstName = null;
        try {
            // 地名は改行以降を削除
            dstName = mPageData.getString("title");
            // Only the first line of a multi-line title is sent, so a title "Tower\nObservation
            // deck" becomes "Tower".
            dstName = dstName.split("\n")[0];
            dstName = URLEncoder.encode(dstName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // A coordinate of exactly 0.0 is treated as missing, since a failed JSON read leaves the
        // default; a spot on the equator or prime meridian would also get no transit link.
        if (dstLatitude != 0.0 && dstLongitude != 0.0 && dstName != null) {
            Location myLocation = LocationUtil.getCurrentLocation(getApplicationContext());
            double srcLatitude = 0.0;
            double srcLongitude = 0.0;
            if (myLocation != null) {
                srcLatitude = myLocation.getLatitude();
                srcLongitude = myLocation.getLongitude();
            }

            /* URLエンコード */
            String curLocStr = getString(R.string.current_location);
            try {
                curLocStr = URLEncoder.encode(curLocStr, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // ロケール取得
            Locale curLocale = InAppLocaleUtil.getLocaleFromPreference(this);
            // Unmatched locales fall back to 0, the same value as Japanese; a "zh" locale with a
            // country other than CN or TW also stays 0.
            int langForNorikae = 0;  // 言語設定
            if (curLocale.getLanguage().equals("ja")) {
                // 日本語の場合
                langForNorikae = 0;
            } else if (curLocale.getLanguage().equals("en")) {
                // en言語の場合
                langForNorikae = 1;
            } else if (curLocale.getLanguage().equals("zh")) {
                // zh言語の場合
                if (curLocale.getCountry().equals("CN")) {
                    langForNorikae = 2;
                } else if (curLocale.getCountry().equals("TW")) {
                    langForNorikae = 3;
                }
            } else if (curLocale.getLanguage().equals("ko")) {
                // ko言語の場合
                langForNorikae = 4;
            } else if (curLocale.getLanguage().equals("th")) {
                // th言語の場合
                langForNorikae = 5;
            }

            Intent intent = new Intent(this, WebViewerActivity.class);
            String url;
            // Without a current location the departure parameters are left out entirely instead of
            // sending 0:0 as the origin.
            if (myLocation != null) {
                // Locale.US keeps the %d language code in ASCII digits whatever the device locale
                // is; the coordinates are already strings from Double.toString, so they always use
                // a dot.
                url = String.format(Locale.US,
                        "https://visit.jorudan.co.jp/VisitBasic/?ak=%s&tp=1&catf=9&fr=%s&frlatlon=%s&frd=1&frm=1&catt=9&to=%s&tolatlon=%s&tod=1&tom=1&lang=%d",
                        getString(R.string.norikaeannai_license_code),
                        curLocStr,
                        Double.toString(srcLatitude) + ":" + Double.toString(srcLongitude),
                        dstName,
                        Double.toString(dstLatitude) + ":" + Double.toString(dstLongitude), langForNorikae);
            } else {
                // 現在位置が取得できない場合、はじめの地名（出発地）は省略
                url = String.format(Locale.US,
                        "https://visit.jorudan.co.jp/VisitBasic/?ak=%s&catt=9&to=%s&tolatlon=%s&tod=1&tom=1&lang=%d",
                        getString(R.string.norikaeannai_license_code),
                        dstName,
                        Double.toString(dstLatitude) + ":" + Double.toString(dstLongitude), langForNorikae);
            }
            intent.setData(Uri.parse(url));
            intent.putExtra("extraFunctionID", 11);
            intent.putExtra("extraScreenID", 83);
            intent.putExtra("extraDataType", 5);
            // A fresh map is built here because the one passed to the logger above is a separate
            // instance.
            intent.putExtra("extraAppLogOptionParamMap", getSpotInfoForLog());
            startActivity(intent);
        }
    }

    /**
     * ブックマークボタンアクション定義
     */
    public void onClickButtonBookMark(View v) {

        // ログを残す
        HashMap<String, String> optionParamMap = getSpotInfoForLog();
        AppLogger.getInstance(this).log(getFunctionID(),
                getScreenID(),
                26,
                1,
                getDataType(),
                getScreenID(),
                null,
                optionParamMap);

        // Nothing is stored or shown when the spot has no database row, so the button is silent in
        // that case.
        if (isExistDBData) {
            // お気に入りに追加
            int limitNum = AppSettingUtil.getSaveHistoryNum(this);
            // Adding the footprint before trimming keeps the newest entry; trimming first could
            // leave one more entry than limitNum.
            DatabaseUtil.setFootPrint(mEnv, 2, mItemId, mSearchType);
            DatabaseUtil.deleteOldFootPrint(mEnv, 2, limitNum);
            if (getResources().getBoolean(R.bool.app_function_gps_notify_favorite)) {
                Toast.makeText(this, String.format(getResources().getString(R.string.contents_detail_add_favorites1), getResources().getString(R.string.menu6)), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, String.format(getResources().getString(R.string.contents_detail_add_favorites2), getResources().getString(R.string.menu6)), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * ストリートビューボタンアクション定義
     */
    public void onClickButtonStreetview(View v) {
        // Nexus 6P(Android 7.0)の場合はWebViewを使用しない
        if ((mStreetViewInnerURLString != null) && Build.MODEL.equals("Nexus 6P") && Build.VERSION.SDK_INT == 24) {
            mStreetViewInnerURLString = null;
        }

        // ログを残す
        HashMap<String, String> optionParamMap = getSpotInfoForLog();
        AppLogger.getInstance(this).log(getFunctionID(),
                getScreenID(),
                203,
                1,
                getDataType(),
                getScreenID(),
                null,
                optionParamMap);

        // 内部画面でストリートビューを表示する設定の場合のみ表示する
        if (getResources().getBoolean(R.bool.app_function_streetview_use_internal_screen)) {
            Intent intent = new Intent(this, StreetViewActivity.class);
            try {
                // Both coordinates are read before startActivity, so a missing field shows the
                // error dialog and no screen is opened.
                intent.putExtra("extraStreetviewLatitude", mPageData.getDouble("latitude"));
                intent.putExtra("extraStreetviewLongitude", mPageData.getDouble("longitude"));
                intent.putExtra("extraStreetviewSpotTitle", mSpotTitle);
                if (mStreetViewInnerURLString != null) {
                    intent.putExtra("extraStreetviewWebURL", mStreetViewInnerURLString);
                }
                startActivity(intent);
            } catch (JSONException e) {
                streetviewFailed(getResources().getString(R.string.error_streetview_info_err));
            }
        }
    }

    /**
     * ストリートビュー表示のエラー
     */
    public void streetviewFailed(String message) {
        // ストリートビュー呼び出しにエラー発生
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.streetview_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The OK button starts an Intent with no action or component, using the
                // application context.
                Intent intent = new Intent();
                getApplicationContext().startActivity(intent);
            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * お問い合わせアクション定義
     */
    public void onClickButtonContactPerson(View v) {

        // ログを残す
        HashMap<String, String> optionParamMap = getSpotInfoForLog();
        AppLogger.getInstance(this).log(getFunctionID(),
                getScreenID(),
                17,
                1,
                getDataType(),
                getScreenID(),
                null,
                optionParamMap);


        // お問い合わせ用の画面を開く
        Intent intent = new Intent(ContentsDetailActivity.this, FirstTierWebViewerActivity.class);
        String url = getResources().getString(R.string.contact_center_url);
        intent.setData(Uri.parse(url));
        intent.putExtra("extraMode", "extraModeContactCenter");
        intent.putExtra("extraSpotInfoItemId", mItemId);
        intent.putExtra("extraContentsSearchType", mSearchType);
        intent.putExtra("extraSpotInfoTitle", mSpotTitle);
        startActivity(intent);
    }

    /**
     * インテルマップ見る
     */
    public void onClickButtonIngress(View v) {
        // The connection check only runs when the display setting is 2; for other values the map
        // opens even while offline.
        if (getResources().getInteger(R.integer.contents_ingress_display) == 2 && !Connectivity.isOnline(this)) {
            ViewGroup viewErrorDialogContainer = (ViewGroup) findViewById(R.id.viewErrorDialogContainer);
            ErrorDialogUtil.showInternetConnectionError(this, viewErrorDialogContainer, null);
        } else {

            // ログを残す
            HashMap<String, String> optionParamMap = getSpotInfoForLog();
            AppLogger.getInstance(this).log(getFunctionID(),
                    getScreenID(),
                    17,
                    1,
                    getDataType(),
                    getScreenID(),
                    null,
                    optionParamMap);

            // インテルマップを呼び出す
            Intent intent = new Intent(ContentsDetailActivity.this, FirstTierWebViewerActivity.class);

            try {
                double latitude = mPageData.getDouble("latitude");
                double longitude = mPageData.getDouble("longitude");
                int ingressZoom = 17;
                // %f uses the default locale, so on locales with a comma decimal separator the ll
                // value would contain commas, e.g. 35,681236,139,767125.
                String url = String.format(getResources().getString(R.string.ingress_intelMap_url) + "?ll=%f,%f&z=%d",latitude,longitude,ingressZoom);
                LogEx.d("IngressURL:"+url);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 共有ボタンアクション定義
     */
    public void onClickButtonShare(View v) {
        try {
            // タイトル
            String spotName = mSpotTitle;
            // 緯度・経度
            String latitude;
            // Coordinates are kept as the raw JSON strings so the share text and URLs show them
            // exactly as stored.
            if (mPageData.has("latitude")) {
                latitude = mPageData.getString("latitude");
            } else {
                latitude = "";
            }
            String longitude;
            if (mPageData.has("longitude")) {
                longitude = mPageData.getString("longitude");
            } else {
                longitude = "";
            }

            boolean isSpot = false;
            // 緯度・経度が空か否か
            if (latitude != null && !latitude.equals("") &&
                    longitude != null && !longitude.equals("")) {
                // 緯度・経度が空でない場合、
                isSpot = true;
            } else {
                // 緯度・経度が空の場合、
                isSpot = false;
            }
            // URLエンコードしたタイトル
            String encodedTitle = URLEncoder.encode(spotName, "utf-8");

            String googleMapURL;
            if (isSpot) {
                googleMapURL = String.format(getString(R.string.contents_detail_share_google_map_url_base) + "&z=16&q=%s&ll=%s,%s", encodedTitle, latitude, longitude);
            } else {
                googleMapURL = "";
            }

            String openStreetMapURL;
            if (isSpot) {
                openStreetMapURL = String.format("https://www.openstreetmap.org/?mlat=%s&mlon=%s&zoom=16", latitude, longitude);
            } else {
                openStreetMapURL = "";
            }
            final ShareInfoItem shareInfoItem = new ShareInfoItem();
            shareInfoItem.setSpotName(spotName);
            shareInfoItem.setLatitude(latitude);
            shareInfoItem.setLongitude(longitude);
            shareInfoItem.setEncodedTitle(encodedTitle);
            shareInfoItem.setGoogleMapURL(googleMapURL);
            shareInfoItem.setOpenStreetMapURL(openStreetMapURL);

            // 地図のスキーム
            if (mSearchType == 1 || mSearchType == 6 || mSearchType == 3 || mSearchType == 5) {
                // 短縮URLを作成する
                String apiEndPoint = String.format("https://tinyurl.com/api-create.php?url=%s", URLEncoder.encode(googleMapURL, "utf-8"));
                BackgroundHTTPGet httpGet = new BackgroundHTTPGet(getApplicationContext());
                httpGet.setGetListener(new BackgroundHTTPGet.BackgroundGetPostListener() {
                    @Override
                    public boolean BackgroundGetPostCallback(BackgroundHTTPResult result) {
                        // An empty or null response from the shortener falls back to the long
                        // Google Maps URL.
                        String shortenMapURL = result.responseData;

                        // 地図レイヤのURLを設定する
                        // Locale 情報を取得します
                        Locale curLocale = InAppLocaleUtil.getLocaleFromPreference(getApplicationContext());
                        String mapURL = null;
                        // zh_CN always gets the OpenStreetMap link, even when the short URL was
                        // created.
                        if (curLocale.getLanguage().equals("zh") && curLocale.getCountry().equals("CN")) {
                            // zh_CNの場合
                            mapURL = shareInfoItem.getOpenStreetMapURL();
                        } else {
                            // それ以外
                            if (shortenMapURL != null && !shortenMapURL.equals("")) {
                                // 短縮URLが作成された場合
                                mapURL = shortenMapURL;
                            } else {
                                // 失敗した場合
                                mapURL = shareInfoItem.getGoogleMapURL();
                            }
                        }

                        shareInfoItem.setMapURL(mapURL);

                        // The dialog is opened from the HTTP callback, so the share sheet appears
                        // only after the shortener request finishes.
                        createShareDialog(shareInfoItem);
                        return false;
                    }
                });
                // On HONEYCOMB and later, execute() runs tasks one at a time, so the thread pool
                // keeps this request from waiting behind other AsyncTasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    httpGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{apiEndPoint, null, null});
                } else {
                    httpGet.execute(new String[]{apiEndPoint, null, null});
                }
            } else {
                // 地図URLはブランクとする
                shareInfoItem.setMapURL("");
                // 共有ダイアログ表示
                createShareDialog(shareInfoItem);
            }
        } catch (Exception e) {
        }
    }

    /**
     * PDF連携画面ボタンアクション定義
     */
    public void onClickButtonPDF(View v) {
        // URLが空の場合は表示しない。
        if (mPDFViewURLString == null || mPDFViewURLString.isEmpty()) {
            return;
        }

        // PDFビューアを呼び出す
        Intent intent = new Intent(this, WebViewerActivity.class);
        intent.setData(Uri.parse(mPDFViewURLString));
        intent.putExtra("extraWebViewerIsLandscape", true);
        startActivity(intent);
    }

    /**
     * 共有Dialogの作成
     */
    public void createShareDialog(final ShareInfoItem shareInfoItem) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK is inherited by every cloned intent below.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("text/plain");

        // 表示可能なアプリ一覧を取得
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);

        // With no app able to take text/plain, nothing is shown and nothing is logged.
        if (!resInfo.isEmpty()) {
            List<Intent> shareIntentList = new ArrayList<Intent>();

            // アプリ個別の処理
            for (ResolveInfo info : resInfo) {
                // Each target gets its own copy so the extras for one app do not leak into
                // another.
                Intent shareIntent = (Intent) intent.clone();
                shareIntent.setClassName(info.activityInfo.packageName,
                        info.activityInfo.name);

                if (info.activityInfo.packageName.equals("com.google.android.gm")) {
                    // GMailの場合
                    String shareText = createShareTextMail(shareInfoItem);
                    // A template that fails to load drops that app from the chooser instead of
                    // sharing empty text.
                    if (shareText == null) continue;
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contents_detail_share_mail_subject));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                } else if (info.activityInfo.packageName.equals("com.twitter.android")) {
                    // Twitterの場合
                    String shareText = createShareTextTwitter(shareInfoItem);
                    if (shareText == null) continue;
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                } else if (info.activityInfo.packageName.equals("com.sina.weibo")) {
                    // Weiboの場合
                    String shareText = createShareTextWeibo(shareInfoItem);
                    if (shareText == null) continue;
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                } else if (info.activityInfo.packageName.equals("com.facebook.katana")) {
                    // Facebookの場合
                    String shareText = createShareTextFacebook(shareInfoItem);
                    if (shareText == null) continue;
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                } else if (info.activityInfo.packageName.equals("com.tencent.mm")) {
                    // Wechatの場合
                    String shareText = createShareTextWechat(shareInfoItem);
                    if (shareText == null) continue;
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                } else {
                    // それ以外の場合
                    String shareText = createShareTextOther(shareInfoItem);
                    if (shareText == null) continue;
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                }
                shareIntentList.add(shareIntent);
            }

            // The chooser needs one main intent, so the first entry is taken out and the rest go
            // in as initial intents; if every template failed the list is empty and remove(0)
            // throws.
            Intent chooserIntent = Intent.createChooser(shareIntentList.remove(0), "");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    shareIntentList.toArray(new Intent[0]));
            startActivity(chooserIntent);
            // ログを残す
            HashMap<String, String> optionParamMap = getSpotInfoForLog();
            AppLogger.getInstance(this).log(getFunctionID(),
                    getScreenID(),
                    531,
                    1,
                    getDataType(),
                    getScreenID(),
                    null,
                    optionParamMap);
        }
    }

    /**
     * Loads a text template from assets, fills the placeholders and picks the section for spots
     * with or without coordinates; returns null on any failure.
     */
    private String createShareText(String templateFileName, ShareInfoItem shareInfoItem) {
        String s = null;
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        try {
            AssetManager as = this.getResources().getAssets();
            String assetPath = getString(R.string.contents_detail_share_template_path);
            is = as.open(assetPath + templateFileName);
            bos = new ByteArrayOutputStream();
            byte[] buff = new byte[256];
            int length;
            while (true) {
                // A read of 0 or -1 both end the loop; the full template is then decoded as UTF-8
                // in one piece so multi-byte characters split across buffers stay intact.
                if ((length = is.read(buff)) > 0) {
                    bos.write(buff, 0, length);
                } else {
                    String template = new String(bos.toByteArray(), "utf-8");
                    // __title__ is replaced before __title_encoded__; since "__title__" is not a
                    // substring of "__title_encoded__", both placeholders are filled separately.
                    String[] separatedValue = template.replace("__title__", shareInfoItem.getSpotName())
                            .replace("__title_encoded__", shareInfoItem.getEncodedTitle())
                            .replace("__latitude__", shareInfoItem.getLatitude())
                            .replace("__longitude__", shareInfoItem.getLongitude())
                            .replace("__mapURL__", shareInfoItem.getMapURL()).split("----- osusume from here -----");

                    // 緯度・経度が空か否か
                    if (!shareInfoItem.getLatitude().equals("") &&
                            !shareInfoItem.getLongitude().equals("")) {
                        // 緯度・経度が空でない場合、
                        s = separatedValue[0];
                    } else {
                        // 緯度・経度が空の場合、
                        if (separatedValue.length > 1) {
                            s = separatedValue[1];
                        } else {
                            s = separatedValue[0];
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            s = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                }
            }
        }
        return s;
    }

    private String createShareTextMail(final ShareInfoItem shareInfoItem) {
        return createShareText("share_mail.txt", shareInfoItem);
    }

    private String createShareTextTwitter(final ShareInfoItem shareInfoItem) {
        return createShareText("share_twitter.txt", shareInfoItem);
    }

    private String createShareTextWeibo(final ShareInfoItem shareInfoItem) {
        return createShareText("share_weibo.txt", shareInfoItem);
    }

    private String createShareTextFacebook(final ShareInfoItem shareInfoItem) {
        return createShareText("share_facebook.txt", shareInfoItem);
    }

    private String createShareTextWechat(final ShareInfoItem shareInfoItem) {
        return createShareText("share_wechat.txt", shareInfoItem);
    }

    private String createShareTextOther(final ShareInfoItem shareInfoItem) {
        return createShareText("share_others.txt", shareInfoItem);
    }

    public void onClickButtonFujitsuSmart(View view) {
        // ログを残す
        HashMap<String, String> optionParamMap = getSpotInfoForLog();
        // mFujitsuSmartUrl is logged here and passed to the viewer below without a null or empty
        // check, unlike the PDF button.
        optionParamMap.put("REMARKS_URL", mFujitsuSmartUrl);
        optionParamMap.put("WEB_SITE_TYPE", Integer.toString(2));
        AppLogger.getInstance(this).log(getFunctionID(),
                getScreenID(),
                522,
                1,
                getDataType(),
                getScreenID(),
                null,
                optionParamMap);

        // 次階層WebViewを起動
        Intent intent = new Intent(this, WebViewerActivity.class);
        // 次階層WebViewURLを設定する
        intent.setData(Uri.parse(mFujitsuSmartUrl));
        // 次階層のログ出力を行わない
        intent.putExtra("extraScreenID", -1);
        intent.putExtra("extraAppLogOptionParamMap", getSpotInfoForLog());
        startActivity(intent);
    }

    /**********************************************************************************************
     * サーバにある写真画像をファイルに保存する
     */
    public void checkExistPhotoImage() {
        try {
            String photoName = mPageData.getString("photo1");

            // For other search types the image is fetched only when no local file exists yet.
            if (mSearchType != 3) {
                File f = new File(mEnv.getImageFilePath(photoName));
                if (!f.exists()) {
                    // After a successful download the page is reloaded so the web view picks up
                    // the new local image.
                    AsyncDownloadItem util = new AsyncDownloadItem(this, f);

                    util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
                        @Override
                        public void downloaded(boolean isResult) {
                            super.downloaded(isResult);
                            LogEx.d("Download Finished");
                            if (isResult) {
                                mWebViewContent.stopLoading();
                                mWebViewContent.reload();
                            }
                        }
                    });

                    // サーバから画像をダウンロード
                    util.executeEx(mEnv.getServerImageURL(photoName));
                }
            } else {
                // For search type 3 the download callback is set but executeEx is never called
                // here, so nothing is fetched in this branch.
                File f = new File(mEnv.getImageFilePath(photoName));
                AsyncDownloadItem util = new AsyncDownloadItem(this, f);

                util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
                    @Override
                    public void downloaded(boolean isResult) {
                        super.downloaded(isResult);
                        LogEx.d("Download Finished");
                        if (isResult) {
                            mWebViewContent.stopLoading();
                            mWebViewContent.reload();
                        }
                    }
                });
            }
        } catch (JSONException e1) {

        }
    }
}
