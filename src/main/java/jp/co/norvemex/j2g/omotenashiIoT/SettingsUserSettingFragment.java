/*
 * Shows and edits the user's sex, age group, country and prefecture, loading them from
 * SharedPreferences into the controls when the view is built and writing them back when the
 * register button passes validation. Country and prefecture are picked in one of two modes set by
 * resource booleans. One mode pushes a detail fragment whose result comes back through
 * onActivityResultInjection. The other shows a single-choice AlertDialog in place. Both modes
 * write the shared fields selectedCountry, selectedPrefecture and selectedCountryInfo, which the
 * apply methods show on the buttons and which controlPrefectureEnabled uses to enable or reset the
 * prefecture button.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseFragment;
import jp.co.norvemex.j2g.omotenashiIoT.util.Const;
import jp.co.norvemex.j2g.omotenashiIoT.util.CountryInfoManager;
import jp.co.norvemex.j2g.omotenashiIoT.util.EditParseCore;
import jp.co.norvemex.j2g.omotenashiIoT.util.EmbassyManager;
import jp.co.norvemex.j2g.omotenashiIoT.util.ErrorDialogUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.InAppLocaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.RegalUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewEnabledUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;
import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WifiAccountUtil;

/**
 * ユーザトップ設定画面の Fragment クラス
 */
public class SettingsUserSettingFragment extends BaseFragment {

	/**
	 * 渡航・在住区分の選択肢に於ける、Index番号
	 */
	public static final int		INDEX_LIVE_ABROAD	= 0;	//!< 海外在住（旅行・居住）
	/**
	 * Both index constants equal 0. selectedCountry is compared to INDEX_JAPAN in checkInput and
	 * controlPrefectureEnabled, so the first entry of the country list is the one that enables and
	 * requires a prefecture.
	 */
	public static final int		INDEX_JAPAN			= 0;	//!< 日本居住・旅行

	/**
	 * When true, onAttach and onDetach skip their AppLogger calls. It is protected, so a subclass
	 * can set it before attach.
	 */
	protected boolean			isSuppressScreenDisplayLog	= false;

	/**
	 * Root view inflated with the settings theme in onCreateView and passed to setupUIElements for
	 * all view lookups.
	 */
	View						fragmentView;

	RadioButton					radioButtonSex1;
	RadioButton					radioButtonSex2;
	RadioButton					radioButtonAge1;
	RadioButton					radioButtonAge2;
	RadioButton					radioButtonAge3;
	RadioButton					radioButtonAge4;
	RadioButton					radioButtonAge5;
	RadioButton					radioButtonAge6;
	/**
	 * Radio button groups kept single-choice in code by checkRadioButtonFromGroup. A button's
	 * position in its list is the index saved under keyUserSettingSex or keyUserSettingAge.
	 */
	ArrayList<RadioButton>		radioButtonListSex;
	ArrayList<RadioButton>		radioButtonListAge;

	TextView					textViewSettingsInformation;
	Button						buttonCountry;
	Button						buttonPrefecture;
	TextView					textViewTermsOfUse;
	TextView					textViewPrivacyPolicy;
	/**
	 * In nationality selection mode setupUIElements replaces this with the register button from
	 * the need-country layout, so the click listener and scaling apply to the button that is
	 * visible.
	 */
	Button						buttonRegister;
	Button						buttonNotRegister;
	Button						buttonWifi;

	/**
	 * -1 means no country is chosen. Otherwise it indexes R.array.array_country and is saved under
	 * keyUserSettingCountry. In nationality selection mode it is derived from
	 * selectedCountryInfo's code through CountryInfoManager.
	 */
	int							selectedCountry				= -1;	//!< 選択された渡航・在住区分のIndex
	/**
	 * -1 means no prefecture is chosen. Otherwise it indexes R.array.array_prefecture.
	 * controlPrefectureEnabled forces it to 0 or -1 whenever the chosen country is not Japan.
	 */
	int							selectedPrefecture			= -1;	//!< 選択された都道府県のIndex


	List<String>				permissions;
	/**
	 * In nationality selection mode validation relies only on this value, and its code is saved
	 * under keyUserSettingCountryCode.
	 */
	CountryInfoManager.CountryInfo selectedCountryInfo;	//!< 選択された渡航・在住区分

	/**
	 * Holds the last country or prefecture dialog, so a tap while it is still showing does not
	 * open a second one.
	 */
	AlertDialog					alertDialog;
	ViewGroup					viewErrorDialogContainer;
	/**
	 * Non-radio controls that are disabled together with both radio groups while the input error
	 * dialog is shown.
	 */
	ArrayList<View>				otherControlList;

	boolean						isCanceled;


	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// ContextをSetting用のテーマとする
		Context context = new ContextThemeWrapper( getActivity(), R.style.SettingSpecTheme );
		// コンテキストを差し替えたので、明示的に inflate する
		fragmentView = inflater.cloneInContext( context )
				.inflate( R.layout.fragment_settings_user_setting, container, false );

