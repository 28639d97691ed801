package jp.co.norvemex.j2g.omotenashiIoT;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.util.HashMap;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.SeasonsInfoGetUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.SpotDetailData;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentsDetailActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    int mSearchType;
    String mSearchText;

    SpotDetailData mSeasonsSpotData;
    JSONObject mPageData;
    String mSpotTitle;
    AppEnvironment mEnv;

    /**
     * Copies every field of mSeasonsSpotData into both the mPageData field and a new map, then
     * adds the derived page keys (photo, title, address and so on). Returns the map, or null if
     * any JSONObject.put fails. mSeasonsSpotData, mPageData and mEnv must be set before this is
     * called.
     */
    private HashMap<String, String> getSeasonsData(String itemid) {

        HashMap<String, String> spotHash = new HashMap<String, String>();

        try {
            // This compares the raw explanation text, before replaceNewBR runs, with the "not
            // opened" string resource. getSpotexplain must not return null here, or equals throws
            // before the try's JSONException handler can help.
            if (mSeasonsSpotData.getSpotexplain()
                                .equals(getResources().getString(R.string.contents_detail_not_opened_information))) {
                // "expired" is only ever set to "1". When the text does not match, the key is left
                // out entirely rather than set to "0".
                spotHash.put("expired", "1");
                mPageData.put("expired", "1");
            }

            mPageData.put("id", mSeasonsSpotData.getId());
            spotHash.put("id", mSeasonsSpotData.getId());
            mPageData.put("appid", mSeasonsSpotData.getAppid());
            spotHash.put("appid", mSeasonsSpotData.getAppid());
            mPageData.put("itemid", mSeasonsSpotData.getItemid());
            spotHash.put("itemid", mSeasonsSpotData.getItemid());
            mPageData.put("language", mSeasonsSpotData.getLanguage());
            spotHash.put("language", mSeasonsSpotData.getLanguage());
            // getInstance(this) is called for each put. Both maps receive the category name from
            // the same call sequence.
            mPageData.put("category1", SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoCategoryName());
            spotHash.put("category1", SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoCategoryName());
            mPageData.put("category2", SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoSubCategoryName(
                    mSeasonsSpotData.getCategory2()));
            spotHash.put("category2", SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoSubCategoryName(
                    mSeasonsSpotData.getCategory2()));
            mPageData.put("spotname", mSeasonsSpotData.getSpotname());
            spotHash.put("spotname", mSeasonsSpotData.getSpotname());
            // Coordinates are stored as Double.toString text, so 35.0 becomes "35.0", not a JSON
            // number.
            mPageData.put("latitude", Double.toString(mSeasonsSpotData.getLatitude()));
            spotHash.put("latitude", Double.toString(mSeasonsSpotData.getLatitude()));
            mPageData.put("longitude", Double.toString(mSeasonsSpotData.getLongitude()));
            spotHash.put("longitude", Double.toString(mSeasonsSpotData.getLongitude()));
            mPageData.put("photo1", mSeasonsSpotData.getPhoto1());
            spotHash.put("photo1", mSeasonsSpotData.getPhoto1());
            mPageData.put("photo2", mSeasonsSpotData.getPhoto2());
            spotHash.put("photo2", mSeasonsSpotData.getPhoto2());
            mPageData.put("photo3", mSeasonsSpotData.getPhoto3());
            spotHash.put("photo3", mSeasonsSpotData.getPhoto3());
            mPageData.put("photo4", mSeasonsSpotData.getPhoto4());
            spotHash.put("photo4", mSeasonsSpotData.getPhoto4());
            mPageData.put("photo5", mSeasonsSpotData.getPhoto5());
            spotHash.put("photo5", mSeasonsSpotData.getPhoto5());
            // replaceNewBR is applied to the five free-text fields: spotexplain, servicemenu,
            // businesshour, access and note. The others are copied unchanged.
            mPageData.put("spotexplain", replaceNewBR("spotexplain", mSeasonsSpotData.getSpotexplain()));
            spotHash.put("spotexplain", replaceNewBR("spotexplain", mSeasonsSpotData.getSpotexplain()));
            mPageData.put("videoname", mSeasonsSpotData.getVideoname());
            spotHash.put("videoname", mSeasonsSpotData.getVideoname());
            mPageData.put("servicemenu", replaceNewBR("servicemenu", mSeasonsSpotData.getServicemenu()));
            spotHash.put("servicemenu", replaceNewBR("servicemenu", mSeasonsSpotData.getServicemenu()));
            mPageData.put("postalcode", mSeasonsSpotData.getPostalcode());
            spotHash.put("postalcode", mSeasonsSpotData.getPostalcode());
            mPageData.put("country_name", mSeasonsSpotData.getCountryName());
            spotHash.put("country_name", mSeasonsSpotData.getCountryName());
            mPageData.put("administrative_area_name", mSeasonsSpotData.getAdministrativeAreaName());
            spotHash.put("administrative_area_name", mSeasonsSpotData.getAdministrativeAreaName());
            mPageData.put("sub_administrative_area_name", mSeasonsSpotData.getSubAdministrativeAreaName());
            spotHash.put("sub_administrative_area_name", mSeasonsSpotData.getSubAdministrativeAreaName());
            mPageData.put("locality_name", mSeasonsSpotData.getLocalityName());
            spotHash.put("locality_name", mSeasonsSpotData.getLocalityName());
            mPageData.put("dependent_locality_name", mSeasonsSpotData.getDependentLocalityName());
            spotHash.put("dependent_locality_name", mSeasonsSpotData.getDependentLocalityName());
            mPageData.put("thoroughfare_name", mSeasonsSpotData.getThoroughfareName());
            spotHash.put("thoroughfare_name", mSeasonsSpotData.getThoroughfareName());
            mPageData.put("building_name", mSeasonsSpotData.getBuildingName());
            spotHash.put("building_name", mSeasonsSpotData.getBuildingName());
            mPageData.put("telno", mSeasonsSpotData.getTelno());
            spotHash.put("telno", mSeasonsSpotData.getTelno());
            mPageData.put("label1", mSeasonsSpotData.getLabel1());
            spotHash.put("label1", mSeasonsSpotData.getLabel1());
            mPageData.put("label2", mSeasonsSpotData.getLabel2());
            spotHash.put("label2", mSeasonsSpotData.getLabel2());
            mPageData.put("label3", mSeasonsSpotData.getLabel3());
            spotHash.put("label3", mSeasonsSpotData.getLabel3());
            mPageData.put("site1", mSeasonsSpotData.getSite1());
            spotHash.put("site1", mSeasonsSpotData.getSite1());
            mPageData.put("site2", mSeasonsSpotData.getSite2());
            spotHash.put("site2", mSeasonsSpotData.getSite2());
            mPageData.put("site3", mSeasonsSpotData.getSite3());
            spotHash.put("site3", mSeasonsSpotData.getSite3());
            mPageData.put("searchkeyword", mSeasonsSpotData.getSearchkeyword());
            spotHash.put("searchkeyword", mSeasonsSpotData.getSearchkeyword());
            mPageData.put("businesshour", replaceNewBR("businesshour", mSeasonsSpotData.getBusinesshour()));
            spotHash.put("businesshour", replaceNewBR("businesshour", mSeasonsSpotData.getBusinesshour()));
            mPageData.put("access", replaceNewBR("access", mSeasonsSpotData.getAccess()));
            spotHash.put("access", replaceNewBR("access", mSeasonsSpotData.getAccess()));
            mPageData.put("cards", mSeasonsSpotData.getCards());
            spotHash.put("cards", mSeasonsSpotData.getCards());
            mPageData.put("parking", mSeasonsSpotData.getParking());
            spotHash.put("parking", mSeasonsSpotData.getParking());
            mPageData.put("note", replaceNewBR("note", mSeasonsSpotData.getNote()));
            spotHash.put("note", replaceNewBR("note", mSeasonsSpotData.getNote()));
            mPageData.put("mailaddress", mSeasonsSpotData.getMailaddress());
            spotHash.put("mailaddress", mSeasonsSpotData.getMailaddress());
            mPageData.put("telreserve", mSeasonsSpotData.getTelreserve());
            spotHash.put("telreserve", mSeasonsSpotData.getTelreserve());
            mPageData.put("urlreserve", mSeasonsSpotData.getUrlreserve());
            spotHash.put("urlreserve", mSeasonsSpotData.getUrlreserve());
            mPageData.put("publishingbegin", mSeasonsSpotData.getPublishingbegin());
            spotHash.put("publishingbegin", mSeasonsSpotData.getPublishingbegin());
            mPageData.put("publishingcomplete", mSeasonsSpotData.getPublishingcomplete());
            spotHash.put("publishingcomplete", mSeasonsSpotData.getPublishingcomplete());
            mPageData.put("snsurl", mSeasonsSpotData.getSnsurl());
            spotHash.put("snsurl", mSeasonsSpotData.getSnsurl());
            mPageData.put("cssid", mSeasonsSpotData.getCssid());
            spotHash.put("cssid", mSeasonsSpotData.getCssid());
            mPageData.put("tagid", mSeasonsSpotData.getTagid());
            spotHash.put("tagid", mSeasonsSpotData.getTagid());
            mPageData.put("hashtag", mSeasonsSpotData.getHashtag());
            spotHash.put("hashtag", mSeasonsSpotData.getHashtag());
            mPageData.put("subcolumn5", mSeasonsSpotData.getSubcolumn5());
            spotHash.put("subcolumn5", mSeasonsSpotData.getSubcolumn5());
            mPageData.put("seqid", mSeasonsSpotData.getSeqid());
            spotHash.put("seqid", mSeasonsSpotData.getSeqid());
            mPageData.put("course", mSeasonsSpotData.getCourse());
            spotHash.put("course", mSeasonsSpotData.getCourse());
            mPageData.put("gpsnotice", mSeasonsSpotData.getGpsnotice());
            spotHash.put("gpsnotice", mSeasonsSpotData.getGpsnotice());
            mPageData.put("radius", mSeasonsSpotData.getRadius());
            spotHash.put("radius", mSeasonsSpotData.getRadius());
            mPageData.put("accuracy", mSeasonsSpotData.getAccuracy());
            spotHash.put("accuracy", mSeasonsSpotData.getAccuracy());
            mPageData.put("gpsmessage", mSeasonsSpotData.getGpsmessage());
            spotHash.put("gpsmessage", mSeasonsSpotData.getGpsmessage());
            mPageData.put("lastmodified", mSeasonsSpotData.getLastmodified());
            spotHash.put("lastmodified", mSeasonsSpotData.getLastmodified());
            mPageData.put("tags", mSeasonsSpotData.getSpotname());
            spotHash.put("tags", mSeasonsSpotData.getSpotname());

            mPageData.put("photo",
                    "file://" + mEnv.getImageFilePath(spotHash.get("photo1")) + "?" + System.currentTimeMillis());

            // createPhotoLink reads spotHash, so it must run after all photo keys are copied
            // above.
            mPageData.put("photoLinkMessage", createPhotoLink(spotHash));

            // Receives only the tag id and writes nothing to mPageData here.
            createTagIconLink(spotHash.get("tagid"));

            // Read back from spotHash so that title and detail use the values copied above. detail
            // is the explanation after replaceNewBR, not the raw text.
            mPageData.put("title", spotHash.get("spotname"));
            mSpotTitle = spotHash.get("spotname");
            mPageData.put("detail", spotHash.get("spotexplain"));

            // Each non-empty part except the postal code is followed by one space, so a non-empty
            // address ends with a trailing space. If every part is null or empty, the address is
            // "".
            StringBuffer sbAddress = new StringBuffer();

            if (spotHash.get("postalcode") != null && spotHash.get("postalcode").length() > 0) {
                sbAddress.append(spotHash.get("postalcode"));
            }
            if (spotHash.get("administrative_area_name") != null
                    && spotHash.get("administrative_area_name").length() > 0) {
                sbAddress.append(spotHash.get("administrative_area_name") + " ");
            }
            if (spotHash.get("sub_administrative_area_name") != null
                    && spotHash.get("sub_administrative_area_name").length() > 0) {
                sbAddress.append(spotHash.get("sub_administrative_area_name") + " ");
            }
            if (spotHash.get("locality_name") != null && spotHash.get("locality_name").length() > 0) {
                sbAddress.append(spotHash.get("locality_name") + " ");
            }
            if (spotHash.get("dependent_locality_name") != null
                    && spotHash.get("dependent_locality_name").length() > 0) {
                sbAddress.append(spotHash.get("dependent_locality_name") + " ");
            }
            if (spotHash.get("thoroughfare_name") != null && spotHash.get("thoroughfare_name").length() > 0) {
                sbAddress.append(spotHash.get("thoroughfare_name") + " ");
            }
            if (spotHash.get("building_name") != null && spotHash.get("building_name").length() > 0) {
                sbAddress.append(spotHash.get("building_name") + " ");
            }
            mPageData.put("address", sbAddress.toString());

            // Twitter用のURLは空にする
            spotHash.put("twitterSnsUrl", "");

            // Twitter用のハッシュタグは空にする
            spotHash.put("hashtag", "");
            mPageData.put("tweetUrl", "");

            // Only these five fields count. Each is tested after replaceNewBR where one applies,
            // so a field that is non-empty before conversion stays non-empty after it.
            if ((spotHash.get("businesshour") != null && spotHash.get("businesshour").length() > 0)
                    || (spotHash.get("access") != null && spotHash.get("access").length() > 0)
                    || (spotHash.get("parking") != null && spotHash.get("parking").length() > 0)
                    || (spotHash.get("cards") != null && spotHash.get("cards").length() > 0)
                    || (spotHash.get("note") != null && spotHash.get("note").length() > 0)) {
                // When every notes field is empty, "isExistsNotes" is absent, not "false". Readers
                // must treat a missing key as false.
                mPageData.put("isExistsNotes", "true");
            }
            mPageData.put("tweetMessage", "");

            // Stored as a JSON number, unlike the string values above.
            mPageData.put("searchableType", mSearchType);
            // If mSearchText is null, JSONObject.put removes the key rather than storing null.
            mPageData.put("searchText", mSearchText);

        } catch (JSONException e) {
            e.printStackTrace();
            // A failed put leaves mPageData partly filled, because earlier keys stay in it.
            // Callers must treat a null result as the only sign of failure.
            spotHash = null;
        }

        return spotHash;
    }

}
