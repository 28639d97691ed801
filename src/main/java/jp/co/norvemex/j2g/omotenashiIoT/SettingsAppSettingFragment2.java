/*
 * Builds the app-settings screen: it inflates the layout, shows or hides whole sections according
 * to boolean and integer resource flags, and binds each multiple-choice setting to a ConfHolder
 * that pairs a button, a value label, a choice array and an int key in SharedPreferences. Tapping
 * a button opens a single-choice dialog. The chosen index is committed, the label is refreshed,
 * and an optional listener runs: the language listener switches locale and restarts several
 * subsystems, the GPS-notify listener may force the value back to OFF on low battery, and the push
 * listener updates Parse. The animation slider and BGM checkbox write straight to preferences.
 * applyControlStateFromPreference re-reads every value on resume and when a low-battery
 * GPS-stopped broadcast arrives; that receiver lives only between onResume and onPause, and every
 * callback casts the host activity to SettingsActivity.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import jp.co.norvemex.j2g.omotenashiIoT.geofence.GeofenceNotifyUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseFragment;
import jp.co.norvemex.j2g.omotenashiIoT.util.DataUpdateChecker;
import jp.co.norvemex.j2g.omotenashiIoT.util.EditParseCore;
import jp.co.norvemex.j2g.omotenashiIoT.util.EmbassyManager;
import jp.co.norvemex.j2g.omotenashiIoT.util.InAppLocaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.MediaPlayerSingleton;
import jp.co.norvemex.j2g.omotenashiIoT.util.ServiceUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.TextViewUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

/**
 * アプリ - アプリ設定
 */
public class SettingsAppSettingFragment2 extends BaseFragment {

	/**
	 * Root view inflated in onCreateView and handed to setupUIElements, which also uses it to find
	 * the sections it hides.
	 */
	View fragmentView;
	SeekBar seekBarAnimationTime;
	CheckBox checkBoxBGM;

	Button buttonAppLanguage;
	Button buttonContentsListDisplayOrder;
	Button buttonContentsMapAnimation;
	Button buttonModelcourseListDisplayOrder;
	Button buttonGpsNotifyService;
	Button buttonGpsNotifyAccuracy;
	Button buttonARRange;
	Button buttonARNumber;
	Button buttonSaveHistory;
	Button buttonParsePush;
	Button buttonRouteSearch;


	TextView textViewAppLanguage;
	TextView textViewContentsListDisplayOrder;
	TextView textViewContentsMapAnimation;
	TextView textViewModelcourseListDisplayOrder;
	TextView textViewGpsNotifyService;
	TextView textViewGpsNotifyAccuracy;
	TextView textViewARRange;
	TextView textViewARNumber;
	TextView textViewSaveHistory;
	TextView textViewParsePush;
	TextView textViewRouteSearch;
	TextView textViewAutoUpdate;
	TextView textViewFootprintService;
	TextView textViewFootprintAccuracy;
	TextView textViewFootprintRouteDrawGPSAccuracy;
	TextView textViewFootprintPictureDisplayed;
	TextView textViewFootprintFacebookCheckin;

	String[] choiceArrayContentsListDisplayOrder;
	String[] choiceArrayContentsMapAnimation;
	String[] choiceArrayModelcourseListDisplayOrder;
	String[] choiceArrayGpsNotifyService;
	String[] choiceArrayGpsNotifyAccuracy;
	String[] choiceArrayARRange;
	String[] choiceArrayARNumber;
	String[] choiceArrayFootprintService;
	String[] choiceArrayFootprintAccuracy;
	String[] choiceArrayFootprintRouteDrawGPSAccuracy;
	String[] choiceArrayFootprintPictureDisplayed;
	String[] choiceArrayFootprintFacebookCheckin;
	String[] choiceArraySaveHistory;
	String[] choiceArrayAutoUpdate;
	String[] choiceArrayParsePush;
	String[] choiceArrayRouteSearch;

	String[] 				choiceArrayAppLanguage;
	Locale[] 				choiceValueArrayAppLanguage;   //配列の順番はchoiceArrayAppLanguageと同じ
	String[] 				choiceValueArrayAppLanguageParse;   //配列の順番はchoiceArrayAppLanguageと同じ

	/**
	 * One entry per choice setting, created in setupUIElements; applyControlStateFromPreference
	 * walks it, so it must be filled before the first refresh.
	 */
	ArrayList<ConfHolder> arrayConfHolder;

