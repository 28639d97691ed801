package jp.co.norvemex.j2g.omotenashiIoT;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.util.HashMap;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentsDetailActivity extends BaseActivity
		implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		LocationListener {

	JSONObject mPageData;
	AppEnvironment mEnv;

	private String mStreetViewInnerURLString;


	String mSpotTitle;

	int mSearchType;
	String mSearchText;
	private String mPDFViewURLString;


	private String mFujitsuSmartUrl;



	private HashMap<String, String> getSpotData(String itemid)
			throws JSONException {

		HashMap<String, String> spotHash = new HashMap<String, String>();

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM spot ");
		sb.append("WHERE itemid=? ");

		String sql = sb.toString();
		
		SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
		Cursor cr = db.rawQuery(sql, new String[] { String.valueOf(itemid) });
		// With no matching row this returns null before the cursor is closed, so callers must
		// handle a null map.
		if (cr.getCount() == 0) {
			spotHash = null;
			return spotHash;
		}

		boolean isEof = cr.moveToFirst();
		if (isEof) {
			for (int i = 0; i < cr.getColumnCount(); i++) {
				String key = cr.getColumnName(i);
				String val = cr.getString(i);
				if (val == null || val.length() <= 0) {
					val = "";
				}


				if (key.equals("latitude") || key.equals("longitude")) {
					double latlng = cr.getDouble(i);
					val = Double.toString(latlng);
				}


				val = replaceNewBR(key, val);
				spotHash.put(key, val);

				if (!key.startsWith("label") && !key.startsWith("site")) {

					mPageData.put(key, val);
				}
			}
			String imageUrl = "file://" + mEnv.getImageFilePath(spotHash.get("photo1"));
			imageUrl += "?" + System.currentTimeMillis();
			mPageData.put("photo", imageUrl);
			mPageData.put("photoLinkMessage", createPhotoLink(spotHash));
			createTagIconLink(spotHash.get("tagid"));


			mPageData.put("title", spotHash.get("spotname"));
			mSpotTitle = spotHash.get("spotname");

			mPageData.put("detail", spotHash.get("spotexplain"));

			{
				StringBuffer sbAddress = new StringBuffer();
				// Every address field is read with .length(), so each of these columns has to
				// exist in the row; a missing column makes get() return null and throws. NULL
				// values are safe because they were turned into "" above.
				if (mEnv.getLangCode().equals("JP")) {
					if(spotHash.get("postalcode").length() > 0){
						sbAddress.append(spotHash.get("postalcode") + "<br/>");
					}
					if (spotHash.get("administrative_area_name").length() > 0)
						sbAddress
								.append(spotHash.get("administrative_area_name")
										+ " ");
					if (spotHash.get("sub_administrative_area_name").length() > 0)
						sbAddress
								.append(spotHash
										.get("sub_administrative_area_name")
										+ " ");
					if (spotHash.get("locality_name").length() > 0)
						sbAddress.append(spotHash.get("locality_name") + " ");
					if (spotHash.get("dependent_locality_name").length() > 0)
						sbAddress
								.append(spotHash.get("dependent_locality_name")
										+ " ");
					if (spotHash.get("thoroughfare_name").length() > 0)
						sbAddress
								.append(spotHash.get("thoroughfare_name") + " ");
					if (spotHash.get("building_name").length() > 0)
						sbAddress.append(spotHash.get("building_name") + " ");
				} else {
					//海外の場合追加情報をいれる
					if (spotHash.get("building_name").trim().length() > 0)
						sbAddress.append(spotHash.get("building_name") + ", ");
					if (spotHash.get("thoroughfare_name").trim().length() > 0)
						sbAddress
								.append(spotHash.get("thoroughfare_name") + ", ");
					if (spotHash.get("dependent_locality_name").trim().length() > 0)
						sbAddress
								.append(spotHash.get("dependent_locality_name")
										+ ", ");
					if (spotHash.get("locality_name").trim().length() > 0)
						sbAddress.append(spotHash.get("locality_name") + ", ");
					if (spotHash.get("sub_administrative_area_name").trim().length() > 0)
						sbAddress
								.append(spotHash
										.get("sub_administrative_area_name")
										+ ", ");
					if (spotHash.get("administrative_area_name").trim().length() > 0)
						sbAddress
								.append(spotHash.get("administrative_area_name")
										+ ", ");
					if (spotHash.get("postalcode").trim().length() > 0)
						sbAddress.append(spotHash.get("postalcode") + ", ");
					// The non-JP form runs from smallest to largest unit, separated by commas, and
					// always ends with "JAPAN", e.g. "Bldg, Street, City, Pref, 100-0001, JAPAN".
					sbAddress.append("JAPAN");
				}

				mPageData.put("address", sbAddress.toString());
			}


			//SNSURLの追加
			spotHash.put("twitterSnsUrl", getResources().getString(R.string.sns_default_url));



			String hashTag = spotHash.get("hashtag");
			if (hashTag.length() == 0) {
				hashTag = getResources().getString(R.string.sns_default_hashtag);

			}
			// Only the stored hashtag has "#" removed; tweetUrl below still uses hashTag with any
			// "#" in it.
			spotHash.put("hashtag", hashTag.replace("#", ""));

			//ツイートリストURL
			String tweetUrl = "ogapp://tweetlist/"+hashTag;
			//ハッシュタグが指定されていない場合は、URL無効化
			if(hashTag.length()==0) {
				mPageData.put("tweetUrl", "");
			} else {
				mPageData.put("tweetUrl", tweetUrl);
			}



			// Each of these five columns must be present in the row, because .length() is called
			// on each of them.
			if(spotHash.get("businesshour").length() > 0 || spotHash.get("access").length() > 0 || spotHash.get("parking").length() > 0 || spotHash.get("cards").length() > 0 || spotHash.get("note").length() > 0){
				mPageData.put("isExistsNotes", "true");
			}

			mPageData.put("tweetMessage", getResources().getString(R.string.detail_item_tweetList));

			for (int i = 1; i <= 3; i++) {
				String siteKey = String.format("site%d", i);
				String labelKey = String.format("label%d", i);
				String siteValue = spotHash.get(siteKey);


				if (null != siteValue) {
					if (siteValue.startsWith("fujitsusmart://")) {
						mFujitsuSmartUrl = siteValue.substring("fujitsusmart://".length());
						showFujitsuSmartButtonOnNavigationBar();

					} else {
						mPageData.put(siteKey, siteValue);
						mPageData.put(labelKey, spotHash.get(labelKey));
					}
				}

			}


		} // if eof
		cr.close();

		//
		// カテゴリの取得
		//
		String catName1 = "";
		String catName2 = "";
		
		// 大カテゴリ
        String []reqColumns = {"name"};
        String select = "itemid = ?";
        
        // spotHash cannot be null at this point, since the empty-result case already returned, but
        // category1 and category2 may be absent. In that case a null argument is bound to the
        // query.
        String []selectArg1 = {spotHash.get("category1")};
		Cursor crCat1 = db.query("spot_category",
						reqColumns, 
						select, 
						selectArg1, 
						null, 
						null, 
						null);
		if(crCat1.moveToFirst())
			catName1 = crCat1.getString(0);
		crCat1.close();
    	
		// 小カテゴリ
		String []selectArg2 = {spotHash.get("category2")};
		Cursor crCat2 = db.query("spot_category",
				reqColumns,
				select,
				selectArg2,
				null,
				null,
				null);
		if(crCat2.moveToFirst())
			catName2 = crCat2.getString(0);
		crCat2.close();

		mPageData.put("category1", catName1);
		mPageData.put("category2", catName2);

		
		//
		// CSS Content
		//
		mPageData.put("detail", spotHash.get("spotexplain"));
		mPageData.put("category_code1", spotHash.get("category1"));
		mPageData.put("category_code2", spotHash.get("category2"));

		mPageData.put("searchableType", mSearchType);
		mPageData.put("searchText", mSearchText);


		// Both exclude steps read the site slots from mPageData, so they have to run after the
		// site loop above has filled them in.
		excludeStreetViewInnerURL(spotHash);
		excludePDFViewURL(spotHash);

		return spotHash;
	}


	/**
	 * スポット詳細画面から、ストリートビュー用URLを除去
	 * @param spotHash 　すぽっとデータ
	 */
	private void excludeStreetViewInnerURL(HashMap<String, String> spotHash) throws JSONException {

		String[] relatedSiteURLs = new String[3]; // 関連サイト URL欄はSite1・Site2・Site3の3つ
		relatedSiteURLs[0] = mPageData.has("site1") ? mPageData.getString("site1") : "";
		relatedSiteURLs[1] = mPageData.has("site2") ? mPageData.getString("site2") : "";
		relatedSiteURLs[2] = mPageData.has("site3") ? mPageData.getString("site3") : "";

		String[] ss = {"site1", "site2", "site3"};

		String streetViewPrefix = "streetview://";

		// サイトURLがstreetviewで始まれば、内部URLを取得してサイト欄から除去する
		for (int i = 0; i < relatedSiteURLs.length; i++) {
			String siteURL = relatedSiteURLs[i];
			// streetview を含む場合
			if (null != siteURL && siteURL.startsWith(streetViewPrefix)) {
				if(this.mStreetViewInnerURLString == null){
					this.mStreetViewInnerURLString = siteURL.substring(streetViewPrefix.length());
				}
				mPageData.remove(ss[i]);
				spotHash.remove(ss[i]);
			}
		}
	}

	/**
	 * スポット詳細画面からPDFVIEW用のURLを除去
	 * @param spotHash 　すぽっとデータ
	 */
	private void excludePDFViewURL(HashMap<String, String> spotHash) throws JSONException {

		String[] relatedSiteURLs = new String[3]; // 関連サイト URL欄はSite1・Site2・Site3の3つ
		relatedSiteURLs[0] = mPageData.has("site1") ? mPageData.getString("site1") : "";
		relatedSiteURLs[1] = mPageData.has("site2") ? mPageData.getString("site2") : "";
		relatedSiteURLs[2] = mPageData.has("site3") ? mPageData.getString("site3") : "";

		String[] ss = {"site1", "site2", "site3"};

		String pdfViewPrefix = "pokemongo://";

		// サイトURLがpdfView用の接頭辞で始まれば、内部URLを取得してサイト欄から除去する
		for (int i = 0; i < relatedSiteURLs.length; i++) {
			String siteURL = relatedSiteURLs[i];
			// pdfView を含む場合
			if (null != siteURL && siteURL.startsWith(pdfViewPrefix)) {
				// When more than one slot starts with the prefix, the first one keeps the URL, but
				// every matching slot is removed from the page.
				if(this.mPDFViewURLString == null){
					this.mPDFViewURLString = siteURL.substring(pdfViewPrefix.length());
				}
				mPageData.remove(ss[i]);
				spotHash.remove(ss[i]);
			}
		}
	}

    private String getTourDataTitle(String itemid) throws JSONException { 

        String sql = "SELECT title FROM tour ";
		String s = "WHERE itemid=? ";
        sql += s;

        
        String res = null;
        
        SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
        
        Cursor cr = db.rawQuery(sql, new String[] { String.valueOf(itemid) });
        if (cr.moveToFirst()) {
        	res = cr.getString(0);
		} // if eof
        cr.close();

        return res;
    }
    
    
	private HashMap<String, String> getTourData(String itemid)
			throws JSONException {

		HashMap<String, String> tourHash = new HashMap<String, String>();

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM tour ");
		sb.append("WHERE itemid=? ");

		String sql = sb.toString();
		
		SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
		Cursor cr = db.rawQuery(sql, new String[] { String.valueOf(itemid) });
		if (cr.getCount() == 0) {
			tourHash = null;
			return tourHash;
		}

		boolean isEof = cr.moveToFirst();
		if (isEof) {
			for (int i = 0; i < cr.getColumnCount(); i++) {
				String key = cr.getColumnName(i);
				String val = cr.getString(i);
				if (val == null || val.length() <= 0) {
					val = "";
				}
				val = replaceNewBR(key, val);
				tourHash.put(key, val);
				// Unlike spots, tours copy every column into mPageData, including the site and
				// label columns, with no filtering.
				mPageData.put(key, val);



				if (key.equals("title")) {
					mSpotTitle = val;
				}
			}
			String imageUrl = "file://" + mEnv.getImageFilePath(tourHash.get("photo1"));
			imageUrl += "?" + System.currentTimeMillis();
			mPageData.put("photo", imageUrl);
			mPageData.put("photoLinkMessage", createPhotoLink(tourHash));
			createTagIconLink(tourHash.get("tagid"));

			mPageData.put("detail", tourHash.get("tourexplain"));

			tourHash.put("twitterSnsUrl", getResources().getString(R.string.sns_default_url));
			String hashTag = tourHash.get("hashtag");
			// When the stored hashtag is empty it is replaced with the default hashtag minus "#".
			// A non-empty stored hashtag is kept exactly as it is.
			if (hashTag.length() == 0) {
				hashTag = getResources().getString(R.string.sns_default_hashtag);
                tourHash.put("hashtag", hashTag.replace("#", ""));

			}
			//ツイートリストURL
			String tweetUrl = "ogapp://tweetlist/"+hashTag;
			mPageData.put("tweetUrl", tweetUrl);

			//tourのnoteにデータがある場合
			if(tourHash.get("note").length() > 0){
				mPageData.put("isExistsNotes", "true");
			}

			mPageData.put("tweetMessage", getResources().getString(R.string.detail_item_tweetList));

		} // if eof
		cr.close();

		//
		// カテゴリの取得
		//
		String catName = "";
		
        String []reqColumns = {"name"};
        String select = "itemid = ?";
        
        // If the tour row was missing, the method has already returned, so tourHash is non-null
        // here.
        String []selectArg = {tourHash.get("category")};
		Cursor crCat = db.query("tour_category",
				reqColumns, 
				select, 
				selectArg, 
				null, 
				null, 
				null);
        if (crCat.moveToFirst()) {
        	catName = crCat.getString(0);
        }
        crCat.close();

        
		// Tours always show the recommendation label as their first category; the tour category
		// name is shown second.
		mPageData.put("category1", getResources().getString(R.string.recommendation));
		mPageData.put("category2", catName);

		// Couponの対策処理
		checkCouponInnerURL();
		
		return tourHash;
	}


	/**
	 * CouponInnerURLが登録されて居るかをチェック
	 */
	private void checkCouponInnerURL() throws JSONException {
		String[] relatedSiteURLs = new String[3]; // 関連サイト URL欄はSite1・Site2・Site3の3つ
		relatedSiteURLs[0] = mPageData.has("site1") ? mPageData.getString("site1") : "";
		relatedSiteURLs[1] = mPageData.has("site2") ? mPageData.getString("site2") : "";
		relatedSiteURLs[2] = mPageData.has("site3") ? mPageData.getString("site3") : "";

		String[] ss = {"site1", "site2", "site3"};

		boolean isCouponURL = false;
		String couponPrefix = "coupon";

		// サイトURLにクーポン用URLがあるかを判定する
		for (int i = 0; i < relatedSiteURLs.length; i++) {
			String siteURL = relatedSiteURLs[i];
			// couponで始まる場合
			if (null != siteURL && siteURL.startsWith(couponPrefix)) {
				isCouponURL = true;
			}
		}

		// sbgiftcoupon is always written as a boolean. When it is true, item_website is blanked.
		mPageData.put("sbgiftcoupon", isCouponURL);
		if (isCouponURL) {
			mPageData.put("item_website", "");
		}
	}

	/**
	 * SQLiteから取得した文字列の改行を<br/>に変換する処理
	 * 
	 * @param key
	 * @param value
	 * @return 改行をbrに変換した文字列
	 */
	private String replaceNewBR(String key, String value) {
		String retValue = value;
		if (null != retValue && retValue.length() > 0) {
			// For multi-line text fields, line breaks become <br/>. For every other field, "\n"
			// becomes "&nbsp;" on the next line, and "\r" is removed from all fields. So "a\r\nb"
			// turns into "a\r<br/>b" and then "a<br/>b".
			if (key.equals("spotexplain") || key.equals("tourexplain") || key.equals("businesshour") || key.equals("access") || key.equals("servicemenu") || key.equals("note")) {
				retValue = value.replaceAll("\n", "<br/>");  //detailのところの改行処理
			}
			retValue = retValue.replaceAll("\n", "&nbsp;").replaceAll("\r", ""); //改行削除処理
		}

		return retValue;
	}



}
