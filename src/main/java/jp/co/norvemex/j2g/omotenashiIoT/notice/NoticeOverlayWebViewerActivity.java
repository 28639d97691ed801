/*
 * Shows one notice in a fixed-size overlay with a close button, hosting NoticeWebViewerFragment
 * for the notice URL. The URL comes in the "extraNoticeInfo" map, either at setup or later through
 * onNewIntent. That map is the one NoticeHistoryActivity sends, and each new map replaces the
 * fragment. The activity also writes app-log entries for leaving this screen and returning to the
 * previous one. mOutputCloseLog makes sure the close button, back, or a user-initiated leave stops
 * the focus-loss path from logging the same exit again.
 */
package jp.co.norvemex.j2g.omotenashiIoT.notice;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.HashMap;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.ErrorDialogUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

/**
 * お知らせをオーバーレイ表示するWebビューアアクティビティ
 */
public class NoticeOverlayWebViewerActivity extends BaseActivity {

    protected NoticeWebViewerFragment mWebViewerFragment;

    protected Button mCloseButton;

    protected Integer mPrevFunctionID;
    protected Integer mPrevScreenID;
    protected Integer mPrevDataType;

    //終了ログを出力済み(またはフォーカス喪失時に出力不要)かどうか
    protected boolean mOutputCloseLog = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //アプリログ用。どの画面から遷移してきたか
        mPrevFunctionID = AppLogger.getInstance(this).getPrevFunctionID();
        mPrevScreenID = AppLogger.getInstance(this).getPrevScreenID();
        mPrevDataType = AppLogger.getInstance(this).getPrevDataType();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing window focus always closes the overlay. The exit is logged here only if no
        // earlier path has already logged it or marked it as not needed.
        if (!hasFocus) {
            //フォーカスを失ったら画面を閉じる
            finish();
            if(!mOutputCloseLog) {
                logBackToPrev();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        //ユーザー操作で画面を離れる場合
        super.onUserLeaveHint();
        // Sets the flag without logging, so a user-initiated leave writes no back-to-previous
        // entry when focus is lost afterwards.
        mOutputCloseLog = true;
    }

    //遷移アニメーションを無効化し、エラーダイアログを閉じる
    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0, 0 turns off the transition animation when the activity is paused, and the
        // error dialog is closed as well.
        overridePendingTransition(0, 0);
        ErrorDialogUtil.cancel();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This expects the same "extraNoticeInfo" map as setupView, and the new notice's fragment
        // replaces the one currently shown.
        HashMap<String, String> noticeInfo = (HashMap<String, String>)intent.getSerializableExtra("extraNoticeInfo");
        String targetURLStr = noticeInfo.get("url");
        setupWebViewerFragment(targetURLStr);
    }

    @Override
    protected void setupView() {
        super.setupView();
        this.setContentView(R.layout.activity_notice_overlay_webviewer);
        HashMap<String, String> noticeInfo = (HashMap<String, String>)getIntent().getSerializableExtra("extraNoticeInfo");

        //表示サイズ変更
        adjustNoticeArea();

        //閉じるボタン設定
        mCloseButton = (Button)findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ログ送信
                AppLogger.getInstance(NoticeOverlayWebViewerActivity.this).log(getFunctionID(), getScreenID(), 700, 1, getDataType(), getScreenID(), null, null);
                logBackToPrev();
                // Setting the flag before finish stops the later focus loss from writing the exit
                // entries a second time.
                mOutputCloseLog = true;
                finish();
            }
        });

        //Intentから得られたリンクを適用
        String targetURLStr = noticeInfo.get("url");
        setupWebViewerFragment(targetURLStr);
    }

    private void setupWebViewerFragment(String targetURLStr){
        mWebViewerFragment = new NoticeWebViewerFragment();
        // With a null URL the fragment is still shown, but no page address is set on it.
        if(targetURLStr != null) {
            mWebViewerFragment.setWebPageURL(targetURLStr);
        }
        FragmentTransaction fr = getSupportFragmentManager().beginTransaction();
        fr.replace(R.id.fragment_container, mWebViewerFragment);
        fr.commitAllowingStateLoss();
    }

    private void adjustNoticeArea() {
        float noticeAreaWidth = getResources().getDimension(R.dimen.notice_area_width);
        float noticeAreaHeight = getResources().getDimension(R.dimen.notice_area_height);

        //適用
        LinearLayout fragmentContainer = (LinearLayout) findViewById(R.id.fragment_container);
        LinearLayout buttonContainer = (LinearLayout) findViewById(R.id.btnclose_container);

        //お知らせコンテナ枠サイズ決定
        ViewGroup.LayoutParams layoutParams = fragmentContainer.getLayoutParams();
        layoutParams.width = (int) noticeAreaWidth;
        layoutParams.height = (int) noticeAreaHeight;
        fragmentContainer.setLayoutParams(layoutParams);
        //ボタン枠サイズ決定
        layoutParams = buttonContainer.getLayoutParams();
        // The button frame is the notice area enlarged by the close button size in both
        // directions; for example, a 300 by 200 area with a 40 button gives a 340 by 240 frame.
        layoutParams.width = (int) (noticeAreaWidth + getResources().getDimension(R.dimen.notice_close_button_size));
        layoutParams.height = (int) (noticeAreaHeight + getResources().getDimension(R.dimen.notice_close_button_size));
        buttonContainer.setLayoutParams(layoutParams);
    }


    @Override
    public void onBackPressed() {
        //戻るボタン押下時
        super.onBackPressed();
        // Back always writes both exit entries, then sets the flag so the following focus loss
        // does not repeat them.
        logBackToPrev();
        mOutputCloseLog = true;
    }

    /**
     * 戻る先画面、機能ログを出力
     */
    private void logBackToPrev(){
        //【画面終了ログ】
        AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 2, 2, this.getDataType(), this.getScreenID(), mPrevScreenID, null);
        // The first entry ends this screen and names the screen being returned to; this second
        // one, using the captured IDs, records arriving back there from this screen.
        AppLogger.getInstance(this).log(mPrevFunctionID, mPrevScreenID, 1, 2, mPrevDataType, this.getScreenID(), null,null);

    }

    @Override
    public int getFunctionID() {
        return 20;
    }

    @Override
    public int getScreenID() {
        // This is 120, while the history list uses 121, so log entries can tell the two notice
        // screens apart.
        return 120;
    }

    @Override
    public int getDataType() {
        return 9;
    }
}
