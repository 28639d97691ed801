/*
 * Wraps a seasonal-spot web API. A singleton loads the category master data asynchronously, caches
 * it in a file and in memory, queues a download for each subcategory icon, and answers category
 * name, ID and icon lookups from that in-memory array. Other methods build request URLs for spot
 * lists and spot details and turn responses into ContentsListData, ContentsMapData and
 * SpotDetailData, using the loaded categories to choose each spot's icon. Icon fetching uses a
 * pending list, an in-flight set capped at ten and a bitmap map, and each finished fetch pulls the
 * next pending path. When a category load fails while offline, a connectivity receiver requests
 * the categories again once the network returns.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ContentsListData;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ContentsMapData;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.SpotDetailData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods that read categories return "" or an empty list until mSeasonsInfoCategories has been
 * loaded.
 */
public class SeasonsInfoGetUtil {
    /**
     * Sort codes placed in the sort parameter of spot-list URLs. convertSort maps a caller's sort
     * index to one of these, and it only ever produces DISTANCE_ASC (5), TITLE_ASC (3) or
     * LASTMODIFIED_DESC (2).
     */
    public static final int VALUE_SEASONS_INFO_SORTORDER_LASTMODIFIED_ASC  = 1;
    public static final int VALUE_SEASONS_INFO_SORTORDER_LASTMODIFIED_DESC = 2;
    public static final int VALUE_SEASONS_INFO_SORTORDER_TITLE_ASC         = 3;
    public static final int VALUE_SEASONS_INFO_SORTORDER_TITLE_DESC        = 4;
    public static final int VALUE_SEASONS_INFO_SORTORDER_DISTANCE_ASC      = 5;
    public static final int VALUE_SEASONS_INFO_SORTORDER_DISTANCE_DESC     = 6;
    public static final int VALUE_SEASONS_INFO_SORTORDER_RANDOM            = 7;
    /**
     * Shared instance created by getInstance. It keeps the Context given on the first call, and
     * later calls do not replace it.
     */
    private static SeasonsInfoGetUtil _seasonsInfoGetUtil;
    private static String API_URL_HEADER = "https://seasons-api.example/api/fourseasons/v1.1/";
    /**
     * Icon paths waiting to be fetched. downloadImageFromList scans from the end, so the most
     * recently queued path goes first. It is created lazily together with mDownloadingFiles.
     */
    private List<String> mDownLoadList;
    /**
     * Decoded, density-scaled icons keyed by the image path from the category data. It is created
     * on demand by getIconImages or downloadImageFinished.
     */
    private HashMap<String, Bitmap> mDownloadedImage = null;
    /**
     * Paths whose fetch is in flight. The size checks in downloadIconImage and
     * downloadImageFromList keep it under ten.
     */
    private HashSet<String> mDownloadingFiles = null;
    /**
     * Non-null only while waiting for connectivity after a category load failed offline.
     */
    private ConnectivityReceiver mConnReceiver = null;
    private Context mContext;
    /**
     * Set before a category request starts and cleared in the callback's finally block, so
     * repeated getInstance calls do not start parallel requests.
     */
    private boolean mDownloadingSeasonsInfoCategories = false;
    /**
     * Array from the response's "category" key. Every lookup reads only its first element, whose
     * "ccategory" array holds the subcategories. It is null before a load and after a load in
     * which neither the response nor the cache file gave data.
     */
    private JSONArray mSeasonsInfoCategories = null;

    private SeasonsInfoGetUtil(Context context) {
        mContext = context;
    }

    /**
     * Every call, not only the first, asks for the categories again. The request is skipped while
     * an earlier one is still pending.
     */
    public static SeasonsInfoGetUtil getInstance(Context context) {
        if (_seasonsInfoGetUtil == null) {
            _seasonsInfoGetUtil = new SeasonsInfoGetUtil(context);
        }

        _seasonsInfoGetUtil.getSeasonsInfoCategories();

        return _seasonsInfoGetUtil;
    }

    /**
     * The result arrives later in setDownloadedSeasonsInfoCategories. An exception while building
     * or starting the request is only logged.
     */
    public void getSeasonsInfoCategories() {
        if (!mDownloadingSeasonsInfoCategories) {
            mDownloadingSeasonsInfoCategories = true;
            try {
                String url = createSeasonsInfoCategoriesUrl();
                AsyncDownloadJsonData asyncDownloadJsonData = new AsyncDownloadJsonData(mContext);
                asyncDownloadJsonData.setOnCallBack(new AsyncDownloadJsonData.CallBackTask() {
                    @Override
                    public void downloaded(JSONObject json) {
                        setDownloadedSeasonsInfoCategories(json);
                    }
                });
                asyncDownloadJsonData.executeEx(url);
            }
            catch (Exception e) {
                LogEx.d( "Exception：" + e);
            }
        }
    }

