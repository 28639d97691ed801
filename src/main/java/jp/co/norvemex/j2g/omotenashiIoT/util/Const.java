/*
 * Collects the app's shared constants in one class with no methods and no state: deploy-mode
 * flags, type codes, timing values, database file and table names for the local side and the
 * server side, SharedPreferences keys with their default values, Intent extra keys, activity
 * request and result codes, map and thumbnail sizes, and URL fragments and custom schemes. Every
 * member is public static final, so other classes read the fields directly through the class name.
 * Fields of primitive or String type set from constant expressions are copied into each class that
 * uses them at compile time, so a changed value reaches only classes compiled again after the
 * change.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.graphics.Color;

public class Const {
	//コンパイル時に実行環境を決めるためのフラグ
	public static final int APP_DEPLOY_MODE_TEST 	= 0;
	public static final int APP_DEPLOY_MODE_REAL 	= 1;

	/**
	 * The final modifier fixes only the array reference; its single element can still be
	 * reassigned at run time. The array holds one entry, so code that iterates it sees one
	 * function name.
	 */
	public static final String[] FUNCTION_LIST = {
			"ingress"
	};
	/* 試現切り替えライン */
	public static final int DB_SEARCHABLE_TYPE_SPOT 									= 1;
	/**
	 * Together with the three codes below, these type codes take the values 1, 2, 3, 5 and 6, so
	 * no two of the five collide and a single int comparison tells them apart.
	 */
	public static final int DB_SEARCHABLE_TYPE_TOUR 									= 2;

	public static final int GURUNAVI_TYPE_SPOT 	 										= 3;
	public static final int FREE_WIFI_PASSPORT_TYPE_SPOT 								= 5;
	public static final int SEASONS_INFO_TYPE_SPOT 										= 6;

	public static final int TOP_ICON_PAGES_MAX 											= 4;
	public static final int ICON_ROW_SMALL 												= 3;
	public static final int ICON_ROW_LARGE 												= 4;
	public static final int ICON_COLUMN 												= 2;

	/** ロガー情報 */
	public static final String LOGTAG 					= "japan2go";

	/**
	 * These values start with a dot, so on their own they are not complete action or identifier
	 * names; the same holds for the broadcast names further down.
	 */
	public static final String ACTION_WIFI_SERVICE 		= ".WIFI_SERVICE";
	public static final String GEOFENCE_REFRESH_ID 		= ".Geofence_Refresh";
	/**
	 * Both geofence ids are java.util.Formatter patterns: %02d pads an int to at least two digits
	 * with leading zeros, so 7 gives the suffix _07 and 123 gives _123, because the width is a
	 * minimum, not a limit.
	 */
	public static final String GEOFENCE_SPOT_ID 		= ".Geofence_Spot_%02d";
	public static final String GEOFENCE_AREA_ID			= ".Geofence_Area_%02d";

	/**
	 * 10 * 1000 = 10000, ten seconds counted in milliseconds, the same unit that the footprint
	 * interval below documents.
	 */
	public static final int GPS_LOCATION_RETENTION_TIME = 10 * 1000;
	/**
	 * 60 * 1000 = 60000, one minute in the same millisecond unit and six times the retention time
	 * above.
	 */
	public static final int AGE_OF_LOCATION 			= 60 * 1000;

	/**
	 * Evaluates to 10000, the same value as FOOTPRINT_SERVICE_INTERVAL; the two are separate
	 * constants, so changing one leaves the other as it is.
	 */
	public static final int GPS_NOTIFY_SERVICE_INTERVAL = 10 * 1000;
	public static final int NOTIFY_ID_PROXIMITY_ALERT_SERVICE = 1000;
	public static final String GPS_STOP_BROADCAST_INTENT 	= ".LOW_BATTERY_GPS_STOPPED";

	public static final String DATA_UPDATE_COMPLETED_BROADCAST_INTENT = ".UPDATE_DATA_UPDATE_COMPLETED";
	public static final String TOPIC_RELOAD_BROADCAST_INTENT = ".UPDATE_TOPIC_ICON_RELOAD";

	/** 地図アプリで利用するモデル */
	public static final String USER_DATABASE_FILENAME 	= "sqlite3_user.db";
	/**
	 * Four separate database files are named in these blocks, each followed by its own version
	 * number; all four versions equal 1.
	 */
	public static final int USER_DATABASE_VERSION 		= 1;
	
	/** サーバーより取得した最新データ */
	public static final String APPLICATION_DATABASE_FILENAME = "sqlite3.db";
	public static final int APPLICATION_DATABASE_VERSION 	= 1;

	/** 位置情報ログ */
	public static final String LOCATIONLOG_DATABASE_FILENAME = "Location.db";
	public static final int LOCATIONLOG_DATABASE_VERSION 	= 1;

	/** 感動体験 */
	public static final String EMOTIONAL_EXPERIENCE_DATABASE_FILENAME = "EmotionalExperience.db";
	public static final int EMOTIONAL_EXPERIENCE_DATABASE_VERSION 	= 1;

	/** 各種データベースのテーブル名称 */
	public static final String DB_TABLE_UPDATE_LOG 		= "update_log";
	public static final String DB_TABLE_SPOT_CATEGORY 	= "spot_category";
	public static final String DB_TABLE_SPOT 			= "spot";
	public static final String DB_TABLE_SLIDESHOW_RESOURCE = "slideshow_resource";
	public static final String DB_TABLE_TAG 			= "tag";
	public static final String DB_TABLE_TOPIC_MENU 		= "topic_menu";
	public static final String DB_TABLE_TOUR_CATEGORY 	= "tour_category";
	public static final String DB_TABLE_TOUR 			= "tour";
	public static final String DB_TABLE_MODELCOURSE 	= "modelcourse";
	/**
	 * Only the local list has a modelcourse_spot entry; the server list below has no table
	 * constant for it.
	 */
	public static final String DB_TABLE_MODELCOURSE_SPOT = "modelcourse_spot";
	
	/** WEBサーバー側のテーブル名称 */
	public static final String DB_TABLE_SERVER_UPDATE_LOG 		= "updatelog";
	/**
	 * Server names differ from local ones for most tables, for example spot is contents and
	 * spot_category is c_category. Only tour and tag are spelled the same on both sides, so each
	 * table must be named through the constant for its own side.
	 */
	public static final String DB_TABLE_SERVER_SPOT_CATEGORY 	= "c_category";
	public static final String DB_TABLE_SERVER_SPOT 			= "contents";
	public static final String DB_TABLE_SERVER_TOUR_CATEGORY 	= "t_category";
	public static final String DB_TABLE_SERVER_TOUR 			= "tour";
	public static final String DB_TABLE_SERVER_MODELCOURSE 		= "model";
	public static final String DB_TABLE_SERVER_SLIDESHOW_RESOURCE = "imgandsound";
	public static final String DB_TABLE_SERVER_TAG 				= "tag";
	public static final String DB_TABLE_SERVER_TOPIC_MENU		= "topic";

	/** SharedPrefenrenceのキーとデフォルト値 */
	public static final String KEY_DATABASE_LASTMODIFIED	= "_keyDatabaseLastModified";
	public static final String KEY_DISPLAY_HEIGHT			= "keyDisplayHeight";
	/**
	 * A stored preference is found only by this exact string, so the value must keep its spelling
	 * as written. Changing it would leave values saved under the old key unread, and the same
	 * holds for every key in this section.
	 */
	public static final String KEY_DISPLAY_WIDTH			= "keyDisplayWhidth";

	public static final String KEY_IS_DATA_INITIALIZED      = "keyIsDataInitialized";
	public static final String KEY_IS_APP_BOOTING           = "keyIsAppBooting";
	public static final String KEY_TOP_LAUNCHER_ITEMS		= "_keyTopLauncherItems";
	public static final String KEY_TOP_LAUNCHER_PAGEINDEX	= "keyTopLauncherPageIndex";	//最後に選択されたトップメニューページのインデックス
	public static final String KEY_TOP_LAUNCHER_REFRESH_FLAG = "keyTopLauncherRefreshFlag";	//トップメニュー内が更新されたかどうかフラグ

	public static final String KEY_APP_LOGGER_INSTALL_ID	= "keyAppLoggerInstallID";
	public static final String KEY_IS_AGREE_TO_TERM_OF_USE	= "keyIsAgreeToTermOfUse";
	public static final String KEY_PREVIOUS_VERSION_CODE	= "keyPrevisousVersionCode";
	public static final String KEY_USER_SETTING_SEX			= "keyUserSettingSex";
	public static final String KEY_USER_SETTING_AGE			= "keyUserSettingAge";
	public static final String KEY_USER_SETTING_COUNTRY	    = "keyUserSettingCountry";
    public static final String KEY_USER_SETTING_COUNTRY_CODE = "keyUserSettingCountryCode";
	public static final String KEY_USER_SETTING_PREFECTURE	= "keyUserSettingPrefecture";

    //プッシュ通知用
    public static final String KEY_PARSE_GENDER             = "keyParseGender";
    public static final String KEY_PARSE_AGE                = "keyParseAge";
    public static final String KEY_PARSE_LANGUAGE           = "keyParseLanguage";
    public static final String KEY_PARSE_PUSH               = "keyParsePush";

	//Twitterのアクセストークン
	public static final String KEY_TWITTER_ACCESS_TOKEN			= "keyTwitterAccessToken";
	public static final String KEY_TWITTER_ACCESS_TOKEN_SECRET	= "keyTwitterAccessTokenSecret";

	//モデルコースのパスワード
	public static final String KEY_MODEL_COURSE_PASSWORD	= "keyModelCoursePassword";

	//Wi-Fiのメールアドレス確認待ちフラグ
	public static final String KEY_WIFI_MAIL_ADDRESS_CONFIRMATION_PENDING = "keyWifiMailAddressConfirmationPending";

	public static final String KEY_IS_STARTUP_USER_SETTING_ALREADY_DISPLAYED = "keyIsStartupUserSettingAlreadyDisplayed";
	//BGMの設定
	public static final String KEY_APP_SETTING_BGM							= "keyAppSettingBGM";
	//コンテンツ マップでアニメーションさせるか否か
	public static final String KEY_APP_SETTING_CONTENTS_MAP_ANIMATION	= "keyAppSettingContentsMapAnimation";
	//アニメーションの間隔(ms)
	public static final String KEY_APP_SETTING_ANIMATION_TIME	= "keyAppSettingAnimationTime";
	//コンテンツ リストの表示順設定
	public static final String KEY_APP_SETTING_CONTENTS_LIST_DISPLAY_ORDER  = "keyAppSettingContentsListDisplayOrder";
	//モデルコース リストの表示順設定
	public static final String KEY_APP_SETTING_MODELCOURSE_LIST_DISPLAY_ORDER  = "keyAppSettingModelcourseListDisplayOrder";
	//足あと機能の取得間隔を指示
	public static final String KEY_APP_SETTING_FOOTPRINT_SERVICE = "keyAppSettingFootprintService";
	//足あと機能の取得精度の固定
	public static final String KEY_APP_SETTING_FOOTPRINT_ACCURACY = "keyAppSettingFootprintAccuracy";
	//GPS通知サービスの設定
	public static final String KEY_APP_SETTING_GPS_NOTIFY_SERVICE = "keyAppSettingGpsNotifyService";
	//GPS位置情報を使用する際の位置の精度を設定
	public static final String KEY_APP_SETTING_GPS_NOTIFY_ACCURACY = "keyAppSettingGpsNotifyAccuracy";
	//足あと機能から訪問記録をFBチェックインした時の設定
	public static final String KEY_APP_SETTING_FOOTPRINT_FACEBOOK_CHECKIN = "keyAppSettingFootprintFacebookCheckin";
	//足あと機能から訪問記録ルートを表示時の精度設定
	public static final String KEY_APP_SETTING_FOOTPRINT_ROUTE_DRAW_GPS_ACCURACY = "keyAppSettingFootprintRouteDrawGPSAccuracy";
	/**
	 * The default for the route-draw accuracy setting sits beside its key rather than in the
	 * defaults block below; it is 1.
	 */
	public static final int VALUE_INIT_APP_SETTING_FOOTPRINT_ROUTE_DRAW_GPS_ACCURACY = 1;
	//言語の設定	
	public static final String KEY_APP_SETTING_APP_LANGUAGE = "keyAppSettingAppLanguage";
	//足あとの写真表示オプション
	public static final String KEY_APP_SETTING_FOOTPRINT_PICTURE_DISPLAYED = "keyAppSettingFootprintPictureDisplayed";
	//経路検索の設定
	public static final String KEY_APP_SETTING_ROUTE_SEARCH = "keyAppSettingRouteSearch";
	//経路検索履歴保存の設定
	public static final String KEY_APP_SETTING_SAVE_HISTORY = "keyAppSettingSaveHistory";
	
	//ARの表示設定
	//ARで表示するスポットの距離
	public static final String KEY_APP_SETTING_AR_RANGE = "keyAppSettingARRange";
	//ARで表示するスポットの数
	public static final String KEY_APP_SETTING_AR_NUMBER = "keyAppSettingARNumber";

	//ロケール変更の設定
	public static final String KEY_LOCALE_CHANGER_COUNTRY	= "keyLocaleChangerCountry";
	public static final String KEY_LOCALE_CHANGER_LANGUAGE	= "keyLocaleChangerLanguage";

	//各画面でのガイダンス表示フラグ
	public static final String KEY_DISPLAY_TOPSCREEN_GUIDANCE = "keyDisplayTopScreenGuidance";
	public static final String KEY_DISPLAY_QRSCREEN_GUIDANCE = "keyDisplayQrScreenGuidance";
	public static final String KEY_DISPLAY_ARSCREEN_GUIDANCE = "keyDisplayArScreenGuidance";
	public static final String KEY_DISPLAY_SLIDESHOW_GUIDANCE = "keyDisplaySlideshowGuidance";
	public static final String KEY_DISPLAY_FAVORITESCREEN_GUIDANCE = "keyDisplayFavoriteScreenGuidance";

	//お知らせ関連
	public static final String KEY_NOTICE_LAST_CHECK_TIME	= "keyNoticeLastCheckTime";
	public static final String KEY_NOTICE_LAST_HIT_ID		= "keyNoticeLastHitID";
	public static final String KEY_NOTICE_LAST_HIT_LIMIT_FROM	= "keyNoticeLastHitLimitFrom";

	//内部データベースの全消去を行った最終日時
	public static final String KEY_LAST_LOCAL_INSTALLATION_CLEAR_TIME = "keyLastLocalInstallationClearTime";
	//感動体験フラグ
	public static final String KEY_EMOTIONAL_EXPERIENCE_FIRST_TIME = "keyEmotionalExperienceFirstTime";

	/** VALUE部分の初期設定値 */
		//コンテンツ リストの表示順設定(0…五十音順, 1…更新順, 2…距離順)
		public final static int VALUE_INIT_APP_SETTING_CONTENTS_LIST_DISPLAY_ORDER  = 2;
		/**
		 * The initial value 2 is the same number as VALUE_CONTENTSLIST_SORTORDER_DISTANCE, so it
		 * selects distance order. NOSELECTED, 3, lies outside the three choices listed in the
		 * comment above.
		 */
		public static final int VALUE_CONTENTSLIST_SORTORDER_TITLE = 0;
		public static final int VALUE_CONTENTSLIST_SORTORDER_LASTMODIFIED = 1;
		public static final int VALUE_CONTENTSLIST_SORTORDER_DISTANCE = 2;
		public static final int VALUE_CONTENTSLIST_SORTORDER_NOSELECTED = 3;
		//モデルコース リストの表示順設定(0…推奨順, 1…距離順, 2…更新順)
		public final static int VALUE_INIT_APP_SETTING_MODELCOURSE_LIST_DISPLAY_ORDER  = 0;
		/**
		 * The initial value 0 equals RECOMMEND. The numbering differs from the contents list: here
		 * 1 is distance and 2 is last-modified, the reverse of the contents constants, so a value
		 * read for one list must not be compared with the other list's constants.
		 */
		public static final int VALUE_MODELCOURSELIST_SORTORDER_RECOMMEND = 0;
		public static final int VALUE_MODELCOURSELIST_SORTORDER_DISTANCE = 1;
		public static final int VALUE_MODELCOURSELIST_SORTORDER_LASTMODIFIED = 2;
		//足あと機能（Location取得）の処理時間指定(ms)  10 * 1000  = 10s
		public static final int FOOTPRINT_SERVICE_INTERVAL = 10 * 1000;
		//足あと機能から訪問記録をFBチェックインするかの初期値
		public final static int VALUE_INIT_APP_SETTING_FOOTPRINT_FACEBOOK_CHECKIN = 1;
		//アニメーションの間隔(ms)
		public static final int VALUE_INIT_APP_SETTING_ANIMATION_TIME = 50;
		//足あとの種別
		public static final int FOOTPRINT_TYPE_BROWSE = 1;
		/**
		 * Footprint kinds are 1, 2 and 3, so a stored 0 matches none of them.
		 */
		public static final int FOOTPRINT_TYPE_BOOKMARK = 2;
		public static final int FOOTPRINT_TYPE_DIRECTIONS = 3;
		//Parseのプッシュ通知の設定
		public static final int VALUE_INIT_APP_SETTING_PARSE_PUSH = 0;

		//足あとの写真表示オプション(0…非表示, 1…日, 2…すべて)
		public static final int VALUE_APP_SETTING_FOOTPRINT_PICTURE_OFF = 0;
		public static final int VALUE_APP_SETTING_FOOTPRINT_PICTURE_DAY = 1;
		public static final int VALUE_APP_SETTING_FOOTPRINT_PICTURE_ALL =  2;
		/**
		 * The initial picture setting 0 is the same number as
		 * VALUE_APP_SETTING_FOOTPRINT_PICTURE_OFF, so pictures start hidden.
		 */
		public static final int VALUE_INIT_APP_SETTING_FOOTPRINT_PICTURE_DISPLAYED = 0;
		
		//経路検索の初期設定値
		public static final int VALUE_INIT_APP_SETTING_ROUTE_SEARCH = 1;
		//経路検索履歴保存の初期設定値
		public static final int VALUE_INIT_APP_SETTING_SAVE_HISTORY = 1;	

	/**
	 * A request code comes back unchanged with the activity result, so 1000 and 1001 must stay
	 * distinct for the handler to tell country selection from prefecture selection.
	 */
	public static final int KEY_SELECT_COUNTRY_REQUEST_CODE= 1000;//国名選択リクエストコード
	public static final int KEY_SELECT_PREFECTURE_REQUEST_CODE= 1001;//都道府県選択リクエストコード    
      
	/**
	 * Each Intent extra is stored and read back by its name string, so the sender and the receiver
	 * must use the same constant.
	 */
	public static final String EXTRA_PUSH_MESSAGE							= "extraPushMessage";
	public static final String EXTRA_SCREEN_ID								= "extraScreenID";
	public static final String EXTRA_IS_STARTUP_VIA_NOTIFICATION			= "extraIsStartupViaNotification";
	public static final String EXTRA_FREE_WIFI_PASSPORT_LIST				= "extraFreeWiFiPassportList";
	public static final String EXTRA_GURUNAVI_LIST							= "extraGurunaviList";
	public static final String EXTRA_SEASONS_INFO_LIST						= "extraSeasonsInfoList";
	public static final String EXTRA_MODEL_COURSE_LIST 						= "extraModelCourseList";
	public static final String EXTRA_SPOT_INFO_ITEM_ID 						= "extraSpotInfoItemId";
	public static final String EXTRA_SPOT_INFO_TITLE 						= "extraSpotInfoTitle";
	public static final String EXTRA_SPOT_INFO_GPS_MASSAGE 					= "extraSpotInfoGpsMassage";
	public static final String EXTRA_SPOT_INFO_ACCURACY 					= "extraSpotInfoAccuracy";
	public static final String EXTRA_STREETVIEW_SPOTTITLE 					= "extraStreetviewSpotTitle";
	public static final String EXTRA_STREETVIEW_LATITUDE 					= "extraStreetviewLatitude";
	public static final String EXTRA_STREETVIEW_LONGITUDE 					= "extraStreetviewLongitude";
	public static final String EXTRA_TWITTER_SEARCH_QUERY 					= "extraTwitterSearchQuery";
	public static final String EXTRA_TWITTER_INREPLYTO_TWEET 				= "extraReplyToTweet";
	public static final String EXTRA_TOP_RESULT_LAUNCHERITEM_ID 			= "extraTopResultLauncherItemID";
	public static final String EXTRA_CONTENTS_ITEMID 						= "extraContentsItemId";
	public static final String EXTRA_CONTENTS_IS_STAMPRALLY  				= "extraContentsIsStampRally";	
	public static final String EXTRA_CONTENTS_MAP_AREA_TAG 					= "extraContentsMapAreaTag";
	public static final String EXTRA_CONTENTS_SEQID 						= "extraContentsSeqId";
	public static final String EXTRA_PHOTO = "extraPhoto";
	public static final String EXTRA_FUNCTION_ID = "extraFunctionID";
	public static final String EXTRA_NOTICE_INFO 							= "extraNoticeInfo";
	public static final String EXTRA_DATA_TYPE 								= "extraDataType";
	public static final String EXTRA_ROUTE_ORIGIN_ROUTEINFO				= "extraRouteOriginRouteInfo";
	public static final String EXTRA_ROUTE_DESTINATION_ROUTEINFO			= "extraRouteDestinationRouteInfo";
	public static final String EXTRA_MODEL_COURSE_ID = "extraModelCourseID";
	public static final String EXTRA_TITLE = "extraTitle";
	public static final String EXTRA_ROUTE_JSON_DIRECTION					= "extraRouteJSONdirection";
	public static final String EXTRA_ROUTE_TRANSFER_METHOD					= "extraRouteTransferMethod";
	public static final String EXTRA_SELECT_COUNTRY_INFO 					= "extraSelectCountryInfo";
	public static final String EXTRA_SELECT_PREFECTURE_INDEX 				= "extraSelectCountryInfo";
	public static final String EXTRA_CONTENTS_SEARCHTYPE 					= "extraContentsSearchType";
	public static final String EXTRA_CONTENTS_SEARCHTEXT 					= "extraContentsSearchText";
	public static final String EXTRA_CONTENTS_GALLERY_TARGETDATE 			= "extraContentsGalleryTargetDate";
	public static final String EXTRA_CONTENTS_GALLERY_TYPE 					= "extraContentsGalleryType";
	public static final String EXTRA_CONTENTS_GALLERY_CALL_FORM_CONTENTS_DITAIL 	= "extraContentsGalleryCallFromContentsDetail";
	public static final String EXTRA_CONTENTS_GALLERY_LATITUDE				= "extraContentsGalleryLatitude";
	public static final String EXTRA_CONTENTS_GALLERY_LONGITUDE				= "extraContentsGalleryLongitude";
	public static final String EXTRA_GPS_NOTIFY_ACCURACY					= "extraGpsNotifyAccuracy";
	public static final String EXTRA_WEBVIEWER_IS_HOOK_FACEBOOK 			= "extraWebViewerIsHookFacebook";
	public static final String EXTRA_STREETVIEW_WEB_URL 					= "extraStreetviewWebURL";
	public static final String EXTRA_TOPIC_ID								= "extraTopicID";
	public static final String EXTRA_TOPIC_NAME								= "extraTopicName";
	public static final String EXTRA_VISIBLE_BROWSER_NAVIGATION_BUTTON		= "extraIsBrowserNavigationButton";
	public static final String EXTRA_APPLOG_OPTION_PARAM_MAP				= "extraAppLogOptionParamMap";	
	public static final String EXTRA_EMOTIONAL_EXPERIENCE_DATE				= "extraEmotionalExperienceDate";
	public static final String EXTRA_WEBVIEWER_IS_LANDSCAPE					= "extraWebViewerIsLandscape";
	public static final String EXTRA_IS_LOG_BROWSER_OPERATION				= "extraIsLogBrowserOperation";
	public static final String EXTRA_WISPR_AUTH_RESULT                      = "extraWISPrAuthResult";
	public static final String EXTRA_WIFI_IS_MAIL_VERIFY_REQUIRED           = "extraWiFiIsMailVerifyRequired";
	public static final String EXTRA_QR_RESULT_CONTENTS                     = "extraQrResultContents";
	public static final String EXTRA_YORIP_URL                              = "yoripUrl";

	/** 定数群 */
		//トップメニューのサムネイル用画像の正方形サイズ
		public static final int CONTENTS_THUMBNAIL_SQUARE_SIZE 			= 64;
		//マップ表示用のサムネイル画像の正方形サイズ
		public static final int MAP_THUMBNAIL_SQUARE_SIZE				= (CONTENTS_THUMBNAIL_SQUARE_SIZE + 2);
		//マップ表示用のサムネイルに描画する枠線の色
		public static final int MAP_THUMBNAIL_OUTBORDER_LINE_COLOR		= Color.WHITE;
		public static final int MAP_THUMBNAIL_INBORDER_LINE_COLOR		= 0x989898;
		//マップ表示用のサムネイルに描画する枠線の幅
		public static final int MAP_THUMBNAIL_OUTBORDER_LINE_WIDTH		= 4;
		/**
		 * The map thumbnail square above evaluates to 64 + 2 = 66. Because it is computed from the
		 * contents thumbnail size, it changes whenever that size changes.
		 */
		public static final int MAP_THUMBNAIL_INBORDER_LINE_WIDTH		= 1;
		//コンテンツサムネイルの並列取得数
		public static final int CONTENTS_THUMBNAIL_DOWNLOADING_MAX_NUM	= 10;

		//マップ左上と右下の緯度
		public static final int MAP_LATLNGBOUNDS_MAX_LATITUDE			= 90;
		/**
		 * These whole-degree ints cover the full latitude range, -90 to 90; together with the
		 * longitude pair below they span the entire map.
		 */
		public static final int MAP_LATLNGBOUNDS_MIN_LATITUDE			= -90;
		//マップ左上と右下の経度
		public static final int MAP_LATLNGBOUNDS_MIN_LONGITUDE			= -180;
		public static final int MAP_LATLNGBOUNDS_MAX_LONGITUDE			= 180;

		/** コンテンツ画面のモード */
		public static final int CONTENT_SCREEN_MODE_DEFAULT				= 0;	//通常利用モード
		public static final int CONTENT_SCREEN_MODE_FAVORITE			= 1;	//お気に入りモード

		/** スライドショーリソースの区分 */
		public static final int SLIDESHOW_RESOURCE_KBN_COMMON_IMAGE = 0;
		public static final int SLIDESHOW_RESOURCE_KBN_MUSIC = 1;
		public static final int SLIDESHOW_RESOURCE_KBN_PERSONAL_IMAGE = 2;

	/** 定数データ */
	//外部サービス処理で使われる定数群 Begin
		//HTTP Scheme
		public static final String URL_SCHEME_URL = "http://";
		/**
		 * Both prefixes already end in ://, so prepending one to a bare host and path gives a full
		 * address. A startsWith test on either one tells plain URLs from TLS-secured ones.
		 */
		public static final String URL_SCHEME_URL_SSL = "https://";
		//Skype ダウンロード URL
		public static final String GOOGLE_PLAY_URL_FOR_SKYPE			= "https://go.skype.com/android.mobile.download";

		//アクティビティ発行で利用されるリクエストコード
		public static final int ACTIVITY_REQUESTCODE_FACEBOOK_LOGIN		= 101;
		/**
		 * Request codes 101, 301, 501, 701 and 801 are all distinct, so a result handler can tell
		 * which of the five launches returned.
		 */
		public static final int ACTIVITY_REQUESTCODE_TWITTER_LOGIN		= 301;
		public static final int ACTIVITY_REQUESTCODE_TOP_NETWORK_SETTING= 701;
		public static final int ACTIVITY_REQUESTCODE_TOP_NEWENTRY		= 501;
		public static final int ACTIVITY_REQUESTCODE_FACEBOOK_CONFIRM		= 801;

		//アクティビティでの処理結果返却で利用されるリザルトコード
		public static final int ACTIVITY_RESULTCODE_FACEBOOK_LOGIN_SUCCESS	= 201;
		/**
		 * Result codes 201, 401, 601 and 901 are positive and differ from every request code
		 * above. Android's own RESULT_OK is -1 and RESULT_CANCELED is 0, so none of these collide
		 * with them.
		 */
		public static final int ACTIVITY_RESULTCODE_TWITTER_LOGIN_SUCCESS	= 401;
		public static final int ACTIVITY_RESULTCODE_TOP_ENTRY_ADDED			= 601;
		public static final int ACTIVITY_RESULTCODE_FACEBOOK_CONFIRM_SUCCESS	= 901;
		
		/** Twitter認証用コールバックURI */
		public static final String TWITTER_AUTH_CALLBACK_URL				= "http://twitter-client.local";

		/** WebView内でfacebookのやり取りを指す共通文字列 */
		public static final String WEBVIEWER_FACEBOOK_HOOK_LOGIN_FINISH_URL		= "m.facebook.com/plugins/close_popup.php";
		/**
		 * These Facebook fragments carry no scheme, so a substring check finds them inside a full
		 * address whether it was loaded over http or https.
		 */
		public static final String CONTENTS_DETAIL_FACEBOOK_LOAD_RESOURCE_CONNECT		= "facebook.com/v2.0/plugins/like/connect";
		/**
		 * The slash before connect in the previous fragment keeps it from matching this disconnect
		 * path, since like/connect does not occur inside like/disconnect.
		 */
		public static final String CONTENTS_DETAIL_FACEBOOK_LOAD_RESOURCE_DISCONNECT		= "facebook.com/v2.0/plugins/like/disconnect";
		public static final String CONTENTS_DETAIL_FACEBOOK_LOGIN_START_URL		= "m.facebook.com/v2.0/dialog";
		public static final String WEBVIEWER_FACEBOOK_HOOK_CONFIRM_FINISH_URL		= "www.facebook.com/plugins/close_popup.php";
		public static final String CONTENTS_DETAIL_FACEBOOK_CONFIRM_START_URL		= "www.facebook.com/v2.0/plugins/error/confirm/like";
	//外部サービス処理で使われる定数群 End

	//アプリ内部処理で使われる定数群及びアプリケーション制御関連の定数郡
		public static final String URL_PARAMETER_EXTERNAL_BROWSER = "nb=y";
		public static final String URL_SCHEME_ENQUETE_URL		= "enq:";

		//マップ用各種URLの設定
		public static final String URL_SCHEME_APP							= "ogapp://";
		public static final String URL_SCHEME_APP_CATEGORY					= "ogapp://category";
		public static final String URL_SCHEME_APP_STAMP_LIST				= "ogapp://stamplist";
		public static final String URL_SCHEME_APP_STAMP_DETAIL				= "ogapp://stampdetail";
		public static final String URL_SCHEME_APP_MODEL_LIST				= "ogapp://modellist";
		public static final String URL_SCHEME_APP_MODEL_DETAIL				= "ogapp://modeldetail";
		public static final String URL_SCHEME_APP_URL						= "url:";
		public static final String URL_SCHEME_APP_ENQUETE					= "enq://";
		public static final String URL_SCHEME_APP_ENQUETE_SSL				= "enqs://";
		public static final String URL_SCHEME_APP_RECOMMENDATION			= "ogapp://recommendation";
		public static final String URL_SCHEME_APP_SPOT						= "ogapp://spot";
		public static final String URL_SCHEME_APP_TWEETLIST					= "ogapp://tweetlist";
		public static final String URL_SCHEME_APP_CONTENTS					= "ogapp://contents";
		public static final String URL_SCHEME_QRCODE_READER					= "ogapp://qrcodereader";
		public static final String URL_SCHEME_APP_SEASONS_INFO				= "ogapp://seasonsinfo";
		public static final String URL_SCHEME_APP_PHOTO						= "ogapp://photo";
		public static final String URL_SCHEME_NOTICE_HISTORY				= "ogapp://noticehistory";
		public static final String URL_SCHEME_APP_LASTMODIFIED				= "ogapp://lastmodified";
		public static final String URL_SCHEME_APP_VIDEO					= "ogapp://video";
		
		public static final String URL_SCHEME_MAP							= "ogmap://";
		public static final String URL_SCHEME_MAP_CATEGORY					= "ogmap://category";
		public static final String URL_SCHEME_MAP_SEASONS_INFO				= "ogmap://seasonsinfo";
		public static final String URL_SCHEME_MAP_FREE_WIFI					= "ogmap://category/freewifipassport";
    }
