package jp.co.norvemex.j2g.omotenashiIoT;
import android.util.Log;
import android.webkit.WebView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.util.ArrayList;
import java.util.HashMap;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.FreeWiFiPassportGetUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.SeasonsInfoGetUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.TintableImageButton;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.GurunaviDetailData;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.SpotDetailData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for one spot. The page data is assembled from Gurunavi data, Free Wi-Fi data or
 * tag data, depending on the source, and is read back once the WebView finishes loading.
 */
public class ContentsDetailActivity extends BaseActivity implements
                                                        GoogleApiClient.ConnectionCallbacks,
                                                        GoogleApiClient.OnConnectionFailedListener,
                                                        LocationListener {
	int mSearchType;
	GurunaviDetailData mGurunaviData;
	SpotDetailData mSeasonsSpotData;
	/**
	 * Stays null unless Free Wi-Fi data is set; getFreeWiFiData dereferences it without a check.
	 */
	JSONObject mFreeWiFiData = null;
	/**
	 * Must be non-null before either builder runs; both write into it field by field and then
	 * return a parallel HashMap.
	 */
	JSONObject mPageData;

	String mItemId;
	String mSpotTitle;
	AppEnvironment mEnv;
	
	private TintableImageButton mContentsReloadButton;

	/**
	 * Copies every Gurunavi field into both mPageData and the returned map under the same key.
	 * Returns null on any JSONException, and mPageData may already be partly filled by then. The
	 * itemid argument is not read.
	 */
	private HashMap<String, String> getGurunaviData(String itemid) {
		HashMap<String, String> spotHash = new HashMap<String, String>();
		try {
			mPageData.put("id", mGurunaviData.getId());
			spotHash.put("id", mGurunaviData.getId());
			mPageData.put("appid", mGurunaviData.getAppid());
			spotHash.put("appid", mGurunaviData.getAppid());
			mPageData.put("itemid", mGurunaviData.getItemid());
			spotHash.put("itemid", mGurunaviData.getItemid());
			mPageData.put("language", mGurunaviData.getLanguage());
			spotHash.put("language", mGurunaviData.getLanguage());
			mPageData.put("category1", mGurunaviData.getCategory1());
			spotHash.put("category1", mGurunaviData.getCategory1());

			mPageData.put("category2", mGurunaviData.getCategory2());
			spotHash.put("category2", mGurunaviData.getCategory2());

			mPageData.put("spotname", mGurunaviData.getSpotname());
			spotHash.put("spotname", mGurunaviData.getSpotname());

			mPageData.put("latitude", Double.toString(mGurunaviData.getLatitude()));
			spotHash.put("latitude", Double.toString(mGurunaviData.getLatitude()));

			mPageData.put("longitude", Double.toString(mGurunaviData.getLongitude()));
			spotHash.put("longitude", Double.toString(mGurunaviData.getLongitude()));

			// The query string is cut from photo1 before it is used as an image file name, e.g.
			// "a.jpg?w=300" becomes "a.jpg". A null photo1 throws NullPointerException here, which
			// the JSONException catch does not handle.
			int endpoint = mGurunaviData.getPhoto1().indexOf("?");
			if (endpoint == -1) {
				mPageData.put("photo1", mGurunaviData.getPhoto1());
				spotHash.put("photo1", mGurunaviData.getPhoto1());
			} else {
				mPageData.put("photo1", mGurunaviData.getPhoto1().substring(0, endpoint));
				spotHash.put("photo1", mGurunaviData.getPhoto1().substring(0, endpoint));
			}

			mPageData.put("photo2", mGurunaviData.getPhoto2());
			spotHash.put("photo2", mGurunaviData.getPhoto2());

			mPageData.put("photo3", mGurunaviData.getPhoto3());
			spotHash.put("photo3", mGurunaviData.getPhoto3());

			mPageData.put("photo4", mGurunaviData.getPhoto4());
			spotHash.put("photo4", mGurunaviData.getPhoto4());

			mPageData.put("photo5", mGurunaviData.getPhoto5());
			spotHash.put("photo5", mGurunaviData.getPhoto5());

			mPageData.put("spotexplain", replaceNewBR("spotexplain", mGurunaviData.getSpotexplain()));
			spotHash.put("spotexplain", replaceNewBR("spotexplain", mGurunaviData.getSpotexplain()));

			mPageData.put("videoname", mGurunaviData.getVideoname());
			spotHash.put("videoname", mGurunaviData.getVideoname());

			mPageData.put("servicemenu", replaceNewBR("servicemenu", mGurunaviData.getServicemenu()));
			spotHash.put("servicemenu", replaceNewBR("servicemenu", mGurunaviData.getServicemenu()));

			mPageData.put("postalcode", mGurunaviData.getPostalcode());
			spotHash.put("postalcode", mGurunaviData.getPostalcode());

			mPageData.put("country_name", mGurunaviData.getCountry_name());
			spotHash.put("country_name", mGurunaviData.getCountry_name());

			mPageData.put("administrative_area_name", mGurunaviData.getAdministrative_area_name());
			spotHash.put("administrative_area_name", mGurunaviData.getAdministrative_area_name());

			mPageData.put("sub_administrative_area_name", mGurunaviData.getSub_administrative_area_name());
			spotHash.put("sub_administrative_area_name", mGurunaviData.getSub_administrative_area_name());

			mPageData.put("locality_name", mGurunaviData.getLocality_name());
			spotHash.put("locality_name", mGurunaviData.getLocality_name());

			mPageData.put("dependent_locality_name", mGurunaviData.getDependent_locality_name());
			spotHash.put("dependent_locality_name", mGurunaviData.getDependent_locality_name());

			mPageData.put("thoroughfare_name", mGurunaviData.getThoroughfare_name());
			spotHash.put("thoroughfare_name", mGurunaviData.getThoroughfare_name());

			mPageData.put("building_name", mGurunaviData.getBuilding_name());
			spotHash.put("building_name", mGurunaviData.getBuilding_name());

			mPageData.put("telno", mGurunaviData.getTelno());
			spotHash.put("telno", mGurunaviData.getTelno());

			mPageData.put("label1", mGurunaviData.getLabel1());
			spotHash.put("label1", mGurunaviData.getLabel1());

			mPageData.put("label2", mGurunaviData.getLabel2());
			spotHash.put("label2", mGurunaviData.getLabel2());

			mPageData.put("label3", mGurunaviData.getLabel3());
			spotHash.put("label3", mGurunaviData.getLabel3());

			mPageData.put("site1", mGurunaviData.getSite1());
			spotHash.put("site1", mGurunaviData.getSite1());

			mPageData.put("site2", mGurunaviData.getSite2());
			spotHash.put("site2", mGurunaviData.getSite2());

			mPageData.put("site3", mGurunaviData.getSite3());
			spotHash.put("site3", mGurunaviData.getSite3());

			mPageData.put("searchkeyword", mGurunaviData.getSearchkeyword());
			spotHash.put("searchkeyword", mGurunaviData.getSearchkeyword());

			mPageData.put("businesshour", replaceNewBR("businesshour", mGurunaviData.getBusinesshour()));
			spotHash.put("businesshour", replaceNewBR("businesshour", mGurunaviData.getBusinesshour()));

			mPageData.put("access", mGurunaviData.getAccess());
			spotHash.put("access", mGurunaviData.getAccess());

			mPageData.put("cards", mGurunaviData.getCards());
			spotHash.put("cards", mGurunaviData.getCards());

			mPageData.put("parking", mGurunaviData.getParking());
			spotHash.put("parking", mGurunaviData.getParking());

			mPageData.put("note", replaceNewBR("note", mGurunaviData.getNote()));
			spotHash.put("note", replaceNewBR("note", mGurunaviData.getNote()));

			mPageData.put("mailaddress", mGurunaviData.getMailaddress());
			spotHash.put("mailaddress", mGurunaviData.getMailaddress());

			mPageData.put("telreserve", mGurunaviData.getTelreserve());
			spotHash.put("telreserve", mGurunaviData.getTelreserve());

			mPageData.put("urlreserve", mGurunaviData.getUrlreserve());
			spotHash.put("urlreserve", mGurunaviData.getUrlreserve());

			mPageData.put("publishingbegin", mGurunaviData.getPublishingbegin());
			spotHash.put("publishingbegin", mGurunaviData.getPublishingbegin());

			mPageData.put("publishingcomplete", mGurunaviData.getPublishingcomplete());
			spotHash.put("publishingcomplete", mGurunaviData.getPublishingcomplete());

			mPageData.put("snsurl", mGurunaviData.getSnsurl());
			spotHash.put("snsurl", mGurunaviData.getSnsurl());

			mPageData.put("cssid", mGurunaviData.getCssid());
			spotHash.put("cssid", mGurunaviData.getCssid());

			mPageData.put("tagid", mGurunaviData.getTagid());
			spotHash.put("tagid", mGurunaviData.getTagid());

			mPageData.put("hashtag", mGurunaviData.getHashtag());
			spotHash.put("hashtag", mGurunaviData.getHashtag());

			mPageData.put("subcolumn5", mGurunaviData.getSubcolumn5());
			spotHash.put("subcolumn5", mGurunaviData.getSubcolumn5());

			mPageData.put("seqid", mGurunaviData.getSeqid());
			spotHash.put("seqid", mGurunaviData.getSeqid());

			mPageData.put("course", mGurunaviData.getCourse());
			spotHash.put("course", mGurunaviData.getCourse());

			mPageData.put("gpsnotice", mGurunaviData.getGpsnotice());
			spotHash.put("gpsnotice", mGurunaviData.getGpsnotice());

			mPageData.put("radius", mGurunaviData.getRadius());
			spotHash.put("radius", mGurunaviData.getRadius());

			mPageData.put("accuracy", mGurunaviData.getAccuracy());
			spotHash.put("accuracy", mGurunaviData.getAccuracy());

			mPageData.put("gpsmessage", mGurunaviData.getGpsmessage());
			spotHash.put("gpsmessage", mGurunaviData.getGpsmessage());

			mPageData.put("lastmodified", mGurunaviData.getLastmodified());
			spotHash.put("lastmodified", mGurunaviData.getLastmodified());

			mPageData.put("tags", mGurunaviData.getSpotname());
			spotHash.put("tags", mGurunaviData.getSpotname());

			// The current time is appended as a query so that each load gets a distinct URL. This
			// line reads photo1 from spotHash, so it must run after photo1 has been stored above.
			mPageData.put("photo", "file://" + mEnv.getImageFilePath(spotHash.get("photo1")) + "?" + System.currentTimeMillis());

			// createPhotoLink calls length() on photo1 to photo5, so all five must already be in
			// spotHash and be non-null.
			mPageData.put("photoLinkMessage", createPhotoLink(spotHash));

			createTagIconLink("gurunavi");

			/*****************[ディテイル画面用項目追加(詳細あり)   STR];******************/

			mPageData.put("title", spotHash.get("spotname"));
			mSpotTitle = spotHash.get("spotname");

			// This overwrites the category1 stored earlier in mPageData with the localized
			// category name. spotHash keeps the raw value.
			mPageData.put("category1",  getResources().getString(R.string.catname_gurunavi));

			mPageData.put("detail", spotHash.get("spotexplain"));

			// The postal code is appended with no trailing space, so it runs straight into the
			// prefecture, e.g. "1000001Tokyo Chiyoda ". The other parts each end in a space, and
			// empty or null parts are skipped.
			StringBuffer sbAddress= new StringBuffer();
			if (spotHash.get("postalcode") != null
					&& spotHash.get("postalcode").length()> 0) {
				sbAddress.append(spotHash.get("postalcode"));
			}

			if (spotHash.get("administrative_area_name") != null
					&& spotHash.get("administrative_area_name").length() > 0) {
				sbAddress.append(spotHash.get("administrative_area_name")+" ");
			}
			if (spotHash.get("sub_administrative_area_name") != null
					&& spotHash.get("sub_administrative_area_name").length() > 0) {
				sbAddress.append(spotHash.get("sub_administrative_area_name")+" ");
			}
			if (spotHash.get("locality_name") != null
					&& spotHash.get("locality_name").length() > 0) {
				sbAddress.append(spotHash.get("locality_name")+" ");
			}
			if (spotHash.get("dependent_locality_name") != null
					&& spotHash.get("dependent_locality_name").length() > 0) {
				sbAddress.append(spotHash.get("dependent_locality_name")+" ");
			}
			if (spotHash.get("thoroughfare_name") != null
					&& spotHash.get("thoroughfare_name").length() > 0) {
				sbAddress.append(spotHash.get("thoroughfare_name")+" ");
			}
			if (spotHash.get("building_name") != null
					&& spotHash.get("building_name").length() > 0) {
				sbAddress.append(spotHash.get("building_name")+" ");
			}
			mPageData.put("address", sbAddress.toString());

			// ツイート関連の項目は空で渡す
			spotHash.put("twitterSnsUrl", "");
			// This clears the hashtag copied from the data above, so the returned map carries an
			// empty hashtag.
			spotHash.put("hashtag", "");
			mPageData.put("tweetUrl", "");

			// The flag is only ever set to "true" when one of these fields is non-empty; otherwise
			// the key is left unset.
			if ((spotHash.get("businesshour")!= null && spotHash.get("businesshour").length() > 0)
					|| (spotHash.get("access")!= null && spotHash.get("access").length() > 0)
					|| (spotHash.get("parking")!= null && spotHash.get("parking").length() > 0)
					|| (spotHash.get("cards")!= null && spotHash.get("cards").length() > 0)
					|| (spotHash.get("note")!= null && spotHash.get("note").length() > 0)) {

				mPageData.put("isExistsNotes","true");
			}

			mPageData.put("tweetMessage", "");

			mPageData.put("searchableType", mSearchType);

			/*****************[ディテイル画面用項目追加(詳細あり)   END];******************/

		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		return spotHash;
	}

	/**
	 * Builds the same key set as getGurunaviData from mFreeWiFiData, filling fields that have no
	 * source with "". Property, Uid, Name, Geometry, Geometry.Type and Address are required: if
	 * any is missing, the method returns null. Category, CatchCopy and Tel1 are optional and
	 * default to "".
	 */
	private HashMap<String, String> getFreeWiFiData(String itemid) {
		HashMap<String, String> spotHash = new HashMap<String, String>();
		try {
			JSONObject propertyObj = mFreeWiFiData.getJSONObject("Property");

			String id = propertyObj.getString("Uid");
			mPageData.put("id", id);
			spotHash.put("id", id);

			mPageData.put("appid", "");
			spotHash.put("appid", "");

			mPageData.put("itemid", id);
			spotHash.put("itemid", id);

			mPageData.put("language", "");
			spotHash.put("language", "");

			mPageData.put("category1", getString(R.string.free_wifi_passport));
			spotHash.put("category1", getString(R.string.free_wifi_passport));

			String category = "";
			try {
				category = mFreeWiFiData.getString("Category");
				// Keeps the text between the first and last double quote, e.g. ["Cafe"] becomes
				// Cafe. If there is only one quote, lastIndexOf is lower than the begin index and
				// substring throws StringIndexOutOfBoundsException.
				if (category.contains("\"")) {
					category = category.substring(category.indexOf("\"") + 1, category.lastIndexOf("\""));
				}
			} catch (JSONException e) {
				;
			}


			mPageData.put("category2", category);
			spotHash.put("category2", category);

			mPageData.put("spotname", mFreeWiFiData.getString("Name"));
			spotHash.put("spotname", mFreeWiFiData.getString("Name"));

			String lat="";
			String lon="";
			JSONObject geometryObj = mFreeWiFiData.getJSONObject("Geometry");
			// Coordinates come as "lon,lat", so index 1 is latitude, e.g. "139.7,35.6" gives lat
			// 35.6. A value with no comma throws ArrayIndexOutOfBoundsException. Types other than
			// "point" leave both coordinates empty.
			if (geometryObj.getString("Type").equals("point")) {
				String coordinatesStr = geometryObj.getString("Coordinates");
				String[] temp = coordinatesStr.split(",");
				lat = temp[1];
				lon = temp[0];
			}
			mPageData.put("latitude", lat);
			spotHash.put("latitude", lat);

			mPageData.put("longitude", lon);
			spotHash.put("longitude", lon);

			//写真の取得
			String photoUrl = FreeWiFiPassportGetUtil.getImageUrl(propertyObj);
			// Falls back to the bundled image when the property has no photo URL.
			if (photoUrl == null || photoUrl.length() == 0 ) {
				photoUrl = "file://" + mEnv.getImageFilePath("free_wifi_large.jpg");
			}

			mPageData.put("photo1", photoUrl);
			spotHash.put("photo1", photoUrl);

			mPageData.put("photo2", "");
			spotHash.put("photo2", "");

			mPageData.put("photo3", "");
			spotHash.put("photo3", "");

			mPageData.put("photo4", "");
			spotHash.put("photo4", "");

			mPageData.put("photo5", "");
			spotHash.put("photo5", "");

			String copy = "";
			try {
				copy = propertyObj.getString("CatchCopy");
			} catch (JSONException e) {
				;
			}


			mPageData.put("spotexplain", copy);
			spotHash.put("spotexplain", copy);

			mPageData.put("videoname", "");
			spotHash.put("videoname", "");

			mPageData.put("servicemenu", "");
			spotHash.put("servicemenu", "");

			mPageData.put("postalcode", "");
			spotHash.put("postalcode", "");

			mPageData.put("country_name", "");
			spotHash.put("country_name", "");

			mPageData.put("administrative_area_name", propertyObj.getString("Address"));
			spotHash.put("administrative_area_name", propertyObj.getString("Address"));

			mPageData.put("sub_administrative_area_name", "");
			spotHash.put("sub_administrative_area_name", "");

			mPageData.put("locality_name", "");
			spotHash.put("locality_name", "");

			mPageData.put("dependent_locality_name", "");
			spotHash.put("dependent_locality_name", "");

			mPageData.put("thoroughfare_name", "");
			spotHash.put("thoroughfare_name", "");

			mPageData.put("building_name", "");
			spotHash.put("building_name", "");

			String tel = "";
			try {
				tel = propertyObj.getString("Tel1");
			} catch (JSONException e) {
				;
			}

			mPageData.put("telno", tel);
			spotHash.put("telno", tel);

			mPageData.put("label1", getString(R.string.free_wifi_how_to_use));
			spotHash.put("label1", getString(R.string.free_wifi_how_to_use));

			mPageData.put("label2", "Youtube");
			spotHash.put("label2", "Youtube");

			mPageData.put("label3", "");
			spotHash.put("label3", "");

			mPageData.put("site1", getString(R.string.free_wifi_how_to_use_url));
			spotHash.put("site1", getString(R.string.free_wifi_how_to_use_url));

			mPageData.put("site2", getString(R.string.free_wifi_youtube_url));
			spotHash.put("site2", getString(R.string.free_wifi_youtube_url));

			mPageData.put("site3", "");
			spotHash.put("site3", "");

			mPageData.put("searchkeyword", "");
			spotHash.put("searchkeyword", "");

			mPageData.put("businesshour", "");
			spotHash.put("businesshour", "");

			mPageData.put("access", FreeWiFiPassportGetUtil.getNearStationString(this, propertyObj));
			spotHash.put("access", FreeWiFiPassportGetUtil.getNearStationString(this, propertyObj));

			mPageData.put("cards", "");
			spotHash.put("cards", "");

			mPageData.put("parking", "");
			spotHash.put("parking", "");

			mPageData.put("note", "");
			spotHash.put("note", "");

			mPageData.put("mailaddress", "");
			spotHash.put("mailaddress", "");

			mPageData.put("telreserve", "");
			spotHash.put("telreserve", "");

			mPageData.put("urlreserve", "");
			spotHash.put("urlreserve", "");

			mPageData.put("publishingbegin", "");
			spotHash.put("publishingbegin", "");

			mPageData.put("publishingcomplete", "");
			spotHash.put("publishingcomplete", "");

			mPageData.put("snsurl", "");
			spotHash.put("snsurl", "");

			mPageData.put("cssid", "");
			spotHash.put("cssid", "");

			mPageData.put("tagid", "");
			spotHash.put("tagid", "");

			mPageData.put("hashtag", "");
			spotHash.put("hashtag", "");

			mPageData.put("subcolumn5", "");
			spotHash.put("subcolumn5", "");

			mPageData.put("seqid", "");
			spotHash.put("seqid", "");

			mPageData.put("course", "");
			spotHash.put("course", "");

			mPageData.put("gpsnotice", "");
			spotHash.put("gpsnotice", "");

			mPageData.put("radius", "");
			spotHash.put("radius", "");

			mPageData.put("accuracy", "");
			spotHash.put("accuracy", "");

			mPageData.put("gpsmessage", "");
			spotHash.put("gpsmessage", "");

			mPageData.put("lastmodified", "");
			spotHash.put("lastmodified", "");

			mPageData.put("tags", "free_wifi_passport");
			spotHash.put("tags", "free_wifi_passport");

			mPageData.put("photo", "file://"+ mEnv.getImageFilePath(spotHash.get("photo1")) + "?" + System.currentTimeMillis());

			mPageData.put("photoLinkMessage", createPhotoLink(spotHash));

			createTagIconLink("free_wifi");

			// 次画面へ渡す項目に対しての処理

			mPageData.put("title", spotHash.get("spotname"));
			mSpotTitle = spotHash.get("spotname");

			mPageData.put("detail", spotHash.get("spotexplain"));

			// The whole address string is stored in administrative_area_name, so it is passed
			// through directly instead of being assembled.
			mPageData.put("address", spotHash.get("administrative_area_name"));
			spotHash.put("twitterSnsUrl", "");
			spotHash.put("hashtag", "");
			mPageData.put("tweetUrl", "");
			mPageData.put("tweetMessage", "");

			mPageData.put("searchableType", mSearchType);

		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		return spotHash;
	}

	/**
	 * Joins the Name of each Genre entry with ", ", e.g. "Cafe, Bar". On any JSON error it logs
	 * and returns "", discarding any names already joined.
	 */
	private String getGenreString(JSONObject propertyObj) {
		String genreStr = "";

		try {
			JSONArray genreArray = propertyObj.getJSONArray("Genre");

			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < genreArray.length(); i++) {
				if (i != 0) {
					buf.append(", ");
				}

				String name = genreArray.getJSONObject(i).getString("Name");
				buf.append(name);
			}
			genreStr = buf.toString();

		} catch (JSONException e) {
			Log.e("ContentsDetailActivity", "Fail to make genre string", e);
		}

		return genreStr;
	}

	/**
	 * Counts the non-empty photo1 to photo5 entries and appends the count in parentheses, e.g.
	 * "(2)". Every key must be present and non-null; a missing key throws NullPointerException.
	 */
	private String createPhotoLink(HashMap<String ,String> hashData) {
		int photoCnt = 0;
		for (int i=1;i <= 5; i++) {
			String photo = hashData.get("photo" + i);
			if (photo.length() > 0 ) {
				photoCnt++;
			}
		}
		return getResources().getString(R.string.detail_item_allphotos) + "("+ photoCnt +")";
	}

	/**
	 * The gurunavi tag gets its fixed credit icon and free_wifi gets no icons. Any other tag looks
	 * up its icons in the database. An empty ArrayList still writes an empty tagIcons array, while
	 * a null result from the database leaves tagIcons unset.
	 */
	private void createTagIconLink(String tagid) throws JSONException {
		if (tagid == null || tagid.isEmpty()) return;

		JSONArray tagicons = new JSONArray();
		ArrayList<String> icons = new ArrayList<String>();
		if ( tagid.equals("gurunavi")) {
			icons.add("http://api.gnavi.co.jp/api/img/credit/api_180_60.gif");	// デフォルトアイコンリンク作成
		} else if (! tagid.equals("free_wifi")) {
			icons = DatabaseUtil.getTagIconPath(mEnv, tagid);
		}
		if (icons != null) {
			for (int i=0; i < icons.size(); i++) {
				// The timestamp query makes each icon URL unique on every load.
				tagicons.put( icons.get(i) + "?" + System.currentTimeMillis() );
			}
			mPageData.put("tagIcons", tagicons);
		}
	}

	/**
	 * When the page carries an "expired" key, reload is disabled and the item is purged from
	 * footprint storage. Otherwise, for search type 6, the seasons spot data is saved for
	 * footprints.
	 */
	protected void onPageFinishedWebView(WebView view, String url) {
		boolean isExpired = mPageData.has("expired");

		// Both feature flags must be true for seasons info to be kept.
		boolean dispSeasonsInfo = (getResources().getBoolean(R.bool.app_function_list_seasons_info) &&
				(getResources().getBoolean(R.bool.app_function_contents_map_seasons_info_on_map)));

		mContentsReloadButton.setEnabled(!isExpired);

		if (isExpired) {
			// 期限切れデータを足跡から削除
			DatabaseUtil.delFootPrint(mEnv, mItemId, 2);
			DatabaseUtil.delFootPrint(mEnv, mItemId, 1);
			SeasonsInfoGetUtil.getInstance(this.getApplicationContext()).removeDataForFootPrint(mItemId);
		} else if (dispSeasonsInfo && mSearchType == 6) {
			// 季節情報のスポットデータを足跡用に保持
			SeasonsInfoGetUtil.getInstance(this.getApplicationContext()).saveDataForFootPrint(mSeasonsSpotData);
		}
	}
}
