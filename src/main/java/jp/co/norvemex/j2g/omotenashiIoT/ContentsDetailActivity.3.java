package jp.co.norvemex.j2g.omotenashiIoT;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.AsyncDownloadItem;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.Connectivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.StringUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.TouchCallbackWebView;
import jp.co.norvemex.j2g.omotenashiIoT.util.WindowSizeUtil;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 詳細情報表示Activity
 */
public class ContentsDetailActivity extends BaseActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		LocationListener {

	HashMap<String, String> hashReplace;
	boolean isExistDBData;
	AppEnvironment mEnv;
	boolean mFastLoaded;
	String mItemId;
	JSONObject mPageData;
	int mSearchType;
	TouchCallbackWebView mWebViewContent;
	/**
	 * フォトリスト
	 */
	private LinkedHashMap<String, photoListItem> photoList;
	boolean mPhotoDownLoaderr = false;
	private volatile boolean mPhotoDownloadCompleted;
	private volatile int photoMaxHeight;

	private void createPageData() {

		try {
			hashReplace = new HashMap<String, String>();

			// 共通テキスト定義
			mPageData.put("title_summary", getResources().getString(R.string.detail_title_summary));
			mPageData.put("title_detail", getResources().getString(R.string.detail_title_detail));
			mPageData.put("title_contact", getResources().getString(R.string.detail_title_contact));

			mPageData.put("item_servicemenu", getResources().getString(R.string.detail_item_servicemenu));
			mPageData.put("item_note", getResources().getString(R.string.detail_item_note));
			mPageData.put("item_businesshour", getResources().getString(R.string.detail_item_businesshour));
			mPageData.put("item_access", getResources().getString(R.string.detail_item_access));
			mPageData.put("item_parking", getResources().getString(R.string.detail_item_parking));
			mPageData.put("item_card", getResources().getString(R.string.detail_item_card));
			mPageData.put("item_etc", getResources().getString(R.string.detail_item_etc));
			mPageData.put("item_companyname", getResources().getString(R.string.detail_item_companyname));
			mPageData.put("item_postcode", getResources().getString(R.string.detail_item_postcode));
			mPageData.put("item_address", getResources().getString(R.string.detail_item_address));
			mPageData.put("item_tel", getResources().getString(R.string.detail_item_tel));
			mPageData.put("item_mail", getResources().getString(R.string.detail_item_mail));
			mPageData.put("item_telreserve", getResources().getString(R.string.detail_item_telreserve));
			mPageData.put("item_urlreserve", getResources().getString(R.string.detail_item_urlreserve));
			mPageData.put("item_website", getResources().getString(R.string.detail_item_website));

			mPageData.put("button_address", getResources().getString(R.string.detail_button_address));
			mPageData.put("button_tel", getResources().getString(R.string.detail_button_tel));
			mPageData.put("button_mail", getResources().getString(R.string.detail_button_mail));
			mPageData.put("button_telreserve", getResources().getString(R.string.detail_button_telreserve));
			mPageData.put("button_urlreserve", getResources().getString(R.string.detail_button_urlreserve));

			HashMap<String, String> hashData = null;

			if (mSearchType == 1) {

				hashData = getSpotData(mItemId);

			} else if (mSearchType == 6) {
				hashData = getSeasonsData(mItemId);
			} else if (mSearchType == 3) {
				hashData = getGurunaviData(mItemId);
			} else if (mSearchType == 5) {
				hashData = getFreeWiFiData(mItemId);
			} else {
				// その他はTourと同じ処理にする
				hashData = getTourData(mItemId);
			}

			if (hashData != null) {

				isExistDBData = true;

				hashReplace.put("__locale__",
						getResources().getString(R.string.facebook_locale));
				hashReplace
						.put("__language__", getResources().getString(R.string.twitter_language));
				// When Facebook per-item URLs are disabled, every item shares the default URL.
				// This happens before the visibility check, so the Facebook block is visible
				// whenever that default is non-empty.
				if(!getResources().getBoolean(R.bool.app_function_contents_detail_snsurl_facebook)){
					hashData.put("snsurl", getResources().getString(R.string.sns_default_url));
				}
				hashReplace.put("__snsUrl__", hashData.get("snsurl"));

				if (hashData.get("snsurl") != null
						&& hashData.get("snsurl").length() != 0) {
					hashReplace.put("__facebookSnsVisibility__", "visible");
				} else {
					hashReplace.put("__facebookSnsVisibility__", "hidden");
				}

				try {
					if (hashData.get("twitterSnsUrl") != null) {
						hashReplace.put(
								"__tweetUrlLink__",
								URLEncoder.encode(
										hashData.get("twitterSnsUrl"), "utf-8")); // twitter:リンクURL
					}
				} catch (UnsupportedEncodingException e) {
				}
				try {
					if (hashData.get("hashtag") != null) {
						hashReplace.put(
								"__hashtag__",
								URLEncoder.encode(hashData.get("hashtag"),
										"utf-8")); // twitter:ハッシュタグ
					}
				} catch (UnsupportedEncodingException e) {
				}
				hashReplace.put("__fbAppId__",
						getResources().getString(R.string.app_id));
				if (hashData.get("snsurl") != null) {
					try {
						hashReplace.put("__snsUrlEncoded__", URLEncoder.encode(hashData.get("snsurl"), "utf-8"));
					} catch (UnsupportedEncodingException e) {
					}
				}

				makePhotoList(hashData);

				
				hashReplace.put("__moviecontrol__",makeMovieControlStringIfNeeded());
				hashReplace.put("__photoareaheight__",makePhotoAreaHeightString());
				hashReplace.put("__maximageheight__",StringUtil.format("%d", photoMaxHeight));
				hashReplace.put("__photoimages__", makePhotoImageString());
				hashReplace.put("__photoimagecontrol__",makePhotoImageControlString());
				hashReplace.put("__photoHeightListCss__",makePhotoHeightListCssString());
				// スライダー無効時は画像表示部とスライダー間の隙間を消す
				hashReplace.put("__enableTouchSliderFrom__", hashData.size() == 0 ? "<!--" : "");
				hashReplace.put("__enableTouchSliderUntil__", hashData.size() == 0 ? "-->" : "");

				if (mSearchType == 1) {
					hashReplace.put("__title__",(String) mPageData.get("spotname"));
				} else {
					hashReplace.put("__title__", (String) mPageData.get("title"));
				}
				int titleBGColor = getResources().getColor(R.color.app_theme_color);
				// Masking with 0xFFFFFF drops the alpha byte, and %06x pads the result to a CSS
				// hex colour. For example, 0xFF3366CC becomes "#3366cc".
				String titleBGColorStering = "#"+ String.format("%06x", 0xFFFFFF & titleBGColor);
				hashReplace.put("__titleBackgroundColor__",titleBGColorStering);
				
				// Gurunavi and Free Wi-Fi items, and any item with "expired", always hide the SNS
				// area. The per-network feature flags are only checked for other items.
				if(mSearchType == 3||mSearchType == 5||mPageData.has("expired")){
					hashReplace.put("<!-- __use_twitter_start__ -->", "<!--");
					hashReplace.put("<!-- __use_twitter_end__ -->", "-->");
					hashReplace.put("<!-- __display_sns_style__ -->" , " style=\"display: none;\"");
				} else {
					if(!getResources().getBoolean(R.bool.app_function_contents_detail_facebook)){
						hashReplace.put("<!-- __use_facebook_start__ -->","<!--");
						hashReplace.put("<!-- __use_facebook_end__ -->","-->");
					}
					if(!getResources().getBoolean(R.bool.app_function_contents_detail_twitter)){
						hashReplace.put("<!-- __use_twitter_start__ -->","<!--");
						hashReplace.put("<!-- __use_twitter_end__ -->","-->");						
					}
					// The SNS area is shown if Facebook is enabled and the item has an snsurl, or
					// if Twitter is enabled at all.
					if((getResources().getBoolean(R.bool.app_function_contents_detail_facebook)&&hashData.get("snsurl") != null && hashData.get("snsurl").length() > 0)
							||getResources().getBoolean(R.bool.app_function_contents_detail_twitter)){
						hashReplace.put("<!-- __display_sns_style__ -->" , "");
					}
					else {
						hashReplace.put("<!-- __display_sns_style__ -->" , " style=\"display: none;\"");
					}
				}
				
				// If category name is exist, set to replace parameter.
				String category_name1 = "";
				if (mPageData.get("category1") != null && mPageData.get("category1").toString().trim().length() > 0) {
					category_name1 = (String) mPageData.get("category1");
					hashReplace.put("__category1_name__", category_name1);
				} else {
					hashReplace.put("__category1_name__", "");
				}
				
				String category_name2 = "";
				if (mPageData.get("category2") != null && mPageData.get("category2").toString().trim().length() > 0) {
					category_name2 = (String) mPageData.get("category2");
					hashReplace.put("__category2_name__", category_name2);
				} else {
					hashReplace.put("__category2_name__", "");
				}
				
				String disableDisplayCategoryOnSummary = "";
				if (!getResources().getBoolean(R.bool.app_function_contents_detail_category)) {
					// The prefix "// " is placed where the template expects it, so that the
					// category display statement becomes a script comment.
					disableDisplayCategoryOnSummary = "// ";
				}
				hashReplace.put("<!-- disableDisplayCategoryOnSummary -->", disableDisplayCategoryOnSummary);
				
				mPageData.put("relatedSites", hasRelatedSites());
				
				hashReplace.put("__data__", mPageData.toString());
				String backgroundcolor_str = getBackgroundColor();
				hashReplace.put("__backgroundcolor__", backgroundcolor_str);
				String cssfilename_str = getCSSFileName();
				if(mPageData.optBoolean("sbgiftcoupon")){
					// The leading "-->" and trailing "<!--" close and reopen the HTML comment
					// around the placeholder, so this link tag becomes live markup.
					cssfilename_str="--><link rel='stylesheet' type='text/css' href='../css/sbgiftcoupon.css' /><!--";
				}
				hashReplace.put("__cssfilename__", cssfilename_str);
			}
		} catch (JSONException e) {
			LogEx.d(e.getMessage());
		}
	}
	