    /**
     * Stores the categories, fresh or cached, and queues an icon download for each subcategory.
     * Any failure lands in the catch block, including a null array when there is no cache file.
     * When offline, it registers a receiver so that the load runs again after the device
     * reconnects.
     */
    private void setDownloadedSeasonsInfoCategories(JSONObject getJsonData) {
        JSONObject jObj = null;

        try {
            mSeasonsInfoCategories = getCacheCategories(getJsonData);
            // Only the first category's subcategories get icons queued.
            JSONArray jsArray = mSeasonsInfoCategories.getJSONObject(0).getJSONArray("ccategory");
            for (int i = 0; i < jsArray.length(); i++) {
                jObj = jsArray.getJSONObject(i);
                downloadIconImage(getJsonStringData(jObj, "icon"));
            }

            // The receiver is no longer needed once categories are in memory.
            if (mConnReceiver != null) {
                mContext.unregisterReceiver(mConnReceiver);
                mConnReceiver = null;
            }
        }
        catch (Exception e) {
            //データ取得に失敗した場合、ネットワークにつながっていれば再度実行し、つながっていなければ接続を待つ
            if (Connectivity.isOnline(mContext)) {
                getSeasonsInfoCategories();
            }
            else {
                // A failure that happens while a receiver is already registered keeps that receiver.
                if (mConnReceiver == null) {
                    mConnReceiver = new ConnectivityReceiver();
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
                    mContext.registerReceiver(mConnReceiver, intentFilter);
                }
            }
        }
        finally {
            // This also runs after the catch block, so a later getInstance call or receiver
            // broadcast can start a new request.
            mDownloadingSeasonsInfoCategories = false;
        }
    }

    /**
     * A response counts as good only if it is non-null and its text contains "error" nowhere; a
     * field value containing that word also sends it to the cache branch. A good response is
     * written to the file whole. Otherwise the cached file's "category" array is used, or null is
     * returned if no file exists.
     */
    private JSONArray getCacheCategories(JSONObject getJsonData) throws JSONException {
        JSONArray rtnData = null;

        AppEnvironment env = new AppEnvironment(mContext);
        File file = new File(env.getSeasonsInfoCategoriesFilePath());

        if (getJsonData != null && getJsonData.toString().indexOf("error") == -1) {
            rtnData = getJsonData.getJSONArray("category");
            saveFile(file, getJsonData.toString());
        }
        else {
            if (file.exists()) {
                rtnData = loadFile(file).getJSONArray("category");
            }
        }
        return rtnData;
    }

