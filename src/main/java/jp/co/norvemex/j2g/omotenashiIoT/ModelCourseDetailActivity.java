/*
 * Shows one model course. setupView reads the course ID, title, mYoripUrl and stamp-rally flag
 * from the launching intent and builds the views and spot list adapter. Each onResume picks a map
 * backend: a Google map when Play services work and Google is not blocked, or an OSM fragment when
 * that resource flag is on and the device is online. It then shows the progress bar and starts
 * GetModelcourseDataAsyncTask for the course. onGetModelcourseDataAsyncTaskComplete fills the
 * title, photo, photo count, description, spot rows, prize controls and map from mModelCourseData,
 * then hides the progress bar. Before the navigation, spot or gallery screen opens, the spot
 * container is frozen into a snapshot image, and the next resume shows the live container again
 * after 100 ms.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.norvemex.j2g.omotenashiIoT.new_ee.PopupChooser;
import jp.co.norvemex.j2g.omotenashiIoT.osm.OSMFragment;
import jp.co.norvemex.j2g.omotenashiIoT.util.AsyncDownloadItem;
import jp.co.norvemex.j2g.omotenashiIoT.util.Connectivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.ErrorDialogUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.InAppLocaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ModelCourseBaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.ModelCourseDetailSpotListArrayAdapter;
import jp.co.norvemex.j2g.omotenashiIoT.util.TintableImageButton;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.WindowSizeUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.WrapTextView;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ModelCourseDetailSpotListData;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

import org.osmdroid.views.overlay.OverlayItem;

/**
 * Reuses fields not declared here (mMap, mMapFragment, mOSMFragment, mCurFragment, mIsUsingOSM,
 * mEnv, mModelCourseData, isSuppressScreenDisplayLog) and supplies the function, screen and
 * data-type IDs plus the option map that its log calls and the previous-screen records use.
 */
public class ModelCourseDetailActivity extends ModelCourseBaseActivity {

    /**
     * Set from the extraContentsItemId extra in setupView; passed to the data task, the logger,
     * the navigation and gallery screens and the StampRally lookups.
     */
    String mModelCourseId;
    /**
     * Set from the extraTitle extra; becomes the CONTENT_NAME log value and is passed to
     * showNaviActivity.
     */
    String mModelCourseName;
    // YORIP連携
    String mYoripUrl;

    // ナビメニュー用ポップアップ
    private PopupChooser mChooser;

    /**
     * Made visible at the start of every onResume and hidden only by the post at the end of
     * onGetModelcourseDataAsyncTaskComplete.
     */
    protected ProgressBar mProgressBar;
    /**
     * Stays null until SpotListFragment.onActivityCreated stores its ListView here, so the
     * data-complete handler checks it before resizing the list.
     */
    protected ListView mSpotListView;
    protected ListFragment mSpotListViewFragment;
    /**
     * Backing list handed to mAdapter in setupUIElements; later changes go through mAdapter.clear
     * and add rather than through this field.
     */
    protected ArrayList<ModelCourseDetailSpotListData> mDataList;
    protected ModelCourseDetailSpotListArrayAdapter mAdapter;
    /**
     * From the extraContentsIsStampRally extra, default false; its only effect here is switching
     * getScreenID between 46 and 20.
     */
    boolean mModelCourseIsStampRally;
    protected Button mPrizeExchangeButton;
    /**
     * Shown when StampRally reports the prize as exchanged at data load, or after a matching code
     * is entered in the prize dialog.
     */
    protected ImageView mFinishedImage;