	private boolean hasRelatedSites() throws JSONException{
		// A related site counts only when both its URL and its label for the same index are
		// present.
		return (hasPageDataValue("site1") && hasPageDataValue("label1")) ||
				(hasPageDataValue("site2") && hasPageDataValue("label2")) ||
				(hasPageDataValue("site3") && hasPageDataValue("label3"));
	}
	
	private boolean hasPageDataValue(String column) throws JSONException {
		// This is true only when the key exists with a non-empty string. getString throws for a
		// missing key, which is why has() is checked first.
		return mPageData.has(column) && mPageData.getString(column) != null && !mPageData.getString(column).isEmpty();
	}
	
	private String getBackgroundColor(){
		// 男性
		int backgroundColor = getResources().getColor(R.color.contents_detail_background_color_male);
		// 女性
		if(getPrefs().getInt("keyUserSettingSex", 0)==1){
			backgroundColor = getResources().getColor(R.color.contents_detail_background_color_female);
		}
		String backgroundcolor_male_str = "#"+ String.format("%06x", 0xFFFFFF & backgroundColor);
		return backgroundcolor_male_str;
	}

	private String getCSSFileName(){
		// デフォルト
		String cssfilename_str = "bootstrap-1.1.0.css";

		// 年齢別CSS
		int age = getPrefs().getInt("keyUserSettingAge", -1);
		// The stored age setting is mapped in pairs onto three stylesheets. -1 (not set) and any
		// other value keep the default.
		switch (age) {
		case 0:
		case 1:
			cssfilename_str = "age_0.css";
			break;

		case 2:
		case 3:
			cssfilename_str = "age_2.css";
			break;

		case 4:
		case 5:
			cssfilename_str = "age_5.css";
			break;

		default:
			break;
		}
		return cssfilename_str;
	}