    /**
     * Inner, non-static class, so it can call getSeasonsInfoCategories on the outer instance.
     * setDownloadedSeasonsInfoCategories unregisters it after a successful load.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (Connectivity.isOnline(context)) {
                getSeasonsInfoCategories();
            }
        }
    }

    /**
     * Overwrites the file as UTF-8, creating parent directories first. If they cannot be created,
     * nothing is written. Write errors are logged and not rethrown.
     */
    private void saveFile(File file, String jsonString) {
        BufferedWriter bw = null;

        try {
            File dir = file.getParentFile();
            if ( (dir.exists() == false) && (dir.mkdirs() == false) ) {
                return;
            }

            FileOutputStream fos = new FileOutputStream(file, false);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            bw = new BufferedWriter(osw);
            bw.write(jsonString);
            bw.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
            LogEx.d( "Error");
        }
        finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads with FileReader and joins lines with no separator before parsing. It returns null on
     * any read or parse error, and getCacheCategories then dereferences that null into an
     * exception that its caller handles.
     */
    private JSONObject loadFile(File file) {
        JSONObject rtnData = null;
        String text = "";
        BufferedReader br = null;
        try{
            FileReader file_reader = new FileReader(file);
            br = new BufferedReader(file_reader);
            String lineBuffer;

            while( (lineBuffer = br.readLine()) != null ) {
                text += lineBuffer;
            }
            rtnData = new JSONObject(text);
        }
        catch(Exception e){
            e.printStackTrace();
            LogEx.d( "Error");
        }
        finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return rtnData;
    }

        /**
         * Any exception gives an empty string. Distance sort (sort index 2, converted to 5)
         * appends the caller's latitude, longitude and a fixed radius, so pMyLocation must be
         * non-null in that case or the result is "". Example: sort 2, offset 0, limit 20, no
         * category and no keyword ends "&sort=5&offset=0&limit=20&lat=..&lng=..&radius=1000000".
         */
        public String createSeasonsInfoSpotListUrl(String txtSearch, Location pMyLocation, String pLang, Context pContext, int sort, long offset, long limit, String categoryID){
        String url = "";

        try {
            url = String.format("%s?appkey=%s&target=spotlist&lang=%s&onseason=%d&sort=%d&offset=%d&limit=%d", API_URL_HEADER, getSeasonsInfoApiKey(), pLang, isSeasonsInfoCategoryOnSeason(), convertSort(sort), offset, limit);

            if (convertSort(sort)==VALUE_SEASONS_INFO_SORTORDER_DISTANCE_ASC) {
                String lat = String.valueOf(pMyLocation.getLatitude())
                        , lon = String.valueOf(pMyLocation.getLongitude())
                        , range = "1000000";

                url = String.format("%s&lat=%s&lng=%s&radius=%s", url, lat, lon, range);
            }

            // The category ID and pLang are inserted as given. Only the keyword is URL-encoded.
            if (categoryID != null && !categoryID.equals("")) {
                url = String.format("%s&category=%s", url, categoryID);
            }

            if (txtSearch != null && !txtSearch.equals("")) {
                url = String.format("%s&keyword=%s", url, URLEncoder.encode(txtSearch, "UTF-8"));
            }
        }
        catch (Exception e) {
            url = "";
        }

        return url;
    }

    /**
     * Same query shape as the one saveDataForFootPrint builds, but in the caller's language. It
     * returns "" if formatting throws.
     */
    public String createSeasonsInfoSpotDetailUrl(String pLang, String seqid){
        String url = "";
        try {
            url = String.format("%s?appkey=%s&target=spot&lang=%s&onseason=%d&id=%s", API_URL_HEADER, getSeasonsInfoApiKey(), pLang, isSeasonsInfoCategoryOnSeason(), seqid);
        }
        catch (Exception e) {

        }
        return url;
    }

    /**
     * Name of the top-level category, which is the first array element.
     */
    public String getSeasonsInfoCategoryName() {
        String categoryName = "";

        try {
            categoryName = getJsonStringData(mSeasonsInfoCategories.getJSONObject(0), "categoryname");
        }
        catch (Exception e) {
            LogEx.d( "Exception：" + e);
        }

        return categoryName;
    }

    /**
     * Linear scan of the subcategories. It returns the first match's name, or "" when nothing
     * matches.
     */
    public String getSeasonsInfoSubCategoryName(String categoryId) {
        String categoryName = "";

        try {
            JSONArray cCategoryJsonArray = mSeasonsInfoCategories.getJSONObject(0).getJSONArray("ccategory");
            for (int i = 0; i < cCategoryJsonArray.length(); i++) {
                JSONObject jObj = cCategoryJsonArray.getJSONObject(i);
                if (getJsonStringData(jObj, "id").equals(categoryId)) {
                    categoryName = getJsonStringData(jObj, "categoryname");
                    break;
                }
            }
        }
        catch (Exception e) {
            LogEx.d( "Exception：" + e);
        }

        return categoryName;
    }

    /**
     * The order follows the "ccategory" array, as in getSeasonsInfoSubCategoryIDs, so the name and
     * ID at the same index belong together.
     */
    public ArrayList<String> getSeasonsInfoSubCategoryNames() {
        ArrayList<String> categoryNames = new ArrayList<String>();

        try {
            JSONArray cCategoryJsonArray = mSeasonsInfoCategories.getJSONObject(0).getJSONArray("ccategory");
            for (int i = 0; i < cCategoryJsonArray.length(); i++) {
                JSONObject jObj = cCategoryJsonArray.getJSONObject(i);
                categoryNames.add(getJsonStringData(jObj, "categoryname"));
            }
        }
        catch (Exception e) {
            LogEx.d( "Exception：" + e);
        }

        return categoryNames;
    }

    public ArrayList<String> getSeasonsInfoSubCategoryIDs() {
        ArrayList<String> categoryIDs = new ArrayList<String>();

        try {
            JSONArray cCategoryJsonArray = mSeasonsInfoCategories.getJSONObject(0).getJSONArray("ccategory");
            for (int i = 0; i < cCategoryJsonArray.length(); i++) {
                JSONObject jObj = cCategoryJsonArray.getJSONObject(i);
                categoryIDs.add(getJsonStringData(jObj, "id"));
            }
        }
        catch (Exception e) {
            LogEx.d( "Exception：" + e);
        }

        return categoryIDs;
    }

    /**
     * Checks the top-level category's ID first, then each subcategory. It returns "" when nothing
     * matches or when categoryItemId is null, because the equals call throws and is caught.
     */
    public String getSeasonsInfoSubCategoryIcon(String categoryItemId){
        String icon = "";

        try{
            JSONObject jObj = mSeasonsInfoCategories.getJSONObject(0);
            String itemId = getJsonStringData(jObj, "id");
            if(categoryItemId.equals(itemId)) {
                icon = getJsonStringData(jObj,"icon");
            }
            else {
                JSONArray cCategoryJsonArray = mSeasonsInfoCategories.getJSONObject(0).getJSONArray("ccategory");
                for(int i = 0; i<cCategoryJsonArray.length(); i++){
                    JSONObject childJObj = cCategoryJsonArray.getJSONObject(i);
                    String itemId1 = getJsonStringData(childJObj, "id");
                    if (categoryItemId.equals(itemId1)) {
                        icon = getJsonStringData(childJObj,"icon");
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            LogEx.d( "Exception：" + e);
        }
        return icon;
    }

    /**
     * Reads the whole body and decodes it with the platform default charset. It returns null on
     * any read or JSON error, but an empty list when the body contains "error" or totalcount is 0
     * or less.
     */
    public ArrayList<ContentsListData> makeSeasonsInfoContentsList(HttpURLConnection conn) {
        ArrayList<ContentsListData> rtnList = new ArrayList<ContentsListData>();

        try {
            BufferedInputStream inputStream = new BufferedInputStream(conn.getInputStream());
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            while (true) {
                int length = inputStream.read(buffer);
                if (length == -1) {
                    break;
                }
                if (length > 0) {
                    outputStream.write(buffer, 0, length);
                }
            }
            JSONObject json = new JSONObject(new String(outputStream.toByteArray()));

            JSONArray jsArray = null;
            ContentsListData data = new ContentsListData();
            JSONObject jObj = null;
            if (json.toString().indexOf("error") == -1) {
                int totalCount = json.getInt("totalcount");
                if (totalCount > 0) {
                    jsArray = json.getJSONArray("contents");
                }
                // The null check in the condition ends the loop at once when totalcount was not
                // positive.
                for (int i = 0; jsArray != null && i < jsArray.length(); i++) {
                    jObj = jsArray.getJSONObject(i);

                    data = getContentsListData(jObj);

                    rtnList.add(data);
                }
            }
        }
        catch (Exception e) {
            LogEx.d("Exception：" + e);
            rtnList = null;
        }

        return rtnList;
    }

    /**
     * Maps one "contents" element. Missing keys become "" or 0 through the getters.
     */
    private ContentsListData getContentsListData(JSONObject jObj) throws JSONException {
        ContentsListData data = new ContentsListData();

        data.searchableId = getJsonStringData(jObj, "contentsid");
        data.itemId = getJsonStringData(jObj, "id");
        data.searchableType = 6;
        // Only the first line of spotname is kept as the title, and the same line is used as
        // searchText below.
        data.title = getJsonStringData(jObj, "spotname").split("\n")[0];
        data.category1 = getJsonStringData(jObj, "category1");
        data.category2 = getJsonStringData(jObj, "category2");
        String detail = getJsonStringData(jObj, "spotexplain");
        if (detail.length() > 0) {
            detail = repBracket(detail);
        }
        data.detail = detail;
        String photo1 = getJsonStringData(jObj, "photo");
        if (photo1.length() > 0) {
            photo1 = repBracket(photo1);
        }
        // Drops the query string. For example, "{img/a.jpg?w=100}" becomes "img/a.jpg" after
        // repBracket and the cut at "?".
        int endpoint = photo1.indexOf("?");
        if (endpoint == -1) {
            data.photo1 = photo1;
        }
        else {
            data.photo1 = photo1.substring(0, endpoint);
        }
        data.tags = getJsonStringData(jObj, "tagid");
        data.lastModified = getJsonStringData(jObj, "lastmodified");
        data.distcos = getJsonDoubleData(jObj, "distance");
        data.latitude = getJsonDoubleData(jObj, "gps_latitude");
        data.longitude = getJsonDoubleData(jObj, "gps_longitude");
        // Icon found by category2 in the loaded categories. It is "" when categories are not
        // loaded or no ID matches.
        data.icon = getSeasonsInfoSubCategoryIcon(data.category2);
        //タイトルの1行目をSearchTextとして設定
        data.searchText = getJsonStringData(jObj, "spotname").split("\n")[0];

        return data;
    }

    /**
     * Same reading and error rules as makeSeasonsInfoContentsList, but builds map markers. Unlike
     * the list version, photo is stored without removing brackets or the query string.
     */
    public ArrayList<ContentsMapData> makeSeasonsInfoContentsMap(HttpURLConnection conn) {
        ArrayList<ContentsMapData> rtnList = new ArrayList<ContentsMapData>();

        try {
            BufferedInputStream inputStream = new BufferedInputStream(conn.getInputStream());
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            while (true) {
                int length = inputStream.read(buffer);
                if (length == -1) {
                    break;
                }
                if (length > 0) {
                    outputStream.write(buffer, 0, length);
                }
            }

            JSONObject json = new JSONObject(new String(outputStream.toByteArray()));

            JSONArray jsArray = null;
            ContentsMapData getData = new ContentsMapData();
            JSONObject jObj = null;
            if (json.toString().indexOf("error") == -1) {
                int totalCount = json.getInt("totalcount");
                if (totalCount > 0) {
                    jsArray = json.getJSONArray("contents");
                }

                for (int i = 0; jsArray != null && i < jsArray.length(); i++) {
                    ContentsMapData data = new ContentsMapData();

                    jObj = jsArray.getJSONObject(i);
                    data.searchableType = 6;
                    data.searchableId = getJsonStringData(jObj, "contentsid");
                    data.itemId = getJsonStringData(jObj, "id");
                    data.title = getJsonStringData(jObj, "spotname").split("\n")[0];
                    String detail = getJsonStringData(jObj, "spotexplain");
                    if (detail.length() > 0) {
                        detail = repBracket(detail);
                    }
                    data.detail = detail;
                    // Missing coordinates become 0 through getJsonDoubleData, which places the
                    // marker at latitude 0, longitude 0.
                    data.latlng = new LatLng(getJsonDoubleData(jObj, "gps_latitude"), getJsonDoubleData(jObj, "gps_longitude"));
                    data.icon = getSeasonsInfoSubCategoryIcon(getJsonStringData(jObj, "category2"));
                    data.photo1 = getJsonStringData(jObj, "photo");
                    data.tagId = getJsonStringData(jObj, "tagid");
                    //タイトルの1行目をSearchTextとして設定
                    data.searchText = getJsonStringData(jObj, "spotname").split("\n")[0];
                    data.isGPS = true;

                    rtnList.add(data);
                }
            }
        }
        catch (Exception e) {
            LogEx.d("Exception：" + e);
            rtnList = null;
        }

        return rtnList;
    }

    /**
     * There are three outcomes. A null json gives a placeholder whose explanation is "Server
     * Error". A totalcount of 0 gives a placeholder with the localized not-opened message.
     * Otherwise the first "contents" element is mapped. A body containing "error" leaves jObj
     * null, so the first field read throws and null is returned.
     */
    public SpotDetailData makeSeasonsInfoSpotData(JSONObject json) {
        JSONObject jObj = null;

        if(json == null){
            try{
                jObj = new JSONObject();
                jObj.put("spotexplain", "Server Error");
            }
            catch (Exception e) {
                LogEx.d(e.getMessage());
                return null;
            }
        }
        else {
            try {
                if (json.toString().indexOf("error") == -1) {
                    if (json.getInt("totalcount") > 0) {
                        jObj = json.getJSONArray("contents").getJSONObject(0);
                    }
                    else {
                        jObj = new JSONObject();
                        jObj.put("spotexplain", mContext.getResources().getString(R.string.contents_detail_not_opened_information));
                    }
                }
            }
            catch (Exception e) {
                LogEx.d(e.getMessage());
                return null;
            }
        }

        // For placeholder objects, every other field gets "" or 0 through the getters' defaults.
        try {
            SpotDetailData data = new SpotDetailData();

            data.setSearchableType(6);
            data.setId("");
            // The app ID comes from a string resource, not from the response.
            data.setAppid(mContext.getResources().getString(R.string.server_api_appname_release));
            data.setItemid(getJsonStringData(jObj, "id"));
            data.setLanguage(getJsonStringData(jObj, "language"));
            data.setCategory1(getJsonStringData(jObj, "categoryid1"));
            data.setCategory2(getJsonStringData(jObj, "categoryid2"));
            data.setSpotname(getJsonStringData(jObj, "spotname"));
            data.setLatitude(getJsonDoubleData(jObj, "gps_latitude"));
            data.setLongitude(getJsonDoubleData(jObj, "gps_longitude"));
            data.setPhoto1(getJsonStringData(jObj, "photo1"));
            data.setPhoto2(getJsonStringData(jObj, "photo2"));
            data.setPhoto3(getJsonStringData(jObj, "photo3"));
            data.setPhoto4(getJsonStringData(jObj, "photo4"));
            data.setPhoto5(getJsonStringData(jObj, "photo5"));
            data.setSpotexplain(getJsonStringData(jObj, "spotexplain"));
            data.setVideoname(getJsonStringData(jObj, "videoname"));
            data.setServicemenu(getJsonStringData(jObj, "servicemenu"));
            data.setPostalcode(getJsonStringData(jObj, "postalcode"));
            data.setCountryName(getJsonStringData(jObj, "CountryName"));
            data.setAdministrativeAreaName(getJsonStringData(jObj, "AdministrativeAreaName"));
            data.setSubAdministrativeAreaName(getJsonStringData(jObj, "SubAdministrativeAreaName"));
            data.setLocalityName(getJsonStringData(jObj, "LocalityName"));
            data.setDependentLocalityName(getJsonStringData(jObj, "DependentLocalityName"));
            data.setThoroughfareName(getJsonStringData(jObj, "ThoroughfareName"));
            data.setBuildingName(getJsonStringData(jObj, "BuildingName"));
            data.setTelno(getJsonStringData(jObj, "telno"));
            data.setLabel1(getJsonStringData(jObj, "label1"));
            data.setLabel2(getJsonStringData(jObj, "label2"));
            data.setLabel3(getJsonStringData(jObj, "label3"));
            data.setSite1(getJsonStringData(jObj, "site1"));
            data.setSite2(getJsonStringData(jObj, "site2"));
            data.setSite3(getJsonStringData(jObj, "site3"));
            data.setSearchkeyword(getJsonStringData(jObj, "searchkeyword"));
            data.setBusinesshour(getJsonStringData(jObj, "business_hour"));
            data.setAccess(getJsonStringData(jObj, "access"));
            data.setCards(getJsonStringData(jObj, "cards"));
            data.setParking(getJsonStringData(jObj, "parking"));
            data.setNote(getJsonStringData(jObj, "note"));
            data.setMailaddress(getJsonStringData(jObj, "mailaddress"));
            data.setTelreserve(getJsonStringData(jObj, "tel_reserve"));
            data.setUrlreserve(getJsonStringData(jObj, "url_reserve"));
            data.setPublishingbegin("");
            data.setPublishingcomplete("");
            data.setSnsurl(getJsonStringData(jObj, "snsurl"));
            data.setCssid("");
            data.setTagid(getJsonStringData(jObj, "tagid"));
            data.setHashtag(getJsonStringData(jObj, "hashtag"));
            data.setSubcolumn5("");
            data.setLastmodified(getJsonStringData(jObj, "lastmodified"));
            // The seqid is the response's "contentsid", the same key used for searchableId in the
            // list and map data.
            data.setSeqid(getJsonStringData(jObj, "contentsid"));
            data.setCourse("0");
            data.setGpsnotice(getJsonStringData(jObj, "gpsnotice"));
            data.setRadius("0");
            data.setAccuracy("0");
            data.setGpsmessage(getJsonStringData(jObj, "gpsmessage"));

            return data;
        }
        catch(Exception e) {
            LogEx.d(e.getMessage());
            return null;
        }
    }

    /**
     * Returns the field itself, so entries added by later icon downloads show up in the map
     * already returned to the caller.
     */
    public HashMap<String, Bitmap> getIconImages() {
        if (mDownloadedImage == null) {
            mDownloadedImage = new HashMap<String, Bitmap>();
        }
        return mDownloadedImage;
    }


    /**
     * Master-data request in the device language taken from AppEnvironment.
     */
    private String createSeasonsInfoCategoriesUrl(){
        AppEnvironment env = new AppEnvironment(mContext);
        String url = String.format("%s?appkey=%s&target=masterdata&lang=%s&onseason=%d", API_URL_HEADER, getSeasonsInfoApiKey(), env.getLangCode(), isSeasonsInfoCategoryOnSeason());
        return url;
    }

    /**
     * Paths already decoded are ignored, and null or empty paths are only removed from the pending
     * list. A new path that is not in flight is moved to the end of the pending list, so it is
     * picked next. A fetch starts only while fewer than ten are in flight; otherwise the path
     * waits until a finished download pulls it.
     */
    private void downloadIconImage(String imagePath) {
        if (mDownloadingFiles == null) {
            // Makes sure mDownloadedImage exists before the containsKey call below.
            getIconImages();
            mDownloadingFiles = new HashSet<String>();
            mDownLoadList = new ArrayList<String>();
        }

        if (!mDownloadedImage.containsKey(imagePath)) {
            if ((imagePath == null) || imagePath.equals("")) {
                if (mDownLoadList.contains(imagePath)) {
                    mDownLoadList.remove(imagePath);
                }
            }
            else if (!mDownloadingFiles.contains(imagePath)) {
                if (mDownLoadList.contains(imagePath)) {
                    mDownLoadList.remove(imagePath);
                }
                mDownLoadList.add(imagePath);
                if(mDownloadingFiles.size() < 10) {
                    downloadImageFromList();
                }
            }
        }
    }

    /**
     * Picks the newest pending path that is not in flight. If its thumbnail is already on disk,
     * the network is skipped and it is finished at once. That in turn calls this method again, so
     * cached icons are handled one after another in a single call chain.
     */
    private void downloadImageFromList() {
        LogEx.d( "[DownloadImageFromList]Num" + mDownloadingFiles.size() + " ListNum:" + mDownLoadList.size());
        if (mDownloadingFiles.size() < 10) {
            String data = null;
            AppEnvironment env = new AppEnvironment(mContext);

            for (int i = mDownLoadList.size() - 1; i >= 0; i--) {
                String chkdata = mDownLoadList.get(i);
                if (!mDownloadingFiles.contains(chkdata)) {
                    data = chkdata;
                    break;
                }
            }
            if (data != null) {
                File f = new File(env.getThumbnailFilePath(data));
                if (!f.exists()) {
                    AsyncDownloadItem util = new AsyncDownloadItem(mContext, f, data);
                    util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
                        @Override
                        public void downloaded(boolean isResult, Object callObject) {
                            downloadImageFinished(isResult, (String) callObject);
                        }
                    });
                    util.executeEx(data);
                    // Marked in flight after the task starts. downloadImageFinished removes the
                    // mark.
                    mDownloadingFiles.add(data);
                }
                else {
                    downloadImageFinished(true, data);
                }
            }
        }
        else {
            LogEx.d( "[DownloadImageFromList] download limit");
        }
    }

    /**
     * Runs for success and failure alike. The path leaves both collections, and a bitmap is
     * decoded only if the thumbnail file exists. It then pulls the next pending path.
     */
    private void downloadImageFinished(boolean isResult, String callObject) {

        mDownloadingFiles.remove(callObject);
        mDownLoadList.remove(callObject);
        if (mDownloadedImage == null) {
            mDownloadedImage = new HashMap<String, Bitmap>();
        }
        AppEnvironment env = new AppEnvironment(mContext);
        Bitmap image = null;
        File thumbnail = new File(env.getThumbnailFilePath(callObject));
        if(thumbnail.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the dimensions, so ImageResize can choose a sample size
            // near 50 pixels before the full decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(thumbnail.getAbsolutePath(), options);
            options.inSampleSize = ImageResize(options, 50, 50);
            options.inJustDecodeBounds = false;
            image = BitmapFactory.decodeFile(thumbnail.getAbsolutePath(), options);
            float scale = mContext.getResources().getDisplayMetrics().density;
            // Scaled by screen density. For example, a 50x50 decode on a density 2.0 screen
            // becomes 100x100.
            image = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale), false);
            mDownloadedImage.put(callObject, image);
        }

        downloadImageFromList();
    }