    /**
     * Adds nothing to the base class; views, listeners and intent extras are handled in the
     * overridden setupView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // 親クラスのonCreateをコールする
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs on every return to the screen. It chooses the map backend, shows the offline panel if
     * needed, and restarts the course data load. 100 ms later it re-shows the spot container that
     * was hidden before navigation. It relies on mProgressBar, mModelCourseId and the views
     * already set by setupView.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onResume() {

        // 親クラスのonResumeをコールする
        super.onResume();

        // Initialize the map fragment
        mMapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.modelCourseDetailMap);

        // オフライン状態判定
        boolean isOffline = false;
        // isOnline returning false means offline. This flag gates the OSM choice, the Play
        // services error dialog and the connection error panel below.
        isOffline = Connectivity.isOnline(this) ? false : true;

        // Google Play開発者サービスの利用可否判定
        int googlePlayServiceAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // Even when Play services report SUCCESS, this application-level flag forces the
        // non-Google branch.
        final boolean isGoogleBlocked = ((ApplicationShare) getApplicationContext()).isGoogleBlockedIndeed();

        if (googlePlayServiceAvailable == ConnectionResult.SUCCESS && !isGoogleBlocked) {

            // マップを表示
            if (mMapFragment != null) {
                // getMap can return null, so setUpMap runs only when a map object is actually
                // obtained.
                mMap = mMapFragment.getMap();

                // Check if we were successful in obtain the map.
                if (mMap != null) {

                    setUpMap();
                }
            }

            // マップ無効表示の消去
            TextView osmDisabledTextView = (TextView) findViewById(R.id.modelCourseDetailMapDisabledTextView);
            // The Google map is usable, so the placeholder text over the map area is removed.
            osmDisabledTextView.setVisibility(View.GONE);
        } else {

            // OSM利用可能かつ、オンラインであればmIsUsingOSMフラグをtrueにする
            if (getResources().getBoolean(R.bool.app_function_use_osm) && !isOffline) {
                // Nothing in this method clears mIsUsingOSM. When offline or with the OSM resource
                // off, it keeps whatever value it already had.
                mIsUsingOSM = true;
            }

            // The resolution dialog is offered only when Play services themselves fail. When
            // Google is merely blocked by the application flag, no dialog appears.
            if (googlePlayServiceAvailable != ConnectionResult.SUCCESS && !isGoogleBlocked) {

                if (GoogleApiAvailability.getInstance().isUserResolvableError(googlePlayServiceAvailable)) {

                    // オンライン時のみエラーダイアログを表示する。
                    if (!isOffline) {
                        // getErrorDialog may return null for this result code, hence the null
                        // check before show.
                        Dialog googleServiceErrorDialog= GoogleApiAvailability.getInstance().getErrorDialog(this, googlePlayServiceAvailable, 0);
                        if (googleServiceErrorDialog != null) {
                            googleServiceErrorDialog.show();
                        }
                    }
                }
            }
            // Googleマップのフラグメントを非表示
            if (mMapFragment != null) {

                SupportMapFragment mapFragment = (SupportMapFragment)
                        getSupportFragmentManager().findFragmentById(R.id.modelCourseDetailMap);
                // The Google fragment's view is made INVISIBLE rather than GONE, so it keeps its
                // layout space.
                mapFragment.getView().setVisibility(View.INVISIBLE);
            }
        }

        // OFFLINE
        if (isOffline) {

            // Offline takes precedence: because this is an if/else-if chain, the OSM fragment is
            // not attached while offline, even if mIsUsingOSM is still true from an earlier
            // resume.
            FrameLayout errorContainer = (FrameLayout) findViewById(R.id.modelCourceDetailNotOnlineErrorContainter);
            ErrorDialogUtil.showInternetConnectionError(
                    this,
                    errorContainer,
                    null
            );
        }

        //OSM
        else if (mIsUsingOSM) {
            // マップ無効表示の消去
            TextView osmDisabledTextView = (TextView) findViewById(R.id.modelCourseDetailMapDisabledTextView);
            osmDisabledTextView.setVisibility(View.GONE);
            // The OSM fragment is created once and reused across resumes.
            if (mOSMFragment == null) {
                mOSMFragment = new OSMFragment();
            }

            // mCurFragment records what is attached to the inner container, so the replace is
            // committed only the first time OSM is chosen, not on every resume.
            if (mCurFragment == null || mCurFragment != mOSMFragment) {
                // トランザクションを開始する
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                // FrameLayoutのIDとFragmentを登録
                fragmentTransaction.replace(R.id.modelCourseDetailMapInnerContainer, mOSMFragment);

                fragmentTransaction.commit();
                // Recording the fragment here is what makes the check above skip the replace on
                // later resumes.
                mCurFragment = mOSMFragment;
            }
        }

        // 表示遅延用ハンドラ, スレッドを作成
        final Handler handler = new Handler();
        // Captured as final so the delayed runnable can reset the scroll position.
        final ScrollView scrollView = (ScrollView) findViewById(R.id.modelCourseDetailScrollView);

        // プログレスバーON
        mProgressBar.setVisibility(View.VISIBLE);

        // WEBリクエスト処理スレッド起動
        GetModelcourseDataAsyncTask getModelCourseDataTask = new GetModelcourseDataAsyncTask();

        // SDKバージョン判定処理
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            // AsyncTask起動（SDK3.0以上）
            getModelCourseDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{mModelCourseId});
        }else{
            // AsyncTask起動（SDK3.0以下）
            getModelCourseDataTask.execute(new String[]{mModelCourseId});
        }

        // 表示遅延処理
        new Thread(new Runnable() {
            // The worker thread only posts to handler, which was created on the UI thread in
            // onResume. The posted runnable therefore runs on the UI thread after the 100 ms
            // delay.
            @Override
            public void run() {

                // 遅延処理（0.1秒）
                handler.postDelayed(new Runnable() {
                    // loadMap builds a map only when mModelCourseData already holds spots.
                    // onGetModelcourseDataAsyncTaskComplete calls loadMap again once data arrives.
                    @Override
                    public void run() {

                        // 非表示になっていたスポット一覧・地図を表示
                        spotsContainerShow();

                        // マップが利用可能、もしくはOSM利用の場合、マップ表示
                        if(mMap != null || mIsUsingOSM) {
                            // マップ表示
                            loadMap();
                        }

                        if( 0 < scrollView.getScrollY() ) {
                            scrollView.scrollTo(0,0);
                        }
                    }
                }, 100);

            }
        }).start();

        // スクリーン表示ここまで
        isSuppressScreenDisplayLog = false;

        // プッシュメッセージ処理
        fromPushMsg(this);
    }

    /**
     * Clears the course ID that setupView gave the logger, so entries written after leaving are no
     * longer tagged with this course.
     */
    @Override
    public void onBackPressed() {

        // 親記事IDをクリア
        AppLogger.getInstance(this).setModelCourseId(null);

        super.onBackPressed();
    }

    /**
     * Stops the thumbnail downloads started by the spot list adapter while the screen is not in
     * the foreground.
     */
    @Override
    protected void onPause() {

        // サムネイル画像の非同期ダウンロード処理中止
        mAdapter.stopAsyncDownload();

        // 親クラスのonPauseをコールする
        super.onPause();
    }


    // フォーカス変化イベントを処理
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        // controlTitleTextViewSizeAndPosition reads naviButton.getWidth, which is 0 until the view
        // has been laid out. The resource flag decides whether the title goes in the navigation
        // bar or in the content.
        super.onWindowFocusChanged(hasFocus);

        // タイトルのテキスト
        if(getResources().getBoolean(R.bool.model_course_name_on_navi_bar)) {
            // 文字サイズ調整
            // 文字列の位置を調整
            controlTitleTextViewSizeAndPosition();
        }
        else {
            // コンテンツ内にタイトルを表示するタイプ
            displayTitleTextViewInContents();
        }
    }
    @Override
    public void adjustViewScale(View changedView) {

        // リストの表示固定化のため、スクロールビュー内のレイアウトを
        // 特例的に拡大させないように処理する。
        RelativeLayout contentsViews =  (RelativeLayout)findViewById(R.id.modelCourseDetailContents);
        ViewScaleUtil.getInstance(this).setViewScalableFalse(contentsViews);

        // 親クラスのメソッド呼び出し
        super.adjustViewScale(changedView);
    }

    // ナビゲーションバータイトルのテキストサイズ調整
    protected void controlTitleTextViewSizeAndPosition() {

        // Reserves the button's full footprint (left margin + width + right margin) as both title
        // margins. If the measured text is wider than the remaining space, only the left margin is
        // pulled inward by the overflow, never past the button's own left margin. Example: margins
        // 8 and width 40 give 56 each side; a 360 px window leaves 248; a 300 px title overflows
        // by 52, giving 4, which is clamped to 8.
        TintableImageButton naviButton =(TintableImageButton)findViewById(R.id.modelCourseDetailNaviButton);
        TextView modelCourseTitleTextView = (TextView)findViewById(R.id.modelCourseDetailTitle);

        ViewGroup.MarginLayoutParams buttonLayoutParams = (ViewGroup.MarginLayoutParams)naviButton.getLayoutParams();
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)modelCourseTitleTextView.getLayoutParams();

