package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import jp.co.norvemex.j2g.omotenashiIoT.new_ee.PopupChooser;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.AsyncDownloadItem;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.ErrorDialogUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LocationUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.TintableImageButton;
import jp.co.norvemex.j2g.omotenashiIoT.util.TouchCallbackWebView;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewEnabledUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ContentsRouteInfoData;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;
import jp.co.norvemex.j2g.omotenashiIoT.util.twitter.TwitterForActivityProcessUtil;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;

public class ContentsDetailActivity extends BaseActivity
implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    String mItemId;
    int mSearchType;
    String mCategory2;
    JSONObject mPageData;
    TouchCallbackWebView mWebViewContent;

    private PopupChooser mChooser;

    ImageView mStampImageView;
    TintableImageButton mStampButton;

    String mTwitterHashTag;
    Twitter mTwitter; //Twitter Object


    ProgressDialog mProgressDialog;

    AppEnvironment mEnv;

    /**
     * Handles every link tapped in the detail page. It always returns true, so the WebView never
     * loads a URL itself. Links that match no rule below, including plain http(s) links that
     * aren't YouTube, maps, Twitter, reservation or related-site links, are simply ignored.
     */
    public boolean shouldOverrideUrlLoadingWebView(WebView view, String url) {
        String ReservationPhoneNumber = "*";    // telreserve
        String PhoneNumber = "*";               // telno
        String RelatedSitesURL1 = "*";          // site1
        String RelatedSitesURL2 = "*";          // site2
        String RelatedSitesURL3 = "*";          // site3
        String ReservationSiteURL = "*";        // urlreserve

        // If a required key such as "telreserve" is missing, getString throws. The fields after it
        // then keep "*", so they can never match.
        try {
            ReservationPhoneNumber = mPageData.getString("telreserve");
            PhoneNumber = mPageData.getString("telno");
            if (mPageData.has("site1")) {
                RelatedSitesURL1 = mPageData.getString("site1");
            }
            if (mPageData.has("site2")) {
                RelatedSitesURL2 = mPageData.getString("site2");
            }
            if (mPageData.has("site3")) {
                RelatedSitesURL3 = mPageData.getString("site3");
            }
            ReservationSiteURL = mPageData.getString("urlreserve");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 文字列が含まれているかの判定のために空の場合は文字列が入っていないものに置き換える
        if (0 == ReservationPhoneNumber.length()) ReservationPhoneNumber = "*";
        if (0 == PhoneNumber.length()) PhoneNumber = "*";
        if (0 == RelatedSitesURL1.length()) RelatedSitesURL1 = "*";
        if (0 == RelatedSitesURL2.length()) RelatedSitesURL2 = "*";
        if (0 == RelatedSitesURL3.length()) RelatedSitesURL3 = "*";
        if (0 == ReservationSiteURL.length()) ReservationSiteURL = "*";

        // The order of the branches matters. The Facebook URLs are http(s) too, so they must be
        // tested before the generic http branch.
        if (url.startsWith("tel:")) {
            // The plain number is tested first. If it equals the reservation number, the tap is
            // logged as the plain number.
            if (-1 != url.indexOf(PhoneNumber)) {
                // 電話番号
                HashMap<String, String> optionParamMap = getSpotInfoForLog();
                optionParamMap.put("REMARKS_INFO",getResources().getString(R.string.detail_item_tel));
                AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 70, 1, getDataType(), getScreenID(), null, optionParamMap);
            }else if (-1 != url.indexOf(ReservationPhoneNumber)){
                // 予約時電話番号
                HashMap<String, String> optionParamMap = getSpotInfoForLog();
                optionParamMap.put("REMARKS_INFO",getResources().getString(R.string.detail_item_telreserve));
                AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 72, 1, getDataType(), getScreenID(), null, optionParamMap);
            }

            // 遷移
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            PackageManager pm = getPackageManager();
            List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
            // Dialing starts only when some activity can handle ACTION_DIAL, such as a phone app.
            // Otherwise a toast is shown and nothing else happens.
            if(resolveInfoList != null && resolveInfoList.size() > 0) {
                startActivity(intent);
            }else{
                Toast.makeText(this, getString(R.string.contents_detail_not_supported_phone_number_message),
                        Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (url.startsWith("mailto")) {
            // メール
            HashMap<String, String> optionParamMap = getSpotInfoForLog();
            optionParamMap.put("REMARKS_INFO",getResources().getString(R.string.detail_item_mail));
            AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 71, 1, getDataType(), getScreenID(), null, optionParamMap);

            // 遷移
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            startActivity(intent);
            return true;
        } else if (url.startsWith("maps:")) {
            // 住所(マップ起動)
            HashMap<String, String> optionParamMap = getSpotInfoForLog();
            optionParamMap.put("REMARKS_INFO",getResources().getString(R.string.detail_item_address));
            AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 69, 1, getDataType(), getScreenID(), null, optionParamMap);

            // 遷移
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com?" + url.substring("maps:".length())));
            startActivity(intent);
            return true;

        } else if (url.contains("m.facebook.com/v2.0/dialog")) {
            // FaceBook 起動

            // FaceBook 起動 ログ
            HashMap<String, String> optionParamMap = getSpotInfoForLog();
            AppLogger.getInstance(ContentsDetailActivity.this).log(getFunctionID(), getScreenID(),
                    67,
                    1, getDataType(), getScreenID(), null, optionParamMap);
            Intent intent = new Intent(this, WebViewerActivity.class);
            intent.setData(Uri.parse(url));
            intent.putExtra("extraWebViewerIsHookFacebook", true);
            intent.putExtra("extraScreenID", -1);
            // The request code lets the result of the Facebook dialog be told apart from the
            // return page opened below with 801.
            startActivityForResult(intent, 101);
            return true;

        } else if (url.contains("www.facebook.com/v2.0/plugins/error/confirm/like")) {
            // FaceBook 戻りページ(閲覧)
            Intent intent = new Intent(this, WebViewerActivity.class);
            intent.setData(Uri.parse(url));
            intent.putExtra("extraWebViewerIsHookFacebook", true);
            intent.putExtra("extraScreenID", -1);
            startActivityForResult(intent, 801);
            return true;

        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // YouTube and Google Maps links are handed to an external app before the reservation
            // and related-site checks. This means such a link is never logged as a reservation or
            // site tap.
            if (url.contains("youtube") || url.contains("maps.google.com/maps?")) {
                // Youtube(埋め込み画像), ルート名称(地図起動)
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                startActivity(intent);
                return true;

            } else if (url.contains("twitter.com")) {
                // Twitter リンク

                // Twitter リンク tap Log
                HashMap<String, String> optionParamMap = getSpotInfoForLog();
                AppLogger.getInstance(ContentsDetailActivity.this).log(getFunctionID(), getScreenID(),
                        68,
                        1, getDataType(), getScreenID(), null, optionParamMap);
                Intent intent = new Intent(this, WebViewerActivity.class);
                intent.setData(Uri.parse(url));
                intent.putExtra("extraScreenID", -1);
                startActivity(intent);
                return true;

            } else if (-1 != url.indexOf(ReservationSiteURL)) {
                // 予約URL遷移
                HashMap<String, String> optionParamMap = getSpotInfoForLog();
                optionParamMap.put("REMARKS_INFO", getResources().getString(R.string.detail_item_urlreserve));
                optionParamMap.put("REMARKS_URL", url);
                optionParamMap.put("WEB_SITE_TYPE", Integer.toString(2));
                AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 73, 1, getDataType(), getScreenID(), null, optionParamMap);

                // 遷移
                Intent intent = new Intent(this, WebViewerActivity.class);
                intent.setData(Uri.parse(url));
                // A fresh spot-info map is passed on, without the REMARKS and WEB_SITE_TYPE
                // entries added for the log above.
                intent.putExtra("extraAppLogOptionParamMap", getSpotInfoForLog());
                startActivity(intent);
                return true;
            } else if (-1 != url.indexOf(RelatedSitesURL1) ||
                       -1 != url.indexOf(RelatedSitesURL2) ||
                       -1 != url.indexOf(RelatedSitesURL3)) {
                // 関連サイトURL遷移
                HashMap<String, String> optionParamMap = getSpotInfoForLog();
                optionParamMap.put("REMARKS_INFO", getResources().getString(R.string.detail_item_website));
                optionParamMap.put("REMARKS_URL", url);
                optionParamMap.put("WEB_SITE_TYPE", Integer.toString(2));
                AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 74, 1, getDataType(), getScreenID(), null, optionParamMap);

                // 遷移
                Intent intent = new Intent(this, WebViewerActivity.class);
                intent.setData(Uri.parse(url));
                intent.putExtra("extraAppLogOptionParamMap", getSpotInfoForLog());
                startActivity(intent);
                return true;
            }

        } else if (url.startsWith("coupon://") || url.startsWith("coupons://")) {
            // クーポンページ(閲覧)

            // get keyAppLoggerInstallID
            String couponURL;
            if (url.startsWith("coupons://")) {
                couponURL = url.replace("coupons://", "https://");
            } else {
                couponURL = url.replace("coupon://", "http://");
            }
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // キーが存在しないない場合・値が空の場合→固有キー生成・保持
            if (false == preferences.contains("keyAppLoggerInstallID") ||
                    0 == preferences.getString("keyAppLoggerInstallID", "").length()) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                preferencesEditor.putString("keyAppLoggerInstallID", UUID.randomUUID().toString());
                preferencesEditor.commit();
            }
            // パラメータ付与
            couponURL += preferences.getString("keyAppLoggerInstallID", "").replace("-", "");

            // クーポンページ(閲覧) Log
            HashMap<String, String> optionParamMap = getSpotInfoForLog();
            optionParamMap.put("REMARKS_INFO",getResources().getString(R.string.detail_item_website));
            optionParamMap.put("REMARKS_URL", couponURL);
            optionParamMap.put("WEB_SITE_TYPE", Integer.toString(2));
            AppLogger.getInstance(ContentsDetailActivity.this).log(getFunctionID(), getScreenID(),
                    539,
                    1, getDataType(), getScreenID(), null, optionParamMap);

            Intent intent = new Intent(this, WebViewerActivity.class);
            intent.setData(Uri.parse(couponURL));
            intent.putExtra("extraAppLogOptionParamMap", getSpotInfoForLog());
            startActivity(intent);

            return true;
        } else if (url.toLowerCase().startsWith("ogapp://photo")) {
            HashMap<String, String> optionParamMap = getSpotInfoForLog();

            AppLogger.getInstance(this).log(
                    getFunctionID(),
                    getScreenID(),
                    27,
                    1,
                    getDataType(),
                    getScreenID(),
                    null,
                    optionParamMap);

            // 遷移
            Intent intent = new Intent(this, ContentsGalleryActivity.class);
            intent.putExtra("extraContentsGalleryType", 1);
            intent.putExtra("extraContentsItemId", mItemId);
            intent.putExtra("extraContentsSearchType", mSearchType);
            // A photo is passed only for search type 3. A missing "photo1" just leaves the extra
            // out.
            if (mSearchType == 3) {
                try {
                    intent.putExtra("extraPhoto", mPageData.getString("photo1"));
                } catch (Exception e) {
                }
            }
            startActivity(intent);

        } else if (url.toLowerCase().startsWith("ogapp://video")) {
            onClickVideoLink();
        } else if (url.toLowerCase().startsWith("ogapp://tweetlist")) {
            // Log出力
            HashMap<String, String> optionParamMap = getSpotInfoForLog();
            AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 75
                    , 1, getDataType(), getScreenID(), null, optionParamMap);

            // 遷移
            String hashTag = url.substring("ogapp://tweetlist".length() + 1);
            LogEx.d("HashTag: " + hashTag);
            onClickTwitterLink(hashTag);
        }

        return true;
    }

    /**
     * Plays the spot's video, downloading it first when no local file exists yet. A missing
     * "videoname" key does nothing.
     */
    protected void onClickVideoLink() {
        try {
            LogEx.d("ContentsDetailActivity: Video Playback Start");
            final String videoName = mPageData.getString("videoname");
            LogEx.d("ContentsDetailActivity: Video Playback: "+mEnv.getVideoFilePath(videoName));
            File f = new File(mEnv.getVideoFilePath(videoName));
            if(!f.exists()) {
                // The dialog is cancelable. The callback acts only while the dialog is still
                // showing, so cancelling it or finishing the activity drops the finished download
                // without playing it.
                mProgressDialog = ProgressDialog.show(this, "", getString(R.string.str25_1));
                mProgressDialog.setCancelable(true);
                AsyncDownloadItem util = new jp.co.norvemex.j2g.omotenashiIoT.util.AsyncDownloadItem
                        (ContentsDetailActivity.this, f);
                util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
                                       @Override
                                       public void downloaded(boolean isResult) {
                                           super.downloaded(isResult);
                                           LogEx.d("Download Finished");
                                           if(!isFinishing() && mProgressDialog!=null && mProgressDialog.isShowing()) {
                                               mProgressDialog.dismiss();
                                               // Clearing the field keeps a late second callback
                                               // from acting on the same dialog.
                                               mProgressDialog = null;
                                               if(isResult) {
                                                   playVideo(videoName);
                                               } else {
                                                   showErrorDialog();
                                               }
                                           }
                                       }
                                   }
                );
                util.executeEx(mEnv.getServerVideoURL(videoName));
            }else{
                playVideo(videoName);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * The WebView is disabled while the error dialog is visible, so links can't be tapped behind
     * it.
     */
    protected void showErrorDialog() {
        ErrorDialogUtil.showFileNotFoundError(ContentsDetailActivity.this,
                (ViewGroup)findViewById(R.id.viewErrorDialogContainer), new ErrorDialogUtil.ErrorDialogHandler() {

            @Override
            public void onErrorDialogShown(View viewErrorDialog) {
                ViewEnabledUtil.setWebViewEnabled(mWebViewContent, false);
            }

            @Override
            public void onErrorDialogHidden(View viewErrorDialog) {
                ViewEnabledUtil.setWebViewEnabled(mWebViewContent, true);
            }

        });
    }

    protected void playVideo(String videoName) {
        Intent intent = new Intent(
                ContentsDetailActivity.this,
                VideoPlayerActivity.class);
        // Playback goes through the app's content provider by video name rather than by file path.
        intent.setData(Uri.parse("content://"+getString(R.string.video_content_provider_authorities)+"/"+videoName));
        startActivity(intent);
    }

    /**
     * Builds a search query from comma-separated tags. For example, "a,b" becomes "#a OR #b", "#a"
     * stays "#a", and an empty tag becomes "#tweetlist".
     */
    protected void onClickTwitterLink(String hashTag) {
        mTwitterHashTag =  hashTag.replace("#","");
        if (0 != mTwitterHashTag.length()) {
            mTwitterHashTag = "#" + mTwitterHashTag.replaceAll(",", " OR #");
        }else{
            mTwitterHashTag = "#tweetlist";
        }

        // 認証済みの場合
        if (mTwitter.getAuthorization().isEnabled()) {
            // Go to Twitter Timeline Screen
            TwitterForActivityProcessUtil.gotoSearchTimeline(this, mTwitterHashTag, getSpotInfoForLog());
        } else {
            // Twitterにアクセス
            TwitterForActivityProcessUtil.doTwitterAuth(this, mTwitter);
        }
    }

    public void onClickButtonMapGoogle(View v) {
        if (mChooser.isShow()) {
            mChooser.hide();
        } else {
            // The three labels pair with values 0, 1 and 2, which GoogleMapNavi uses as indexes
            // into its dirflg codes.
            mChooser.setup(new String[]{"\u81ea\u52d5\u8eca", "\u516c\u5171\u4ea4\u901a\u6a5f\u95a2", "\u5f92\u6b69"},
                    new int[]{0, 1, 2},
                    getResources().getInteger(R.integer.contents_google_route_navi_default_means));
            mChooser.setShowCheck(false);
            mChooser.setListener(new PopupChooser.PopupChooserListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }

                @Override
                public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
                    PopupChooser.PopupChoose item = (PopupChooser.PopupChoose)adapterview.getItemAtPosition(i);

                    GoogleMapNavi(item.value);

                    mChooser.hide();
                }
            });
            mChooser.show(this, v);
        }
    }

    /**
     * Opens driving, transit or walking directions to the spot, using the Maps app when it is
     * usable and the browser otherwise.
     */
    private void GoogleMapNavi(int TransferMethod) {
        // Values of 3 or more fall back to the configured default so that means[] stays in range.
        if (TransferMethod >= 3) {
            TransferMethod = getResources().getInteger(R.integer.contents_google_route_navi_default_means);
        }
        String means[] = {"d", "r", "w"};
        boolean result = false;

        // インストールされているアプリを取得
        PackageManager packageManager = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = packageManager.queryIntentActivities(mainIntent, 0);

        // リスト内の要素間でループ
        if(list != null) {
            for (ResolveInfo resolveInfo : list) {
                LogEx.d("queryIntentActivities:" + resolveInfo.activityInfo.packageName);
                if("com.google.android.apps.maps".equals(resolveInfo.activityInfo.packageName)){
                    int status = 0;
                    status = packageManager.getApplicationEnabledSetting("com.google.android.apps.maps");
                    if(status == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ||
                       status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED){
                        result = true;
                        break;
                    }
                }
            }
        }

        if(!result) {
            // 無効の場合なブラウザ経由にする
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            try {
                double latitude = mPageData.getDouble("latitude");
                double longitude = mPageData.getDouble("longitude");
                // %f prints six decimals. For example, 35.681236, 139.767125 with walking becomes
                // "daddr=35.681236,139.767125&dirflg=w".
                String ROAD_MAP_STR = "http://maps.google.com/maps?daddr=%f,%f&dirflg=%s";
                String naviURL = String.format(ROAD_MAP_STR, latitude, longitude, means[TransferMethod]);
                intent.setData(Uri.parse(naviURL));
                startActivity(intent);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // 有効の場合はGoogle Mapアプリ経由にする
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The same URL is given to the Maps activity explicitly, so no chooser appears.
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

            try {
                double latitude = mPageData.getDouble("latitude");
                double longitude = mPageData.getDouble("longitude");

                String ROAD_MAP_STR = "http://maps.google.com/maps?daddr=%f,%f&dirflg=%s";
                String naviURL = String.format(ROAD_MAP_STR, latitude, longitude, means[TransferMethod]);
                intent.setData(Uri.parse(naviURL));

                startActivity(intent);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records the stamp, then shows the stamped state only if the store now reports this spot as
     * stamped.
     */
    public void onClickButtonStampRally(View v) {
        StampRally.setStampRallySpotStamp(mEnv, mItemId, mCategory2);

        HashMap<String, String> logParam = getSpotInfoForLog();
        AppLogger.getInstance(this).log(
                getFunctionID(),
                getScreenID(),
                505,
                1,
                getDataType(),
                getScreenID(),
                null, logParam);

        // A non-zero value means stamped. The button is then disabled so the spot can't be stamped
        // again from here.
        if (0 != StampRally.getStampRallyStampedSpot(mEnv, mItemId)) {
            mStampButton.setSelected(true);
            mStampButton.setEnabled(false);
            mStampImageView.setVisibility(View.VISIBLE);
            Animation stampAnim = AnimationUtils.loadAnimation(this, R.anim.stamp_anim);
            mStampImageView.setAnimation(stampAnim);

            // The pattern waits 500 ms, then vibrates 200 ms. A repeat index of -1 plays it once.
            long[] pattern = {500, 200};
            Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(pattern, -1);
        } else {
            mStampButton.setSelected(false);
            mStampButton.setEnabled(true);
            mStampImageView.setVisibility(View.GONE);
        }
    }

    /**
     * With the popup disabled by resources, navigation starts directly with the default means.
     */
    public void onClickButtonMap(View v) {
        if (this.getResources().getBoolean(R.bool.contents_route_navi_select_pop)) {
            if (mChooser.isShow()) {
                mChooser.hide();
            } else {
                mChooser.setup(getResources().getStringArray(R.array.moving_methods_list_for_navigation),
                               new int[]{0, 1, 2},
                               getResources().getInteger(R.integer.contents_route_navi_default_means));
                mChooser.setShowCheck(false);
                mChooser.setListener(new PopupChooser.PopupChooserListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }

                    @Override
                    public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
                        // Position 2 always opens the transfer guide, whatever value that list
                        // entry carries.
                        if (i == 2) {
                            SpotNorikaeAnnai();
                        } else {
                            PopupChooser.PopupChoose item = (PopupChooser.PopupChoose)adapterview.getItemAtPosition(i);
                            SpotMapNavi(item.value);
                        }

                        mChooser.hide();
                    }
                });
                mChooser.show(this, v);
            }
        } else {
            SpotMapNavi(getResources().getInteger(R.integer.contents_route_navi_default_means));
        }
    }

    /**
     * Opens the in-app route screen from the current location to this spot.
     */
    private void SpotMapNavi(int TransferMethod) {
        // ログ出力
        HashMap<String, String> logParam = getSpotInfoForLog();
        AppLogger.getInstance(this).log(
                getFunctionID(),
                getScreenID(),
                25,
                1,
                getDataType(),
                getScreenID(),
                null, logParam);

        // 目的地設定
        try {
            Location MyLocation = LocationUtil.getMyLocation(this);
            ContentsRouteInfoData from = new ContentsRouteInfoData(MyLocation);

            double latitude = mPageData.getDouble("latitude");
            double longitude = mPageData.getDouble("longitude");
            // Only the first line of a multi-line title is used as the destination name.
            String title = mPageData.getString("title").split("\n")[0];
            ContentsRouteInfoData to = new ContentsRouteInfoData(
                    mItemId,
                    title,
                    latitude,
                    longitude);

            Intent intent = new Intent(ContentsDetailActivity.this, ContentsRouteActivity.class);
            intent.putExtra("extraRouteOriginRouteInfo", from);
            intent.putExtra("extraRouteDestinationRouteInfo", to);
            intent.putExtra("extraRouteTransferMethod", TransferMethod);
            startActivity(intent);

        } catch (JSONException e) {
            // A missing latitude, longitude or title only logs the error, and no route screen is
            // opened.
            LogEx.d(e.getMessage());
        }
    }
}
