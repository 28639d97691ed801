/*
 * Builds the app's top menu screen, where each button opens one of the app's features.
 * onCreateView inflates the layout, decodes the background image at the display size, and calls
 * setupUIElements, which stores the views in fields. setupUIElements then shows or hides each
 * button from boolean resource flags, wires clicks to protected handlers and shrinks button text
 * to fit. Most handlers log an event through AppLogger with the hosting BaseActivity's IDs and
 * then start an activity, some via a dialog, a web URL or a background SQLite query that bounds
 * the nearest spots for the map. adjustViewScale wraps the base class scaling with two steps that
 * an integer bitmask resource switches on.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.norvemex.j2g.omotenashiIoT.new_ee.ActivityTimeLine;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppSettingUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseTopViewPagerFragment;
import jp.co.norvemex.j2g.omotenashiIoT.util.BitmapResizeDecodeUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.CameraUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.InAppLocaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LocationUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.StringUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.TextViewUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class TopMenuFragment extends BaseTopViewPagerFragment {

	/**
	 * The view fields stay null until setupUIElements runs from onCreateView, so code that can be
	 * reached earlier, such as setRouteSearchButtonEnabled, must check for null.
	 */
	Button buttonListSearch;
	Button buttonMapSearch;
	Button buttonEmotionalExperience;
	Button buttonFootprint;
	Button buttonARQR;
	Button buttonAR;
	Button buttonQR;
	Button buttonContactCenter;
	Button buttonLink;
	Button buttonWifi;
    Button buttonSIMActivate;
	Button buttonModelCourse;
	Button buttonStamprally;
	Button buttonModelCourseStamprally;

	TextView textTitle;
	TextView textSubTitle;

	/**
	 * Kept so that the scaling helpers can look up views after creation; they assume onCreateView
	 * has already run.
	 */
	View fragmentView;

	// Top画面背景伸縮設定用
	// 水平／垂直アスペクト比維持
	private final int SCALE_TOP_LAYOUT_FIT_XY = 1;
	// トップ画面伸縮の設定（高さ基準で画面中央に）
	private final int SCALE_TOP_LAYOUT_CENTER_CROP = 2;

	// 他所（GoogleMapなど）に経路検索のインテントで飛ぶ方法
	/** 経路検索の飛び先：コンタクトセンター */
	public final static int CONTACT_CENTER_METHOD_CONTACT_CENTER = 0;
	/** 経路検索の飛び先：経路検索 */
	public final static int CONTACT_CENTER_METHOD_ROUTE_SEARCH = 1;

	/**
	 * フラグメントを作成
	 *
	 * @return フラグメントのView
	 */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_top_menu, container, false);

		// 背景画像の解像度を画面解像度と合わせる
		ImageView topMenuBackgroundImage = (ImageView) fragmentView.findViewById(R.id.imageView_top_menu_background);
		// The display size in pixels is passed to BitmapResizeDecodeUtil as the target size for
		// decoding bg_1, so the bitmap is sized to the screen rather than to the drawable.
		Point dispSize = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(dispSize);
		Bitmap bgImage = BitmapResizeDecodeUtil.getResizeThumbnailImageFromResource(getActivity().getResources(), R.drawable.bg_1, dispSize);
		topMenuBackgroundImage.setImageBitmap(bgImage);

		// setupUIElements needs the inflated view, so it must follow the inflate call; the same
		// view is then returned to the framework.
		setupUIElements(fragmentView);

		return fragmentView;
	}

	/**
	 * ボタンやタイトルなど表示要素を設定
	 *
	 */
	protected void setupUIElements(View fragmentView) {
		// -- ボタンの変数を初期化 --
		buttonListSearch = (Button) fragmentView.findViewById(R.id.buttonListSearch);
		buttonMapSearch = (Button) fragmentView.findViewById(R.id.buttonMapSearch);
		buttonEmotionalExperience = (Button) fragmentView.findViewById(R.id.buttonEmotionalExperience);
		buttonFootprint = (Button) fragmentView.findViewById(R.id.buttonFootprint);
		buttonModelCourse = (Button) fragmentView.findViewById(R.id.buttonModelCourse);
		buttonStamprally = (Button) fragmentView.findViewById(R.id.buttonStamprally);
		buttonModelCourseStamprally = (Button) fragmentView.findViewById(R.id.buttonModelcourceStamprally);
		buttonARQR = (Button) fragmentView.findViewById(R.id.buttonARQR);		// オプションで出し分け
		buttonAR = (Button) fragmentView.findViewById(R.id.buttonAR);		// オプションで出し分け
		buttonQR = (Button) fragmentView.findViewById(R.id.buttonQR);		// オプションで出し分け
		buttonContactCenter = (Button) fragmentView.findViewById(R.id.buttonContactCenter);
		buttonLink = (Button) fragmentView.findViewById(R.id.buttonLink);
		buttonWifi = (Button) fragmentView.findViewById(R.id.buttonWifi);
        buttonSIMActivate = (Button) fragmentView.findViewById(R.id.buttonSimActivate);
		// -- TextViewの変数を初期化 --
		textTitle = (TextView) fragmentView.findViewById(R.id.title);
		textSubTitle = (TextView) fragmentView.findViewById(R.id.subTitle);

		// =======================================================================
		// 機能設定に応じてボタンの表示／非表示を切り替える
		// =======================================================================
		// リスト検索
		if(getResources().getBoolean(R.bool.app_function_list_search)){
			// Each flag below maps to one view: true gives VISIBLE and false gives GONE, so a
			// hidden button takes no space and the layout closes the gap.
			buttonListSearch.setVisibility(View.VISIBLE);
		}else{
			buttonListSearch.setVisibility(View.GONE);
		}

		// 今までの旅
		if(getResources().getBoolean(R.bool.app_function_emotional_experience)){
			buttonEmotionalExperience.setVisibility(View.VISIBLE);
		}else{
			buttonEmotionalExperience.setVisibility(View.GONE);
		}

		// お気に入り
		if(getResources().getBoolean(R.bool.app_function_favorites)){
			buttonFootprint.setVisibility(View.VISIBLE);
		}else{
			buttonFootprint.setVisibility(View.GONE);
		}
		// マップ周辺検索
		if(getResources().getBoolean(R.bool.app_function_vicinity_search)){
			buttonMapSearch.setVisibility(View.VISIBLE);
		}else{
			buttonMapSearch.setVisibility(View.GONE);
		}
		// モデルコース＋スタンプラリーを表示する場合は両表示フラグONの時だけ表示する
		if(getResources().getBoolean(R.bool.app_function_model_course) && getResources().getBoolean(R.bool.app_function_stamp_rally)){
			// The three model course and stamp rally buttons are mutually exclusive. With both
			// flags true only the combined button shows; with only model_course true, only
			// buttonModelCourse; with only stamp_rally true, only buttonStamprally; with both
			// false, none.
			buttonModelCourseStamprally.setVisibility(View.VISIBLE);
		}else{
			buttonModelCourseStamprally.setVisibility(View.GONE);
		}
		// モデルコースのみ
		if(getResources().getBoolean(R.bool.app_function_model_course)&& !getResources().getBoolean(R.bool.app_function_stamp_rally)){
			buttonModelCourse.setVisibility(View.VISIBLE);
		}else{
			buttonModelCourse.setVisibility(View.GONE);
		}
		// スタンプラリーのみ
		if(!getResources().getBoolean(R.bool.app_function_model_course) && getResources().getBoolean(R.bool.app_function_stamp_rally)){
			buttonStamprally.setVisibility(View.VISIBLE);
		}else{
			buttonStamprally.setVisibility(View.GONE);
		}

		// ARQR
		if( getResources().getBoolean(R.bool.app_function_augmented_reality_qrcode_reader) &&
				getResources().getBoolean(R.bool.app_function_augmented_reality) &&
				getResources().getBoolean(R.bool.app_function_qrcode_reader)){
			// ARQR needs the combined flag plus both AR and QR. The single AR and QR buttons need
			// the combined flag to be off. So with the combined flag on but QR off, none of these
			// three buttons shows.
			buttonARQR.setVisibility(View.VISIBLE);
		}else{
			buttonARQR.setVisibility(View.GONE);
		}
		// AR
		if(!getResources().getBoolean(R.bool.app_function_augmented_reality_qrcode_reader)  && getResources().getBoolean(R.bool.app_function_augmented_reality)){
			buttonAR.setVisibility(View.VISIBLE);
		}else{
			buttonAR.setVisibility(View.GONE);
		}
		// QR
		if(!getResources().getBoolean(R.bool.app_function_augmented_reality_qrcode_reader) && getResources().getBoolean(R.bool.app_function_qrcode_reader)){
			buttonQR.setVisibility(View.VISIBLE);
		}else{
			buttonQR.setVisibility(View.GONE);
		}

		// 経路探索（コンタクトセンター）
		if(getResources().getBoolean(R.bool.app_function_contact_center)){
			buttonContactCenter.setVisibility(View.VISIBLE);
		}else{
			buttonContactCenter.setVisibility(View.GONE);
		}
		// リンク
		if(getResources().getBoolean(R.bool.app_function_link)){
            buttonLink.setVisibility(View.VISIBLE);
		}else{
            buttonLink.setVisibility(View.GONE);
		}
		// 無料Wi-Fi
		if(getResources().getBoolean(R.bool.app_function_wifi)){
			buttonWifi.setVisibility(View.VISIBLE);
		}else{
			buttonWifi.setVisibility(View.GONE);
		}

        // SIMアクティベート
        if(getResources().getBoolean(R.bool.app_function_sim_activate)){
            buttonSIMActivate.setVisibility(View.VISIBLE);
        }else{
            buttonSIMActivate.setVisibility(View.GONE);
        }

        // QRアクティベート
		if(getResources().getBoolean(R.bool.app_function_qr_activate)){
            // This block runs after the QR block above, so app_function_qr_activate alone sets the
            // final visibility of buttonQR and replaces what the earlier QR block set.
            buttonQR.setVisibility(View.VISIBLE);
        }else{
            buttonQR.setVisibility(View.GONE);
        }

		// タイトル
		if(getResources().getBoolean(R.bool.app_function_title)){
			textTitle.setVisibility(View.VISIBLE);
		}else{
			textTitle.setVisibility(View.GONE);
		}

		// サブタイトル
		if(getResources().getBoolean(R.bool.app_function_subTitle)){
			textSubTitle.setVisibility(View.VISIBLE);
		}else{
			textSubTitle.setVisibility(View.GONE);
		}

		// =======================================================================
		// ボタンリスナーをセット
		// =======================================================================
		// リスト検索
		buttonListSearch.setOnClickListener(new View.OnClickListener() {
			// Each listener only forwards to a protected handler, so a subclass can change a
			// button's action by overriding that handler without touching the wiring.
			@Override
			public void onClick(View v) {
				onClickButtonListSearch(v);
			}
		});
		// 地図検索
		buttonMapSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonMapSearch(v);
			}
		});
		// 今までの旅
		buttonEmotionalExperience.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonEmotionalExperience(v);
			}
		});
		// モデルコース
		buttonModelCourse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonModelCourse(v);
			}
		});
		// スタンプラリー
		buttonStamprally.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonStamprally(v);
			}
		});
		// モデルコース＋スタンプラリー
		buttonModelCourseStamprally.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonModelCourseStamprally(v);
			}
		});
		// マイフットプリント
		buttonFootprint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonFootprint(v);
			}
		});
		// ARQR
		buttonARQR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonARQR(v);
			}
		});

		// AR
		buttonAR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonAR(v);
			}
		});

		// QR
		buttonQR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonQR(v);
			}
		});

		// 経路検索（コンタクトセンター）
		buttonContactCenter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The integer resource picks the action. 0 opens the web page through
				// onClickButtonContactCenter, 1 runs route search, and any other value makes the
				// button do nothing. In route mode the activity first refreshes its UI for the
				// Google blocked state. The transit page opens when the route search feature is on
				// and the preference is 1. Otherwise the Google Maps dialog opens only when the
				// application reports that Google is not blocked, and if it is blocked nothing
				// happens.
				switch (getResources().getInteger(R.integer.app_function_contact_center_method)) {
				case CONTACT_CENTER_METHOD_CONTACT_CENTER:
					onClickButtonContactCenter(v);
					break;
				case CONTACT_CENTER_METHOD_ROUTE_SEARCH:
					((TopActivity)getActivity()).updateUIByGoogleBlockedState();
					if (getResources().getBoolean(R.bool.app_function_route_search)
							&& getPrefs().getInt("keyAppSettingRouteSearch", 1) == 1) {
						// The preference lookup defaults to 1, so a user who has never changed the
						// setting lands here whenever app_function_route_search is true.
						toNorikaeAnnaiVisit();
					} else {
						if (!((ApplicationShare) getActivity().getApplicationContext()).isGoogleBlockedIndeed()) {
							toGoogleMapNavi();
						}
					}
					break;
				default:
					break;
				}
			}
		});

		// リンク。外部サイトのリンク集を表示する
        buttonLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toLink(v);
            }
        });

		// 無料Wi-Fi
		buttonWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	toWifi(v);
            }
        });

        // SIMアクティベート
        buttonSIMActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	toSIMActivate(v);
            }
        });

		// =======================================================================
		// ボタンに配置した文字が誘導線内か判定し、文字サイズを自動調整する
		// =======================================================================

		// ボタンの誘導線内に文字を収めるように文字サイズを調整
		alignTopMenuButtonTextSize(buttonListSearch, false);
		alignTopMenuButtonTextSize(buttonMapSearch, false);
		alignTopMenuButtonTextSize(buttonEmotionalExperience, false);
		alignTopMenuButtonTextSize(buttonModelCourse, false);
		alignTopMenuButtonTextSize(buttonFootprint, false);
		alignTopMenuButtonTextSize(buttonAR, false);
		// Only the contact center button passes isWide=true, so its text is fit against
		// top_menu_button_text_width_wide. The other buttons listed use the normal width.
		alignTopMenuButtonTextSize(buttonContactCenter, true);
        alignTopMenuButtonTextSize(buttonLink, false);
		alignTopMenuButtonTextSize(buttonWifi, false);

		((TopActivity)getActivity()).updateUIByGoogleBlockedState();
	}

	@Override
    public void adjustViewScale(View view){
        // scaleType is a bitmask. Bit 1 runs the FitXY step before the base scaling and bit 2 runs
        // the center crop step after it. For example, 3 runs both around super, and 0 runs only
        // the base class scaling.
        int scaleType = getResources().getInteger(R.integer.app_function_scale_top_layout);
		if((scaleType & SCALE_TOP_LAYOUT_FIT_XY) == SCALE_TOP_LAYOUT_FIT_XY){ // 解像度とアスペクト比率を合わす。
			adjustViewScaleForBackgroundFitXY(view);
		}

		super.adjustViewScale(view);

	   if ((scaleType & SCALE_TOP_LAYOUT_CENTER_CROP) == SCALE_TOP_LAYOUT_CENTER_CROP) { // トップ画面伸縮の設定（高さ基準で画面中央に）
			adjustViewScaleForBackgroundCenterCrop(view);
		}

	}

	/**
	 * 水平／垂直アスペクト比維持
	 *
	 * @param view
	 */
	public void adjustViewScaleForBackgroundFitXY(View view){
		View previewBackgroundView = fragmentView.findViewById(R.id.imageView_top_menu_background);
		// The expected height is the width times 1.46. Example: width 1080 gives (int)1576.8 =
		// 1576. With an actual height of 1400, ratio = 1400/1576 ≈ 0.888 and the button container
		// is scaled by that. If the height is 1576 or more, nothing changes. Before layout, the
		// width is 0, so the expected height is 0 and the step is skipped.
		int defaultBgHeight = (int)(previewBackgroundView.getWidth() * 1.46f);
		int bgHeight = previewBackgroundView.getHeight();

		// 背景の高さが想定より低い場合のみ以下の処理を実行 それ以外は何も行わない
		if (defaultBgHeight > bgHeight) {
			// アスペクト比を維持した想定の高さに対する実際の高さの比率を計算
			double ratio = ((double)bgHeight/(double)defaultBgHeight);

			View linearLayoutTopButtonContainer = fragmentView.findViewById(R.id.linearLayout_top_menu);
			// 該当するViewの子要素分再帰的にViewの拡大縮小を実行
			ViewScaleUtil.getInstance(getActivity()).alignViewRecursive(linearLayoutTopButtonContainer, ratio);
	    }
	}

	/**
	 * トップ画面伸縮の設定（高さ基準で画面中央に）
	 *
	 * @param view
	 */
	public void adjustViewScaleForBackgroundCenterCrop(View view){
		ImageView topMenuBackgroundImage = (ImageView)fragmentView.findViewById(R.id.imageView_top_menu_background);
		// Only the background ImageView is passed. Because adjustViewScale calls this after
		// super.adjustViewScale, it sees the views as the base class left them.
		ViewScaleUtil.getInstance(getActivity()).fitBackgroundImageWidth(topMenuBackgroundImage);
	}



	// 経路検索のボタンを設定
	public void setRouteSearchButtonEnabled(boolean enabled){
		// Null means onCreateView has not run yet. The call is then ignored instead of failing,
		// and the enabled state is not remembered for later.
		if( buttonContactCenter != null ){
			buttonContactCenter.setEnabled(enabled);
		}
	}

	/**
	 * トップメニューのボタンに配置された文字がボタンの大きさにあわせて文字サイズを縮小する
	 *
	 */
	protected void alignTopMenuButtonTextSize(Button button, boolean isWide){
		// The button's current text is measured against the chosen width resource, between
		// top_menu_button_text_size and top_menu_button_text_size_min. So the text must already be
		// set when this is called, which holds here because it comes from the inflated layout.
		int widthResource = R.dimen.top_menu_button_text_width;
		if (isWide) {
			widthResource = R.dimen.top_menu_button_text_width_wide;
		}
		TextViewUtil.setTextToTextViewWithResize(button,
				button.getText().toString(),
				getResources().getDimension(widthResource),
				getResources().getDimension(R.dimen.top_menu_button_text_size),
				getResources().getDimension(R.dimen.top_menu_button_text_size_min));
	}

	/*********************************************************************************
	 *
	 * 以下ボタンのクリック処理
	 *
	 *********************************************************************************/

	// リストを検索
	protected void onClickButtonListSearch(View v) {
		// The handlers share one pattern: they log with the hosting BaseActivity's function ID,
		// screen ID and data type plus a per-action code, then start the target activity. The log
		// call happens first, so it is recorded even if startActivity fails.
		AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
                11,
                1, getBaseActivity().getDataType(),
				getBaseActivity().getScreenID(), null, null);
		Intent intent = new Intent(getActivity(), ContentsListActivity.class);
		startActivity(intent);

	}

	// マップを検索
	protected void onClickButtonMapSearch(View v) {
		AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
                12,
                1, getBaseActivity().getDataType(),
				getBaseActivity().getScreenID(), null, null);
		// When the map animation setting is on, the map opens only after MapSearchAroundData has
		// computed the bounds of nearby spots, and those bounds are passed as extras. Otherwise
		// ContentsMapActivity starts at once with no bounds extras.
		if(AppSettingUtil.isUseContentsMapAnimation(getActivity())){
			MapSearchAroundData getData = new MapSearchAroundData();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				// executeOnExecutor with THREAD_POOL_EXECUTOR runs the task in parallel with other
				// AsyncTasks. On later API levels the plain execute() would queue it behind them
				// on a serial executor.
				getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else{
				getData.execute();
			}
		} else {
			Intent intent = new Intent(getActivity(), ContentsMapActivity.class);
			startActivity(intent);
		}
	}

	// 今までの旅
	protected void onClickButtonEmotionalExperience(View v) {
		AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
                13,
				1, getBaseActivity().getDataType(),
				getBaseActivity().getScreenID(), null, null);
		Intent intent = new Intent(getActivity(), ActivityTimeLine.class);
		startActivity(intent);
	}

	// モデルコース
	protected void onClickButtonModelCourse(View v) {
		AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
                14,
				1, getBaseActivity().getDataType(),
				getBaseActivity().getScreenID(), null, null);
		Intent intent = new Intent(getActivity(), ModelCourseListActivity.class);
		// The three list handlers open the same activity and differ only in this extra: 1 for
		// model course only, 2 for stamp rally only, and 0 for both. All three log with the same
		// code, 14, so the log alone does not tell them apart.
		intent.putExtra("extraModelCourseList", 1);
		startActivity(intent);
	}

	// スタンプラリー
	protected void onClickButtonStamprally(View v) {
		AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
                14,
				1, getBaseActivity().getDataType(),
				getBaseActivity().getScreenID(), null, null);
		Intent intent = new Intent(getActivity(), ModelCourseListActivity.class);
		intent.putExtra("extraModelCourseList", 2);
		startActivity(intent);
	}

	// モデルコース＋スタンプラリー
	protected void onClickButtonModelCourseStamprally(View v) {
		AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
                14,
				1, getBaseActivity().getDataType(),
				getBaseActivity().getScreenID(), null, null);
		Intent intent = new Intent(getActivity(), ModelCourseListActivity.class);
		intent.putExtra("extraModelCourseList", 0);
		startActivity(intent);
	}

	// マイフットプリント
	protected void onClickButtonFootprint(View v) {
		AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
                15,
				1, getBaseActivity().getDataType(),
				getBaseActivity().getScreenID(), null, null);
		Intent intent = new Intent(getActivity(), FavoriteActivity.class);
		startActivity(intent);
	}

	// ARQR
	protected void onClickButtonARQR(View v) {
		// The back camera check comes first, so without a back camera only the toast appears. With
		// it, both flags on give a choice dialog, one flag starts that mode directly, and neither
		// flag does nothing.
		if (!CameraUtil.isBackCameraAvailable()) {
			Toast.makeText(getActivity(), getString(R.string.ar_message_not_supported), Toast.LENGTH_SHORT).show();
		} else if( getResources().getBoolean(R.bool.app_function_augmented_reality) &&
				getResources().getBoolean(R.bool.app_function_qrcode_reader)){
			// 両方がonならダイアログで選択させる
			String[] item = { getResources().getString( R.string.ar_qr_select_dialog_ar ),
							  getResources().getString( R.string.ar_qr_select_dialog_qr ),
							  getResources().getString( R.string.ar_qr_select_dialog_cancel)};
			// The item order AR, QR, cancel must match the indices 0, 1 and default in
			// onClickARDialog. Reordering the array without updating the switch would start the
			// wrong mode.
			new AlertDialog.Builder(getActivity())
						.setTitle(getResources().getString( R.string.ar_qr_select_dialog_title ))
						.setItems( item, onClickARDialog() )
						.show();
		}else if( getResources().getBoolean(R.bool.app_function_augmented_reality) ){
			// AR:true QR:falseならARだけ
			startAR();
		}else if( getResources().getBoolean(R.bool.app_function_qrcode_reader) ){
			// Ar:false QR:true ならQRだけ
			startQR();
		}
	}

	// AR
	protected void onClickButtonAR(View v) {
		if (!CameraUtil.isBackCameraAvailable()) {
			Toast.makeText(getActivity(), getString(R.string.ar_message_not_supported), Toast.LENGTH_SHORT).show();
		} else if( getResources().getBoolean(R.bool.app_function_augmented_reality) ){
			startAR();
		}
	}

	// QR
	protected void onClickButtonQR(View v) {
		if (!CameraUtil.isBackCameraAvailable()) {
			Toast.makeText(getActivity(), getString(R.string.ar_message_not_supported), Toast.LENGTH_SHORT).show();
		} else if( getResources().getBoolean(R.bool.app_function_qrcode_reader) ){
			startQR();
		}
	}

	// コンタクトセンター
	protected void onClickButtonContactCenter(View v) {
		AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
                17,
				1, getBaseActivity().getDataType(),
				getBaseActivity().getScreenID(), null, null);
		// The web viewer gets its page from the contact_center_url resource and the
		// "extraModeContactCenter" mode. toLink reuses the same mode and log code 17 but loads
		// links_url instead.
		Intent intent = new Intent(getActivity(), FirstTierWebViewerActivity.class);
		String url = getResources().getString(R.string.contact_center_url);
		intent.setData(Uri.parse(url));
		intent.putExtra("extraMode", "extraModeContactCenter");
		startActivity(intent);
	}

	@SuppressLint("InlinedApi")
	private void toGoogleNow() {
		PackageManager pm = getActivity().getPackageManager();
		Intent intent = new Intent(Intent.ACTION_ASSIST);
		// The assist intent is started only when resolveActivity finds a handler. The catch still
		// guards the case where the resolved activity cannot be launched, logging instead of
		// crashing.
		ComponentName assistComponent = intent.resolveActivity(pm);
		if (assistComponent != null) {
			intent.setComponent(assistComponent);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				LogEx.d("No activity to handle assist action." + e);
			}
		}
	}

	// Googleマップのナビゲーション機能を呼び出して目的地を設定する
	private void toGoogleMapNavi() {
		// 移動手段（ドライブ:d、公共交通機関:r、徒歩:w）
		final String mMeans[] = { "d", "r", "w" };
		// ダイアログ共通タイトル
		String dialogTitle = getResources().getString(R.string.route_search_title);
		String dialogOk = getResources().getString(R.string.route_search_ok);
		String dialogCancel = getResources().getString(R.string.route_search_cancel);

		// Goolge Mapアプリがこの端末にインストールされているかを確認
		boolean mbGoogleMap = AppEnvironment.chkInstallApp(
				getActivity().getPackageManager(),
				new Intent(Intent.ACTION_MAIN, null), "com.google.android.apps.maps");

		// Both branches build the same destination dialog. They differ only in the positive
		// action: with the Maps app installed, the intent is pinned to that app's activity;
		// without it, any handler of ACTION_VIEW for the URL may open it. mMeans is indexed by
		// contents_google_route_navi_default_means, where 0 gives "d", 1 "r" and 2 "w". A value
		// outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		if (!mbGoogleMap) {// 無い場合はアプリを指定せずに地図URLを開く

			// 目的地入力用テキストボックス
			final EditText editView = new EditText(getActivity());

			// 目的地入力ダイアログを作成
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			dialog.setTitle(dialogTitle);
			dialog.setView(editView);
			dialog.setPositiveButton(dialogOk,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							// ACTION_VIEWインテントを設定
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							String url;
							// 有効な目的地が設定されている場合は、目的地+既定の移動手段で呼び出し
							if (editView.getText().toString() != null && editView.getText().toString().length() > 0) {
								HashMap<String, String> optionParamMap = new HashMap<String, String>();
								optionParamMap.put("INPUT", editView.getText().toString());
								AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
		                                511, 1, getBaseActivity().getDataType(),
										getBaseActivity().getScreenID(), null, optionParamMap);
								// http://maps.google.com~の形式がIntentに渡すData
								url = String.format("http://maps.google.com/maps?daddr=%s&dirflg=%s",
										editView.getText().toString(),
										mMeans[getResources().getInteger(R.integer.contents_google_route_navi_default_means)]);
							} else {// 有効な目的地が設定されていない場合
								HashMap<String, String> optionParamMap = new HashMap<String, String>();
								optionParamMap.put("INPUT", "");
								AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
		                                511, 1, getBaseActivity().getDataType(),
										getBaseActivity().getScreenID(), null, optionParamMap);
								// 端末の現在位置取得
								Location mMyLocation = LocationUtil.getCurrentLocation(getActivity().getApplicationContext());
								// When no location is available, both coordinates stay 0.0, so the
								// map opens at ll=0.0,0.0 with the configured zoom.
								double mLatitude = 0.0;
								double mLongitude = 0.0;
								if (mMyLocation != null) {
									mLatitude = mMyLocation.getLatitude();
									mLongitude = mMyLocation.getLongitude();
								}

								// 有効な目的地が設定されていない場合は、端末の現在位置を表示
								url = String
										.format("http://maps.google.com/maps?ll=%s&z=%s", Double
												.toString(mLatitude)
												+ ","
												+ Double.toString(mLongitude),
												getResources().getInteger(R.integer.contents_google_route_navi_default_zoom));
							}
							intent.setData(Uri.parse(url));
							startActivity(intent);
						}
					});
			dialog.setNegativeButton(dialogCancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
	                                510, 1, getBaseActivity().getDataType(),
									getBaseActivity().getScreenID(), null, null);
						}
					});

			// The show listener is attached to the created dialog before show(). The 509 log entry
			// and the soft keyboard request for editView then happen once the dialog is actually
			// on screen, when the EditText can take focus.
			final AlertDialog alertDialog = dialog.create();
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
                            509, 1, getBaseActivity().getDataType(),
							getBaseActivity().getScreenID(), null, null);
					InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(editView, 0);
				}
			});
			alertDialog.show();
		} else {// 有る場合はGoolge Mapアプリを呼び出す
			// 目的地入力用テキストボックス
			final EditText editView = new EditText(getActivity());

			// 目的地入力ダイアログを作成
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			dialog.setTitle(dialogTitle);
			dialog.setView(editView);
			dialog.setPositiveButton(dialogOk,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							// ACTION_VIEWインテントを設定
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							// Pinning the package and activity class is the only difference from
							// the branch without the Maps app. The URL building below is
							// identical.
							intent.setClassName("com.google.android.apps.maps",
									"com.google.android.maps.MapsActivity");
							String url;
							// 有効な目的地が設定されている場合は、目的地+既定の移動手段で呼び出し
							if (editView.getText().toString() != null && editView.getText().toString().length() > 0) {
								HashMap<String, String> optionParamMap = new HashMap<String, String>();
								optionParamMap.put("INPUT", editView.getText().toString());
								AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
		                                511, 1, getBaseActivity().getDataType(),
										getBaseActivity().getScreenID(), null, optionParamMap);
								// http://maps.google.com~の形式がIntentに渡すData
								url = String.format("http://maps.google.com/maps?daddr=%s&dirflg=%s",
										editView.getText().toString(),
										mMeans[getResources().getInteger(R.integer.contents_google_route_navi_default_means)]);
							} else {
								HashMap<String, String> optionParamMap = new HashMap<String, String>();
								optionParamMap.put("INPUT", "");
								AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
		                                511, 1, getBaseActivity().getDataType(),
										getBaseActivity().getScreenID(), null, optionParamMap);
								// 端末の現在位置取得
								Location mMyLocation = LocationUtil.getCurrentLocation(getActivity().getApplicationContext());
								double mLatitude = 0.0;
								double mLongitude = 0.0;
								if (mMyLocation != null) {
									mLatitude = mMyLocation.getLatitude();
									mLongitude = mMyLocation.getLongitude();
								}
								// 有効な目的地が設定されていない場合は、端末の現在位置を表示
								url = String
										.format("http://maps.google.com/maps?ll=%s&z=%s",
												Double.toString(mLatitude)
												+ ","
												+ Double.toString(mLongitude),
												getResources().getInteger(R.integer.contents_google_route_navi_default_zoom));
							}
							intent.setData(Uri.parse(url));
							startActivity(intent);
						}
					});
			dialog.setNegativeButton(dialogCancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
	                                510, 1, getBaseActivity().getDataType(),
									getBaseActivity().getScreenID(), null, null);
						}
					});

			final AlertDialog alertDialog = dialog.create();
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
                            509, 1, getBaseActivity().getDataType(),
							getBaseActivity().getScreenID(), null, null);
					InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(editView, 0);
				}
			});
			alertDialog.show();
		}
	}

	// のりかえアンナイVisitに飛ぶ
	private void toNorikaeAnnaiVisit() {
		// Opens an external transit web page in WebViewerActivity, starting from the device
		// position when one is known. The log code 509 is the same one the Maps dialog logs when
		// it is shown.
		AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
				509, 1, getBaseActivity().getDataType(),
				getBaseActivity().getScreenID(), null, null);
		// 端末の現在位置取得
		Location mMyLocation = LocationUtil.getCurrentLocation(getActivity().getApplicationContext());
		double mLatitude = 0.0;
		double mLongitude = 0.0;
		if (mMyLocation != null) {
			mLatitude = mMyLocation.getLatitude();
			mLongitude = mMyLocation.getLongitude();
		}

		Locale curLocale = InAppLocaleUtil.getLocaleFromPreference(getActivity());
		// Maps the in-app locale to the page's lang parameter: ja 0, en 1, zh_CN 2, zh_TW 3, ko 4,
		// th 5. Any other language, and Chinese with another country such as zh_HK, falls back to
		// 0.
		int langForNorikae = 0;												//	その他:日本語
		if (curLocale.getLanguage().equals("ja")) {							//	0:日本語
			langForNorikae = 0;
		} else if (curLocale.getLanguage().equals("en")) {					//	1:英語
			langForNorikae = 1;
		} else if (curLocale.getLanguage().equals("zh")) {					//	2:中国語(簡体)	3:中国語(繁体）
			if (curLocale.getCountry().equals("CN")) {
				langForNorikae = 2;
			} else if (curLocale.getCountry().equals("TW")) {
				langForNorikae = 3;
			}
		} else if (curLocale.getLanguage().equals("ko")) {					//	4:韓国語
			langForNorikae = 4;
		} else if (curLocale.getLanguage().equals("th")) {					//	5:タイ語
			langForNorikae = 5;
		}

		String curLocStr =  getString(R.string.current_location);
		try {
			// The localized current location label goes into the query string, so it is
			// percent-encoded as UTF-8. If encoding throws, the raw label is used unchanged.
			curLocStr = URLEncoder.encode(curLocStr, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String url;
		// With a location, the URL adds the origin label and frlatlon as "lat:lng" with a colon,
		// for example 35.0:139.0 gives frlatlon=35.0:139.0. Without one, only the license code and
		// language are sent.
		if (mMyLocation != null) {
			url = String.format("https://visit.jorudan.co.jp/VisitBasic/?ak=%s&catf=9&fr=%s&frlatlon=%s&frd=1&frm=1&lang=%d",
					getString(R.string.norikaeannai_license_code),
					curLocStr,
					Double.toString(mLatitude) + ":" + Double.toString(mLongitude),
					langForNorikae);
		} else {
			url = String.format("https://visit.jorudan.co.jp/VisitBasic/?ak=%s&lang=%d",
					getString(R.string.norikaeannai_license_code),
					langForNorikae);
		}
		Intent intent = new Intent(getActivity(), WebViewerActivity.class);
		intent.setData(Uri.parse(url));

		// ログ設定用のextra情報を設定
		intent.putExtra("extraFunctionID", 11);
		intent.putExtra("extraScreenID", 83);
		intent.putExtra("extraDataType", 5);

		startActivity(intent);
	}

	// リンク
	protected void toLink(View v) {
        AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
                17,
                1, getBaseActivity().getDataType(),
                getBaseActivity().getScreenID(), null, null);
        Intent intent = new Intent(getActivity(), FirstTierWebViewerActivity.class);
        String url = getResources().getString(R.string.links_url);
        intent.setData(Uri.parse(url));
        intent.putExtra("extraMode", "extraModeContactCenter");
        startActivity(intent);
    }

    // 無料Wi-Fi
	protected void toWifi(View v) {
		AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
				659,
				1, getBaseActivity().getDataType(),
				getBaseActivity().getScreenID(), null, null);
		// "screenTop" tells WifiPortalActivity that it was opened from this screen.
		Intent intent = new Intent(getActivity(), WifiPortalActivity.class);
		intent.putExtra("extraFromScreen", "screenTop");
		startActivity(intent);
	}

    // SIMアクティベート
    protected void toSIMActivate(View v) {
        AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
                524,
                1, getBaseActivity().getDataType(),
                getBaseActivity().getScreenID(), null, null);
        // The SIM activation page is loaded from the local_html_root_url resource, and the
        // "simActivate" mode is passed to the same viewer used for the contact center.
        Intent intent = new Intent(getActivity(), FirstTierWebViewerActivity.class);
        String url = getResources().getString(R.string.local_html_root_url);
        intent.setData(Uri.parse(url));
        intent.putExtra("extraMode", "simActivate");
        startActivity(intent);
    }

    /**
	 * ARQRダイアログのボタン押下リスナー
	 *
	 * @return
	 */
	private DialogInterface.OnClickListener onClickARDialog() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index of the tapped item in the array built in onClickButtonARQR.
				// Index 2 (cancel) and any other value fall to default and do nothing beyond
				// closing the dialog.
				switch (which) {
				case 0: // AR
					startAR();
					break;
				case 1: // QR
					startQR();
					break;
				default: // キャンセル
					break;
				}
			}
		};
	}

	/*
	 * ARを起動
	 */
	private void startAR(){
		AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
                16,
                1, getBaseActivity().getDataType(),
				getBaseActivity().getScreenID(), null, null);
		Intent intent = new Intent(getActivity(), ARActivity.class);
		// With FLAG_ACTIVITY_SINGLE_TOP, an ARActivity already at the top of the task receives the
		// intent instead of a second instance being stacked on it. startQR does the same for
		// QRActivity.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/*
	 * QRを起動
	 */
	private void startQR(){
		AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(),
				529,
				1, getBaseActivity().getDataType(),
				getBaseActivity().getScreenID(), null, null);
		Intent intent = new Intent(getActivity(), QRActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * Queries the nearest spots off the UI thread and reduces them to a latitude and longitude
	 * bounding box, which onPostExecute passes to ContentsMapActivity. The four bound fields are
	 * written in doInBackground and read in onPostExecute, and AsyncTask orders those two steps.
	 * An AsyncTask runs only once, which is why onClickButtonMapSearch creates a new instance per
	 * click.
	 */
	protected class MapSearchAroundData extends AsyncTask<Void, Void, Void> {
		double maxlatitude = 0;
		double minlatitude = 0;
		double maxlongitude = 0;
		double minlongitude = 0;

		/**
		 * Built when the task is constructed on the UI thread, while getActivity() still returns
		 * the hosting activity.
		 */
		AppEnvironment mEnv = new AppEnvironment(getActivity());

		public MapSearchAroundData() {
		}

		@Override
		protected Void doInBackground(Void... args) {
			// The search is centered on the device location from LocationUtil.getMyLocation, and
			// its latitude and longitude are read directly here.
			Location myLocation = LocationUtil.getMyLocation(getActivity());
			LatLng mSearchingMapCenterLatLng = new LatLng(
					myLocation.getLatitude(), myLocation.getLongitude());

			// データベース読込
			SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
			// map_area_item_num limits how many of the nearest spots the bounding box covers,
			// through the LIMIT clause built in mapCreateSearchSql.
			int spotLimit = getResources().getInteger(R.integer.map_area_item_num);
			String sql = mapCreateSearchSql(mSearchingMapCenterLatLng.latitude,
					mSearchingMapCenterLatLng.longitude,
					spotLimit,
					null);
			Cursor cr = db.rawQuery(sql, null);
			// 取得したスポットの緯度経度の範囲を求める
			for (boolean isRecordExists = cr.moveToFirst(); isRecordExists; isRecordExists = cr.moveToNext()) {
				double latitude = cr.getDouble(cr.getColumnIndex("latitude"));
				double longitude = cr.getDouble(cr.getColumnIndex("longitude"));

				// 0 serves as the unset marker, so the first row sets all four bounds. Example:
				// rows (35.6, 139.7) and (35.7, 139.8) give lat 35.6 to 35.7 and lng 139.7 to
				// 139.8. A coordinate exactly 0 is treated as unset and replaced by the next row.
				// With no rows, all four stay 0 and those zeros are sent.
				if (maxlatitude == 0 || maxlatitude < latitude) {
					maxlatitude = latitude;
				}
				if (minlatitude == 0 || minlatitude > latitude) {
					minlatitude = latitude;
				}
				if (maxlongitude == 0 || maxlongitude < longitude) {
					maxlongitude = longitude;
				}
				if (minlongitude == 0 || minlongitude > longitude) {
					minlongitude = longitude;
				}
			}
			cr.close();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The fragment may have been detached while the query ran. In that case getActivity()
			// is null and the map is not opened.
			if (getActivity() == null) {
				return;
			}
			Intent intent = new Intent(getActivity(), ContentsMapActivity.class);
			// The extra keys mix cases: "maxLatitude" has a capital L, while the other three are
			// all lowercase. The receiving activity must read these exact spellings.
			intent.putExtra("maxLatitude", maxlatitude);
			intent.putExtra("minlatitude", minlatitude);
			intent.putExtra("maxlongitude", maxlongitude);
			intent.putExtra("minlongitude", minlongitude);
			startActivity(intent);
		}

		/**
		 * 指定された緯度経度の周辺にある観光スポットを近い順に取得するSQLを作成する。
		 *
		 * @return SQL文字列
		 */
		private String mapCreateSearchSql(double latitude, double longitude,
				int num, StringBuilder addWhereSql) {
			// The sines and cosines of the center are computed once here so that SQL can order
			// rows without trig functions. The ORDER BY expression is the spherical law of
			// cosines, the cosine of the angle between each row's point and the center. The table
			// must therefore hold sinLatitude, cosLatitude, sinLongitude and cosLongitude columns
			// for each row.
			double radlat = Math.toRadians(latitude);
			double radlong = Math.toRadians(longitude);
			double qsinlat = Math.sin(radlat);
			double qcoslat = Math.cos(radlat);
			double qsinlng = Math.sin(radlong);
			double qcoslng = Math.cos(radlong);
			StringBuilder sb = new StringBuilder();

			// The inner joins drop any searchable row without a matching spot_category entry for
			// category1 or a matching spot row, so such items never reach the map bounds.
			sb.append("SELECT searchable.itemid, searchable.title, searchable.detail, searchable.photo1, spot_category.icon");
			sb.append(", searchable.latitude, searchable.longitude ,spot.gpsnotice");
			sb.append(", searchable.tagid");
			sb.append(" FROM searchable ");
			sb.append(" INNER JOIN spot_category ON spot_category.itemid = searchable.category1 ");
			sb.append(" INNER JOIN spot ON searchable.itemid = spot.itemid ");
			sb.append(" WHERE searchable_type=1 ");

			// マップで除外するカテゴリを取得する
			List<Map<String, String>> mCategoriesNotIncludedAll = DatabaseUtil.getCategoriesNotIncludedAll(mEnv);
			// スタンプラリーのスポットで構成されるカテゴリ
			List<Map<String, String>> mCategoriesIncludedStampRally = DatabaseUtil.getCategoriesIncludedStampRally(mEnv);

			String txtSearch = "";
			// マップ画面ではスタンプラリーでだけ使用するカテゴリのスポットは除外する
			String stampRallyCategory = StampRally.getStampRallyCategoryId(mEnv);
			// When getStampRallyCategoryId returns an empty string, no clause is added. Otherwise
			// the id is inserted unquoted as a literal in the SQL.
			if (stampRallyCategory.length() != 0) {
				sb.append(StringUtil.format(" AND searchable.category1 <> %s ", stampRallyCategory));
			}

			if (txtSearch.isEmpty()) {
				// 表示させたくないカテゴリ（カテゴリの数だけ繰り返す）
				for (Map<String, String> exCat : mCategoriesNotIncludedAll) {
					// A parentid of "0" marks a top-level category, which is compared with
					// category1. Child categories are compared with category2. Each excluded
					// category adds one more AND clause, and ids are inserted unquoted, so they
					// must be numeric literals.
					if (exCat.get("parentid").equals("0")) {
						// 親カテゴリＩＤと比較
						sb.append(StringUtil.format(" AND searchable.category1 <> %s ", exCat.get("itemid")));
					} else {
						sb.append(StringUtil.format(" AND searchable.category2 <> %s ", exCat.get("itemid")));
					}
				}
				// スタンプラリーのカテゴリのうち親カテゴリの場合
				for (Map<String, String> stCat : mCategoriesIncludedStampRally) {
					if (stCat.get("parentid").equals("0")) {
						sb.append(StringUtil.format(" AND searchable.category1 <> %s ", stCat.get("itemid")));
					} else {// スタンプラリーのカテゴリのうち子カテゴリの場合
						sb.append(StringUtil.format(" AND searchable.category2 <> %s ", stCat.get("itemid")));
					}
				}
			}

			// The expression is largest, 1, for a point at the center itself, because sin² +
			// cos²·(cos² + sin²) = 1. It falls as the distance grows, so DESC lists the nearest
			// spots first.
			sb.append(StringUtil.format(" ORDER BY (sinLatitude*%f + cosLatitude*%f*(cosLongitude*%f+sinLongitude*%f)) DESC ",
					qsinlat, qcoslat, qcoslng, qsinlng));
			// LIMIT keeps only the num nearest rows, for example the map_area_item_num value
			// passed from doInBackground.
			sb.append(StringUtil.format(" LIMIT %d ", num));

			return sb.toString();
		}
	}

}
