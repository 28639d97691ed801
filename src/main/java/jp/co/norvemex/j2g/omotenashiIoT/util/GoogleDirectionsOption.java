/*
 * Holds one directions search: origin and destination coordinate strings, their titles and spot
 * IDs, and a travel mode. The object round-trips through JSON under seven fixed keys, one of them
 * spelled destionationSpotID in both directions. toAPIParamJSONString builds the JavaScript object
 * literal that GoogleDirectionsJS.route passes to the page, using the two coordinates, the app
 * language and the travel mode.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/** Google Maps JavaScript API で呼び出す option のパラメータをまとめたクラス */
public class GoogleDirectionsOption {
	/**
	 * These values are JavaScript expressions, not strings: they are inserted unquoted into the
	 * parameter literal and evaluated by the page. DRIVING and WALKING name DirectionsTravelMode,
	 * while BICYCLING and TRANSIT name TravelMode.
	 */
	public static final String TRAVEL_MODE_DRIVING = "google.maps.DirectionsTravelMode.DRIVING";
	public static final String TRAVEL_MODE_BICYCLING = "google.maps.TravelMode.BICYCLING";
    public static final String TRAVEL_MODE_TRANSIT = "google.maps.TravelMode.TRANSIT";
	public static final String TRAVEL_MODE_WALKING = "google.maps.DirectionsTravelMode.WALKING";

    // JSON Property
	private String origin;			// 位置座標文字列（lat, lng）
	/**
	 * Titles and spot IDs travel only through the JSON forms; the search parameters do not use
	 * them.
	 */
	private String originTitle;		// 出発地名
	private String originSpotID;
	private String destination;		// 位置座標文字列（lat, lng）
	private String destinationTitle;// 到着地名
	private String destinationSpotID;
	/**
	 * Inserted unquoted into the parameter literal, so it has to be a JavaScript expression such
	 * as one of the TRAVEL_MODE constants.
	 */
	private String travelMode;		// 移動モード

	/** 出発地位置座標文字列を取得する */
	public String getOrigin() {
		return origin;
	}
	/** 出発地位置座標文字列を設定する */
	public void setOrigin(String origin) {
		this.origin = origin;
	}
	/** 出発地名を取得する */
	public String getOriginTitle() {
		return originTitle;
	}
	/** 出発地名を設定する */
	public void setOriginTitle(String orignTitle) {
		this.originTitle = orignTitle;
	}
	/** 出発地スポットIDを取得する */
	public String getOriginSpotID() {
		return originSpotID;
	}
	/** 出発地スポットIDを設定する */
	public void setOriginSpotID(String originSpotID) {
		this.originSpotID = originSpotID;
	}
	/** 到着地位置座標を取得する */
	public String getDestination() {
		return destination;
	}
	/** 到着地位置座標を設定する */
	public void setDestination(String destination) {
		this.destination = destination;
	}
	/** 到着地名を取得する */
	public String getDestinationTitle() {
		return destinationTitle;
	}
	/** 到着地名を設定する */
	public void setDestinationTitle(String destinationTitle) {
		this.destinationTitle = destinationTitle;
	}
	/** 到着地スポットIDを取得する */
	public String getDestinationSpotID() {
		return destinationSpotID;
	}
	/** 到着地スポットIDを設定する */
	public void setDestinationSpotID(String destinationSpotID) {
		this.destinationSpotID = destinationSpotID;
	}
	/** 移動モードを取得する */
	public String getTravelMode() {
		return travelMode;
	}
	/** 移動モードを設定する */
	public void setTravelMode(String travelMode) {
		this.travelMode = travelMode;
	}

	
	/** コンストラクタ */
	public GoogleDirectionsOption() {
		// nothing to do
	}

	/** コンストラクタ(JSON文字列から初期化) */
	public GoogleDirectionsOption(String input) {
		this();
		try {
			// getString throws at the first missing key, which leaves that field and every later
			// one null; the exception is only printed.
			JSONObject jsonObject = new JSONObject(input);
			setOrigin(jsonObject.getString("origin"));
			setOriginTitle(jsonObject.getString("originTitle"));
			setOriginSpotID(jsonObject.getString("originSpotID"));
			setDestination(jsonObject.getString("destination"));
			setDestinationTitle(jsonObject.getString("destinationTitle"));
			// The key is destionationSpotID as written, the same key toJSONObject writes.
			setDestinationSpotID(jsonObject.getString("destionationSpotID"));
			setTravelMode(jsonObject.getString("travelMode"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** JavaScript へ渡すパラメータの文字列を生成する */
	public String toAPIParamJSONString(Context context) {
		// Single quotes make this a JavaScript literal rather than JSON. For example, origin
		// 35.68,139.76, language ja and the DRIVING constant give
		// {'origin':'35.68,139.76',...,'region':'ja','travelMode':google.maps.DirectionsTravelMode.DRIVING,...}.
		String string = "{'origin':'%s','destination':'%s','provideRouteAlternatives':false,'region':'%s','travelMode':%s,'unitSystem':google.maps.DirectionsUnitSystem.METRIC}";
		string = StringUtil.format(string, getOrigin(), getDestination(), InAppLocaleUtil.getLocaleFromPreference(context).getLanguage() , getTravelMode());
		return(string);
	}

	/** JSONObject を生成する */
	public JSONObject toJSONObject() {
		// With org.json, putting a null value removes the key, so unset fields are absent from the
		// result; the string constructor then stops at the first of them.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("origin", getOrigin());
			jsonObj.put("originTitle", getOriginTitle());
			jsonObj.put("originSpotID", getOriginSpotID());
			jsonObj.put("destination", getDestination());
			jsonObj.put("destinationTitle", getDestinationTitle());
			jsonObj.put("destionationSpotID", getDestinationSpotID());
			jsonObj.put("travelMode", getTravelMode());
		} catch (JSONException e) {
			e.printStackTrace();
			jsonObj = null;
		}
		return jsonObj;
	}

	/** JSON 文字列を生成する */
	public String toJSONString() {
		// Null only when toJSONObject returned null.
		String returnString = null;
		JSONObject jsonObj = toJSONObject();
		if( jsonObj != null ) {
			returnString = jsonObj.toString();
		}
		return returnString;
	}
}