		// The stored country code is read only while selectedCountryInfo is null. A value set
		// earlier, for example by onActivityResultInjection, therefore survives a later
		// onCreateView.
		if ( isNationalitySelectionStyleFragment() && selectedCountryInfo == null )
		{
			String countryCode = CountryInfoManager.getInstance( getActivity() ).getCountryCodeFromPreferences();
			selectedCountryInfo = CountryInfoManager.getInstance( getActivity() ).getCountryInfoFromCountryCode( countryCode );
		}

		// UI要素の設定

		setupUIElements( fragmentView );

		isCanceled = false;

		return fragmentView;
	}


	@Override
	public void onStart()
	{
		super.onStart();

		// The Wi-Fi button stays visible only if the in-app locale's country is not Japan,
		// WifiAccountUtil has no account info, and the host is SettingsUserSettingInitialActivity.
		// Because the check runs in onStart, it is made again each time the fragment starts, for
		// example after returning from WifiPortalActivity.
		if( InAppLocaleUtil.getLocaleFromPreference( this.getActivity() ).getCountry().equals( Locale.JAPAN.getCountry() ) ||
			WifiAccountUtil.getInstance( getActivity() ).getSBAccountInfo() != null ||
			getActivity() instanceof SettingsUserSettingInitialActivity == false )
			buttonWifi.setVisibility( View.GONE );
	}


	@Override
	public void onStop()
	{
		super.onStop();
	}


	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
	}


	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
	}


	@Override
	public void onPause()
	{
		super.onPause();
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();

		isCanceled = true;
	}


	@Override
	public void onAttach( Activity activity )
	{
		super.onAttach( activity );

		// Writes two AppLogger entries with the host's function ID and data type. onDetach writes
		// the same pattern with 27 and 28 swapped.
		if ( isSuppressScreenDisplayLog == false )
		{
			AppLogger.getInstance( getActivity() ).log( getBaseActivity().getFunctionID(), 27, 2, 2, getBaseActivity().getDataType(), 27, 28, null );
			AppLogger.getInstance( getActivity() ).log( getBaseActivity().getFunctionID(), 28, 1, 2, getBaseActivity().getDataType(), 27, null, null );
		}
	}


	@Override
	public void onDetach()
	{
		super.onDetach();

		if ( isSuppressScreenDisplayLog == false )
		{
			AppLogger.getInstance( getActivity() ).log( getBaseActivity().getFunctionID(), 28, 2, 2, getBaseActivity().getDataType(), 28, 27, null );
			AppLogger.getInstance( getActivity() ).log( getBaseActivity().getFunctionID(), 27, 1, 2, getBaseActivity().getDataType(), 28, null, null );
		}
	}


	@Override
	public void adjustViewScale( View view )
	{
		// ViewScaleUtilで拡大処理をさせない
		ViewScaleUtil.getInstance( getActivity() ).setViewChildScalableFalse( viewErrorDialogContainer );
		// The error container is marked non-scalable before the superclass scales the view tree,
		// so it is left out of that pass. Calling super first would scale it.
		super.adjustViewScale( view );

		// After the general scaling, these four buttons have their minimum size adjusted.
		// buttonRegister is whichever button setupUIElements bound.
		ViewScaleUtil.getInstance( getActivity() ).changeViewMinimumSize( buttonCountry );
		ViewScaleUtil.getInstance( getActivity() ).changeViewMinimumSize( buttonPrefecture );
		ViewScaleUtil.getInstance( getActivity() ).changeViewMinimumSize( buttonRegister );
		ViewScaleUtil.getInstance( getActivity() ).changeViewMinimumSize( buttonNotRegister );
	}


	//
	// protected method
	//

	/**
	 * UI要素の設定を行う。
	 * 全般的にデフォルトの設定のまま利用するようになっている。
	 * 各UI要素へのイベントのバインドは、各個別のメソッドに対して行うように設計されている。
	 * 
	 * @param fragmentView ビューID取得起点であるフラグメントビュー
	 */
	protected void setupUIElements( View fragmentView )
	{
		// 各種コントロールの取得

		radioButtonSex1 = (RadioButton)fragmentView.findViewById( R.id.radioButtonSex1 );
		radioButtonSex2 = (RadioButton)fragmentView.findViewById( R.id.radioButtonSex2 );
		radioButtonAge1 = (RadioButton)fragmentView.findViewById( R.id.radioButtonAge1 );
		radioButtonAge2 = (RadioButton)fragmentView.findViewById( R.id.radioButtonAge2 );
		radioButtonAge3 = (RadioButton)fragmentView.findViewById( R.id.radioButtonAge3 );
		radioButtonAge4 = (RadioButton)fragmentView.findViewById( R.id.radioButtonAge4 );
		radioButtonAge5 = (RadioButton)fragmentView.findViewById( R.id.radioButtonAge5 );
		radioButtonAge6 = (RadioButton)fragmentView.findViewById( R.id.radioButtonAge6 );

		// List order sets the saved index: Sex1 is 0 and Sex2 is 1, and Age1 through Age6 are 0
		// through 5.
		radioButtonListSex = new ArrayList<RadioButton>();
		radioButtonListSex.add( radioButtonSex1 );
		radioButtonListSex.add( radioButtonSex2 );

		radioButtonListAge = new ArrayList<RadioButton>();
		radioButtonListAge.add( radioButtonAge1 );
		radioButtonListAge.add( radioButtonAge2 );
		radioButtonListAge.add( radioButtonAge3 );
		radioButtonListAge.add( radioButtonAge4 );
		radioButtonListAge.add( radioButtonAge5 );
		radioButtonListAge.add( radioButtonAge6 );

		textViewSettingsInformation = (TextView)fragmentView.findViewById( R.id.textViewSettingsInformation );
		buttonCountry = (Button)fragmentView.findViewById( R.id.buttonCountry );
		buttonPrefecture = (Button)fragmentView.findViewById( R.id.ButtonPrefecture );
		textViewTermsOfUse = (TextView)fragmentView.findViewById( R.id.textViewTermsOfUse );
		textViewPrivacyPolicy = (TextView)fragmentView.findViewById( R.id.textViewPrivacyPolicy );
		buttonRegister = (Button)fragmentView.findViewById( R.id.buttonRegister );
		buttonNotRegister = (Button)fragmentView.findViewById( R.id.buttonNotRegister );
		buttonWifi = (Button)fragmentView.findViewById( R.id.buttonWifi );

		otherControlList = new ArrayList<View>();
		otherControlList.add( buttonCountry );
		otherControlList.add( buttonPrefecture );
		otherControlList.add( textViewTermsOfUse );
		otherControlList.add( textViewPrivacyPolicy );

		viewErrorDialogContainer = (ViewGroup)fragmentView.findViewById( R.id.viewErrorDialogContainer );

		LinearLayout buttonLayoutDefault = (LinearLayout)fragmentView.findViewById( R.id.buttonLayoutDefault );
		LinearLayout buttonLayoutNeedCountry = (LinearLayout)fragmentView.findViewById( R.id.buttonLayoutNeedCountry );

		// In nationality selection mode the information text and the button layout switch to the
		// variant that requires a country.
		if ( isNationalitySelectionStyleFragment() )
		{
			// 緊急型設定の場合は渡航/在住先を必須とする
			textViewSettingsInformation.setText( R.string.settings_app_setting_information_need_country );
			buttonLayoutDefault.setVisibility( View.GONE );
			buttonLayoutNeedCountry.setVisibility( View.VISIBLE );
			buttonRegister = (Button)fragmentView.findViewById( R.id.buttonRegisterNeedCountry );
		}
		else
		{
			buttonLayoutDefault.setVisibility( View.VISIBLE );
			buttonLayoutNeedCountry.setVisibility( View.GONE );
		}

		// Group exclusivity is kept in code. When a button becomes checked, the others are
		// unchecked. The setChecked(false) calls fire this listener again with isChecked false,
		// and those calls are ignored, so there is no recursion.
		for ( RadioButton radioButton : radioButtonListSex )
		{
			// チェックされた場合のみ、性別グループ内の他のチェックを外す
			radioButton.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
				{
					if ( isChecked )
					{
						checkRadioButtonFromGroup( (RadioButton)buttonView, radioButtonListSex );
					}
				}
			} );
		}
		for ( RadioButton radioButton : radioButtonListAge )
		{
			// チェックされた場合のみ、年代グループ内の他のチェックを外す
			radioButton.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
				{
					if ( isChecked == true )
					{
						checkRadioButtonFromGroup( (RadioButton)buttonView, radioButtonListAge );
					}
				}
			} );
		}
		buttonCountry.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v )
			{
				onClickButtonCountry( v );
			}
		} );
		buttonPrefecture.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v )
			{
				onClickButtonPrefecture( v );
			}
		} );
		textViewTermsOfUse.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v )
			{
				onClickTextViewTermsOfUse( v );
			}
		} );
		textViewPrivacyPolicy.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v )
			{
				onClickTextViewPrivacyPolicy( v );
			}
		} );
		buttonRegister.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v )
			{
				onClickButtonAgree( buttonRegister );
			}
		} );
		buttonNotRegister.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View view )
			{
				// Logs the tap and calls saveThisLogInfoBackward before leaving the screen.
				AppLogger.getInstance( getActivity() ).log( getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 51, 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null );

				SettingsUserSettingFragment.this.getBaseActivity().saveThisLogInfoBackward();
				// With no back stack entry, this fragment is the activity's root, so the activity
				// is finished. popBackStack is still called, and there is nothing for it to pop in
				// that case.
				if ( getFragmentManager().getBackStackEntryCount() == 0 )
				{
					getBaseActivity().finish();
				}
				getFragmentManager().popBackStack();
			}
		} );
		buttonWifi.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v )
			{
				AppLogger.getInstance( getActivity() ).log( getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 658, 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null );

				// Opens the Wi-Fi portal. The extraFromScreen extra tells it which screen started
				// it.
				Intent intent = new Intent( getActivity(), WifiPortalActivity.class );
				intent.putExtra( "extraFromScreen", "screenInitial" );
				startActivity( intent );
			}
		} );

		// プリファレンスから項目を設定する
		applyControlStateFromPreference();
	}


	/**
	 * 渡航・在住先の[国]ボタンを押したときの動作
	 * @param v ボタン
	 */
	protected void onClickButtonCountry( View v )
	{
		// The picker gets the current code, or "" if none, through a static setter before it is
		// pushed. The chosen country returns in onActivityResultInjection under
		// KEY_SELECT_COUNTRY_REQUEST_CODE.
		if ( isNationalitySelectionStyleFragment() )
		{
			// 国を選択させる
			SettingsUserSettingSelectCountryFragment.setSelectedCountryCode( ( selectedCountryInfo != null && selectedCountryInfo.code.isEmpty() == false ) ? selectedCountryInfo.code : "" );
			pushDetailFragment( SettingsUserSettingSelectCountryFragment.class.getName(), "", Const.KEY_SELECT_COUNTRY_REQUEST_CODE );
		}
		else
		{
			// 既にダイアログが出ている場合は何もしない
			if ( alertDialog != null && alertDialog.isShowing() == true )
			{
				return;
			}

			// Inside SettingsActivity the dialog is not shown while isShowDialogBlocked is set.
			// Otherwise the back-button block timer starts before the dialog opens.
			if ( getActivity() instanceof SettingsActivity )
			{
				// ダイアログ表示が許可されていない場合は何もしない
				if ( ( (SettingsActivity)getActivity() ).isShowDialogBlocked )
				{
					return;
				}
				( (SettingsActivity)getActivity() ).startBackButtonBlockedTimer();
			}

			String[] choiceList = getActivity().getResources().getStringArray( R.array.array_country );

			AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
			builder.setTitle( getActivity().getString( R.string.str0_10 ) );
			// selectedCountry is the pre-checked item, so -1 opens the dialog with nothing
			// checked.
			builder.setSingleChoiceItems( choiceList, selectedCountry, new DialogInterface.OnClickListener(){
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					// 選択されたインデックスを複製しておく
					onClickButtonCountryResult( dialog, which );
					dialog.dismiss();
				}
			} );
			builder.setNegativeButton( R.string.cancel, null );
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	protected void onClickButtonCountryResult( DialogInterface dialog, int which )
	{
		// which indexes both array_country and array_country_codes, so the two arrays must stay
		// parallel. For example, which 3 picks the fourth name and the fourth code.
		selectedCountry = which;
		String[] countryCodeArray = getActivity().getResources().getStringArray( R.array.array_country_codes );
		selectedCountryInfo = CountryInfoManager.getInstance( getActivity() ).getCountryInfoFromCountryCode( countryCodeArray[which] );

		// 選択された国をボタンに反映する
		applyCountryFromLocalVariable();
	}

	/**
	 * Registers this fragment with BaseActivity as the receiver of the result for requestCode.
	 */
	protected void pushDetailFragment( String className, String breadClumbTitle, int requestCode )
	{
		( (BaseActivity)getActivity() ).pushDetailFragment( className, breadClumbTitle, false, this, requestCode );
	}

	/**
	 * メンバ変数を用いて対応するコントロールを更新する
	 * また、それに伴う他のコントロールの有効/無効を行う。
	 */
	protected void applyCountryFromLocalVariable()
	{
		String[] choiceList;

		// In nationality selection mode the name comes from the CountryInfo. Otherwise
		// selectedCountry must be a valid index, because -1 would make the array lookup throw. In
		// dialog mode this method only runs after a pick, so the index is valid.
		if ( isNationalitySelectionStyleFragment() && selectedCountryInfo != null )
		{
			buttonCountry.setText( selectedCountryInfo.name );
		}
		else
		{
			choiceList = getActivity().getResources().getStringArray( R.array.array_country );
			buttonCountry.setText( choiceList[selectedCountry] );
		}

		controlPrefectureEnabled();
	}

	/**
	 * [都道府県]ボタンを押したときの動作
	 * @param v ボタン
	 */
	protected void onClickButtonPrefecture( View v )
	{
		if ( isNationalitySelectionStyleFragment() )
		{
			// 都道府県を選択させる
			SettingsUserSettingSelectPrefectureFragment.setSelectedPrefectureIndex( selectedPrefecture );
			pushDetailFragment( SettingsUserSettingSelectPrefectureFragment.class.getName(), "", Const.KEY_SELECT_PREFECTURE_REQUEST_CODE );
		}
		else
		{
			// 既にダイアログが出ている場合は何もしない
			if ( alertDialog != null && alertDialog.isShowing() == true )
			{
				return;
			}

			if ( getActivity() instanceof SettingsActivity )
			{
				// ダイアログ表示が許可されていない場合は何もしない
				if ( ( (SettingsActivity)getActivity() ).isShowDialogBlocked )
				{
					return;
				}
				( (SettingsActivity)getActivity() ).startBackButtonBlockedTimer();
			}

			String[] prefectureList = getActivity().getResources().getStringArray( R.array.array_prefecture );

			AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
			// Unlike the country dialog, the prefecture result handler does not receive the
			// dialog. The dialog is dismissed here after the index is stored.
			builder.setTitle( getActivity().getString( R.string.str0_9 ) );
			builder.setSingleChoiceItems( prefectureList, selectedPrefecture, new DialogInterface.OnClickListener(){
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					// 選択されたインデックスを複製しておく
					onClickButtonPrefectureResult( which );
					dialog.dismiss();
				}
			} );
			builder.setNegativeButton( R.string.cancel, null );
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * Shared by the prefecture dialog and by the picker result in onActivityResultInjection.
	 */
	protected void onClickButtonPrefectureResult( int which )
	{
		selectedPrefecture = which;
		// 選択された都道府県をボタンに反映する
		applyPrefectureFromLocalVariable();
	}

	/**
	 * メンバ変数を用いて対応するコントロールを更新する
	 * また、それに伴う他のコントロールの有効/無効を行う。
	 */
	protected void applyPrefectureFromLocalVariable()
	{
		String[] choiceList = getActivity().getResources().getStringArray( R.array.array_prefecture );

		// Requires selectedPrefecture >= 0. controlPrefectureEnabled then runs again in case the
		// country rule has to reset the value.
		buttonPrefecture.setText( choiceList[selectedPrefecture] );
		controlPrefectureEnabled();
	}

	/**
	 * 利用規約の文言をクリックしたときの処理
	 * Browser Activityを開く
	 * @param v テキスト
	 */
	protected void onClickTextViewTermsOfUse( View v )
	{
		AppLogger.getInstance( getActivity() ).log( getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 53, 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null );

		// Opens WebViewerActivity on the URL from RegalUtil. The extras give the viewer its
		// function, screen and data-type IDs (screen 29 here, 30 for the privacy policy) and set
		// extraIsLogBrowserOperation to false.
		Intent intent = new Intent( getActivity(), WebViewerActivity.class );
		intent.setData( Uri.parse( RegalUtil.getTermsOfUseURL( getActivity() ) ) );
		intent.putExtra( "extraFunctionID", 11 );
		intent.putExtra( "extraScreenID", 29 );
		intent.putExtra( "extraDataType", 9 );
		intent.putExtra( "extraIsLogBrowserOperation", false );
		startActivity( intent );
	}

	/**
	 * プライバシーポリシーの文言をクリックしたときの処理
	 * Browser Activityを開く
	 * @param v テキスト
	 */
	protected void onClickTextViewPrivacyPolicy( View v )
	{
		AppLogger.getInstance( getActivity() ).log( getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 54, 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null );

		Intent intent = new Intent( getActivity(), WebViewerActivity.class );
		intent.setData( Uri.parse( RegalUtil.getPrivacyPolicyURL( getActivity() ) ) );
		intent.putExtra( "extraFunctionID", 11 );
		intent.putExtra( "extraScreenID", 30 );
		intent.putExtra( "extraDataType", 9 );
		intent.putExtra( "extraIsLogBrowserOperation", false );
		startActivity( intent );
	}

	/**
	 * 同意ボタンが押されたときの処理
	 * @return 入力が有効で保存された場合に true が返る
	 */
	protected boolean onClickButtonAgree( View v )
	{
		// 設定項目の変更リストを取得し、カンマ区切り文字列として結合しておく
		HashMap<String, String> optionParamMap = new HashMap<String, String>();
		// This must run before saveInputToPreference. After saving, every comparison would match
		// and the list would be empty. Two changed items A and B are joined as "A,B" in
		// REMARKS_INFO.
		List<String> arrayChangedSetting = getChangedConfigNameList();
		StringBuffer buffer = new StringBuffer();

		for ( final String changedElem : arrayChangedSetting )
		{
			if ( buffer.length() > 0 )
			{
				buffer.append( "," );
			}
			buffer.append( changedElem );
		}
		optionParamMap.put( "REMARKS_INFO", buffer.toString() );

		// 決定ボタンが押されたことを記録する

		AppLogger.getInstance( getActivity() ).log( getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 52, 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, optionParamMap );

		// On invalid input the error dialog opens in viewErrorDialogContainer, and both radio
		// groups and otherControlList stay disabled until it hides. Nothing is saved, and the
		// method returns false.
		if ( checkInput() == false )
		{
			// エラーダイアログを表示する
			ErrorDialogUtil.showError( getActivity(), getString( R.string.str24_3 ), viewErrorDialogContainer, new ErrorDialogUtil.ErrorDialogHandler(){
				@Override
				public void onErrorDialogShown( View viewErrorDialog )
				{
					ViewEnabledUtil.setViewsEnabled( radioButtonListSex, false );
					ViewEnabledUtil.setViewsEnabled( radioButtonListAge, false );
					ViewEnabledUtil.setViewsEnabled( otherControlList, false );
				}


				@Override
				public void onErrorDialogHidden( View viewErrorDialog )
				{
					ViewEnabledUtil.setViewsEnabled( radioButtonListSex, true );
					ViewEnabledUtil.setViewsEnabled( radioButtonListAge, true );
					ViewEnabledUtil.setViewsEnabled( otherControlList, true );
				}
			} );
			return false;
		}

		// スタイル指定のContextクローンを作成する
		Context context = new ContextThemeWrapper( getActivity(), R.style.SettingSpecTheme );

		// まず、現在コントロールに入っている値をプリファレンスへ
		saveInputToPreference();

		// The embassy download starts only in nationality selection mode, after the new country
		// code has been committed.
		if ( isNationalitySelectionStyleFragment() )
		{
			// 大使館情報のダウンロードを開始する
			EmbassyManager em = EmbassyManager.getInstance( getActivity() );
			em.downloadEmbassyInfos();
		}

		// 年齢・性別の情報をPushクライアントに設定する
		EditParseCore.setParseAge( context, "" + getRadioButtonSelectedIndex( radioButtonListAge ) );
		EditParseCore.setParseGender( context, "" + getRadioButtonSelectedIndex( radioButtonListSex ) );
		EditParseCore.updateParseCore( context );

		if(getFragmentManager().getBackStackEntryCount()==0){
			getBaseActivity().finish();
		}
		getFragmentManager().popBackStack();

		return true;
	}

	/**
	 * 入力項目をチェックする
	 * @return 有効な項目が入っていれば true
	 */
	protected boolean checkInput()
	{
		if ( isNationalitySelectionStyleFragment() )
		{
			// Nationality selection mode requires only a country with a non-empty code. Sex, age
			// and prefecture are not checked.
			return ( selectedCountryInfo != null && selectedCountryInfo.code.isEmpty() == false );
		}
		else
		{
			// Dialog mode requires a sex, an age, a country and, only when the country is
			// INDEX_JAPAN, a prefecture. For example, country 0 with prefecture -1 fails, while
			// country 2 passes because controlPrefectureEnabled has already set its prefecture to
			// 0.
			return ( getRadioButtonSelectedIndex( radioButtonListSex ) >= 0 ) &&
					( getRadioButtonSelectedIndex( radioButtonListAge ) >= 0 ) &&
					( selectedCountry >= 0 && ( selectedCountry != INDEX_JAPAN || selectedPrefecture >= 0 ) );
		}
	}

	/**
	 * ラジオボタンがグループ内のいずれかを選択させるようにする
	 * @param radioButton チェックフラグをONとするラジオボタン
	 * @param radioButtonList 同一グループのラジオボタンリスト
	 */
	protected void checkRadioButtonFromGroup( RadioButton radioButton, ArrayList<RadioButton> radioButtonList )
	{
		// Buttons are matched by reference. The target is checked and every other button in the
		// list is unchecked.
		for ( int i = 0; i < radioButtonList.size(); i++ )
		{
			RadioButton radioButtonElem = radioButtonList.get( i );

			if ( radioButtonElem == radioButton )
			{
				// 選択対象のラジオボタンのチェックをONとする
				radioButtonElem.setChecked( true );
			}
			else
			{
				// 同一グループの他のラジオボタンのチェックをOFFとする
				radioButtonElem.setChecked( false );
			}
		}
	}

	/**
	 * ラジオボタンがグループ内のいずれかを選択させるようにする
	 * @param index チェックフラグをONとするラジオボタンのリスト内インデックス
	 * @param radioButtonList 同一グループのラジオボタンリスト
	 */
	protected void checkRadioButtonFromGroup( int index, ArrayList<RadioButton> radioButtonList )
	{
		// -1, the default for a missing preference, leaves the group unchecked. An index at or
		// beyond the list size would throw.
		if ( index >= 0 )
		{
			RadioButton radioButton = radioButtonList.get( index );
			checkRadioButtonFromGroup( radioButton, radioButtonList );
		}
	}

	/**
	 * プリファレンスから性別・年代・渡航・在住区分・都道府県の表示と、各コントロールの制限を設定する
	 */
	protected void applyControlStateFromPreference()
	{
		// Country is restored before prefecture, so the controlPrefectureEnabled call at the end
		// of applyPrefectureFromPreference sees the restored country.
		checkRadioButtonFromGroup( getPrefs().getInt( "keyUserSettingSex", -1 ), radioButtonListSex );
		checkRadioButtonFromGroup( getPrefs().getInt( "keyUserSettingAge", -1 ), radioButtonListAge );

		applyCountryFromPreference();
		applyPrefectureFromPreference();
	}

	/**
	 * 選択済みの国情報、またはプリファレンスのインデックスを用いて国表示を設定する
	 */
	protected void applyCountryFromPreference()
	{
		String[] choiceList;

		// A CountryInfo with a name is preferred, and its index is recomputed from the code.
		// Otherwise the saved index is used. When that index is -1, the button keeps its layout
		// text.
		if ( isNationalitySelectionStyleFragment() && selectedCountryInfo != null && selectedCountryInfo.name.isEmpty() == false )
		{
			buttonCountry.setText( selectedCountryInfo.name );
			selectedCountry = CountryInfoManager.getInstance( getActivity() ).getCountryIndexFromCountryCode( selectedCountryInfo.code );
		}
		else
		{
			choiceList = getActivity().getResources().getStringArray( R.array.array_country );
			selectedCountry = ( (BaseActivity)getActivity() ).getPrefs().getInt( "keyUserSettingCountry", -1 );

			if ( selectedCountry >= 0 )
			{
				buttonCountry.setText( choiceList[selectedCountry] );
			}
		}
	}

	/**
	 * プリファレンスから都道府県の表示と、それに伴う他のコントロールの有効/無効を行う。
	 */
	protected void applyPrefectureFromPreference()
	{
		String[] choiceList = getActivity().getResources().getStringArray( R.array.array_prefecture );

		// In nationality selection mode a prefecture already held in the field, for example from
		// the picker, is kept instead of being reloaded from preferences.
		if ( isNationalitySelectionStyleFragment() == true && selectedPrefecture >= 0 )
		{
			buttonPrefecture.setText( choiceList[selectedPrefecture] );
		}
		else
		{
			selectedPrefecture = ( (BaseActivity)getActivity() ).getPrefs().getInt( "keyUserSettingPrefecture", -1 );

			if ( selectedPrefecture >= 0 )
			{
				buttonPrefecture.setText( choiceList[selectedPrefecture] );
			}
		}

		controlPrefectureEnabled();
	}

	protected void controlPrefectureEnabled()
	{
		// 日本が選択されている場合のみ、都道府県表示を有効にする
		if ( selectedCountry == INDEX_JAPAN || ( isNationalitySelectionStyleFragment() && selectedCountryInfo != null && selectedCountryInfo.code.equals( "JP" ) ) )
		{
			ViewEnabledUtil.setViewEnabled( buttonPrefecture, true );
		}
		else
		{
			// If a non-Japan country is chosen, the prefecture becomes index 0 with its name
			// shown, so 0 rather than -1 is saved and checkInput passes. If no country is chosen,
			// it returns to -1 with the str0_9 title. The button is disabled in both cases.
			if ( selectedCountry >= 0 || selectedCountryInfo != null )
			{
				selectedPrefecture = 0;
				buttonPrefecture.setText( getResources().getStringArray( R.array.array_prefecture )[0] );
				ViewEnabledUtil.setViewEnabled( buttonPrefecture, false );
			}
			else
			{
				selectedPrefecture = -1;
				buttonPrefecture.setText( R.string.str0_9 );
				ViewEnabledUtil.setViewEnabled( buttonPrefecture, false );
			}
		}
	}

	/**
	 * コントロールに入力されている内容をプリファレンスに保存する
	 * 保存対象は、性別、年齢、国、都道府県、国コードである
	 */
	protected void saveInputToPreference()
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = ( (BaseActivity)getActivity() ).getPrefs();
		editor = prefs.edit();

		// 性別、年齢、在住・渡航先、都道府県を保存
		saveCheckToPreference( radioButtonListSex, editor, "keyUserSettingSex" );
		saveCheckToPreference( radioButtonListAge, editor, "keyUserSettingAge" );
		// Country and prefecture are written even when they are -1. Sex and age are written only
		// when selected, so an empty group keeps its previous saved value. The code is written
		// only when a CountryInfo exists.
		editor.putInt( "keyUserSettingCountry", selectedCountry );
		editor.putInt( "keyUserSettingPrefecture", selectedPrefecture );
		if ( selectedCountryInfo != null )
		{
			editor.putString( "keyUserSettingCountryCode", selectedCountryInfo.code );
		}

		// commit writes synchronously, so the saved values are in place before EditParseCore runs
		// and the fragment is popped.
		editor.commit();
	}

	/**
	 * 指定されたラジオボタングループのチェックされている項目をプリファレンスに保存する
	 * @param radioButtonList 対象のラジオボタングループ(ArrayList)
	 * @param editor SharedPreferences.Editor
	 * @param prefKey 保存先のkey
	 */
	protected void saveCheckToPreference( ArrayList<RadioButton> radioButtonList,
			SharedPreferences.Editor editor, final String prefKey )
	{
		int selectedIndex = getRadioButtonSelectedIndex( radioButtonList );
		if ( selectedIndex >= 0 )
		{
			editor.putInt( prefKey, selectedIndex );
		}
	}

	/**
	 * 指定されたラジオボタングループのいずれが選択されているかインデックスを取得する
	 * @param radioButtonList 対象のラジオボタングループ(ArrayList)
	 * @return 選択されているインデックス（未選択の場合は -1）
	 */
	protected int getRadioButtonSelectedIndex( ArrayList<RadioButton> radioButtonList )
	{
		// Returns the first checked button's position, or -1 when none is checked.
		int selectedIndex = -1;
		for ( int i = 0; i < radioButtonList.size(); i++ )
		{
			RadioButton radioButton = radioButtonList.get( i );
			if ( radioButton.isChecked() == true )
			{
				selectedIndex = i;
				break;
			}
		}
		return selectedIndex;
	}

	/**
	 * 変更された設定項目のリストを取得する
	 * コントロールの値とプリファレンスの値を比較し、内容に違いがあるものをリスト化して返す。
	 * 現状は以下の項目が対象になる：
	 * - 年齢
	 * - 性別
	 * - 在住国
	 * - 都道府県
	 * @return 変更された設定名称の入ったリスト（ゼロ個の場合もあり）
	 */
	protected List<String> getChangedConfigNameList()
	{
		List<String> resultList = new ArrayList<String>();

		if ( getPrefs().getInt( "keyUserSettingSex", -1 ) != getRadioButtonSelectedIndex( radioButtonListSex ) )
		{
			resultList.add( getString( R.string.str0_5 ) );
		}
		if ( getPrefs().getInt( "keyUserSettingAge", -1 ) != getRadioButtonSelectedIndex( radioButtonListAge ) )
		{
			resultList.add( getString( R.string.str0_8 ) );
		}
		// In nationality selection mode the code is compared as well as the index, so one country
		// change can add the str0_10 label twice. A null selectedCountryInfo always counts as a
		// change.
		if ( getPrefs().getInt( "keyUserSettingCountry", -1 ) != selectedCountry )
		{
			resultList.add( getString( R.string.str0_10 ) );
		}
		if ( isNationalitySelectionStyleFragment() && ( selectedCountryInfo == null || getPrefs().getString( "keyUserSettingCountryCode", "" ).equals( selectedCountryInfo.code ) == false ) )
		{
			resultList.add( getString( R.string.str0_10 ) );
		}
		// A prefecture value forced by controlPrefectureEnabled also counts as a change here, for
		// example -1 saved and 0 now.
		if ( getPrefs().getInt( "keyUserSettingPrefecture", -1 ) != selectedPrefecture )
		{
			resultList.add( getString( R.string.str0_9 ) );
		}

		return resultList;
	}

	/**
	 * BaseFragment#onActivityResult から派生メソッドとして呼び出される処理
	 */
	@Override
	protected void onActivityResultInjection( int requestCode, int resultCode, Intent data )
	{
		// Expects data to carry a CountryInfo under extraSelectCountryInfo. Only the fields are
		// updated here. The button text comes from applyCountryFromPreference, which prefers
		// selectedCountryInfo.
		if ( requestCode == Const.KEY_SELECT_COUNTRY_REQUEST_CODE )
		{
			selectedCountryInfo = (CountryInfoManager.CountryInfo)data.getSerializableExtra( "extraSelectCountryInfo" );
			selectedCountry = CountryInfoManager.getInstance( getActivity() ).getCountryIndexFromCountryCode( selectedCountryInfo.code );
		}
		else if ( requestCode == Const.KEY_SELECT_PREFECTURE_REQUEST_CODE )
		{
			// The prefecture index, with -1 as the default, goes through
			// onClickButtonPrefectureResult, which also updates the button text and its enabled
			// state.
			onClickButtonPrefectureResult( data.getIntExtra( "extraSelectCountryInfo", -1 ) );
		}
	}

	/**
	 * Screen-transition (nationality selection) mode applies when the emergency flag is true or
	 * the dialog-style flag is false. Only with emergency off and dialog style on are the in-place
	 * dialogs used.
	 */
	private boolean isNationalitySelectionStyleFragment()
	{
		// 緊急機能が有効、またはダイアログ形式の国選択を使用しない場合は画面遷移形式とする
		return getActivity().getResources().getBoolean( R.bool.app_function_emergency ) ||
				getActivity().getResources().getBoolean( R.bool.user_setting_nationality_selection_style_dialog ) == false;
	}
}