	/**
	 * A new receiver instance is created on every onResume and unregistered in onPause.
	 */
	private GPSServiceStoppedReceiver mGPSServiceStoppedReceiver = null;
	/**
	 * Last dialog opened by any ConfHolder; because every holder shares it, a second tap while one
	 * dialog is showing is ignored.
	 */
	AlertDialog alertDialog;

	/********************************************************
	 ****   オーバーライドメソッド
	 ********************************************************/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_settings_app_setting_2, container, false);
		ApplicationShare as = (ApplicationShare)getActivity().getApplicationContext();
		// The locale and identifier arrays must be set before setupUIElements, because building
		// the language ConfHolder calls getLanguageConfigInit, which iterates
		// choiceValueArrayAppLanguage.
		choiceValueArrayAppLanguage = as.mLangListAndroidLocale;
		choiceValueArrayAppLanguageParse = as.mLangListIdentifier;
		setupUIElements(fragmentView);
		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The action is the package name plus ".LOW_BATTERY_GPS_STOPPED", e.g. package
		// com.example.app gives com.example.app.LOW_BATTERY_GPS_STOPPED; the receiver rebuilds the
		// same string to match it.
		IntentFilter filter = new IntentFilter();
		mGPSServiceStoppedReceiver = new GPSServiceStoppedReceiver();
		//BroadCastを受信するActionを登録
		filter.addAction(getActivity().getPackageName() +
						 "."+"LOW_BATTERY_GPS_STOPPED");
		//BroadCastReceiverを登録
		getActivity().registerReceiver(mGPSServiceStoppedReceiver, filter);
		// Refreshing on each resume makes values changed elsewhere while this screen was paused
		// show up in the labels and controls.
		applyControlStateFromPreference();
	}

	@Override
	public void onPause() {
 		super.onPause();

 		//サービスをチェック！
 		ServiceUtil.checkAllService(getActivity().getApplicationContext());

 		// Pairs with the registration in onResume, so broadcasts are handled only while the
 		// fragment is resumed.
 		getActivity().unregisterReceiver(mGPSServiceStoppedReceiver);

	}

	@Override
	public void onAttach(Activity activity) {
		// isChangingLanguage is set by onConfigChangedLanguage before setupView; it is cleared
		// only here, not in onDetach, so while it is true both this instance's detach and the next
		// attach skip the transition logs.
		super.onAttach(activity);

		//言語変更のために自分自身を置き換えるときは画面遷移ログを送らない
		if(! ((SettingsActivity)getActivity()).isChangingLanguage){
			// Two entries are logged on attach; onDetach logs a matching pair with the numeric
			// arguments swapped.
			AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(),
					 27, 2,
					 2, getBaseActivity().getDataType(), 27, 31, null);
			AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(),
					 31, 1,
					 2, getBaseActivity().getDataType(), 27, null, null);
		}
		((SettingsActivity)getActivity()).isChangingLanguage = false;

	}

	@Override
	public void onDetach() {
		super.onDetach();

		//言語変更のために自分自身を置き換えるときは画面遷移ログを送らない
		if(! ((SettingsActivity)getActivity()).isChangingLanguage){
			AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(),
					 31, 2,
					 2, getBaseActivity().getDataType(), 31, 27, null);
			AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(),
					 27, 1,
					 2, getBaseActivity().getDataType(), 31, null, null);
		}

	}

	@Override
	public boolean shouldAdjustViewScale() {
		return false;
	}

	/********************************************************
	 ****   UI設定処理
	 ********************************************************/

	/**
	 * 以下の項目の初期化を行う
	 * ・アニメーション
	 * ・BGM
	 * ・言語
	 * ・コンテンツリスト表示順
	 * ・コンテンツマップアニメーション
	 * ・モデルコースリスト表示順
	 * ・GPS通知設定
	 * ・AR検索
	 * ・閲覧履歴の保存
	 * ・プッシュ通知
	 * ・ルート検索
	 *
	 * @param fragmentView インフレートされたView
	 */
	protected void setupUIElements(View fragmentView) {

		// All lookups must happen before the ConfHolders are built, since each ConfHolder
		// constructor sets a click listener on its button.
		seekBarAnimationTime = (SeekBar)fragmentView.findViewById(R.id.seekBarAnimationTime);
		checkBoxBGM = (CheckBox)fragmentView.findViewById(R.id.checkBoxBGM);

		buttonAppLanguage = (Button)fragmentView.findViewById(R.id.buttonAppLanguaage);
		buttonContentsListDisplayOrder = (Button)fragmentView.findViewById(R.id.buttonContentsListDisplayOrder);
		buttonContentsMapAnimation = (Button)fragmentView.findViewById(R.id.buttonContentsMapAnimation);
		buttonModelcourseListDisplayOrder = (Button)fragmentView.findViewById(R.id.buttonModelcourseListDisplayOrder);
		buttonGpsNotifyService = (Button)fragmentView.findViewById(R.id.buttonGpsNotifyService);
		buttonGpsNotifyAccuracy = (Button)fragmentView.findViewById(R.id.buttonGpsNotifyAccuracy);
		buttonARRange = (Button)fragmentView.findViewById(R.id.buttonARRange);
		buttonARNumber = (Button)fragmentView.findViewById(R.id.buttonARNumber);
		buttonSaveHistory = (Button)fragmentView.findViewById(R.id.buttonSaveHistory);
		buttonParsePush = (Button)fragmentView.findViewById(R.id.buttonParsePush);
		buttonRouteSearch = (Button)fragmentView.findViewById(R.id.buttonRouteSearch);


		textViewAppLanguage = (TextView)fragmentView.findViewById(R.id.textViewAppLanguage);
		textViewContentsListDisplayOrder  = (TextView)fragmentView.findViewById(R.id.textViewContentsListDisplayOrder);
		textViewContentsMapAnimation					= (TextView)fragmentView.findViewById(R.id.textViewContentsMapAnimation);
		textViewModelcourseListDisplayOrder = (TextView)fragmentView.findViewById(R.id.textViewModelcourseListDisplayOrder);
		textViewGpsNotifyService = (TextView)fragmentView.findViewById(R.id.textViewGpsNotifyService);
		textViewGpsNotifyAccuracy = (TextView)fragmentView.findViewById(R.id.textViewGpsNotifyAccuracy);
		textViewARRange=(TextView) fragmentView.findViewById(R.id.textViewARRange);
		textViewARNumber=(TextView) fragmentView.findViewById(R.id.textViewARNumber);

		textViewSaveHistory = (TextView)fragmentView.findViewById(R.id.textViewSaveHistory);
		textViewParsePush = (TextView)fragmentView.findViewById(R.id.textViewParsePush);

		// Each feature flag only toggles a section's visibility; the ConfHolder for a hidden
		// section is still created and applied below, so its preference is still read.
		if (getResources().getBoolean(R.bool.app_function_parse_push)) {
			LinearLayout layout = (LinearLayout)fragmentView.findViewById(R.id.appParsePushSetting);
			layout.setVisibility(View.VISIBLE);
		}else {
			LinearLayout layout = (LinearLayout)fragmentView.findViewById(R.id.appParsePushSetting);
			layout.setVisibility(View.GONE);
		}

		textViewRouteSearch = (TextView)fragmentView.findViewById(R.id.textViewRouteSearch);

		if (getResources().getBoolean(R.bool.app_function_slide_show)) {
			LinearLayout layout = (LinearLayout)fragmentView.findViewById(R.id.appTitleCoverSettings);
			layout.setVisibility(View.VISIBLE);
		}else {
			LinearLayout layout = (LinearLayout)fragmentView.findViewById(R.id.appTitleCoverSettings);
			layout.setVisibility(View.GONE);
		}

		if (getResources().getBoolean(R.bool.app_function_augmented_reality)) {
			LinearLayout layout = (LinearLayout)fragmentView.findViewById(R.id.appARServiceSettings);
			layout.setVisibility(View.VISIBLE);
		}else {
			LinearLayout layout = (LinearLayout)fragmentView.findViewById(R.id.appARServiceSettings);
			layout.setVisibility(View.GONE);
		}

		if (getResources().getBoolean(R.bool.app_function_gps_notify)) {
			LinearLayout layout = (LinearLayout)fragmentView.findViewById(R.id.appGpsNotifySetting);
			layout.setVisibility(View.VISIBLE);
		}else {
			LinearLayout layout = (LinearLayout)fragmentView.findViewById(R.id.appGpsNotifySetting);
			layout.setVisibility(View.GONE);
		}

		if (getResources().getBoolean(R.bool.app_function_favorites)) {
			LinearLayout layout = (LinearLayout)fragmentView.findViewById(R.id.appSaveHistorySettings);
			layout.setVisibility(View.VISIBLE);
		}else {
			LinearLayout layout = (LinearLayout)fragmentView.findViewById(R.id.appSaveHistorySettings);
			layout.setVisibility(View.GONE);
		}

		if (getResources().getBoolean(R.bool.app_function_language_setting)) {
			LinearLayout layout = (LinearLayout)fragmentView.findViewById(R.id.appLanguageSetting);
			layout.setVisibility(View.VISIBLE);
		}else {
			LinearLayout layout = (LinearLayout)fragmentView.findViewById(R.id.appLanguageSetting);
			layout.setVisibility(View.GONE);
		}

		// Route search is shown only when the flag is true and the contact-center method integer
		// equals 1; any other integer hides it.
		if (getResources().getBoolean(R.bool.app_function_route_search) &&
			getResources().getInteger(R.integer.app_function_contact_center_method)==1 ) {
			LinearLayout layout = (LinearLayout)fragmentView.findViewById(R.id.appRouteSearchSettings);
			layout.setVisibility(View.VISIBLE);
		}else {
			LinearLayout layout = (LinearLayout)fragmentView.findViewById(R.id.appRouteSearchSettings);
			layout.setVisibility(View.GONE);
		}


		if (getResources().getBoolean(R.bool.app_function_contents_map_animation)) {
			LinearLayout layout = (LinearLayout)fragmentView.findViewById(R.id.appContentsMapAnimationSetting);
			layout.setVisibility(View.VISIBLE);
		}else {
			LinearLayout layout = (LinearLayout)fragmentView.findViewById(R.id.appContentsMapAnimationSetting);
			layout.setVisibility(View.GONE);
		}



		ApplicationShare as = (ApplicationShare)getActivity().getApplicationContext();
		// Display names come from ApplicationShare in the same order as the locale arrays, so one
		// stored index selects the label, the Locale and the identifier.
		choiceArrayAppLanguage = as.mLanguageListDisplayname;   //Application上で保持
		choiceArrayContentsListDisplayOrder = getResources().getStringArray(R.array.array_app_setting_contentslist_displayorder);
		choiceArrayContentsMapAnimation	= getResources().getStringArray(R.array.array_app_setting_contents_map_animation);
		choiceArrayModelcourseListDisplayOrder = getResources().getStringArray(R.array.array_app_setting_modelcourselist_displayorder);
		choiceArrayGpsNotifyService = getResources().getStringArray(R.array.array_app_setting_gps_notify_service);
		choiceArrayGpsNotifyAccuracy = getResources().getStringArray(R.array.array_app_setting_gps_notify_accuracy);
		choiceArrayARRange = getResources().getStringArray(R.array.array_app_setting_ar_range);
		choiceArrayARNumber = getResources().getStringArray(R.array.array_app_setting_ar_number);
		choiceArrayFootprintService = getResources().getStringArray(R.array.array_app_setting_footprint_service);
		choiceArrayFootprintAccuracy = getResources().getStringArray(R.array.array_app_setting_footprint_accuracy);
		choiceArrayFootprintRouteDrawGPSAccuracy = getResources().getStringArray(R.array.array_app_setting_footprint_route_draw_gps_accuracy);
		choiceArrayFootprintPictureDisplayed = getResources().getStringArray(R.array.array_app_setting_footprint_picture_displayed);
		choiceArraySaveHistory = getResources().getStringArray(R.array.array_app_setting_save_history);
		choiceArrayParsePush = getResources().getStringArray(R.array.array_app_setting_parse_push);
		choiceArrayRouteSearch = getResources().getStringArray(R.array.array_app_setting_route_search);

		// Each ConfHolder's default is used only while its key is absent and must be a valid index
		// into its choice array: fixed 2, 0, 1, 0 and 1 for the contents list, model course list,
		// history, push and route search entries, integer resources for the others.
		arrayConfHolder = new ArrayList<ConfHolder>();
		// The language default is not a constant but the index of the currently stored locale,
		// computed by getLanguageConfigInit.
		arrayConfHolder.add(new ConfHolder(getString(R.string.settings_app_setting_2_app_language), getString(R.string.settings_app_setting_2_app_language),
										   buttonAppLanguage, textViewAppLanguage, choiceArrayAppLanguage, "keyAppSettingAppLanguage", getLanguageConfigInit(),
										   new OnConfigChangedListener() {
												@Override
												public void onConfigChanged(ConfHolder confHolder, int oldValue, int newValue) {
													onConfigChangedLanguage(confHolder, oldValue, newValue);
												}
										   }));
		arrayConfHolder.add(new ConfHolder(getString(R.string.setting_app_contentslist), getString(R.string.setting_app_contentslist_1),
								 			buttonContentsListDisplayOrder, textViewContentsListDisplayOrder, choiceArrayContentsListDisplayOrder, "keyAppSettingContentsListDisplayOrder", 2, null));
		arrayConfHolder.add(new ConfHolder(getString(R.string.settings_app_setting_2_contents_map_animation), getString(R.string.settings_app_setting_2_contents_map_animation_1),
								 			buttonContentsMapAnimation, textViewContentsMapAnimation, choiceArrayContentsMapAnimation, "keyAppSettingContentsMapAnimation", getResources().getInteger(R.integer.value_init_app_setting_contents_map_animation), null));
		arrayConfHolder.add(new ConfHolder(getString(R.string.setting_app_modelcourselist), getString(R.string.setting_app_modelcourselist_1),
								 			buttonModelcourseListDisplayOrder, textViewModelcourseListDisplayOrder, choiceArrayModelcourseListDisplayOrder, "keyAppSettingModelcourseListDisplayOrder", 0, null));
		// In the GPS-notify choices index 0 means ON and 1 means OFF, as onConfigChangedGPSService
		// relies on.
		arrayConfHolder.add(new ConfHolder(getString(R.string.settings_app_setting_2_gps_notify), getString(R.string.settings_app_setting_2_gps_notify_1),
										   buttonGpsNotifyService, textViewGpsNotifyService, choiceArrayGpsNotifyService, "keyAppSettingGpsNotifyService", getResources().getInteger(R.integer.value_init_app_setting_gps_notify_service), new OnConfigChangedListener() {
									@Override
									public void onConfigChanged(ConfHolder confHolder, int oldValue, int newValue) {
										onConfigChangedGPSService(confHolder, oldValue, newValue);
									}
					   }));
		// Shares the category title of the GPS-notify entry, so both log and title dialogs under
		// the same category.
		arrayConfHolder.add(new ConfHolder(getString(R.string.settings_app_setting_2_gps_notify), getString(R.string.settings_app_setting_2_gps_notify_2),
								 			buttonGpsNotifyAccuracy, textViewGpsNotifyAccuracy, choiceArrayGpsNotifyAccuracy, "keyAppSettingGpsNotifyAccuracy", getResources().getInteger(R.integer.value_init_app_setting_gps_notify_accuracy), null));
		arrayConfHolder.add(new ConfHolder(getString(R.string.settings_app_setting_2_ar_title), getString(R.string.settings_app_setting_2_ar_1),
								 			buttonARRange, textViewARRange, choiceArrayARRange, "keyAppSettingARRange", getResources().getInteger(R.integer.value_init_app_setting_ar_range), null));
		arrayConfHolder.add(new ConfHolder(getString(R.string.settings_app_setting_2_ar_title), getString(R.string.settings_app_setting_2_ar_2),
								 			buttonARNumber, textViewARNumber, choiceArrayARNumber, "keyAppSettingARNumber", getResources().getInteger(R.integer.value_init_app_setting_ar_number), null));
		arrayConfHolder.add(new ConfHolder(getString(R.string.setting_app_history), getString(R.string.setting_app_history),
								 			buttonSaveHistory, textViewSaveHistory, choiceArraySaveHistory, "keyAppSettingSaveHistory", 1, null));
		// Only this and the language and GPS-notify entries pass a listener; the rest just store
		// the chosen index.
		arrayConfHolder.add(new ConfHolder(getString(R.string.setting_app_push), getString(R.string.setting_app_push_1),
									       buttonParsePush, textViewParsePush, choiceArrayParsePush, "keyParsePush", 0, new OnConfigChangedListener() {
				   							@Override
				   							public void onConfigChanged(ConfHolder confHolder, int oldValue, int newValue) {
				   								onConfigChangedPushService(oldValue, newValue);
				   							}
				   				}));
		arrayConfHolder.add(new ConfHolder(getString(R.string.settings_app_setting_2_route_search), getString(R.string.settings_app_setting_2_route_search),
								 			buttonRouteSearch, textViewRouteSearch, choiceArrayRouteSearch, "keyAppSettingRouteSearch", 1, null));

		//アプリケーション設定
		seekBarAnimationTime.setSecondaryProgress(100);
		// First refresh runs after every holder exists; the slider and checkbox listeners are
		// attached afterwards, so this initial setProgress and setChecked trigger no log or
		// commit.
		applyControlStateFromPreference();

		//以下リスナ設定
		seekBarAnimationTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// The value is saved and logged only when the user releases the thumb, so one drag
			// causes one commit, with REMARKS_INFO such as "title / label / 42".
			public void onStopTrackingTouch(SeekBar seekBar) {
				//Log処理
				HashMap<String, String> optionParamMap = new HashMap<String, String>();
				optionParamMap.put("REMARKS_INFO",
								   getString(R.string.setting_app_titlecover) + " / "+
								   getString(R.string.setting_app_titlecover_1) + " / " +
								   String.format("%d", seekBar.getProgress())
								   );
				AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(),
						 							 getBaseActivity().getScreenID(), 77,
						 							 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(),
						 							 null, optionParamMap);

				// commit writes synchronously, so a following read of the key sees the new value.
				SharedPreferences.Editor editor = ((BaseActivity)getActivity()).getPrefs().edit();
				editor.putInt("keyAppSettingAnimationTime", seekBar.getProgress());
				editor.commit();
			}
	    	public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		});
		// On later resumes, applyControlStateFromPreference calls setChecked; if the stored value
		// differs from the box, this listener fires and logs and commits that same value.
		checkBoxBGM.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				//Log処理
				HashMap<String, String> optionParamMap = new HashMap<String, String>();
				optionParamMap.put("REMARKS_INFO",
								   getString(R.string.setting_app_titlecover) + " / "+
								   getString(R.string.setting_app_titlecover_2) + " / " +
								   (isChecked ? "ON" : "OFF")
								   );
				AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(),
						 							 getBaseActivity().getScreenID(), 77,
						 							 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(),
						 							 null, optionParamMap);

				SharedPreferences.Editor editor = ((BaseActivity)getActivity()).getPrefs().edit();
				editor.putBoolean("keyAppSettingBGM", isChecked);
				editor.commit();
			}
		});

		// When the BGM icon flag is false, the speed row gets a standalone background and the
		// divider and BGM row are removed; the checkbox stays bound to its key.
		if(! getResources().getBoolean(R.bool.is_display_bgm_icon)){
			LinearLayout layoutSpeedSettings = (LinearLayout)fragmentView.findViewById(R.id.appTitleCoverSpeedSettings);
			layoutSpeedSettings.setBackgroundResource(R.drawable.xml_btn_settings_list_alone);
			fragmentView.findViewById(R.id.appBGMSettingDevider).setVisibility(View.GONE);
			final RelativeLayout layoutBgmSettings = (RelativeLayout)fragmentView.findViewById(R.id.appBGMSetting);
			layoutBgmSettings.setVisibility(View.GONE);
		}

	}

	/**
	 * Acts only on a real change; ConfHolder has already committed the key, and it is written
	 * again before EditParseCore.updateParseCore runs with the application context.
	 */
	protected void onConfigChangedPushService(int oldValue, int newValue) {
		if (oldValue != newValue) {
			ApplicationShare as = (ApplicationShare) getActivity().getApplicationContext();
			//プッシュ設定を保存
			SharedPreferences.Editor edit = getPrefs().edit();
			edit.putInt("keyParsePush", newValue);
			edit.commit();
			//Parseで設定切り替え
			EditParseCore.updateParseCore(as.getApplicationContext());
		}
	}

	/**
	 * Reacts only when ON (0) is chosen and the low-battery stop flag is set; choosing ON again
	 * when it was already ON still triggers the battery check, since ConfHolder calls the listener
	 * for every selection.
	 */
	protected void onConfigChangedGPSService(final ConfHolder holder, int oldValue, int newValue) {
		if(   newValue == 0 /*ON*/
		   && getResources().getBoolean(R.bool.app_function_low_battery_GPS_Notification_Stop)
		   ){
			ApplicationShare as = (ApplicationShare)getActivity().getApplicationContext();

			//バッテリー残量が閾値を下回っている場合はOFFに戻してダイアログを表示
			if(getResources().getInteger(R.integer.low_battery_GPS_Disabled_Threshold) > as.getBatteryLevel()){
				SharedPreferences.Editor edit = getPrefs().edit();
				// Overwrites the 0 that ConfHolder just committed, and applyConfig then puts the
				// OFF label back.
				edit.putInt(holder.confKey, 1 /*OFF*/);
				edit.commit();
				holder.applyConfig();

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// The message is formatted with the threshold integer, so the string resource
				// needs an integer placeholder.
				builder.setMessage(String.format(
									getString(R.string.low_battery_GPS_Disabled_message),
									getResources().getInteger(R.integer.low_battery_GPS_Disabled_Threshold)));
				builder.setTitle(holder.confCategoryName);
				builder.setNegativeButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				// The dialog can be closed only with its OK button, not by touching outside.
				alert.setCanceledOnTouchOutside(false);
				alert.show();
			}
		}
	}

	/**
	 * 言語変更設定時の動作を行う
	 *
	 * @param holder 言語設定の項目
	 * @param oldValue 変更前の言語設定の順番
	 * @param newValue 変更後の言語設定の順番
	 */
	protected void onConfigChangedLanguage(ConfHolder holder,int oldValue,int newValue) {
		// An index at or beyond the locale array length is ignored, although the preference
		// already holds it; the steps below run in order after the locale is stored.
		LogEx.d("onConfigChangedLanguage"+holder.confKey);
		if (oldValue != newValue &&
			newValue < choiceValueArrayAppLanguage.length) {
			Locale newLocale = choiceValueArrayAppLanguage[newValue];
			// isChangingLanguage must be set before setupView, so the attach and detach caused by
			// redrawing write no transition logs.
			InAppLocaleUtil.setAppLocale(getActivity(), newLocale);
			//言語変更中であることをSettingsActivityに設定
			((SettingsActivity)getActivity()).isChangingLanguage = true;
			//自身にViewを再セットして再描画
			((SettingsActivity)getActivity()).setupView();


			//近接アラートの登録をキャンセル
			GeofenceNotifyUtil.cancelProximityAlertRegister();
			//現在registerされているProximityAlertをすべて取り消し
			GeofenceNotifyUtil.removePromixityAlerts();

			//MediaPlayer（BGM）を再生成
			MediaPlayerSingleton.getInstance(getActivity(), true);

			//すべてのNotificationをキャンセル
			NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes every notification this app posted, not only those tied to the old language.
			notificationManager.cancelAll();

			//レンジング中のビーコン情報を送信
			((SettingsActivity)getActivity()).sendRangedBeaconInfo();

			// The application context is captured as final for the completion handler, so the
			// refresh does not depend on this fragment's activity when it runs.
			final Context appContext = getActivity().getApplicationContext();

			//データアップデート中の場合、まずはデータアップデートを停止
			if(!DataUpdateChecker.stopUpdating(appContext,
											   new DataUpdateChecker.CompletionHandler() {
												 @Override
												public void onCompleted() {
													 DataUpdateChecker.checkDataUpdate(appContext,
			   											 					   				   0,
			   											 					   				   true,
			   											 					   				   null,
			   											 					   				   null,
			   											 					   				   null);
												 }
					 						 })){
				 DataUpdateChecker.checkDataUpdate(appContext,
												   0,
												   true,
												   null,
												   null,
												   null);
			 }

			//大使館リストが新しい言語に変わるので、まずはそのリストをダウンロード
			if(appContext.getResources().getBoolean(R.bool.app_function_emergency)){
				EmbassyManager.getInstance(appContext).downloadEmbassyInfos();
			}

			//PARSEのCore、キーをLanguageSettingに合わせる
			EditParseCore.updateParseCore(appContext);
		}
	}

	/**
	 * 言語設定の初期値を取得
	 *
	 * @return 言語設定の順番
	 */
	protected int getLanguageConfigInit() {
		// Linear search with Locale.equals, so language, country and variant must all match: a
		// stored ja_JP matches only a ja_JP entry, not a plain ja one.
		ApplicationShare as = (ApplicationShare)getActivity().getApplicationContext();

		Locale nowLocale = InAppLocaleUtil.getLocaleFromPreference(getActivity());
		//設定中のロケールと一致する選択肢があれば、その順番を返す
		for(int i = 0; i < choiceValueArrayAppLanguage.length; i++){
			Locale choiceLocale = choiceValueArrayAppLanguage[i];
			if( choiceLocale.equals(nowLocale) ){
				return i;
			}
		}
		// Fallback when the stored locale matches no choice, including when the array is empty.
		return as.mDefaltLocaleIndex;
	}

	/**
	 * 設定項目の状態をシェアドプリファレンスから取得して反映する
	 */
	protected void applyControlStateFromPreference(){

		// The slider defaults to 50 and the BGM box to a boolean resource when their keys are
		// absent.
		SharedPreferences prefs = ((BaseActivity)getActivity()).getPrefs();

		seekBarAnimationTime.setProgress(prefs.getInt("keyAppSettingAnimationTime", 50));
		checkBoxBGM.setChecked(prefs.getBoolean("keyAppSettingBGM", getResources().getBoolean(R.bool.value_init_app_setting_bgm)));

		// Each holder turns its stored index into a label; a stored index outside its choice array
		// would throw here.
		for(ConfHolder confHolder : arrayConfHolder) {
			confHolder.applyConfig();
		}
	}

	/********************************************************
	 ****   内部クラス
	 ********************************************************/

	interface OnConfigChangedListener{
		/**
		 * oldValue is read before the write and newValue is the tapped index; the call comes after
		 * the commit, the label refresh and the dismiss, even when both values are equal.
		 */
		public void onConfigChanged(ConfHolder confHolder,int oldValue,int newValue);
	}

	/**
	 * Inner class that uses the fragment's getPrefs, alertDialog and getActivity, so every holder
	 * edits the same preferences and shares one dialog slot.
	 */
	class ConfHolder{
		String confCategoryName;
		String confName;
		Button buttonConf;
		TextView textViewConfValue;
		String[] choiceArrayConfChoice;
		String confKey;
		int defaultValue;
		OnConfigChangedListener onConfigChangedListener;

		public ConfHolder(String confCategoryName, String confName,
						   Button buttonConf, TextView textViewConfValue,
						   String[] choiceArrayConfChoice, String confKey,
						   int defaultValue, OnConfigChangedListener listener) {
			super();
			this.confCategoryName = confCategoryName;
			this.confName = confName;
			this.buttonConf = buttonConf;
			this.textViewConfValue = textViewConfValue;
			this.choiceArrayConfChoice = choiceArrayConfChoice;
			this.confKey = confKey;
			this.defaultValue = defaultValue;
			this.onConfigChangedListener = listener;
			// The holder takes over the button's click handling as soon as it is constructed.
			this.buttonConf.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickButtonConf(v);
				}
			});
		}
		public void applyConfig(){
			// The stored int is used directly as an array index, e.g. a stored 1 with choices {ON,
			// OFF} shows OFF.
			textViewConfValue.setText(choiceArrayConfChoice[getPrefs().getInt(confKey, defaultValue)]);

			//長いテキストは表示が崩れるのでサイズを調整
			if(confKey.equals("keyAppSettingFootprintRouteDrawGPSAccuracy")){
				TextViewUtil.setTextToTextViewWithResize(textViewConfValue,
						 								 textViewConfValue.getText().toString(),
						 								getResources().getDimension(R.dimen.settings_app_setting_2_button_value_text_max_width),
						 								getResources().getDimension(R.dimen.settings_app_setting_2_button_value_text_size),
						 								5.0f);
			}

		}
		/**
		 * Returns without opening anything while a holder dialog is showing or the activity
		 * reports dialogs as blocked; otherwise it starts the activity's back-button block timer
		 * first.
		 */
		protected void onClickButtonConf(View v) {
			if((alertDialog != null && alertDialog.isShowing())
			   ||
			   ((SettingsActivity)getActivity()).isShowDialogBlocked
			  ){
				return;
			}
			((SettingsActivity)getActivity()).startBackButtonBlockedTimer();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(confName);
			// The preselected row is the stored index, or the default when the key is absent.
			builder.setSingleChoiceItems(
					choiceArrayConfChoice,
					getPrefs().getInt(confKey, defaultValue),
				   new DialogInterface.OnClickListener() {
			           // Steps run in order: log the choice, read the old value, commit the new
			           // one, refresh the label, dismiss, then call the listener, which can still
			           // overwrite the stored value.
			           public void onClick(DialogInterface dialog, int which) {
			        	 //Log処理
			     		HashMap<String, String> optionParamMap = new HashMap<String, String>();
			     		optionParamMap.put("REMARKS_INFO",
			     						   confCategoryName + " / "+
			     						   confName + " / " +
			     						   choiceArrayConfChoice[which]
			     						   );
			     		AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(),
			     				 							 getBaseActivity().getScreenID(), 77,
			     				 							 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(),
			     				 							null, optionParamMap);
			     		int oldValue = getPrefs().getInt(confKey, defaultValue);

		           		SharedPreferences.Editor edit = getPrefs().edit();
		        		edit.putInt(confKey, which);
		        		edit.commit();
						applyConfig();
			            dialog.dismiss();
			            if(onConfigChangedListener != null){
			            	onConfigChangedListener.onConfigChanged(ConfHolder.this, oldValue, which);
			            }
			           }
			       }
				   );

			// Cancel closes the dialog and leaves the preference and label unchanged.
			builder.setNegativeButton(getString(R.string.cancel), null);

			alertDialog = builder.create();
			alertDialog.show();
		}
	}
	/********************************************************
	 ****   割り込み系処理
	 ********************************************************/

	private class GPSServiceStoppedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(context.getPackageName() +
							  "." +
							  "LOW_BATTERY_GPS_STOPPED"
							 ) == true) {

				// The refresh comes before the dialog so the GPS-notify label already shows the
				// stored value when the dialog activity opens.
				applyControlStateFromPreference();

				Intent  dialogIntent = new Intent(context, LowBatteryDialogActivity.class );
				// Wraps an intent for LowBatteryDialogActivity with request code 0 and no flags,
				// then fires it at once; a CanceledException is only printed.
				PendingIntent pIntent=PendingIntent.getActivity(context, 0, dialogIntent, 0);
				//dialog表示
				try {
					pIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