    /**
     * Uses the height when the image is wider than tall, otherwise the width. Example: 200x100
     * gives round(100/50) = 2. For 60x40, only the width exceeds 50, and round(40/50) = 1.
     */
    private int ImageResize(BitmapFactory.Options options, int reqWidth, int reqHeight ) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            }
            else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Maps the caller's sort index: 2 gives 5 (distance ascending), 0 gives 3 (title ascending),
     * and any other value gives 2 (last modified descending). The result is a long so it fits the
     * %d placeholder.
     */
    private long convertSort(int sort) {
        long rtnVal = VALUE_SEASONS_INFO_SORTORDER_LASTMODIFIED_DESC;

        switch(sort) {
            case 2:
                rtnVal = VALUE_SEASONS_INFO_SORTORDER_DISTANCE_ASC;
                break;
            case 0:
                rtnVal = VALUE_SEASONS_INFO_SORTORDER_TITLE_ASC;
                break;
            default:
                rtnVal = VALUE_SEASONS_INFO_SORTORDER_LASTMODIFIED_DESC;
                break;
        }

        return rtnVal;
    }

    /**
     * Needs a non-empty seqid. It fetches that spot's detail in the device language and, when the
     * response is usable, stores the parsed data with the raw JSON text through DatabaseUtil.
     */
    public void saveDataForFootPrint(SpotDetailData data) {
        if (data.getSeqid() == null || data.getSeqid().equals(""))   {
            return;
        }
        AppEnvironment env = new AppEnvironment(mContext);
        String url = String.format("%s?appkey=%s&target=spot&lang=%s&onseason=%d&id=%s", API_URL_HEADER, getSeasonsInfoApiKey(), env.getLangCode(), isSeasonsInfoCategoryOnSeason(), data.getSeqid());
        AsyncDownloadJsonData SeasonsInfoSearchData = new AsyncDownloadJsonData(mContext);
        SeasonsInfoSearchData.setOnCallBack(new AsyncDownloadJsonData.CallBackTask() {
            @Override
            public void downloaded(JSONObject resultData) {
                SpotDetailData spotDetailData = makeSeasonsInfoSpotData(resultData);
                // Nothing is stored when there is no response or parsing failed.
                if (resultData != null && spotDetailData != null) {
                    insertApiSearchable(spotDetailData, String.valueOf(resultData));
                }
            }
        });

        SeasonsInfoSearchData.executeEx(url);
    }

    /**
     * The raw JSON is stored next to the parsed fields.
     */
    private void insertApiSearchable(SpotDetailData data, String jsonData) {
        AppEnvironment env = new AppEnvironment(mContext);
        DatabaseUtil.insertToAPISearchableTable(env, data, jsonData);
    }

    /**
     * Deletes the stored record for itemId. Null or empty IDs are ignored.
     */
    public void removeDataForFootPrint(String itemId) {
        if (itemId == null || itemId.equals(""))   {
            return;
        }
        AppEnvironment env = new AppEnvironment(mContext);
        DatabaseUtil.deleteFromAPISearchableTable(env, itemId);
    }
    /**
     * Missing keys and JSON nulls give "". Non-string values are converted by getString, so 12
     * becomes "12". A null jsonObj throws NullPointerException, which is not caught here.
     */
    private String getJsonStringData(JSONObject jsonObj, String key){
        String returnValue = "";
        try {
            if(!jsonObj.isNull(key)) {
                returnValue = jsonObj.getString(key);
            }
            else {
                returnValue = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Missing keys, JSON nulls and values that cannot be read as a number all give 0. A numeric
     * string such as "35.6" is parsed to 35.6.
     */
    private Double getJsonDoubleData(JSONObject jsonObj, String key){
        double returnValue = 0;
        try {
            if(!jsonObj.isNull(key)) {
                returnValue = jsonObj.getDouble(key);
            }
            else {
                returnValue = 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Removes at most one leading "{" and one trailing "}". For example, "{abc}" becomes "abc" and
     * "abc}" becomes "abc".
     */
    private String repBracket(String pVal) {
        String rtnStr = pVal;

        if (rtnStr != null && rtnStr.length()>0) {
            if (rtnStr.substring(0, 1).equals("{")) {
                rtnStr = rtnStr.substring(1, rtnStr.length());
            }

            if (rtnStr.substring(rtnStr.length()-1, rtnStr.length()).equals("}")) {
                rtnStr = rtnStr.substring(0, rtnStr.length()-1);
            }
        }

        return rtnStr;
    }

    /**
     * The key is read from resources on every URL build.
     */
    private String getSeasonsInfoApiKey() {
        return mContext.getResources().getString(R.string.seasons_info_api_key);
    }

    /**
     * Integer resource sent as the onseason parameter in every URL built here.
     */
    private int isSeasonsInfoCategoryOnSeason() {
        return mContext.getResources().getInteger(R.integer.contents_seasons_info_current);
    }

}
