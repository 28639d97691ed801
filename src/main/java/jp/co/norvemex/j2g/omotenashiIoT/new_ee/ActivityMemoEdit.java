/*
 * Provides a single-field text editor that a caller opens for a result, for memos, place names and
 * stay names on timeline or map screens. setupView reads the starting text, length limit, mode,
 * edit flag, timestamp and id from the launching intent, then wires a live remaining-character
 * counter, keyboard handling and the two buttons. Cancel returns RESULT_CANCELED with no data, and
 * the decision button returns the edited text with the timestamp and id it was given. Before
 * finishing, both buttons log an event whose code depends on mEditMode and mIsEditMode, and
 * getScreenID uses the same pair to pick the screen id.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class ActivityMemoEdit extends BaseActivity {

    // =========================================================================
    // MEMO EDIT OPTION
    // =========================================================================
    public static final String ACTIVITY_MEMO_EDIT_MODEFY_ID = "KeyMemoEditModefyId";
    /**
     * Intent extra key for the mode; the values below pick the logging codes and screen ids, and
     * the map variants start at 8 rather than continuing after 2.
     */
    public static final String ACTIVITY_MEMO_EDIT_MODE = "KeyMemoEditModeMemo";
    public static final int ACTIVITY_MEMO_EDIT_MODE_TIMELINE_MEMO = 0;
    public static final int ACTIVITY_MEMO_EDIT_MODE_TIMELINE_PLACENAME = 1;
    public static final int ACTIVITY_MEMO_EDIT_MODE_TIMELINE_STAYNAME = 2;
    public static final int ACTIVITY_MEMO_EDIT_MODE_MAP_MEMO = 8;
    public static final int ACTIVITY_MEMO_EDIT_MODE_MAP_PLACENAME = 9;
    public static final int ACTIVITY_MEMO_EDIT_MODE_MAP_STAYNAME = 10;


    public static final String ACTIVITY_MEMO_EDIT_REQUEST_CODE_INTENT = "KeyMemoEditRequestCodeIntent";
    public static final String ACTIVITY_MEMO_EDIT_MAX_LENGTH = "KeyMemoEditMaxLength";
    /**
     * The text, timestamp and id keys are read from the incoming intent and then reused as the
     * keys of the returned result, so a caller reads the result back under the same names it sent.
     */
    public static final String ACTIVITY_MEMO_EDIT_RESULT_TEXT = "KeyMemoEditText";
    public static final String ACTIVITY_MEMO_EDIT_RESULT_TIME_STAMP = "KeyMemoEditTimeStamp";
    public static final String ACTIVITY_MEMO_EDIT_MODE_MODEFY = "KeyMemoEditModeModefy";

    public static final int ACTIVITY_MEMO_EDIT_REQUEST_CODE = 1301;
    public static final int ACTIVITY_MEMO_EDIT_MODEFY_REQUEST_CODE = 1302;
    public static final int ACTIVITY_MEMO_EDIT_MODEFY_PLASE_REQUEST_CODE = 1303;
    public static final int ACTIVITY_MEMO_EDIT_MODEFY_STAY_REQUEST_CODE = 1304;

    // EDIT
    private EditText mEditText;
    private TextView mMemoLength;
    private int mRequestCode = 0;
    /**
     * Static, so every instance of this activity shares it, and the value read by the most recent
     * setupView wins; 80 is the fallback when the intent carries no limit.
     */
    private static int mMaxLength = 80;
    /**
     * Only matters in TIMELINE_MEMO mode, where it chooses between two logging codes and two
     * screen ids.
     */
    private boolean mIsEditMode = true;
    private int mEditMode = 0;
    // CANCEL , DECISION BUTTON
    private Button mTimeLineButtonCancel;
    private Button mTimeLineButtonDecision;
    // TIME STAMP
    private long mTimeStamp;
    /**
     * -1 when the caller sends no id, and it is passed back unchanged in the result.
     */
    private long mModefyId;
    private TextView mTimeStampText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void setupView() {

        // The layout has to be inflated before any of the findViewById lookups below, or they
        // return null.
        setContentView(R.layout.activity_memo_edit);

        Intent intent = getIntent();

        // RESULT DATA
        mRequestCode = intent.getIntExtra(ACTIVITY_MEMO_EDIT_REQUEST_CODE_INTENT, 0);
        // This limit only drives the counter shown to the user; nothing in this class cuts the
        // text to this length.
        mMaxLength = intent.getIntExtra(ACTIVITY_MEMO_EDIT_MAX_LENGTH, 80);
        mIsEditMode = intent.getBooleanExtra(ACTIVITY_MEMO_EDIT_MODE_MODEFY, true);
        mEditMode = intent.getIntExtra(ACTIVITY_MEMO_EDIT_MODE, ACTIVITY_MEMO_EDIT_MODE_TIMELINE_MEMO);
        // Button
        mTimeLineButtonCancel = (Button)findViewById(R.id.TimeLineButtonCancel);
        mTimeLineButtonDecision = (Button)findViewById(R.id.TimeLineButtonDecision);
        mTimeLineButtonDecision.setEnabled(false);                  // 入力するまで無効にしておく

        mMemoLength = (TextView)findViewById(R.id.memo_length);
        mEditText = (EditText)findViewById(R.id.memo_edit);
        String text = intent.getStringExtra(ACTIVITY_MEMO_EDIT_RESULT_TEXT);
        // Falling back to an empty string keeps the text.length() calls below from failing when
        // the caller sends no starting text.
        if (text == null) text = "";
        mEditText.setText(text);
        // TIME STAMP
        mTimeStamp = intent.getLongExtra(ACTIVITY_MEMO_EDIT_RESULT_TIME_STAMP, System.currentTimeMillis());
        mModefyId = intent.getLongExtra(ACTIVITY_MEMO_EDIT_MODEFY_ID, -1);
        mTimeStampText = (TextView)findViewById(R.id.memo_time_stamp);
        // The pattern shows minutes only, in the default time zone; format accepts the long
        // because SimpleDateFormat formats any Number as epoch milliseconds.
        SimpleDateFormat mSdfHms = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN);

        String stampText = mSdfHms.format(mTimeStamp);

        mTimeStampText.setText(stampText);

        // set memo data
        mMemoLength.setText(String.format("%d",mMaxLength-text.length()));
        mEditText.setSelection(text.length());  // 最後にカーソルを動かしておく

        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, final boolean hasFocus) {
                // Brings up the soft keyboard when the field gains focus and hides it when focus
                // leaves, using the view's window token.
                final InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                if (hasFocus) {
                    inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                } else {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        // The watcher is attached after setText, so prefilled text does not fire it, and the
        // decision button stays disabled until the user makes an edit that leaves the field
        // non-empty.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 文字変更前のイベント
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 文字変更時のイベント
                mMemoLength.setText(String.format("%d",mMaxLength-s.length()));

                // An empty field disables saving, so the decision handler is only reached with
                // non-empty text.
                mTimeLineButtonDecision.setEnabled(s.length()==0?false:true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // キーボードを表示
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        mTimeLineButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickTimeLineButtonCancel(view);
            }
        });

        mTimeLineButtonDecision.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickTimeLineButtonDecision(view);
            }
        });
    }

    @Override
    public void adjustViewScale(View view) {
        // The EditText is excluded from scaling before the parent scales the whole view tree;
        // mEditText is assigned in setupView, so this expects setupView to have run first.
        ViewScaleUtil viewScaleUtil = ViewScaleUtil.getInstance(this);
        // EditText setScalable(false)
        viewScaleUtil.setViewChildScalableFalse(mEditText);
        // 親View実行
        super.adjustViewScale(view);
    }

    /**
     * キャンセルボタンが押下された際の実行処理
     * @param view ビュー
     */
    private void clickTimeLineButtonCancel(View view) {

        // Logs one cancel event code per mode: timeline memo picks its code by mIsEditMode, map
        // memo shares the code used for timeline memo in edit mode, and the timeline and map
        // variants of place name and of stay name share one code each. Any other mode value logs
        // nothing but still cancels.
        switch (mEditMode) {
            case ACTIVITY_MEMO_EDIT_MODE_TIMELINE_MEMO:
                if (mIsEditMode) {
                    AppLogger.getInstance(this)
                            .log(getFunctionID(), getScreenID(), 166, 1,
                                    getDataType(), getScreenID(),
                                    null, null);

                } else {
                    AppLogger.getInstance(this)
                            .log(getFunctionID(), getScreenID(), 133, 1,
                                    getDataType(), getScreenID(),
                                    null, null);
                }
                break;

            case ACTIVITY_MEMO_EDIT_MODE_TIMELINE_STAYNAME:
            case ACTIVITY_MEMO_EDIT_MODE_MAP_STAYNAME:
                // 滞在場所名設定画面のキャンセル
                AppLogger.getInstance(this)
                        .log(getFunctionID(), getScreenID(), 188, 1,
                                getDataType(), getScreenID(),
                                null, null);
                break;

            case ACTIVITY_MEMO_EDIT_MODE_TIMELINE_PLACENAME:
            case ACTIVITY_MEMO_EDIT_MODE_MAP_PLACENAME:
                // 場所名設定画面のキャンセル
                AppLogger.getInstance(this)
                        .log(getFunctionID(), getScreenID(), 181, 1,
                                getDataType(), getScreenID(),
                                null, null);

                break;

            case ACTIVITY_MEMO_EDIT_MODE_MAP_MEMO:
                AppLogger.getInstance(this)
                        .log(getFunctionID(), getScreenID(), 166, 1,
                                getDataType(), getScreenID(),
                                null, null);
                break;

            default:
                break;
        }
        // RESULT
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * 保存ボタンが押下された際の実行処理
     * @param view ビュー
     */
    private void clickTimeLineButtonDecision(View view) {
        // Uses the same case grouping as the cancel handler, but with the decision event codes.
        switch (mEditMode) {
            case ACTIVITY_MEMO_EDIT_MODE_TIMELINE_MEMO:
                if (mIsEditMode) {
                    AppLogger.getInstance(this)
                            .log(getFunctionID(), getScreenID(), 167, 1,
                                    getDataType(), getScreenID(),
                                    null, null);

                } else {
                    AppLogger.getInstance(this)
                            .log(getFunctionID(), getScreenID(), 134, 1,
                                    getDataType(), getScreenID(),
                                    null, null);
                }

                break;

            case ACTIVITY_MEMO_EDIT_MODE_TIMELINE_PLACENAME:
            case ACTIVITY_MEMO_EDIT_MODE_MAP_PLACENAME:
                AppLogger.getInstance(this)
                        .log(getFunctionID(), getScreenID(), 182, 1,
                                getDataType(), getScreenID(),
                                null, null);

                break;

            case ACTIVITY_MEMO_EDIT_MODE_TIMELINE_STAYNAME:
            case ACTIVITY_MEMO_EDIT_MODE_MAP_STAYNAME:
                AppLogger.getInstance(this)
                        .log(getFunctionID(), getScreenID(), 189, 1,
                                getDataType(), getScreenID(),
                                null, null);
                break;

            case ACTIVITY_MEMO_EDIT_MODE_MAP_MEMO:
                AppLogger.getInstance(this)
                        .log(getFunctionID(), getScreenID(), 167, 1,
                                getDataType(), getScreenID(),
                                null, null);
                break;

            default:
                break;
        }

        // RESULT
        Intent mdata = new Intent();
        Bundle extras = new Bundle();
        String resultText = mEditText.getText().toString();
        extras.putString(ACTIVITY_MEMO_EDIT_RESULT_TEXT, resultText);
        extras.putLong(ACTIVITY_MEMO_EDIT_RESULT_TIME_STAMP, mTimeStamp);
        extras.putLong(ACTIVITY_MEMO_EDIT_MODEFY_ID, mModefyId);

        mdata.putExtras(extras);
        setResult(Activity.RESULT_OK, mdata);
        finish();
    }

    @Override
    public int getFunctionID() {
        // Fixed function id, passed as the first argument of each log call.
        return 4;
    }

    @Override
    public int getScreenID() {
        // Stays 0 for any mode value the switch does not list. For example, TIMELINE_MEMO sets 72,
        // and when mIsEditMode is false that is replaced by 60.
        int ret = 0;
        switch (mEditMode) {
            case ACTIVITY_MEMO_EDIT_MODE_TIMELINE_MEMO:
                ret = 72;
                if (!mIsEditMode) {
                    ret = 60;
                }
                break;

            case ACTIVITY_MEMO_EDIT_MODE_MAP_MEMO:
                ret = 68;
                break;

            case ACTIVITY_MEMO_EDIT_MODE_TIMELINE_PLACENAME:
                ret = 73;
                break;
            case ACTIVITY_MEMO_EDIT_MODE_MAP_PLACENAME:
                ret = 69;
                break;

            case ACTIVITY_MEMO_EDIT_MODE_TIMELINE_STAYNAME:
                ret = 75;
                break;
            case ACTIVITY_MEMO_EDIT_MODE_MAP_STAYNAME:
                ret = 76;
                break;
        }
        return ret;
    }

    @Override
    public int getDataType() {
        // Fixed data type, passed into each log call.
        return 2;
    }

}