	/**
	 * 画像の存在有無に応じて、画像をダウンロードする機能
	 * 
	 * @param hashData
	 *            写真URL情報(hashData.get("photo1") ...)
	 */
	private void makePhotoList(HashMap<String, String> hashData) {
		// Starts as true and is cleared only when a listed photo file is missing from disk, so a
		// fully cached item never triggers the rebuild and reload in addPhotoList.
		mPhotoDownloadCompleted = true;

		// photo1～photo5をループ
		for (int i = 1; i <= 5; i++) {
			// Photo○のURLがあるかチェック
			String photoName = StringUtil.format("photo%d", i);
			String urlString = hashData.get(photoName);
			if (urlString != null && urlString.length() != 0) {
				// 写真ファイルのパス
				String filePath = mEnv.getImageFilePath(urlString);
				photoList.put(filePath, new photoListItem("empty", urlString));
				File f = new File(filePath);
				if (!f.exists()) {
					mPhotoDownloadCompleted = false;
				}
			}
		}
		for (final Map.Entry<String, photoListItem> entries : photoList
				.entrySet()) {
			final String filePath = entries.getKey();
			LogEx.d(filePath);
			File f = new File(filePath);
			if (f.exists()) {
				addPhotoList(filePath, true, false);
				LogEx.d("cache hit");
			} else {
				AsyncDownloadItem util = new AsyncDownloadItem(this, f);
				util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
					public void downloaded(boolean isResult) {
						super.downloaded(isResult);
						// The maximum is reset before this photo is re-measured. Other photos
						// already loaded do not contribute again, so the area height can come out
						// smaller than the tallest photo.
						photoMaxHeight = 0; // photoMaxHeightを初期化
						addPhotoList(filePath, true, !isResult);
						LogEx.d("Download Finished");
					}
				});
				util.executeEx(entries.getValue().getResourceUrl());
				// This marks the entry "NowLoading" after the download is started. addPhotoList
				// only acts while an entry is "empty" or "NowLoading", so the later callback can
				// still replace it with "landscape" or "DownloadError".
				addPhotoList(filePath, false, false);
				LogEx.d(entries.getValue().getResourceUrl());
			}
		}
	}

	/**
	 * photo情報用TouchSliderタグを出力する HTMLのreplaceに使う文字列を作成する
	 * 
	 * @return 作成した文字列
	 */
	private String makePhotoImageString() {

		String photoImageString = "";
		for (Map.Entry<String, photoListItem> list : photoList.entrySet()) {
			String type = list.getValue().mResourceUrl;
			String filePath = mEnv.getImageFilePath(type);

			if ("DownloadError".equals(list.getValue().getOrientation())) {
				
				if (mSearchType == 5) {
					int screenWidth = WindowSizeUtil.getWindowDPWidth(this);
					// The placeholder image is centered by splitting the remaining width between
					// the two margins. For example, a 360dp screen gives (360-320)/2 = 20 on each
					// side. On screens narrower than 320dp the margins become negative.
					int sideMargin  = (screenWidth - 320) /2;
					photoImageString = photoImageString
							+ StringUtil.format(
									"<div style=\"margin:%dpx %dpx %dpx %dpx\">\n"
											+ "<img src=\"../images/free_wifi_large.jpg\" class=\"empty\"/>\n"
											+ "</div>\n", 0,
											sideMargin,   // right
									0,
									sideMargin);   // left
				} else {
					// ダウンロードエラー時
					int screenWidth = WindowSizeUtil.getWindowDPWidth(this);
					int sideMargin = (screenWidth - 320) /2;
					photoImageString = photoImageString
							+ StringUtil.format(
									"<div style=\"margin:%dpx %dpx %dpx %dpx\">\n"
											+ "<img src=\"../images/notdownload.png\" class=\"empty\"/>\n"
											+ "</div>\n", 0,
											sideMargin,   // right
									0,
									sideMargin); // left
				}
			} else if ("NowLoading".equals(list.getValue().getOrientation())) {
				// ロード中の時
				int screenWidth = WindowSizeUtil.getWindowDPWidth(this);
				int sideMargin  = (screenWidth - 320) /2;
				photoImageString = photoImageString
						+ StringUtil.format(
								"<div style=\"margin:%dpx %dpx %dpx %dpx\">\n"
										+ "<img src=\"../images/loading.png\" class=\"empty\"/>\n"
										+ "</div>\n", 0,
										sideMargin,   // right
								0,
								sideMargin); // left
			} else if ("empty".equals(list.getValue().getOrientation())) {
				// 未設定時は出力しない
			} else {
				photoImageString = photoImageString
						+ StringUtil
								.format("<div style=\"margin:%dpx %dpx %dpx %dpx\">\n"
										+ "<img src=\"file://%s?%s\" width=\"%d\" height=\"%d\" class=\"%s\"/>\n"
										+ "</div>\n", 0, list.getValue()
										.getRightMargin(), 0, list.getValue()
										.getLeftMargin(), filePath,
										System.currentTimeMillis(), list
												.getValue().getImageWidth(),
										list.getValue().getImageHeight(),
										list.getValue().getOrientation());

			}

		}
		LogEx.d(photoImageString);

		return photoImageString;
	}

	/**
	 * 写真の高さリストを設定するスクリプトを作成する HTMLのreplaceに使う文字列を作成する
	 * 
	 * @return 作成した文字列
	 */
	private String makePhotoHeightListCssString() {

		String photoHeightListCssString = "";

		int contentHeight;
		// empty以外の写真枚数を取得
		int photoCount = photoList.size();
		for (photoListItem item : photoList.values()) {
			if ("empty".equals(item.getOrientation())) {
				photoCount--;
			}
		}

		// The extra 60 (or 10 with at most one photo) leaves room for the slider navigation dots
		// under the images. These values must agree with the ones in makePhotoAreaHeightString.
		if (1 < photoCount) { // 写真2枚以上のとき
			contentHeight = 60;
		} else {// 写真1枚以下のとき
			contentHeight = 10;
		}

		for (Map.Entry<String, photoListItem> list : photoList.entrySet()) {

			if ("DownloadError".equals(list.getValue().getOrientation()) && mSearchType == 5) {
				// Free Wi-Fiのダウンロードエラー時
				int photoHeight = 320;
			    photoHeightListCssString = photoHeightListCssString
				            + String.format("height_list.push(%d);%n", photoHeight);
			    photoHeightListCssString = photoHeightListCssString
				            + String.format("height_slider.push(%d);%n", photoHeight + contentHeight);

			} else if ("DownloadError".equals(list.getValue()
					.getOrientation())
					|| "NowLoading".equals(list.getValue().getOrientation())) {
				int photoHeight = 240;
				photoHeightListCssString = photoHeightListCssString
						+ String.format("height_list.push(%d);%n", photoHeight);
				photoHeightListCssString = photoHeightListCssString
						+ String.format("height_slider.push(%d);%n", photoHeight
								+ contentHeight);
			} else if ("empty".equals(list.getValue().getOrientation())) {
				// 未設定時は出力しない
			} else {
				// ダウンロード正常時
				int photoHeight = list.getValue().getImageHeight();
				photoHeightListCssString = photoHeightListCssString
						+ String.format("height_list.push(%d);%n", photoHeight);
				photoHeightListCssString = photoHeightListCssString
						+ String.format("height_slider.push(%d);%n", photoHeight
								+ contentHeight);
			}
		}
		LogEx.d(photoHeightListCssString);

		return photoHeightListCssString;
	}

	private String makePhotoImageControlString() {
		String photoImageControlString = "";

		// empty以外の写真枚数を取得
		int photoCount = photoList.size();
		for (photoListItem item : photoList.values()) {
			if ("empty".equals(item.getOrientation())) {
				photoCount--;
			}
		}

		if (1 < photoCount) { // 写真2枚以上のとき(1枚目はカレントなので出力)
			photoImageControlString = "<span class=\"touchslider-nav-item touchslider-nav-item-current\"></span>";
		}

		// One dot is written per photo beyond the first. When there is one photo or none, nothing
		// is written, because the first dot is added only when there are two or more.
		for (int i = 2; i <= photoCount; i++) {
			photoImageControlString += "<span class=\"touchslider-nav-item\"></span>";
		}

		return photoImageControlString;
	}

	private String makePhotoAreaHeightString() {
		// photoAreaの高さ枠指定用
		// empty以外の写真枚数を取得
		int photoCount = photoList.size();
		for (photoListItem item : photoList.values()) {
			if ("empty".equals(item.getOrientation())) {
				photoCount--;
			}
		}

		String photoAreaHeightString = "";
		// This adds 10 only when there are no non-empty photos, while makePhotoHeightListCssString
		// adds 10 for one photo. So with a single photo the two heights differ by 50.
		if (photoCount == 0) { // 写真枚数=0枚のとき
			photoAreaHeightString = StringUtil.format("%d", photoMaxHeight + 10);
		} else { // 写真枚数=1枚以上のとき
			photoAreaHeightString = StringUtil.format("%d", photoMaxHeight + 60);
		}

		return photoAreaHeightString;
	}

	private String makeMovieControlStringIfNeeded() {

		String movieControlString = "";
		// 端末がオンライン時のみ(動画ファイル情報がある場合)
		if (Connectivity.isOnline(this)) {
			try {
				// 動画ファイル再生ボタン制御
				if (mPageData.getString("videoname").length() > 0) {
					// The 54dp play icon is centered over the photo area. For example, a 360dp
					// width and a 300 maximum height give left 153 and top 123.
					int videoPlayerCenterX = WindowSizeUtil.getWindowDPWidth(this) / 2 - 27; // "-27"はアイコン幅を半分にした値
					int videoPlayerCenterY = photoMaxHeight / 2 - 27; // "-27"はアイコン高さを半分にした値
					movieControlString = String.format(
							Locale.US,
							"<a href=\"ogapp://video\" style=\"position: absolute; display: block;"
									+ " top: %dpx; left: %dpx;\" >\n"
									+ "<img src='../images/movie.png' />\n" + "</a>\n",
									videoPlayerCenterY,
									videoPlayerCenterX);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return movieControlString;
	}

	/**
	 * 写真リストにデータを追加する処理
	 * 
	 * @param filePath 写真ファイルのパス
	 */
	private void addPhotoList(final String filePath, boolean isDownLoad,
			boolean isError) {
		// 写真情報にデータを設定
		int w = WindowSizeUtil.getWindowDPWidth(this);
		// Entries already "landscape" or "DownloadError" are left as they are. A second call for
		// the same path changes nothing and does not count toward completion.
		if ("empty".equals(photoList.get(filePath).getOrientation())
				|| "NowLoading".equals(photoList.get(filePath).getOrientation())) {
			File f = new File(filePath);
			if (!isDownLoad) {
				photoListItem item = photoList.get(filePath);
				item.setOrientation("NowLoading");
				photoList.put(filePath, item);
				// Placeholder images (loading or error) are counted as 240 high, matching the
				// height that makePhotoHeightListCssString pushes for them.
				photoMaxHeight = Math.max(photoMaxHeight, 240);
			} else if (!isError && f.exists())// ダウンロード済みかチェック
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				// デコードを行う前に、寸法だけをロードします。
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, options);

				int h = options.outHeight;
				int width = options.outWidth;

				// 画面幅に合わせて高さを計算し直す
				int y = h * w / width;
				h = y;

				photoListItem item = photoList.get(filePath);
				int left = 0;
				int right = 0;
				int width_new = w;

				item.setOrientation("landscape");
				item.setLeftMargin(left);
				item.setRightMargin(right);
				item.setImageHeight(h);
				item.setImageWidth(width_new);
				photoList.put(filePath, item);
				photoMaxHeight = Math.max(h, photoMaxHeight);

			} else {
				photoListItem item = photoList.get(filePath);
				item.setOrientation("DownloadError");
				// ダウンロードエラー
				mPhotoDownLoaderr = true;
				photoList.put(filePath, item);
				photoMaxHeight = Math.max(photoMaxHeight, 240);
			}
			// 未ロードの写真枚数を数える
			int s = 0;
			for (photoListItem item : photoList.values()) {
				if ("empty".equals(item.getOrientation())
						|| "NowLoading".equals(item.getOrientation())) {
					s++;
				}
			}
			// 全部ロードされた場合
			if (s == 0) {
				// This block runs once, when no photo is still "empty" or "NowLoading". If any
				// photo had to be downloaded, it rebuilds every photo placeholder from the final
				// sizes, rewrites the detail file and reloads the WebView if the page was already
				// shown. Setting the flag true afterwards keeps later callbacks from rebuilding
				// again.
				LogEx.d("Download Completed");
				if (!mPhotoDownloadCompleted) {
					hashReplace.put("__moviecontrol__", makeMovieControlStringIfNeeded());
					hashReplace.put("__photoareaheight__", makePhotoAreaHeightString());
					hashReplace.put("__maximageheight__", StringUtil.format("%d", photoMaxHeight));
					hashReplace.put("__photoimages__", makePhotoImageString());
					hashReplace.put("__photoimagecontrol__", makePhotoImageControlString());
					hashReplace.put("__photoHeightListCss__", makePhotoHeightListCssString());
					createDetailFile();
					if (mFastLoaded) {
						mWebViewContent.stopLoading();
						mWebViewContent.reload();
					}
				}
				mPhotoDownloadCompleted = true;
			}
		}
	}
	
	/*
	 * スポットのタイトルをDBから取得する
	 */
	private String getSpotDataTitle(String itemid) throws JSONException {
		String title = null;

		// itemidはバインド引数で渡す
		String queryStr = "SELECT spotname FROM spot "
				+ "WHERE itemid=? ";
		// itemid is bound as a parameter rather than concatenated into the SQL. A missing row
		// leaves the title null.
		Cursor cr = DatabaseUtil.getDataBase(mEnv).rawQuery(queryStr, new String[] { String.valueOf(itemid) });
		if (cr.moveToFirst()) {
			title = cr.getString(0);
		}
		cr.close();

		return title;
	}
}
