/*
 * Builds a query URL for a local-search web API, reads the JSON reply from an HttpURLConnection
 * into a map keyed by each feature's Uid, and turns that map into list rows or map markers. A
 * caller passes the result of createYolpUrl to its own connection, hands that connection to
 * getFreeWiFiPassportObject, then gives the returned map to makeFreeWiFiPassportContentsList or
 * makeFreeWiFiPassportContentsMap; makeFreeWiFiPassportData looks up one entry by key. The map
 * reader and both builders return null when any step throws, so a null result means failure while
 * an empty one means no features. The two builders share getImageUrl and
 * decodeHTMLEntitiesForApostrophe, so titles and photos match between list and map.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ContentsListData;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ContentsMapData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeWiFiPassportGetUtil {

    public static final String LOCAL_SEARCH_API_URL = "https://search.olp.yahooapis.jp/OpenLocalPlatform/V1/localSearch";
    
    public static final String CID_FOR_JAPANESE = "0fb198d275a5a1f75700287ddb201e80";
    public static final String CID_FOR_KOREAN = "8e2a60cf58059e24cd764d215a5878da";
    public static final String CID_FOR_CHINESE_TW = "8e2a60cf58059e24cd764d215a5878da";
    public static final String CID_FOR_CHINESE_CN = "8e2a60cf58059e24cd764d215a5878da";
    public static final String CID_FOR_ENGLISH = "8e2a60cf58059e24cd764d215a5878da";
    public static final String CID_FOR_OTHERS = "8e2a60cf58059e24cd764d215a5878da";
    
    /**
     * Every URL carries the fixed parameters; query is added only for non-empty text, gc only when
     * non-null, and lat, lon and dist only when a location is given. Parameter order in the URL
     * follows HashMap iteration and is not fixed.
     */
    public static String createYolpUrl(Context context, String textSearch, int order, Location loc, String lang, String gc) {
        String yolpAppId = context.getResources().getString(R.string.yolp_application_id);
        String baseUrl = LOCAL_SEARCH_API_URL;
        
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", yolpAppId);
        params.put("device", "mobile");
        if (textSearch != null && textSearch.length() > 0) {
            params.put("query", textSearch);
        }
        params.put("cid", getCidForLang(lang));
        if (gc != null) {
            params.put("gc", gc);
        }
        params.put("sort", "dist");
        params.put("start", "0");
        // The page size comes from an integer resource, so one request returns at most that many
        // features.
        params.put("results", String.valueOf(context.getResources().getInteger(R.integer.app_function_list_paging_limit_for_wifi)));
        params.put("loco_mode", "false");
        params.put("output", "json");
        if (loc != null) {
            params.put("lat", String.valueOf(loc.getLatitude()));
            params.put("lon", String.valueOf(loc.getLongitude()));
            // The distance limit is sent only together with coordinates; without a location the
            // request has no centre point.
            params.put("dist", "20");
        }
        try {
            baseUrl = makeUrlWithParams(baseUrl, params);
        } catch(UnsupportedEncodingException uee) {
            Log.e("FreeWiFiPassportUtil", "URLEncoding error", uee);
        }
        return baseUrl;
    }

	//------------- フリーWiFiパスポートjsonからJSONObjectを取得

	/**
	 * フリーWiFiパスポートjsonからJSONObjectを取得
	 * @param conn
	 * @return
	 */
	public static Map<String, JSONObject> getFreeWiFiPassportObject(HttpURLConnection conn) {

		// LinkedHashMap keeps the order of the Feature array, so both builders emit rows in reply
		// order; a repeated Uid replaces the earlier object but keeps its first position.
		Map<String, JSONObject> rtnMap = new LinkedHashMap<String, JSONObject>();

		try {
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int len;
			byte[] buf = new byte[1024];
			while((len=is.read(buf)) != -1) {
				if(len > 0) {
					out.write(buf,0,len);
				}
			}
			// The bytes are decoded with the platform default charset, since no charset is passed.
			JSONObject json = new JSONObject(new String(out.toByteArray()));

			// Any occurrence of "Error" anywhere in the serialized reply, even inside a place
			// name, yields an empty map rather than null.
			if (json.toString().indexOf("Error") == -1) {

				// A reply without a Feature array throws JSONException, which is caught below and
				// turns the result into null.
				JSONArray jsArray = json.getJSONArray("Feature");

				for (int i=0; i < jsArray.length(); i++) {
					JSONObject jsObjdata = jsArray.getJSONObject(i);
					String key = jsObjdata.getJSONObject("Property").getString("Uid");
					rtnMap.put(key, jsObjdata);
				}
			}

		} catch (Exception e) {
			LogEx.d("Exception：" + e);
			// Null signals failure to callers, distinct from the empty map returned for an error
			// reply.
			rtnMap = null;
		}

		return rtnMap;
	}

	//------------- フリーWiFiパスポートjsonからContentsListDataリストを作成

	/**
	 * フリーWiFiパスポートjsonからContentsListDataリストを作成
	 * @param pMap
	 * @return
	 */
	public static ArrayList<ContentsListData> makeFreeWiFiPassportContentsList(Map<String, JSONObject> pMap, Location pMyLocation) {

		// A null map, a null pMyLocation, or any entry lacking Name, Property, Uid or Geometry
		// throws inside the try, and the whole list becomes null rather than skipping that entry.
		ArrayList<ContentsListData> rtnList = new ArrayList<ContentsListData>();

		try {
			Iterator<String> _ite = pMap.keySet().iterator();

			ContentsListData contentsListData = new ContentsListData();

			while (_ite.hasNext()){

				ContentsListData data = new ContentsListData();

				String _key = _ite.next();

				JSONObject jObj = pMap.get(_key);
				JSONObject propertyObj = jObj.getJSONObject("Property");

				// COMM_ID
				data.itemId = propertyObj.getString("Uid");
				// CATEGORY
				data.searchableType = 5;
				// TITLE
				data.title = decodeHTMLEntitiesForApostrophe(jObj.getString("Name"));

				// SUBNAME
				String catchCopy = "";
				// CatchCopy is optional; when absent the detail text stays "".
				try {
					catchCopy = propertyObj.getString("CatchCopy");
				} catch (JSONException je) {
					// nop
				}
				data.detail = catchCopy;

				// LATITUDE / LONGITUDE
				double latitude = 0;
				double longitude = 0;

				JSONObject geometryObj = jObj.getJSONObject("Geometry");
				String type = geometryObj.getString("Type");
				// Coordinates come as "longitude,latitude", so "139.7,35.6" gives latitude 35.6
				// and longitude 139.7; any other geometry type leaves both at 0.
				if (type.equals("point")) {
					String coords = geometryObj.getString("Coordinates");
					String loc[] = coords.split(",");
					latitude = Double.parseDouble(loc[1]);
					longitude = Double.parseDouble(loc[0]);
				}
				// テーブルに登録用の距離を計算する
				double radlat = Math.toRadians(pMyLocation.getLatitude());
				double radlong = Math.toRadians(pMyLocation.getLongitude());
				// Sines and cosines of both points are taken once; the bracketed term below
				// expands cos(lngA - lngB) as sinA·sinB + cosA·cosB.
				double myLocationSinlat = Math.sin(radlat);
				double myLocationCoslat = Math.cos(radlat);
				double myLocationSinlng = Math.sin(radlong);
				double myLocationCoslng = Math.cos(radlong);
				double spotRadlat = Math.toRadians(latitude);
				double spotRadlong = Math.toRadians(longitude);
				double spotSinlat = Math.sin(spotRadlat);
				double spotCoslat = Math.cos(spotRadlat);
				double spotSinlng = Math.sin(spotRadlong);
				double spotCoslng = Math.cos(spotRadlong);
				// Stores a cosine-like closeness value rather than a distance in metres (the spherical
				// law of cosines); larger means closer, 1 for two identical points.
				double distcos = spotSinlat * myLocationSinlat + spotCoslat * myLocationCoslat * (spotSinlng * myLocationSinlng + spotCoslng * myLocationCoslng);
				data.distcos = distcos;
				data.latitude = latitude;
				data.longitude = longitude;
				// PHOTO1
				data.photo1 = getImageUrl(propertyObj);

				// PERIOD
				data.tags = "free_wifi_passport";
				// LAST_MODIFIED_MYTOWN
				data.lastModified = "";
				// SHOW_DETAIL_FREECELL
				 data.showDetailDate = "";

				 rtnList.add(data);
			}


		} catch (Exception e) {
			LogEx.d("Exception：" + e);
			// One failing entry discards every row built so far.
			rtnList = null;
		}


	return rtnList;

	}

	//------------- フリーWiFiパスポートjsonからContentsMapDataリストを作成

	/**
	 * フリーWiFiパスポートjsonからContentsMapDataリストを作成
	 * @param pMap
	 * @return
	 */
	public static ArrayList<ContentsMapData> makeFreeWiFiPassportContentsMap(Map<String, JSONObject> pMap, Location pLocate) {

		// Failure rules match the list builder: a null map or any malformed entry makes the whole
		// result null.
		ArrayList<ContentsMapData> rtnList = new ArrayList<ContentsMapData>();

		try {

			Iterator<String> _ite = pMap.keySet().iterator();

			ContentsMapData contentsMapData = new ContentsMapData();

			while (_ite.hasNext()){

				ContentsMapData data = new ContentsMapData();

				String _key = _ite.next();

				JSONObject jObj = pMap.get(_key);

				// NAME
				data.title = decodeHTMLEntitiesForApostrophe(jObj.getString("Name"));
				// SUBNAME
				JSONObject propertyObj = jObj.getJSONObject("Property");
				String catchCopy = "";
				try {
					catchCopy = propertyObj.getString("CatchCopy");
				} catch (JSONException je) {
					// nop
				}
				data.detail = catchCopy;
				// LATITUDE / LONGITUDE
				double latitude = 0;
				double longitude = 0;

				JSONObject geometryObj = jObj.getJSONObject("Geometry");
				String type = geometryObj.getString("Type");
				if (type.equals("point")) {
					String coords = geometryObj.getString("Coordinates");
					String loc[] = coords.split(",");
					latitude = Double.parseDouble(loc[1]);
					longitude = Double.parseDouble(loc[0]);
				}
				// A non-point geometry leaves the marker at LatLng(0, 0).
				data.latlng = new LatLng(latitude, longitude);
				// PHOTO1
				data.photo1 = getImageUrl(propertyObj);
				// TAGID
				data.tagId = "free_wifi_passport";
				// アイコン画像名
				data.icon = "free_wifi";
				// COMM_ID
				data.itemId = propertyObj.getString("Uid");
				data.isGPS = true;

				rtnList.add(data);
			}

		} catch (Exception e) {
			LogEx.d("Exception：" + e);
			rtnList = null;
		}

		return rtnList;

	}

    /**
     * Only the &#39; entity is turned back into an apostrophe; other entities stay encoded.
     */
    private static String decodeHTMLEntitiesForApostrophe(String title) {
        // Every occurrence is replaced, so "Joe&#39;s" becomes "Joe's".
        return title.replace("&#39;", "\'");
    }

    //------------- フリーWiFiパスポートjsonから指定キーのデータを取得

	/**
	 * フリーWiFiパスポートjsonから指定キーのデータを取得
	 * @param pKey
	 * @return
	 */
	public static JSONObject makeFreeWiFiPassportData(Map<String, JSONObject> pMap, String pKey){

		// Returns null when the key is absent; a null map throws inside the try and also yields
		// null.
		JSONObject object = null;

		try {
			object = pMap.get(pKey);


		} catch (Exception e) {
		}

		return object;

	}
	
	/**
	 * Keys and values are encoded as UTF-8 form data, so a space becomes "+"; a null value writes
	 * "key=" with nothing after it, and an empty map gives the base URL followed by "?".
	 */
	private static String makeUrlWithParams(String urlString, Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        builder.append(urlString);
        builder.append("?");
        // The flag puts "&" only between pairs, never before the first one.
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                builder.append("&");
            }
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            builder.append("=");
            if (entry.getValue() != null) {
                builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        
        return builder.toString();
    }
	
	/**
	 * Null or empty input maps to the Japanese id; other codes must match exactly and
	 * case-sensitively, so "jp" falls through to CID_FOR_OTHERS.
	 */
	private static String getCidForLang(String lang) {
	    String rtnStr = "";
	    
	    LogEx.d(lang);
	    
	    if (lang == null || lang.length() <= 0) {
	        rtnStr = CID_FOR_JAPANESE;
	    } else {

    	    if (lang.equals("JP")) {
    	        rtnStr = CID_FOR_JAPANESE;
    	    } else if (lang.equals("KR")) {
    	        rtnStr = CID_FOR_KOREAN;
    	    } else if (lang.equals("zh-TW")) {
    	        rtnStr = CID_FOR_CHINESE_TW;
    	    } else if (lang.equals("zh-CN")) {
    	        rtnStr = CID_FOR_CHINESE_CN;
    	    } else if (lang.equals("EN")) {
    	        rtnStr = CID_FOR_ENGLISH;
    	    } else {
    	        rtnStr = CID_FOR_OTHERS;
    	    }
	    }
	    
	    return rtnStr;
	}
	
	/**
	 * Stations are joined with "<br />", each as "railway name exit distance time"; if any station
	 * lacks a field, or Station is missing, the partly built text is dropped and "" is returned.
	 */
	public static String getNearStationString(Context context, JSONObject propertyObj) {
	    String stationInfo = "";
	    
        try {
            JSONArray stationArray = propertyObj.getJSONArray("Station");

            StringBuilder stationBuilder = new StringBuilder();
            for (int j = 0; j < stationArray.length(); j++) {
                if (j != 0) {
                    stationBuilder.append("<br />");
                }
                JSONObject stationObj = stationArray.getJSONObject(j);
                String stationName = stationObj.getString("Name");
                String railway = stationObj.getString("Railway");
                String exit = stationObj.getString("Exit");
                int distance = stationObj.getInt("Distance");
                String distStr;
                // Distances of 1000 or more become kilometres with one decimal, so 1500 gives
                // "1.5km" and 999 gives "999m"; the default locale may print a comma as decimal
                // mark.
                if (distance >= 1000) {
                    float distancef = (float)distance / 1000;
                    distStr = String.format(Locale.getDefault(), "%.1fkm", distancef);
                } else {
                    distStr = String.format(Locale.getDefault(), "%dm", distance);
                }
                int time = stationObj.getInt("Time");
                String timeStr = String.format(Locale.getDefault(), "%d%s", time,
                        context.getString(R.string.free_wifi_minute));
                stationBuilder.append(railway + " " + stationName + " " + exit + " " + distStr + " " +timeStr);
            }
            stationInfo = stationBuilder.toString();
        } catch (JSONException je) {
            Log.i("FreeWiFiPassportUtil", "No station info", je);
        }
        
        return stationInfo;
	}
	
	/**
	 * LeadImage wins; Detail.Image1 is tried only when LeadImage is missing or empty, and "" is
	 * returned if neither exists.
	 */
	public static String getImageUrl(JSONObject propertyObj) {
	    String imageUrl = "";
	    try {
	        imageUrl = propertyObj.getString("LeadImage");
        } catch (JSONException je) {
            // 何もしない
        }
	    if (imageUrl.length() == 0) {
        	try {
        		imageUrl = propertyObj.getJSONObject("Detail").getString("Image1");
        	} catch (JSONException je) {
        		// 何もしない
        	}
        }
	    return imageUrl;
	}
}
