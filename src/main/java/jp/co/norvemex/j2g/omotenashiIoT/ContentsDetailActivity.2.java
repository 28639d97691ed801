package jp.co.norvemex.j2g.omotenashiIoT;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import jp.co.norvemex.j2g.omotenashiIoT.new_ee.PopupChooser;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.AssetUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.IngressManager;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.TintableImageButton;
import jp.co.norvemex.j2g.omotenashiIoT.util.TouchCallbackWebView;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for one content item, shown in a WebView built from an HTML template, with a
 * toolbar of action buttons. Which buttons are shown depends on mSearchType, resource flags and
 * mPageData. mEnv, mItemId, mPageData and hashReplace must all be set before setupUIElements runs.
 */
public class ContentsDetailActivity extends BaseActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    boolean DEBUG_FLAG;
    HashMap<String, String> hashReplace;
    boolean isHybrid;

    AppEnvironment mEnv;

    int mSearchType;
    String mItemId;
    private TintableImageButton mContentsReloadButton;

    Button mIngressButton;

    TintableImageButton mStampButton;
    ImageView mStampImageView;

    ProgressBar mProgressWebView;

    private TintableImageButton mButtonStreet;
    private boolean mIsGoogleBlocked;

    private PopupChooser mChooser;
    private String mStreetViewInnerURLString;

    private TextView mDistanceTextView = null;

    private String mPDFViewURLString;
    private String mFujitsuSmartUrl;

    JSONObject mPageData;
    TouchCallbackWebView mWebViewContent;
    private Handler mHandler;

    @Override
    protected void setupUIElements() {

        // レイアウトの初期化
        mWebViewContent =
                (TouchCallbackWebView) findViewById(R.id.contentsDetailWebView);
        mProgressWebView =
                (ProgressBar) findViewById(R.id.contentsDetailWebViewProgressBar);
        mDistanceTextView = (TextView) findViewById(R.id.contentsDetailDistance);

        mWebViewContent.getSettings().setJavaScriptEnabled(true);
        mWebViewContent.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    String url) {
                // In hybrid mode, returning false lets the WebView load every URL itself.
                // Otherwise the decision goes to shouldOverrideUrlLoadingWebView.
                return !isHybrid
                        ? shouldOverrideUrlLoadingWebView(view, url)
                        : false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressWebView.setVisibility(View.INVISIBLE);
                onPageFinishedWebView(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Log the Facebook like and unlike plugin requests with the spot info, so that a
                // like action made inside the page is recorded.
                if (url.contains("facebook.com/v2.0/plugins/like/connect") ||
                        url.contains("facebook.com/v2.0/plugins/like/disconnect")) {
                    HashMap<String, String> optionParamMap = getSpotInfoForLog();
                    AppLogger.getInstance(ContentsDetailActivity.this).log(getFunctionID(),
                            getScreenID(),
                            67,
                            1,
                            getDataType(),
                            getScreenID(),
                            null, optionParamMap);
                }
            }
        });

        mWebViewContent.setOnTouchEventCallback(new TouchCallbackWebView.OnTouchEventCallback() {
            @Override
            public void onTouchStateChanged(int state) {
                switch (state) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // Any touch-down or drag on the page closes an open popup chooser.
                        // mChooser must be non-null before the first touch, or this throws.
                        if (mChooser.isShow()) {
                            mChooser.hide();
                        }
                        break;
                }
            }
        });

        mStampImageView = (ImageView) findViewById(R.id.contentDetailStampRallyImageView);
        mStampButton = (TintableImageButton) findViewById(R.id.contentsDetailImageButtonStampRally);
        // The stamp button starts disabled. Only the unstamped branch below turns it on, and only
        // when DEBUG_FLAG is set.
        mStampButton.setEnabled(false);
        mStampButton.setClickable(true);
        mStampButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonStampRally(v);
            }
        });

        // The stamp controls show only for a stamp-rally spot whose period value is 1. The
        // distance text is also shown in debug builds only.
        if (!StampRally.isStampRallySpot(mEnv, mItemId)
                || 1 != StampRally.getStampRallyPeriod(mEnv, mItemId)) {
            mDistanceTextView.setVisibility(View.GONE);
            mStampButton.setVisibility(View.GONE);
            mStampImageView.setVisibility(View.GONE);
        } else {
            mStampButton.setVisibility(View.VISIBLE);
            if (DEBUG_FLAG) {
                mDistanceTextView.setVisibility(View.VISIBLE);
            } else {
                mDistanceTextView.setVisibility(View.GONE);
            }
        }

        // A non-zero stamped value means this spot is already stamped. The button shows as
        // selected and stays disabled, and the stamp image is shown. This check does not depend on
        // the visibility decision above.
        if (0 != StampRally.getStampRallyStampedSpot(mEnv, mItemId)) {
            mStampButton.setSelected(true);
            mStampButton.setEnabled(false);
            mStampImageView.setVisibility(View.VISIBLE);
        } else {
            mStampButton.setSelected(false);
            if (DEBUG_FLAG) {
                mStampButton.setEnabled(true);
            }
            mStampImageView.setVisibility(View.GONE);
        }

        mButtonStreet = (TintableImageButton) findViewById(R.id.contentsDetailImageButtonStreetView);
        mButtonStreet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonStreetview(v);
            }
        });

        TintableImageButton buttonMap = (TintableImageButton) findViewById(R.id.contentsDetailImageButtonMap);
        buttonMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonMap(v);
            }
        });

        TintableImageButton buttonMapGoogle = (TintableImageButton) findViewById(R.id.contentsDetailImageButtonMapGoogle);
        buttonMapGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonMapGoogle(v);
            }
        });

        TintableImageButton buttonContact = (TintableImageButton) findViewById(R.id.contentsDetailImageButtonContactPerson);
        buttonContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonContactPerson(v);
            }
        });

        TintableImageButton buttonBookMark = (TintableImageButton) findViewById(R.id.contentsDetailImageButtonBookmark);
        buttonBookMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonBookMark(v);
            }
        });

        TintableImageButton buttonShare = (TintableImageButton) findViewById(R.id.contentsDetailImageButtonShare);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonShare(v);
            }
        });

        TintableImageButton buttonPDF = (TintableImageButton) findViewById(R.id.contentsDetailImageButtonPDF);
        buttonPDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonPDF(v);
            }
        });

        // コンテンツ再読み込みボタン
        mContentsReloadButton = (TintableImageButton) findViewById(R.id.contentsDetailImageButtonReload);
        mContentsReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgressWebView.setVisibility(View.VISIBLE);
                mContentsReloadButton.setEnabled(false);
                // キャッシュ削除処理
                try {
                    // Clear the cached files for photo1 to photo5, the thumbnail of photo1 and the
                    // video, so that loadContents fetches them again. Each parent directory is
                    // deleted as well; File.delete fails and returns false if the directory is not
                    // empty. A missing photo key throws JSONException, which stops the loop and
                    // skips the video deletion, but loadContents still runs.
                    for (int i = 1; i < 6; i++) {
                        // コンテンツ画像
                        String imagename = mPageData.getString(String.format("photo%d", i));
                        if (imagename.length() > 0) {
                            File f = new File(mEnv.getImageFilePath(imagename));
                            f.delete();
                            f.getParentFile().delete();
                            if (i == 1) {
                                //サムネイル画像
                                File thum = new File(mEnv.getThumbnailFilePath(imagename));
                                thum.delete();
                                thum.getParentFile().delete();
                            }
                        }
                    }
                    // コンテンツ動画
                    String videoname =
                            mPageData.getString("videoname");
                    if (videoname.length() > 0) {
                        File f = new File(mEnv.getVideoFilePath(videoname));
                        f.delete();
                        f.getParentFile().delete();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loadContents();
            }
        });
        // The reload button is disabled here and again further down. Nothing in this method
        // enables it.
        mContentsReloadButton.setEnabled(false);

        // ingressボタン
        mIngressButton = (Button) findViewById(R.id.contentsDetailIngress);
        int ingress_display = getResources().getInteger(R.integer.contents_ingress_display);
        boolean visibleIngress = false;
        // 設定による表示非表示切替
        if (ingress_display == 1 && "1".equals(getPrefs().getString("ingress", null))) {
            visibleIngress = true;
        }
        // 入場制限対応。入場制限IDを持っているか否かで表示切替
        boolean visibleIngressRestrict = false;
        if (ingress_display == 2 && IngressManager.getInstance(this).isVisibleIngressRestrictFromJson(mPageData)) {
            visibleIngressRestrict = true;
        }
        /* ingressボタン表示の判断 */
        if ((visibleIngress || visibleIngressRestrict) && mSearchType != 2) {
            mIngressButton.setVisibility(View.VISIBLE);
            mIngressButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickButtonIngress(v);
                }
            });
        } else {
            mIngressButton.setVisibility(View.GONE);
        }

        /* ぶっくまーくボタン表示状態の判断 */
        if (getResources().getBoolean(R.bool.app_function_contents_detail_add_favorites)
                && getResources().getBoolean(R.bool.app_function_favorites)
                && mSearchType != 3
                && mSearchType != 5) {
            buttonBookMark.setVisibility(View.VISIBLE);
        } else {
            buttonBookMark.setVisibility(View.GONE);
        }

        if (getResources().getBoolean(R.bool.app_function_contents_detail_map_navi)) {
            buttonMap.setVisibility(View.VISIBLE);
        } else {
            buttonMap.setVisibility(View.GONE);
        }

        if (getResources().getBoolean(R.bool.app_function_contents_detail_map_streetview)) {
            mButtonStreet.setVisibility(View.VISIBLE);
        } else {
            mButtonStreet.setVisibility(View.GONE);
        }

        if (getResources().getBoolean(R.bool.app_function_contents_detail_google_map_navi)) {
            buttonMapGoogle.setVisibility(View.VISIBLE);
        } else {
            buttonMapGoogle.setVisibility(View.GONE);
        }

        if (getResources().getBoolean(R.bool.app_function_contents_detail_contact_center)
                && mSearchType != 3
                && mSearchType != 6) {
            buttonContact.setVisibility(View.VISIBLE);
        } else {
            buttonContact.setVisibility(View.GONE);
        }

        if (getResources().getBoolean(R.bool.app_function_contents_detail_share)) {
            buttonShare.setVisibility(View.VISIBLE);
        } else {
            buttonShare.setVisibility(View.GONE);
        }

        /* PDFボタン */
        if (getResources().getBoolean(R.bool.app_function_contents_detail_pdf) && mPDFViewURLString != null) {
            buttonPDF.setVisibility(View.VISIBLE);
        } else {
            buttonPDF.setVisibility(View.GONE);
        }

        /* 上記以外の検索種別では マップボタン と 共有ボタンを消す */
        if (mSearchType != 1
                && mSearchType != 6
                && mSearchType != 3
                && mSearchType != 5) {
            buttonMapGoogle.setVisibility(View.GONE);
            buttonMap.setVisibility(View.GONE);
            buttonShare.setVisibility(View.GONE);
        }

        /* ストリートビュー　 */
        mButtonStreet.setVisibility(shouldDisplayStreetView() ? View.VISIBLE : View.GONE);

        mContentsReloadButton.setVisibility(View.VISIBLE);
        mContentsReloadButton.setEnabled(false);

        // Google Play Services の使用可能チェック
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // Google features count as blocked if Play Services is unavailable or if the application
        // reports them blocked. The streetview check only runs when they are not blocked, because
        // it needs the Maps API.
        mIsGoogleBlocked = resultCode != ConnectionResult.SUCCESS
                || ((ApplicationShare) getApplicationContext()).isGoogleBlockedIndeed();

        if (mIsGoogleBlocked) {
            mButtonStreet.setEnabled(false);
            if (getResources().getBoolean(R.bool.app_function_disable_routing_for_osm)) {
                buttonMap.setEnabled(false);
            }
            buttonMapGoogle.setEnabled(false);
            // In ingress mode 2 the button stays usable even when Google is blocked.
            if (getResources().getInteger(R.integer.contents_ingress_display) != 2) {
                mIngressButton.setEnabled(false);
            }
        } else {
            // ストリートビューの利用可否を非同期でチェック
            evalCanShowStreetViewAsync(mButtonStreet);
        }

        // Expired content disables every action except the stamp and PDF buttons. The map button
        // is disabled only under the routing-for-OSM flag.
        if (mPageData.has("expired")) {
            mButtonStreet.setEnabled(false);
            buttonMapGoogle.setEnabled(false);
            mIngressButton.setEnabled(false);
            mContentsReloadButton.setEnabled(false);
            buttonBookMark.setEnabled(false);
            buttonContact.setEnabled(false);
            buttonShare.setEnabled(false);
            if (getResources().getBoolean(R.bool.app_function_disable_routing_for_osm)) {
                buttonMap.setEnabled(false);
            }
        }
    }

    /** ストリートビューの利用可否を非同期で判断する。
     */
    private void evalCanShowStreetViewAsync(final ImageButton buttonStreet) {
        // The async probe runs only for a button that is still enabled and visible. This is why it
        // must come after the visibility and blocking decisions in setupUIElements.
        if (buttonStreet.isEnabled()
                && buttonStreet.getVisibility() == View.VISIBLE
                && mStreetViewInnerURLString == null) {    // 内部URLの指定がある場合は、Google MapsのAPIを利用しない

            final SupportStreetViewPanoramaFragment pf = new SupportStreetViewPanoramaFragment();
            final FragmentManager fm = getSupportFragmentManager();

            // A headless panorama fragment is added only to ask whether panorama data exists at
            // the spot. It is removed once the first location change arrives, or if setting the
            // position fails.
            fm.beginTransaction().add(pf, "streetview").commit();
            pf.getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
                @Override
                public void onStreetViewPanoramaReady(StreetViewPanorama spv) {

                    spv.setOnStreetViewPanoramaChangeListener(
                            new StreetViewPanorama.OnStreetViewPanoramaChangeListener() {

                                @Override
                                public void onStreetViewPanoramaChange(
                                        StreetViewPanoramaLocation location) {
                                    // A null location means there is no panorama at this position.
                                    if (location == null) {
                                        // ストリートビューが利用不可の場合
                                        buttonStreet.setEnabled(false);
                                    }
                                    // Uses commitAllowingStateLoss because the callback can arrive
                                    // after the activity has saved its state.
                                    fm.beginTransaction().remove(pf)
                                            .commitAllowingStateLoss();
                                }
                            });

                    try {
                        double latitude = mPageData.getDouble("latitude");
                        double longitude = mPageData.getDouble("longitude");
                        LatLng currentLatLonPos = new LatLng(latitude, longitude);

                        spv.setPosition(currentLatLonPos);

                    } catch (Exception e) {
                        // 失敗時はフラグメントを破棄して終了する
                        fm.beginTransaction().remove(pf).commitAllowingStateLoss();
                    }
                }
            });
        }
    }

    private void showFujitsuSmartButtonOnNavigationBar() {
        // Posted to mHandler so the view changes run on that handler's thread. mHandler must
        // already be set.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                TintableImageButton fujitsuSmartButton
                        = (TintableImageButton) findViewById(R.id.contentsDetailImageButtonFujitsuSmart);

                if (mFujitsuSmartUrl != null) {
                    fujitsuSmartButton.setVisibility(View.VISIBLE);

                    fujitsuSmartButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickButtonFujitsuSmart(v);
                        }
                    });
                } else {
                    fujitsuSmartButton.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     *  ストリートビューの表示可否を判断する。
     *  コンテンツIDと公開カテゴリを突き合わせて判断する。
     *
     * @return    true / false　ストリートビューの表示可否
     */
    private boolean shouldDisplayStreetView() {
        boolean result = false;
        if (null != mStreetViewInnerURLString) {
            // 内部URLが存在する場合は表示させる
            result = true;
        }
        else {

            switch (mSearchType) {
                case 1: {
                    HashMap<String, String> spotInfo = DatabaseUtil.getChildCategoryBySpotItemId(mEnv, mItemId);

                    // Bit value 8 of category_attribute marks a category with streetview enabled.
                    // For example, 12 (8+4) shows the button and 4 hides it. A non-numeric value
                    // leaves the result false.
                    if (0 < spotInfo.size()
                            && spotInfo.containsKey("category_attribute")
                            && null != spotInfo.get("category_attribute")
                            && !spotInfo.get("category_attribute").isEmpty()) {
                        try {
                            int category_attribute = Integer.valueOf(spotInfo.get("category_attribute"));
                            // ストリートビュー表示の属性ビット
                            result = (0 != (category_attribute & 8));
                        } catch (Exception e) {
                            // 変換失敗時は何もしない。
                        }
                    }
                    break;
                }
                case 3:
                case 5:
                case 6:
                    try {
                        SparseArray<String> allowTableMap = new SparseArray<>();
                        // streetView.json maps search types 3, 6 and 5 to its keys. Only the value
                        // "1" allows streetview. A missing file or key throws and leaves the
                        // result false.
                        JSONObject loadedData = new JSONObject(AssetUtil.readAssetFile(this, "appDefinitions/api/streetView.json"));
                        if (null != loadedData) {
                            allowTableMap.put(3, loadedData.getString("gurunavi"));
                            allowTableMap.put(6, loadedData.getString("seasonsinfo"));
                            allowTableMap.put(5, loadedData.getString("freewifipassport"));
                        }

                        if (null != allowTableMap.get(mSearchType)
                                && allowTableMap.get(mSearchType).equals("1")) {
                            result = true;
                        }
                    } catch (Exception e) {
                        // 取り込み失敗時は何もしない
                    }
                    break;

                default:
                    break;
            }
        }

        return result;
    }

    /**
     * 変数値を置き換えたHTMLファイルを作成する
     */
    private synchronized void createDetailFile() {
        try {
            HashMap<String, String> hash = new HashMap<>();
            // Work on a copy so the loop below does not iterate hashReplace itself.
            hash.putAll(hashReplace);
            String srcFilePath = mEnv.getHtmlTemplateFilePath(
                    getResources().getString(R.string.app_function_contents_detail_format));
            String destFilePath = mEnv.getHtmlDetailFilePath();
            BufferedReader br = new BufferedReader(new FileReader(srcFilePath));
            BufferedWriter bw = new BufferedWriter(new FileWriter(destFilePath));
            String str;
            while ((str = br.readLine()) != null) {
                // Every key is replaced as literal text in each line. HashMap order is
                // unspecified, so overlapping keys may give results that depend on that order.
                // Null values are skipped, which leaves their placeholders in the output.
                for (String key : hash.keySet()) {
                    if (hash.get(key) != null) {
                        str = str.replace(key, hash.get(key));
                    }
                }
                bw.write(str);
                bw.newLine();
            }
            // The streams are closed only on success. An IOException during the loop only gets
            // logged.
            bw.close();
            br.close();
        } catch (FileNotFoundException e) {
            LogEx.d(e.getMessage());
        } catch (IOException e) {
            LogEx.d(e.getMessage());
        }
    }
}
