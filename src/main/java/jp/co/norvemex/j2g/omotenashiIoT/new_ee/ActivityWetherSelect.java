/*
 * Shows six weather buttons and returns the chosen weather code to the calling activity. The
 * launching Intent may carry a starting weather code, an edit target ID and the source screen; a
 * non-zero starting code turns on edit mode, which with the source picks the screen ID used in
 * every log entry. Tapping any weather button logs it, selects it and at once finishes with
 * RESULT_OK carrying the code and the edit target ID; the decision button does the same with the
 * current selection and is enabled only while a weather is selected. Cancel finishes with
 * RESULT_CANCELED and no data.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class ActivityWetherSelect extends BaseActivity {

	public static final int ACTIVITY_WEATHER_SELECT_REQUEST_CODE = 1401;
	/**
	 * Used both to read the starting weather from the incoming Intent and to return the chosen
	 * code in the result.
	 */
	public static final String ACTIVITY_WEATHER_SELECT_RESULT_WEATHER = "KeyWeatherSelectResultWether";
    /**
     * Read from the incoming Intent and copied unchanged into the result, so the caller gets back
     * the ID it passed in.
     */
    public static final String ACTIVITY_WEATHER_SELECT_MODEFY_ID = "KeyWeatherSelectWaetherModefyId";
    public static final String ACTIVITY_WEATHER_SELECT_FORM = "KeyWeatherSelectWaetherFrom";

    /**
     * Only the timeline value is compared in getScreenID; any other value, map included, gives the
     * second edit screen ID.
     */
    public static final int ACTIVITY_WEATHER_SELECT_FORM_TIMELINE = 0;
    public static final int ACTIVITY_WEATHER_SELECT_FORM_MAP = 1;

	/**
	 * Code 0 means no weather is chosen and keeps the decision button disabled; codes 1 to 6 each
	 * match one selector button.
	 */
	public static final int ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_NO_SELECT = 0;
	public static final int ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_SUNNY = 1;
	public static final int ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_OVERCAST = 2;
	public static final int ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_RAIN = 3;
	public static final int ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_SNOW = 4;
	public static final int ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_THNDER = 5;
	public static final int ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_FOG = 6;

    public static final int ACTIVITY_WEATHER_SELECT_MODEFY_REQUEST_CODE = 1402;


	private Button mTimeLineButtonCancel;
	private Button mTimeLineButtonDecision;
	private Button mWeatherSelectorSunny;
	private Button mWeatherSelectorOvercast;
	private Button mWeatherSelectorRain;
	private Button mWeatherSelectorSnow;
	private Button mWeatherSelectorThunder;
	private Button mWeatherSelectorFog;
	private int mSelectedWeather = ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_NO_SELECT;
	/**
	 * Set only in setupView, from a non-zero starting code; changes the screen ID and nothing
	 * else.
	 */
	private boolean mIsEditMode = false;
    /**
     * Stays -1 when the caller supplied no ID, and -1 is then returned as is.
     */
    private long mModefyId;
    private int mModeForm = ACTIVITY_WEATHER_SELECT_FORM_TIMELINE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setupView() {

		// レイアウト設定
		setContentView(R.layout.activity_wether_selector);

		mTimeLineButtonCancel = (Button)findViewById(R.id.TimeLineButtonCancel);
		mTimeLineButtonDecision = (Button)findViewById(R.id.TimeLineButtonDecision);
		mWeatherSelectorSunny = (Button)findViewById(R.id.WeatherSelectorSunny);
		mWeatherSelectorOvercast = (Button)findViewById(R.id.WeatherSelectorOvercast);
		mWeatherSelectorRain = (Button)findViewById(R.id.WeatherSelectorRain);
		mWeatherSelectorSnow = (Button)findViewById(R.id.WeatherSelectorSnow);
		mWeatherSelectorThunder = (Button)findViewById(R.id.WeatherSelectorThunder);
		mWeatherSelectorFog = (Button)findViewById(R.id.WeatherSelectorFog);


		Intent intent = getIntent();
		// A starting code of 0 or no extra leaves create mode, with nothing highlighted and
		// decision disabled; any non-zero code switches to edit mode.
		int selected = intent.getIntExtra(ACTIVITY_WEATHER_SELECT_RESULT_WEATHER,
				ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_NO_SELECT);
		if (selected != ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_NO_SELECT) {
			mIsEditMode = true;
		}
		// Runs before the edit ID and source are read, which is fine since selectWeather uses
		// neither.
		selectWeather(selected);

        mModefyId = intent.getLongExtra(ACTIVITY_WEATHER_SELECT_MODEFY_ID,-1);
        // Defaults to 0, the timeline value.
        mModeForm = intent.getIntExtra(ACTIVITY_WEATHER_SELECT_FORM,0);

		mTimeLineButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickButtonCancel(view);
			}
		});

		mTimeLineButtonDecision.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickButtonDecision(view);
			}
		});

		mWeatherSelectorSunny.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickWeatherSelectorSunny(view);
			}
		});

		mWeatherSelectorOvercast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickWeatherSelectorOvercast(view);
			}
		});

		mWeatherSelectorRain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickWeatherSelectorRain(view);
			}
		});

		mWeatherSelectorSnow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickWeatherSelectorSnow(view);
			}
		});

		mWeatherSelectorThunder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickWeatherSelectorThunder(view);
			}
		});

		mWeatherSelectorFog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickWeatherSelectorFog(view);
			}
		});
	}

	/**
	 * Logs 141 and then returns the result straight away, so one tap picks the weather and closes
	 * the screen; the other five handlers follow the same steps with their own log IDs.
	 */
	private void clickWeatherSelectorSunny(View v) {
		AppLogger.getInstance(this).log(
				getFunctionID(),
				getScreenID(),
				141,                                        // ログID
				1,
				getDataType(),
				getScreenID(),
				null,                                       // キーワード
				null                                        // 補足情報
		);

		selectWeather(ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_SUNNY);
		clickButtonDecision(v);
	}

	private void clickWeatherSelectorOvercast(View v) {
		AppLogger.getInstance(this).log(
				getFunctionID(),
				getScreenID(),
				142,                                        // ログID
				1,
				getDataType(),
				getScreenID(),
				null,                                       // キーワード
				null                                        // 補足情報
		);

		selectWeather(ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_OVERCAST);
		clickButtonDecision(v);
	}

	private void clickWeatherSelectorRain(View v) {
		AppLogger.getInstance(this).log(
				getFunctionID(),
				getScreenID(),
				143,                                        // ログID
				1,
				getDataType(),
				getScreenID(),
				null,                                       // キーワード
				null                                        // 補足情報
		);

		selectWeather(ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_RAIN);
		clickButtonDecision(v);
	}

	private void clickWeatherSelectorSnow(View v) {
		AppLogger.getInstance(this).log(
				getFunctionID(),
				getScreenID(),
				144,                                        // ログID
				1,
				getDataType(),
				getScreenID(),
				null,                                       // キーワード
				null                                        // 補足情報
		);

		selectWeather(ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_SNOW);
		clickButtonDecision(v);
	}

	private void clickWeatherSelectorThunder(View v) {
		AppLogger.getInstance(this).log(
				getFunctionID(),
				getScreenID(),
				145,                                        // ログID
				1,
				getDataType(),
				getScreenID(),
				null,                                       // キーワード
				null                                        // 補足情報
		);

		selectWeather(ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_THNDER);
		clickButtonDecision(v);
	}

	/**
	 * Fog logs 146 and returns code 6 through the same select-then-decide path.
	 */
	private void clickWeatherSelectorFog(View v) {
		AppLogger.getInstance(this).log(
				getFunctionID(),
				getScreenID(),
				146,                                        // ログID
				1,
				getDataType(),
				getScreenID(),
				null,                                       // キーワード
				null                                        // 補足情報
		);

		selectWeather(ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_FOG);
		clickButtonDecision(v);
	}

	/**
	 * Records the code, highlights only its button and updates the decision button's enabled
	 * state.
	 */
	private void selectWeather(int selectedWeather) {
		mSelectedWeather = selectedWeather;

		// Clears all six first so a change of weather never leaves two buttons highlighted.
		clearWeatherSelected();

		switch (mSelectedWeather) {
			case ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_SUNNY:
				mWeatherSelectorSunny.setSelected(true);
				break;

			case ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_OVERCAST:
				mWeatherSelectorOvercast.setSelected(true);
				break;

			case ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_RAIN:
				mWeatherSelectorRain.setSelected(true);
				break;

			case ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_SNOW:
				mWeatherSelectorSnow.setSelected(true);
				break;

			case ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_THNDER:
				mWeatherSelectorThunder.setSelected(true);
				break;

			case ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_FOG:
				mWeatherSelectorFog.setSelected(true);
				break;

			case ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_NO_SELECT:
				break;
		}

		// Enabled for any non-zero code, so an incoming code outside 1 to 6 highlights no button
		// yet still allows the decision button to return that code.
		mTimeLineButtonDecision.setEnabled(mSelectedWeather != ACTIVITY_WEATHER_SELECT_RESULT_WEATHER_NO_SELECT);
	}

	private void clearWeatherSelected() {
		mWeatherSelectorSunny.setSelected(false);
		mWeatherSelectorOvercast.setSelected(false);
		mWeatherSelectorRain.setSelected(false);
		mWeatherSelectorSnow.setSelected(false);
		mWeatherSelectorThunder.setSelected(false);
		mWeatherSelectorFog.setSelected(false);
	}

	private void clickButtonCancel(View view) {
		AppLogger.getInstance(this).log(
				getFunctionID(),
				getScreenID(),
				147,                                        // ログID
				1,
				getDataType(),
				getScreenID(),
				null,                                       // キーワード
				null                                        // 補足情報
		);

		// No result Intent is set, so the caller receives no weather code or edit ID.
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Shared by the decision button and all six weather handlers; it returns whatever
	 * mSelectedWeather holds at the moment of the call.
	 */
	private void clickButtonDecision(View view) {
		// 「完成」→選択した天気ボタンに対応する値を返す
		Intent intent = new Intent();

		Bundle extras = new Bundle();
		extras.putInt(ACTIVITY_WEATHER_SELECT_RESULT_WEATHER, mSelectedWeather);
        extras.putLong(ACTIVITY_WEATHER_SELECT_MODEFY_ID, mModefyId);
		intent.putExtras(extras);

		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public int getFunctionID() {
		return 4; // 機能ID
	}

	@Override
	public int getScreenID() {
		// Edit mode gives 77 from the timeline source and 78 from any other source; create mode
		// gives 63 whatever the source.
		return mIsEditMode ? (
				mModeForm == ACTIVITY_WEATHER_SELECT_FORM_TIMELINE ?
						77 :       // 画面ID
						78
		) : 63;
	}

	@Override
	public int getDataType() {
		return 2;   // データ種別ID
	}
}