// タイトル文字列を取得
        Intent intent = getIntent();
        String title = intent.getStringExtra("extraTitle");
        modelCourseTitleTextView.setText(title);

        // 文字列表示幅を計算
        Paint paint = new Paint();
        float scaledSize = modelCourseTitleTextView.getTextSize();
        paint.setTextSize(scaledSize);
        paint.setTypeface(modelCourseTitleTextView.getTypeface());
        // Measures the whole title with the view's current text size and typeface. This is the
        // width the full string would need, regardless of the single-line ellipsis set in
        // setupUIElements.
        float textViewWidth = paint.measureText(modelCourseTitleTextView.getText().toString());

        int naviBtnLeftMargin = buttonLayoutParams.leftMargin;
        int naviBtnRightMargin = buttonLayoutParams.rightMargin;
        int naviBtnWidth = naviButton.getWidth();

        int allMarginVal = naviBtnLeftMargin  + naviBtnWidth + naviBtnRightMargin;
        layoutParams.leftMargin= allMarginVal;
        layoutParams.rightMargin= allMarginVal;

        // マージンを考慮し、スクリーン幅を算出。
        int windowWidth = WindowSizeUtil.getWindowWidth(this);
        int availableWidthValue = windowWidth - allMarginVal * 2;

        // TextView幅がスクリーン幅より超えていれば、拡大方向（左寄せ）をとる。
        if(textViewWidth > availableWidthValue){

            // テキスト幅と表示可能幅の差分を算出
            float differenceValue = textViewWidth - (float)availableWidthValue;
            // With the same 248 px space, a 270 px title overflows by 22, so the left margin
            // becomes 56 - 22 = 34, above the clamp. The right margin stays at 56.
            int leftMarginValue = (int)(layoutParams.leftMargin - differenceValue);

            // 計算の結果ボタンの左マージンより小さくなった場合
            if(leftMarginValue < naviBtnLeftMargin) {
                leftMarginValue = naviBtnLeftMargin;
            }

            // マージンを適用
            layoutParams.leftMargin = leftMarginValue;
        }

        // 完了したタイミングで表示
        modelCourseTitleTextView.setVisibility(View.VISIBLE);

        // コンテンツ再計算
        final View contentView = findViewById(android.R.id.content);
        // Requests a new layout pass for the whole content so the changed margins and visibility
        // take effect.
        contentView.requestLayout();
    }



    // コンテンツに表示されるタイトルの表示
    protected void displayTitleTextViewInContents() {

        // Used when the title belongs in the content area: sets the intent title and makes the
        // WrapTextView visible, with no margin calculation.
        WrapTextView modelCourseTitleTextView =(WrapTextView)findViewById(R.id.modelCourseDetailTitleInContents);

// タイトル文字列を取得
        Intent intent = getIntent();
        String title = intent.getStringExtra("extraTitle");

        // タイトルをセット
        modelCourseTitleTextView.setText(title);

        // 完了したタイミングで表示
        modelCourseTitleTextView.setVisibility(View.VISIBLE);

        // コンテンツ再計算
        final View contentView = findViewById(android.R.id.content);
        contentView.requestLayout();
    }

    // スポット一覧・マップ表示
    protected void spotsContainerShow() {
        // スポット一覧・地図を表示
        LinearLayout containterView = (LinearLayout) findViewById(R.id.modelCourseDetailSpotsContainer);
        // Reverses spotsContainerHide: the live container returns and the snapshot image is
        // removed.
        containterView.setVisibility(View.VISIBLE);

        ImageView dummyImg = (ImageView)findViewById(R.id.modelCourseDetailSpotsContainerDummyImg);
        dummyImg.setVisibility(View.GONE);
    }

    // スポット一覧・マップ非表示
    protected void spotsContainerHide() {

        // ダミーイメージ表示処理
        // スポット一覧・地図表示状態の画面キャプチャ
        ImageView dummyImg = (ImageView)findViewById(R.id.modelCourseDetailSpotsContainerDummyImg);
        // Captures the spot list fragment's view through its drawing cache and shows that bitmap
        // in the placeholder. The area keeps showing the list while the live container below is
        // GONE.
        mSpotListViewFragment.getView().setDrawingCacheEnabled(true);
        Bitmap dummyBmp = mSpotListViewFragment.getView().getDrawingCache( );
        dummyImg.setImageBitmap(dummyBmp);
        dummyImg.setVisibility(View.VISIBLE);

        // スポット一覧・地図を非表示
        LinearLayout containterView = (LinearLayout) findViewById(R.id.modelCourseDetailSpotsContainer);
        containterView.setVisibility(View.GONE);
    }


    // Activity準備・各Viewの出現に必要なパラメータの設定を行う。
    // 各メンバ変数の初期化、リスナ登録等ここでおこなう。
    // コンテンツ表示前に呼び出される。
    @SuppressLint("NewApi")
    @Override
    protected void setupView() {

        // 親クラスの処理実行
        super.setupView();

        // OSM自分位置表示に対応しないのでfalse指定
        mEnableOSMMyLocationForModelCourseBase = false;

        // Activityでビュー定義を行う
        setContentView(R.layout.activity_model_course_detail);

        // ナビメニュー用ピッカー
        mChooser = new PopupChooser(this);

        // プログレスバーの取得
        mProgressBar = (ProgressBar) findViewById(R.id.modelCourseDetailProgressBar);

        // 賞品引換ボタンの取得
        mPrizeExchangeButton = (Button) findViewById(R.id.modelCourseDetailPrizeExchangeButton);

        // 賞品引換ボタンのリスナ設定
        //noinspection Convert2Lambda
        mPrizeExchangeButton.setOnClickListener(new View.OnClickListener() {
            // The button is shown only when StampRally reports the rally complete and not yet
            // exchanged; a tap opens the code-entry dialog.
            @Override
            public void onClick(View v) {
                onClickPrizeExchangeButton();
            }
        });

        // 完了イメージ
        mFinishedImage = (ImageView) findViewById(R.id.modelCourseDetailStampRallyFinishImageView);

        // 遷移元アクティビティでセットされたintentの内容
        Intent intent = getIntent();

        // コースID、コース名を保持
        mModelCourseId = intent.getStringExtra("extraContentsItemId");
        // mModelCourseId must be set before the logger receives it below, and before onResume
        // starts the data task with it. mModelCourseData is created last, after setupUIElements.
        mModelCourseName = intent.getStringExtra("extraTitle");

        // YORIP連携コースチェック
        mYoripUrl = intent.getStringExtra("yoripUrl");

        // スタンプラリーコースである場合
        mModelCourseIsStampRally = intent.getBooleanExtra("extraContentsIsStampRally", false);

        // アプリ利用状況ロガーに、アクセス対象となる親記事IDをセット
        AppLogger.getInstance(this).setModelCourseId(mModelCourseId);

        // Viewの各表示要素の定義
        setupUIElements();

        // モデルコースデータセット初期化
        mModelCourseData = new ModelCourseBaseActivity.ModelCourseData();
    }

    // ビューの表示要素を定義する。
    @Override
    protected void setupUIElements() {

        // 親クラスの処理実行
        super.setupUIElements();

        // The navigation-bar title is forced to one line ending in an ellipsis.
        // controlTitleTextViewSizeAndPosition only shifts its margins, so long names are cut at
        // the end.
        TextView modelCourseTitleTextView = (TextView)findViewById(R.id.modelCourseDetailTitle);

        // 1行表示にし、末尾に(...)を付加
        modelCourseTitleTextView.setSingleLine(true);
        modelCourseTitleTextView.setEllipsize(TextUtils.TruncateAt.END);


        // ナビゲーションボタン押下イベント登録
        TintableImageButton naviButton = (TintableImageButton) findViewById(R.id.modelCourseDetailNaviButton);
        // When mYoripUrl is non-null and non-empty, the upper button toggles a two-item chooser.
        // Otherwise it behaves like the lower button: log, freeze the spot container, open
        // navigation.
        naviButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // YORIP連携コース判定
                if (mYoripUrl != null && !mYoripUrl.equals("")) {
                    // YORIP対象コース押下の場合、メニュー表示
                    clickNaviIconForYoripCoopCourse(v);
                } else {
                    // YORIP連携対象外コースのナビ起動処理
                    // ログ出力
                    AppLogger.getInstance(ModelCourseDetailActivity.this).log(
                            getFunctionID(),
                            getScreenID(),
                            40,
                            1,
                            getDataType(),
                            getScreenID(),
                            null,
                            getLogModelCourseMap());

                    // 画面遷移処理
                    spotsContainerHide();
                    showNaviActivity(mModelCourseId, mModelCourseName);
                }
            }
        });
        

        // ナビゲーションボタン押下イベント登録
        Button naviButtonLower = (Button) findViewById(R.id.modelCourseDetailNaviButtonLower);
        // The lower button always goes straight to navigation, whatever mYoripUrl holds.
        naviButtonLower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ログ出力
                AppLogger.getInstance(ModelCourseDetailActivity.this).log(
                        getFunctionID(),
                        getScreenID(),
                        40,
                        1,
                        getDataType(),
                        getScreenID(),
                        null,
                        getLogModelCourseMap());

                // 画面遷移処理
                spotsContainerHide();
                showNaviActivity(mModelCourseId, mModelCourseName);
            }
        });

        // The spot list lives in a SpotListFragment added to the spots container. Its
        // onActivityCreated later hands its ListView back through mSpotListView.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        mSpotListViewFragment = new SpotListFragment();
        ft.add(R.id.modelCourseDetailSpotsContainer,mSpotListViewFragment);
        ft.commit();

        // スポットリストを構成するアレイデータ生成
        mDataList = new ArrayList<ModelCourseDetailSpotListData>();

        // スポットリストのアダプタを生成、リストにセット
        mAdapter = new ModelCourseDetailSpotListArrayAdapter(this, mEnv, mDataList);

        // setListAdapter is called before the committed transaction has created the fragment's
        // view. The ListFragment keeps the adapter until its list exists.
        mSpotListViewFragment.setListAdapter(mAdapter);

        // オフライン時、またはマップが利用できない場合はナビゲーションボタンを無効にする
        // ネット接続の有無の判定
        if(!Connectivity.isOnline(this) || !(getResources().getBoolean(R.bool.app_function_use_osm))
                && (((ApplicationShare) getApplicationContext()).isGoogleBlockedIndeed() || GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS)) {
            // Because && binds tighter than ||, both buttons are disabled when offline, or when
            // the OSM flag is off and Google is blocked or Play services are unavailable. For
            // example, online with OSM on leaves them enabled even without Google.
            naviButton.setEnabled(false);
            naviButtonLower.setEnabled(false);
        }


        // スクロールビュー取得
        ScrollView mScrollView = (ScrollView)findViewById(R.id.modelCourseDetailScrollView);

        // Touching or dragging the scroll view closes the navigation chooser if it is open.
        // Returning false leaves the event to the scroll view, so scrolling still works.
        mScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:

                        // ナビメニュー用のポップアップが表示されていれば消す
                        if (mChooser.isShow()) {
                            mChooser.hide();
                        }
                        break;
                }

                return false;
            }
        });
    }

    // YORIP連携対象コースナビアイコン押下時処理
    private void clickNaviIconForYoripCoopCourse(View v) {


        // ポップアップを閉じる
        if (mChooser.isShow()) {
            // The icon toggles the chooser: a tap while it is open closes it; otherwise it is
            // rebuilt and shown from the tapped view.
            mChooser.hide();
        }
        else {
            // リスト表示ポップアップ設定
            mChooser.setup(
                    new String[] {
                            getResources().getString(R.string.modelcourse_detail_navi_icon_menu_navi),
                            getResources().getString(R.string.modelcourse_detail_navi_icon_menu_yorip),
                    },
                    new int[] {
                            0,1
                    },
                    0);
            // Labels and values are parallel arrays: value 0 is the navigation entry and value 1
            // the linked-URL entry.
            mChooser.setShowCheck(false);
            mChooser.setListener(new PopupChooser.PopupChooserListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The adapter item is the PopupChoose entry. Its value is forwarded before the
                    // popup is hidden.
                    PopupChooser.PopupChoose item = (PopupChooser.PopupChoose) adapterView.getItemAtPosition(position);

                    // ナビ画面遷移処理
                    showNaviActivityForYoripCoopCourse(item.value);
                    mChooser.hide();
                }
            });
            // Viewからポップアップを表示します。
            mChooser.show(this, v);
        }
    }

    // YORIP連携の場合のナビ表示処理
    private void showNaviActivityForYoripCoopCourse(int transferMethod) {

        // ナビ表示
        if(transferMethod < 2) {

            // ナビ表示処理
            if (transferMethod == 0) {

                // ログ出力
                AppLogger.getInstance(this).log(
                        getFunctionID(),
                        getScreenID(),
                        40,
                        1,
                        getDataType(),
                        getScreenID(),
                        null,
                        getLogModelCourseMap());

                // 画面遷移処理
                spotsContainerHide();
                // Value 0 follows the same path as the plain navigation buttons.
                showNaviActivity(mModelCourseId, mModelCourseName);
            } else {

                // ログ出力
                AppLogger.getInstance(this).log(
                        getFunctionID(),
                        getScreenID(),
                        525,
                        1,
                        getDataType(),
                        getScreenID(),
                        null,
                        getLogModelCourseMap());

                // YORIP連携URLを開く
                Uri uri = Uri.parse(mYoripUrl);
                // Value 1 opens mYoripUrl with ACTION_VIEW in a new task, clearing any matching
                // activity above it. Values 2 and above fail the outer check and do nothing.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                // 新規タスクで起動
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // 起動可能なアプリの確認
                PackageManager pm = getPackageManager();
                // queryIntentActivities lists the activities that can handle the view intent. An
                // empty list means startActivity would throw, so the fixed introduction page is
                // opened instead.
                List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);

                // 返り値の数により、起動可否判定
                boolean isIntentSafe = activities.size() > 0;

                // アプリが存在する場合
                boolean isInstalled = false;
                if (isIntentSafe) {

                    // 起動可能
                    isInstalled = true;
                }

                // 起動可能なアプリがある場合は起動
                if (isInstalled) {

                    startActivity(intent);

                } else {

                    // YORIPの紹介ページを表示
                    uri = Uri.parse("http://www.dnp.co.jp/dmc/yorip/");
                    Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent2);
                }
            }
        }
    }

    // スポットリストがクリックされた際の処理
    protected void onItemClickList(AdapterView<?> adapterview, View v, int position, long id) {

        // スポットデータ詳細画面起動
        if( id == -1 ) {
            // Only rows whose ID is -1 open a spot; any other ID is ignored. The container is
            // frozen first, then the row's spot data is read from the adapter.
            spotsContainerHide();

            // リスト行が持つスポットデータを取得
            ModelCourseDetailSpotListData itemData = (ModelCourseDetailSpotListData)adapterview.getAdapter().getItem(position);

            Map<String, String> optionParamMap = getLogModelCourseMap();
            // getLogModelCourseMap returns a new map on each call, so these extra keys stay local
            // to this log entry.
            optionParamMap.put("SPOT_ID", AppLogger.getInstance(this).getSpotIDForLog(itemData.itemId));
            optionParamMap.put("REMARKS_INFO", itemData.title);
            AppLogger.getInstance(this).log(
                    getFunctionID(),
                    getScreenID(),
                    23,
                    1,
                    getDataType(),
                    getScreenID(),
                    null,
                    optionParamMap);

            // 画面遷移
            showSpotActivity(itemData.itemId);
        }
    }

    /**
     * Decodes the course's first photo from its local cache path and sizes the image view to the
     * scroll view's inner width at the photo's aspect ratio. Example: a 1080 px window with 20 px
     * side margins gives 1040; an 800 x 600 photo then gets height 1040 * 600 / 800 = 780. A null
     * decode clears the bitmap and leaves the size alone.
     */
    public void downloadImageFinished(){

        File imgFile = new  File(mEnv.getImageFilePath(mModelCourseData.photo1));
        // ビットマップファクトリーのインスタンスを用意
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, with no alpha, halving
        // the bitmap's memory.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;

        Bitmap pic1Bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
        ImageView imgView = (ImageView)findViewById(R.id.modelCourseDetailPic1);
        imgView.setImageBitmap(pic1Bmp);

        // 画像が取得できた場合、表示サイズを調整
        if (pic1Bmp != null) {

            // メイン画面（スクロールビュー）のレイアウト取得
            ScrollView scrollView = (ScrollView) findViewById(R.id.modelCourseDetailScrollView);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();

            // イメージに合わせて、イメージViewの高さを調整
            int windowWidth = WindowSizeUtil.getWindowWidth(this);

            windowWidth = windowWidth - layoutParams.leftMargin - layoutParams.rightMargin;

            int photoWidth = pic1Bmp.getWidth();
            int photoHeight = pic1Bmp.getHeight();

            imgView.getLayoutParams().width = windowWidth;
            // Computed in double, so the width-times-height product cannot overflow int before the
            // division. The cast then truncates.
            imgView.getLayoutParams().height = (int) ((double) windowWidth * photoHeight / photoWidth);

            // FIT_XY stretches the bitmap into exactly this box. The box already matches the
            // bitmap's aspect ratio, so nothing is cropped or distorted.
            imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    /**
     * Fills the screen from mModelCourseData after the base class's own handling. In order: title,
     * photo, photo count, description, spot rows, prize controls, list height, map and navigation
     * buttons; last, a post resets scroll and hides the progress bar.
     */
    @Override
    public void onGetModelcourseDataAsyncTaskComplete() {

        // 親クラスの処理実行
        super.onGetModelcourseDataAsyncTaskComplete();

        // コース名タイトルのセット
        // 表示形式によってタイトルのセット先を分岐
        TextView modelCourseTitleTextView;
        if(getResources().getBoolean(R.bool.model_course_name_on_navi_bar)) {
            modelCourseTitleTextView = (TextView)findViewById(R.id.modelCourseDetailTitle);
            modelCourseTitleTextView.setText(mModelCourseData.courseName);
        }
        else {
            modelCourseTitleTextView = (WrapTextView)findViewById(R.id.modelCourseDetailTitleInContents);
            modelCourseTitleTextView.setText(mModelCourseData.courseName);
        }

        // The first photo is decoded straight from the local cache when the file exists. Otherwise
        // AsyncDownloadItem fetches it from the server URL into that file and calls back.
        File imgFile = new  File(mEnv.getImageFilePath(mModelCourseData.photo1));

        if(imgFile.exists()) {
            downloadImageFinished();
        } else {
            AsyncDownloadItem util = new AsyncDownloadItem(this, imgFile);
            // コールバック設定
            util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {

                @Override
                public void downloaded(boolean result) {
                    // The result flag is not checked: downloadImageFinished runs either way and
                    // resizes the view only if the file decodes.
                    downloadImageFinished();
                }
            });
            util.executeEx(mEnv.getServerImageURL(mModelCourseData.photo1));
        }

        Button allPicButton = (Button)findViewById(R.id.modelCourseDetailAllPicButton);
        allPicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Suppresses the screen-display log before leaving for the gallery; onResume sets
                // it back to false on return.
                isSuppressScreenDisplayLog = true;

                // ログ出力
                AppLogger.getInstance(ModelCourseDetailActivity.this).log(
                        getFunctionID(),
                        getScreenID(),
                        27,
                        1,
                        getDataType(),
                        getScreenID(),
                        null,
                        getLogModelCourseMap());

                spotsContainerHide();
                showPicGalleryActivity(mModelCourseId);
            }
        });

        // Counts the non-empty photo slots 1 to 5 for the button caption. With only photo1 and
        // photo3 set, the caption ends in (2).
        Integer picCnt = 0;
        if(mModelCourseData.photo1.equals("") == false)
            picCnt++;
        if(mModelCourseData.photo2.equals("") == false)
            picCnt++;
        if(mModelCourseData.photo3.equals("") == false)
            picCnt++;
        if(mModelCourseData.photo4.equals("") == false)
            picCnt++;
        if(mModelCourseData.photo5.equals("") == false)
            picCnt++;

        allPicButton.setText(getString(R.string.modelcourse_detail_allpic_button_title) + "(" + picCnt.toString() + ")");

        // 説明文のセット。
        WrapTextView descriptionTextView =(WrapTextView)findViewById(R.id.modelCourseDetailDescription);
        descriptionTextView.setText(mModelCourseData.eexplain);

        // スポットリストのアダプタの再設定
        mAdapter.clear();
        // スポットデータをつめこむ
        boolean setStartSpot = false;
        // Numbering state: setStartSpot turns true once the first row is added, spotNum holds the
        // next number, and lastSpotIdx comes from getLastSpotIdx.
        int spotNum = 1;
        int lastSpotIdx;
        lastSpotIdx = getLastSpotIdx();
        boolean spotTitleCourseNumberVisible = getResources().getBoolean(R.bool.model_course_spot_title_visible_number);

        for (int idx = 0; idx < mModelCourseData.modelCourseSpotList.size(); idx++ ) {

            final ModelCourseBaseActivity.ModelCourseSpot spot = mModelCourseData.modelCourseSpotList.get(idx);
            if( spot.course == 0 ) {
                // Only spots with course 0 become rows. Trace with five course-0 spots,
                // lastSpotIdx 4 and the resource flag on: index 0 stays plain and sets
                // setStartSpot; indexes 1 to 3 become "1: name" to "3: name"; index 4 fails idx <
                // lastSpotIdx and stays plain. With the flag off, spotNum never grows, so no row
                // is numbered.
                ModelCourseDetailSpotListData data = new ModelCourseDetailSpotListData();

                // 通番表示設定が有効で、開始スポット以降かつ最終スポットより前の場合のみ通番を付加する
                boolean displaySpotTitleCourseNumber = spotTitleCourseNumberVisible && setStartSpot && idx < lastSpotIdx;

                // ID
                data.itemId = spot.spotId;

                // スポット名
                data.title = displaySpotTitleCourseNumber ? String.format("%d: %s", spotNum++, spot.spotName) : spot.spotName;

                // スポットの説明文
                data.detail = spot.spotEexplain;
                data.photo1 = spot.photo1;
                data.tagid = spot.tagid;

                // アレイデータに追加
                mAdapter.add(data);

                if (spotNum == 1) {
                    setStartSpot = true;
                }
            }
        }
        // リスト更新
        mAdapter.notifyDataSetChanged();

        // スタンプラリー賞品交換処理
        // スタンプラリーコンプリート状態の場合
        if(StampRally.isStampRallyStampComprite(mEnv,mModelCourseId)) {
            // 賞品引き換えボタン表示
            mPrizeExchangeButton.setVisibility(View.VISIBLE);
        }
        else {
            // 賞品引き換えボタン非表示
            mPrizeExchangeButton.setVisibility(View.GONE);
        }

        // スタンプラリーコース交換済の場合
        if(StampRally.getStampRallyPrizeExchanged(mEnv,mModelCourseId)) {

            // 交換済みのイメージを表示
            mFinishedImage.setVisibility(View.VISIBLE);

            // 交換済みのボタンを非表示
            mPrizeExchangeButton.setVisibility(View.GONE);
        }
        else {
            // 未交換のため、交換済みのイメージを非表示
            mFinishedImage.setVisibility(View.GONE);
        }


        // リストの高さ調整
        if (mSpotListView != null) {
            // If the fragment has not reached onActivityCreated yet, mSpotListView is null; the
            // fragment then sizes the list itself when it gets there.
            adjustListViewHeight(mSpotListView);
        }

        // loadMap sizes and builds the map for the loaded spots. dspButton then hides both
        // navigation buttons when the course has no spots.
        loadMap();
        dspButton();

        // 表示遅延用ハンドラ, スレッドを作成
        final Handler handler = new Handler();
        final ScrollView scrollView = (ScrollView) findViewById(R.id.modelCourseDetailScrollView);

        // As in onResume, the thread only posts to the UI-thread handler. With delay 0, the scroll
        // reset and progress-bar hiding run after the current UI message finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // スクロール位置を先頭に戻し、プログレスバーを非表示にする
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if( 0 < scrollView.getScrollY() ) {
                            scrollView.scrollTo(0,0);
                        }

                        mProgressBar.setVisibility(View.GONE);
                    }
                }, 0);
            }
        }).start();
    }

    /**
     * Re-checks Play services and the blocked flag to pick the same backend as onResume, falling
     * back to OSM when mIsUsingOSM is set. In every branch that has spots, the map container gets
     * full width and a height of 70 percent of the window width; for example, 1080 gives
     * round(756.0) = 756.
     */
    private void loadMap() {

        // マップ表示
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
            && !((ApplicationShare) getApplicationContext()).isGoogleBlockedIndeed()) {

            // スポットがある場合のみ、マップを構築
            if( mModelCourseData.modelCourseSpotList.size() > 0 ) {

                // マップレイアウトの表示領域サイズを調整する
                LinearLayout mapContainer = (LinearLayout)findViewById(R.id.modelCourseDetailMapContainer);
                Integer winWidth = WindowSizeUtil.getWindowWidth(this);
                Integer newHeight = Math.round(winWidth.intValue() * 0.7f);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, newHeight.intValue());
                mapContainer.setLayoutParams(lp);

                // マップ起動
                setNaviCourse();

                // マップ起動後にカメラを再配置するため、処理をポストする
                Handler h = new Handler();
                // The camera move is posted, so it runs after setNaviCourse and the current UI
                // work, and only when the loaded spot bounds exist.
                final Runnable r = new Runnable() {

                    public void run() {

                        // マップカメラをスポットエリアを考慮して再配置
                        if(mModelCourseData.modelCourseSpotLatLngBounds != null) {
                            moveCamera(mModelCourseData.modelCourseSpotLatLngBounds, 0);
                        }
                    }
                };

                h.post(r);
            }
        } else if (mIsUsingOSM) {

            // スポットがある場合のみ、マップを構築
            if( mModelCourseData.modelCourseSpotList.size() > 0 ) {

                // マップレイアウトの表示領域サイズを調整する
                LinearLayout mapContainer = (LinearLayout)findViewById(R.id.modelCourseDetailMapContainer);
                Integer winWidth = WindowSizeUtil.getWindowWidth(this);
                Integer newHeight = Math.round(winWidth.intValue() * 0.7f);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, newHeight.intValue());
                mapContainer.setLayoutParams(lp);

                setNaviCourseOnOSM(true);

                // マップ起動後に表示位置を再配置するため、処理をポストする
                Handler h = new Handler();
                // Same deferral for OSM: the view moves to the spot bounds after
                // setNaviCourseOnOSM has run.
                final Runnable r = new Runnable() {

                    public void run() {

                        // マップカメラをスポットエリアを考慮して再配置
                        if(mModelCourseData.modelCourseSpotLatLngBounds != null) {
                            moveOSMPosition(mModelCourseData.modelCourseSpotLatLngBounds,false);
                        }
                    }
                };

                h.post(r);
            }
        } else {

            // スポットがある場合のみ、マップを構築
            if( mModelCourseData.modelCourseSpotList.size() > 0 ) {

                // マップレイアウトの表示領域サイズを調整する
                LinearLayout mapContainer = (LinearLayout)findViewById(R.id.modelCourseDetailMapContainer);
                // With neither map available, only the container is sized; no map content is
                // built.
                Integer winWidth = WindowSizeUtil.getWindowWidth(this);
                Integer newHeight = Math.round(winWidth.intValue() * 0.7f);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, newHeight.intValue());
                mapContainer.setLayoutParams(lp);
            }
        }

    }

    // The spot list fragment is a named static class: the support library refuses to add an anonymous one.
    public static class SpotListFragment extends ListFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The host must be ModelCourseDetailActivity; the cast throws with any other activity.
            final ModelCourseDetailActivity activity = (ModelCourseDetailActivity) getActivity();

            // One fully transparent drawable serves as both row selector and divider, so taps and
            // row gaps show no colour.
            ColorDrawable noneColor = new ColorDrawable(Color.TRANSPARENT);
            noneColor.setAlpha(0);

            // リスト要素の選択時背景を透過にする
            getListView().setSelector(noneColor);

            // リストのセパレータの色を指定
            getListView().setDivider( noneColor );

            // リスト選択時の処理
            //noinspection Convert2Lambda
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Clicks are forwarded to the activity, which opens a spot only for rows with
                    // ID -1.
                    activity.onItemClickList(parent,view,position,id);
                }
            });

            // Publishing the ListView lets onGetModelcourseDataAsyncTaskComplete resize it after
            // later data loads.
            activity.mSpotListView = getListView();

            // スポットリストの高さ調整
            adjustListViewHeight(activity.mSpotListView);

        }
    }

    /**
     * リストのアイテム数に応じて、ListViewの高さを調整します。
     * @param listView 高さを調整するListView
     */
    private static void adjustListViewHeight(ListView listView) {
        // Gives the ListView the combined height of all its rows, so its whole content is laid out
        // inside the surrounding scroll view. Each row view is created fresh from the adapter and
        // measured with the list's width as the limit and no height limit.
        ListAdapter listAdapter = listView.getAdapter();

        //ListViewの横幅を最大値として、各アイテムの大きさを測る際に使用します。
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        View view = null;

        //リストのアイテムを一つずつ取り出して、大きさを測ります。
        for (int i = 0; i < listAdapter.getCount(); i++) {
            //i番目のアイテムを取得
            view = listAdapter.getView(i, null, listView);
            //レイアウトの横は先ほど取得した大きさに、縦は自由な大きさになるように指定
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            //高さを加算
            totalHeight += view.getMeasuredHeight();
        }

        //LayoutParamsを取得してListViewの高さを設定します。
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows: three 120 px rows with 2 px dividers give
        // 360 + 2 * 2 = 364.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);

        //ListViewの再レイアウトを要求します。
        listView.requestLayout();
    }

    // 賞品交換ボタン押下時処理
    private void onClickPrizeExchangeButton()
    {
        // プライズ交換ダイアログ表示
        // 入力フィールド
        final EditText editView = new EditText(this);

        // プライズ交換のパスワード文字列
        final String password = getResources().getString(R.string.stamp_rally_prize_exchange_password);

        // ダイアログ
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // Builds a dialog holding a single EditText. The log entry below is written when the
        // dialog is opened, before any input.
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setTitle(R.string.stamp_rally_prize_exchange_dialog_title);
        dialog.setMessage(R.string.stamp_rally_prize_exchange_dialog_message);

        // ログ出力
        AppLogger.getInstance(this).log(
                getFunctionID(),
                getScreenID(),
                504,
                1,
                getDataType(),
                getScreenID(),
                null,
                getLogModelCourseMap());

        dialog.setView(editView);

        dialog.setPositiveButton(R.string.stamp_rally_prize_exchange_dialog_positive_button_caption, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // パスワード判定
                String inputText = editView.getText().toString();
                // The typed text must equal the resource string exactly, including case and
                // spaces. On a match, StampRally records the course and the finished image
                // replaces the button; otherwise the dialog closes with no change.
                if(inputText.equals(password)) {

                    // 賞品交換済み状態にする
                    StampRally.setStampRallyCourseComplete(mEnv,mModelCourseId);

                    // 交換済みのイメージを表示
                    mFinishedImage.setVisibility(View.VISIBLE);

                    // 交換済みのボタンを非表示
                    mPrizeExchangeButton.setVisibility(View.GONE);
                }
            }
        });

        final AlertDialog alertDialog = dialog.create();

        //キーボード自動表示
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Once the dialog is shown, the soft keyboard is requested with the EditText as
                // its target.
                InputMethodManager inputMethodManager = (InputMethodManager) mEnv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(editView, 0);
            }
        });

        alertDialog.show();
    }

    @Override
    public int getFunctionID() {
        // Fixed IDs returned to the logging calls; of these, only getScreenID depends on
        // mModelCourseIsStampRally.
        return 5;
    }
    @Override
    public int getScreenID() {
        return mModelCourseIsStampRally ? 46 : 20;
    }
    @Override
    public int getDataType() {
        return 3;
    }
    @Override
    public void saveThisLogInfoForward() {
        AppLogger.getInstance(this).setPrevInfo(getFunctionID(), getScreenID(), getDataType(), getLogModelCourseMap());
    }
    @Override
    public void saveThisLogInfoBackward() {
        // Backward navigation stores the same previous-screen info as forward navigation.
        saveThisLogInfoForward();
    }
    @Override
    public Map<String, String> getLogOpenMap() {
        return getLogModelCourseMap();
    }
    @Override
    public Map<String, String> getLogBackButtonPressedMap() {
        return getLogModelCourseMap();
    }

    /**
     * Builds a new map on every call. It holds the course name, the logger's form of the course
     * ID, and the log language derived from the in-app locale preference. Callers may add keys
     * without affecting other entries.
     */
    protected Map<String, String> getLogModelCourseMap() {
        HashMap<String, String> optionParamMap = new HashMap<String, String>();
        optionParamMap.put("CONTENT_NAME", mModelCourseName);
        optionParamMap.put("COURSE_ID", AppLogger.getInstance(this).getModelCourseIDForLog(mModelCourseId));
        Locale appLocale = InAppLocaleUtil.getLocaleFromPreference(this);
        optionParamMap.put("CONTENT_LANGUAGE", AppLogger.getInstance(this).getLogLocaleFromNativeLocale(appLocale));
        return optionParamMap;
    }


    /**
     * Shows a pending push message kept on the application object, once. The stored message is
     * replaced with an empty string right after the dialog is shown, so the length check skips it
     * on the next resume. Pressing OK writes three log entries with fixed codes and this screen's
     * ID.
     */
    private void fromPushMsg(Context context){
        ApplicationShare as = (ApplicationShare)context.getApplicationContext();
        String msg = as.getPushMessage();
        if( msg != null && msg.length() > 0 ){

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // プッシュメッセージOK押下
                    // ログを出力しておきます。
                    AppLogger.getInstance(ModelCourseDetailActivity.this).log(
                            90,
                            81,
                            1,
                            2,
                            9,
                            ModelCourseDetailActivity.this.getScreenID(),
                            81,
                            null);

                    AppLogger.getInstance(ModelCourseDetailActivity.this).log(
                            90,
                            81,
                            521,
                            1,
                            9,
                            null,
                            null,
                            null);

                    AppLogger.getInstance(ModelCourseDetailActivity.this).log(
                            90,
                            81,
                            2,
                            2,
                            9,
                            81,
                            ModelCourseDetailActivity.this.getScreenID(),
                            null);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

            as.setPushMessage("");
        }
    }

    /**
     * Returns true for every tapped OSM item description, without acting on the index or the item.
     */
    @Override
    public boolean osmOnFocusedItemDescriptionTapUp(int index, OverlayItem item) {
        return true;
    }

    /**
     * Hides both navigation buttons when the loaded course has no spots; nothing here makes them
     * visible again.
     */
    private void dspButton(){
        if (mModelCourseData.modelCourseSpotList.size() < 1){
            TintableImageButton naviButton =(TintableImageButton)findViewById(R.id.modelCourseDetailNaviButton);
            Button naviButtonLower =(Button)findViewById(R.id.modelCourseDetailNaviButtonLower);
            naviButton.setVisibility(View.GONE);
            naviButtonLower.setVisibility(View.GONE);
        }
    }

}
