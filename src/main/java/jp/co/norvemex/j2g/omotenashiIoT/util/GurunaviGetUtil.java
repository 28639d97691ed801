/*
 * Builds request URLs for a remote restaurant search service and its category search, reads the
 * JSON responses from an HttpURLConnection, and turns them into the app's data objects.
 * getGurunaviObject flattens each restaurant record into a JSONObject keyed by id, stripping
 * braces and rewriting line breaks. makeGurunaviContentsList, makeGurunaviContentsMap and
 * makeGurunaviData then read that map, so they depend on exactly the keys it writes. The category
 * flow builds its URL with createGurunaviCategoryUrl, then runs GetGurunaviCategoryData on a
 * worker thread, which calls getGurunaviCategoryList and fills a caller-owned list before passing
 * it to a CallBackTask. The parsing and converting methods log or swallow exceptions and return
 * null instead of throwing.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ContentsListData;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ContentsMapData;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.GurunaviDetailData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and static nested types with no outer instance state, so each helper's
 * result depends only on its arguments and resources.
 */
public class GurunaviGetUtil {

	/**
	 * 外国人向けぐるなび検索の呼び出しURL作成メソッド.
	 * 
	 * @param txtSearch 検索キーワード
	 * @param order  検索順
	 * @param pMyLocation  現在地座標
	 * @param category_l  カテゴリコード
	 * @param pLang  言語コード
	 * @param pContext Context
	 * @return 呼び出しURL
	 */
	
	
	public static String createGurunaviUrl(
			String txtSearch,
			int order,
			Location pMyLocation,
			String category_l,
			String pLang,
			Context pContext) {
		
		//呼び出し用URLの作成
		String gnaviUrl = "";
			
		// Parameters are joined in a fixed order with format first, because it carries the "?" and
		// every later parameter starts with "&". An UnsupportedEncodingException from encoding the
		// keyword leaves the result as the empty string.
		try {
				
			String acckey = pContext.getString(R.string.gurunavi_api_key);
			String lat = String.valueOf(pMyLocation.getLatitude());
			String lon = String.valueOf(pMyLocation.getLongitude());
			// The search radius is a fixed value and does not depend on any argument.
			String range = "5";
			// Maps the app's language code to the value the service accepts, for example "KR"
			// becomes "ko".
			String lang = getGurunaviLang(pLang);
			String format = "json";
			// The page size comes from an integer resource, so it changes without touching this
			// code.
			int gurunaviHitPerPage = pContext.getResources().getInteger(
					R.integer.app_function_list_paging_limit_for_gurunavi);
			
			//URL指定
			String gnaviRestUri = "https://api.gnavi.co.jp/ForeignRestSearchAPI/20150630/";
			
			//パラメータ指定
			String prmFormat = "?format=" + format;  //結果データフォーマット
			String prmKeyid = "&keyid=" + acckey;  //アクセスキー
			String prmLat = "&latitude=" + lat;  //緯度
			String prmLon = "&longitude=" + lon;  //経度
			String prmRange = "&range=" + range;  //範囲指定
			String prmLang = "&lang=" + lang;  //レスポンス言語指定
			String prmHitPerPage = "&hit_per_page=" + gurunaviHitPerPage; //1ページあたりの件数
			// URLEncoder turns spaces into "+" and non-ASCII characters into %XX escapes, so the
			// keyword "ramen bar" is sent as "ramen+bar".
			String prmFreeword = "&freeword=" +
					URLEncoder.encode(txtSearch, "UTF-8"); //検索キーワード
			String prmCategoryL = "&category_l=" + category_l;  //カテゴリコード
			
			//URL作成
			StringBuffer uri = new StringBuffer();
			uri.append(gnaviRestUri);
			
			uri.append(prmFormat);
			uri.append(prmKeyid);
			uri.append(prmLat);
			uri.append(prmLon);
			uri.append(prmRange);
			uri.append(prmLang);
			uri.append(prmHitPerPage);
			uri.append(prmFreeword);
			// The category code is added only when given, and it is appended as is, without URL
			// encoding.
			if(category_l != null) {
				uri.append(prmCategoryL);
			}
			gnaviUrl = uri.toString();
				
		} catch (UnsupportedEncodingException e) {
		}
			
		return gnaviUrl;
	}
	
	
	/**
	 * Reads the whole response body, parses it, and copies each restaurant record into a flat
	 * JSONObject holding the keys the make methods read. The LinkedHashMap keeps response order
	 * and is keyed by id, so a repeated id replaces the earlier value but keeps its first
	 * position. A missing key, a wrong value type or an I/O failure reaches the catch below and
	 * yields null.
	 */
	public static Map<String, JSONObject> getGurunaviObject(HttpURLConnection conn) {
		
		//データ取得
		Map<String, JSONObject> rtnMap = new LinkedHashMap<String, JSONObject>();
		
		try {
			
			BufferedInputStream inputStream = new BufferedInputStream(conn.getInputStream());
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			
			// read returns -1 only at end of stream, and the length check means only bytes
			// actually read are copied.
			for (int length = 0; (length = inputStream.read(buffer)) != -1;) {
				if (length > 0) {
					outputStream.write(buffer, 0, length);
				}
			}
			
			//JSON形式をオブジェクトに変換
			JSONObject json = new JSONObject(new String(outputStream.toByteArray()));
			
			// A response whose serialized text contains "error" anywhere is treated as a failure
			// and returns the empty map without reading rest.
			if(json.toString().indexOf("error") == -1) {
				
				//レストランデータの取得
				JSONArray jsArray = null;
				
				//データ件数を取得
				int totalHitCount = json.getInt("total_hit_count");
				
				// With one hit, rest is read as a single object and wrapped in a new array, so the
				// loop below handles one hit and many hits the same way.
				if(totalHitCount == 1) {
										
					jsArray = new JSONArray();
					jsArray.put(json.getJSONObject("rest"));
				} else {
					jsArray = json.getJSONArray("rest");
				}
				
				//データをマップに補完
				for ( int i = 0; i < jsArray.length(); i++ ){
					
					JSONObject jsObjdata = jsArray.getJSONObject(i);
					JSONObject jObj = new JSONObject();
					
					// The record id becomes the map key that makeGurunaviData later looks up with
					// pKey.
					String key = jsObjdata.getString("id");
					
					jObj.put("id", jsObjdata.getString("id"));
					jObj.put("update_date", repBracket(jsObjdata.getString("update_date")));
					// searchableType and tags get the same fixed values for every record; the make
					// methods copy tags back out.
					jObj.put("searchableType", 3);
					jObj.put("tags", "gurunavi");
					
					String name = "";
					if(jsObjdata.getJSONObject("name").getString("name") != null && 
							jsObjdata.getString("name").indexOf("name") != -1) {
						name = jsObjdata.getJSONObject("name").getString("name");
					}
					jObj.put("name", repBracket(name));
					
					String name_sub = "";
					// The name object's text is checked for the key first, so a record without
					// name_sub stores an empty string instead of failing.
					if(jsObjdata.getString("name").indexOf("name_sub") != -1 && 
							jsObjdata.getJSONObject("name").getString("name_sub") != null) {
						name_sub = jsObjdata.getJSONObject("name").getString("name_sub");
					}
					jObj.put("name_sub", repBracket(name_sub));
					
					String name_kana = "";
					if(jsObjdata.getString("name").indexOf("name_kana") != -1 &&
							jsObjdata.getJSONObject("name").getString("name_kana") != null) {
						name_kana =  jsObjdata.getJSONObject("name").getString("name_kana");
					}
					jObj.put("name_kana", repBracket(name_kana));
					
					String business_hour = "";
					if(jsObjdata.getString("business_hour") != null) {
						business_hour = jsObjdata.getString("business_hour");
					}
					jObj.put("business_hour", repBracket(business_hour));
					
					String holiday = "";
					if(jsObjdata.getString("holiday") != null) {
						holiday = jsObjdata.getString("holiday");
					}
					jObj.put("holiday", repBracket(holiday));
					
					String address = "";
					// Address, phone and fax are nested under contacts, so a record without
					// contacts makes the whole call return null.
					if(jsObjdata.getJSONObject("contacts").getString("address") != null) {
						address = jsObjdata.getJSONObject("contacts").getString("address");
					}
					jObj.put("address", repBracket(address));
					
					String tel = "";
					if(jsObjdata.getJSONObject("contacts").getString("tel") != null) {
						tel = jsObjdata.getJSONObject("contacts").getString("tel");
					}
					jObj.put("tel", repBracket(tel));
					
					String fax = "";
					if(jsObjdata.getJSONObject("contacts").getString("fax") != null) {
						fax = jsObjdata.getJSONObject("contacts").getString("fax");
					}
					jObj.put("fax", repBracket(fax));
					
					String pr_short = "";
					if(jsObjdata.getJSONObject("sales_points").getString("pr_short") != null) {
						pr_short = jsObjdata.getJSONObject("sales_points").getString("pr_short");
					}
					// Braces are stripped before "<BR>" is replaced, so "{Fresh fish<BR>Open
					// late}" is stored as "Fresh fish Open late".
					jObj.put("pr_short", repBR(repBracket(pr_short)));
					
					String pr_long = "";
					if(jsObjdata.getJSONObject("sales_points").getString("pr_long") != null) {
						pr_long =  jsObjdata.getJSONObject("sales_points").getString("pr_long");
					}
					jObj.put("pr_long", repBR(repBracket(pr_long)));
					
					String access = "";
					if(jsObjdata.getString("access") != null) {
						access = jsObjdata.getString("access");
					}
					// Every space in access becomes a line break, so "5 min walk" is stored as
					// "5\nmin\nwalk".
					jObj.put("access", repNewLine(repBracket(access)));
					
					String administrative_area_name = "";
					if(jsObjdata.getJSONObject("location").getJSONObject("area").getString("prefname") != null) {
						administrative_area_name = 
								jsObjdata.getJSONObject("location").getJSONObject("area").getString("prefname");
					}
					// prefname is written here and again further down from the same field, so both
					// writes leave the same value.
					jObj.put("prefname", repBracket(administrative_area_name));
					
					String locality_name = "";
					if(jsObjdata.getJSONObject("location").getJSONObject("area").getString("areaname_s") != null) {
						locality_name = jsObjdata.getJSONObject("location").getJSONObject("area").getString("areaname_s");
					}
					jObj.put("locality_name", repBracket(locality_name));
					
					String budget = "";
					if(jsObjdata.getString("budget") != null) {
						budget = jsObjdata.getString("budget");
					}
					jObj.put("budget", repBracket(budget));
					
					String credit_card ="";
					if(jsObjdata.getString("credit_card") != null) {
						credit_card = jsObjdata.getString("credit_card");
					}
					jObj.put("credit_card", repBracket(credit_card));
					
					// Categories are optional: a missing categories object or category_name_l
					// array is caught here, leaving category_name_l out of jObj, which
					// makeGurunaviData tolerates.
					try {
						JSONObject categoriesObj = jsObjdata.getJSONObject("categories");
						
						JSONArray categoryNameLs = categoriesObj.getJSONArray("category_name_l");
						StringBuilder categoriesSB = new StringBuilder();
						
						for(int j = 0; j < categoryNameLs.length(); j++) {
							String catL = categoryNameLs.getString(j);
							
							// Duplicates are detected by substring search on the text built so
							// far, so ["Cafe", "Bar", "Cafe"] becomes "Cafe, Bar".
							if(!categoriesSB.toString().contains(catL)) {
								// JSONArray.getString renders an object element as its JSON text,
								// so entries such as "{}" start with "{" and end with "}" and are
								// dropped.
								if(!(catL.startsWith("{") && catL.endsWith("}"))) {
									if(j > 0) { categoriesSB.append(", "); }
									categoriesSB.append(catL);
								}
							}
						}
						jObj.put("category_name_l", categoriesSB.toString());
						
					} catch(JSONException e) {
					}
					
					// flags and location are required; if either is missing the JSONException ends
					// the whole parse with null.
					jObj.put("mobile_site", jsObjdata.getJSONObject("flags").getInt("mobile_site"));
					jObj.put("mobile_coupon", jsObjdata.getJSONObject("flags").getInt("mobile_coupon"));
					jObj.put("pc_coupon", jsObjdata.getJSONObject("flags").getInt("pc_coupon"));
					// Both coordinate pairs are stored, but the make methods below read only the
					// _wgs84 pair.
					jObj.put("latitude", jsObjdata.getJSONObject("location").getDouble("latitude"));
					jObj.put("longitude", jsObjdata.getJSONObject("location").getDouble("longitude"));
					jObj.put("latitude_wgs84", jsObjdata.getJSONObject("location").getDouble("latitude_wgs84"));
					jObj.put("longitude_wgs84", jsObjdata.getJSONObject("location").getDouble("longitude_wgs84"));
					
					String district = "";
					if(jsObjdata.getJSONObject("location").getJSONObject("area").getString("district") != null) {
						district = jsObjdata.getJSONObject("location").getJSONObject("area").getString("district");
					}
					jObj.put("district", repBracket(district));
					
					String prefname = "";
					if(jsObjdata.getJSONObject("location").getJSONObject("area").getString("prefname") != null) {
						prefname = jsObjdata.getJSONObject("location").getJSONObject("area").getString("prefname");
					}
					jObj.put("prefname", repBracket(prefname));
					
					String url = "";
					if(jsObjdata.getString("url") != null) {
						url = jsObjdata.getString("url");
					}
					jObj.put("url", repBracket(url));
					
					String thumbnail = "";
					if(jsObjdata.getJSONObject("image_url").getString("thumbnail") != null) {
						thumbnail = jsObjdata.getJSONObject("image_url").getString("thumbnail");
					}
					jObj.put("thumbnail", repBracket(thumbnail));
					// The same thumbnail is stored under two keys; the make methods read it from
					// thumbnail.
					jObj.put("gurunaviPhoto", repBracket(thumbnail));
					
					//マップに追加
					rtnMap.put(key, jObj);
				}
			}
		} catch (Exception e) {
			LogEx.d("Exception：" + e);
			// Null signals a failure, while an empty map signals an error response or zero
			// records.
			rtnMap = null;
		}
		
		return rtnMap;
	}	
	
	
	/**
	 * JSONデータをコンテンツリストに変換処理.
	 * 
	 * @param pMap コンテンツデータ(JSONデータ)
	 * @return リスト形式データ
	 */
	public static ArrayList<ContentsListData> makeGurunaviContentsList(
			Map<String, JSONObject> pMap, 
			Location pMyLocation) {
		
		ArrayList<ContentsListData> rtnList = new ArrayList<ContentsListData>();
		
		try {

			// Iterates in the map's insertion order, so the list keeps the response order; a null
			// pMap throws and the method returns null.
			Iterator<String> _ite = pMap.keySet().iterator();
			ContentsListData data = new ContentsListData();
			while (_ite.hasNext()) {
				
				// A new object per record is needed because the list stores references, and
				// reusing one would make every entry show the last record.
				data = new ContentsListData();
				String _key = _ite.next();
				JSONObject jObj = pMap.get(_key);
			
				//itemId
				data.itemId = jObj.getString("id");
				
				//searchableType
				data.searchableType = 3;
				
				//title
				data.title = jObj.getString("name").split("\n")[0];
				
				//detail
				String detail = "";
				
				// Only text of at least two characters counts, so a one-character pr_short such as
				// "-" falls through to pr_long, and if both are short the detail is empty.
				if(jObj.getString("pr_short").length() > 1) {
					detail = jObj.getString("pr_short");
				} else if(jObj.getString("pr_long").length() > 1) {
					detail = jObj.getString("pr_long");
				}
				
				if(detail.length() > 0) {
					// A second repBracket pass removes another layer of braces if the stored text
					// still had one.
					detail = repBracket(detail);
				}
				
				data.detail = detail;
				
				//photo1
				String photo1 = jObj.getString("thumbnail");
				if(photo1.length() > 0) {
					photo1 = repBracket(photo1);
				}
				
				// Any query string is cut off the image address, so "img.jpg?size=s" becomes
				// "img.jpg".
				int endpoint = photo1.indexOf("?");
				if(endpoint == -1) {
					data.photo1 = photo1;
				} else {
					data.photo1 = photo1.substring(0, endpoint);
				}
				
				//tags
				data.tags = jObj.getString("tags");
				
				//lastModified
				data.lastModified = jObj.getString("update_date");
								
				//アプリとの距離計算
				double radlat = Math.toRadians( pMyLocation.getLatitude() );
				// Sines and cosines of the current position are recomputed for each record even
				// though they stay the same inside the loop.
				double radlong = Math.toRadians( pMyLocation.getLongitude() );
				double myLocationSinlat = Math.sin(radlat);
				double myLocationCoslat = Math.cos(radlat);
				double myLocationSinlng = Math.sin(radlong);
				double myLocationCoslng = Math.cos(radlong);
				
				// The spot's position comes from the _wgs84 pair stored by getGurunaviObject.
				double spotRadlat = Math.toRadians( jObj.getDouble("latitude_wgs84") );
				double spotRadlong = Math.toRadians( jObj.getDouble("longitude_wgs84") );
				double spotSinlat = Math.sin(spotRadlat);
				double spotCoslat = Math.cos(spotRadlat);
				double spotSinlng = Math.sin(spotRadlong);
				double spotCoslng = Math.cos(spotRadlong);
				
				// The spherical law of cosines, as in the database search: 1.0 means the same point.
				double distcos = spotSinlat * myLocationSinlat + spotCoslat * myLocationCoslat *
						( spotSinlng * myLocationSinlng + spotCoslng * myLocationCoslng );
							
				// The bracket equals cos of the longitude difference, so distcos is the cosine of
				// the central angle and larger values mean nearer spots. Two equator points 90
				// degrees of longitude apart give 0·0 + 1·1·(0·1 + 1·0) = 0.
				data.distcos = distcos;
				
				//その他の情報
				data.latitude = jObj.getDouble("latitude_wgs84");
				data.longitude = jObj.getDouble("longitude_wgs84");
				// The business hours string goes into showDetailDate.
				data.showDetailDate = jObj.getString("business_hour");
				
				rtnList.add(data);
			}
			
		} catch (Exception e) {
			LogEx.d("Exception：" + e);
			// Any failure for one record discards the whole list and returns null.
			rtnList = null;
		}

		return rtnList;
	}
	
	
	/**
	 * JSONデータをマップコンテンツリストに変換処理.
	 * 
	 * @param pMap コンテンツデータ(JSONデータ)
	 * @return リスト形式データ
	 */
	
	public static ArrayList<ContentsMapData> makeGurunaviContentsMap(
			Map<String, JSONObject> pMap, Location pLocate) {
		
		ArrayList<ContentsMapData> rtnList = new ArrayList<ContentsMapData>();
		
		try {
			
			Iterator<String> ite = pMap.keySet().iterator();
			ContentsMapData data = new ContentsMapData();
			
			while(ite.hasNext()) {
			
				// A new object per record is needed because the list stores references to each
				// one.
				data =  new ContentsMapData();
				String key = ite.next();
				JSONObject jObj = pMap.get(key);
				
				//title
				data.title = jObj.getString("name").split("\n")[0];
				
				//detail
				String detail = "";
				if(jObj.getString("pr_short").length() > 1) {
					// Spaces become line breaks first, then "<BR>" becomes a space. Because
					// getGurunaviObject already replaced "<BR>", stored "Fresh fish Open late"
					// ends up as "Fresh\nfish\nOpen\nlate".
					detail = repBR(repNewLine(jObj.getString("pr_short")));
				} else if(jObj.getString("pr_long").length() > 1) {
					detail = repBR(repNewLine(jObj.getString("pr_long")));
				}
				
				//braketの処理
				if(detail.length() > 0) {
					// These two checks do what repBracket does, removing at most one leading "{"
					// and one trailing "}".
					if(detail.substring(0, 1).equals("{")) {
						detail = detail.substring(1, detail.length());
					}
					if(detail.substring(detail.length() -1, detail.length()).equals("}")) {
						detail = detail.substring(0, detail.length() - 1);
					}
				}
				
				data.detail = detail;
				
				//latlng
				data.latlng = new LatLng(
						jObj.getDouble("latitude_wgs84"),
						jObj.getDouble("longitude_wgs84")
				);
				
				//photo1
				String photo1 = jObj.getString("thumbnail");
				if(photo1.length() > 0) {
					photo1 = repBracket(photo1);
				}
				
				// The query string is removed from the image address just as in the list
				// conversion.
				int endpoint = photo1.indexOf("?");
				if(endpoint == -1) {
					data.photo1 = photo1;
				} else {
					data.photo1 = photo1.substring(0, endpoint);
				}
				
				//tagsID
				data.tagId = jObj.getString("tags");
				
				//icon
				data.icon = "gurunavi";
				
				//itemId
				data.itemId = jObj.getString("id");
				
				//isGPS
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
	 * JSONデータを詳細コンテンツに変換処理.
	 * 
	 * @param pMap コンテンツデータ(JSONデータ)
	 * @param pKey 選択されたコンテンツのキー情報
	 * @return データ
	 */
	
	
	public static GurunaviDetailData makeGurunaviData(
			Context context,
			Map<String, JSONObject> pMap, 
			String pKey) {
		
		GurunaviDetailData rtnList;
				
		try {
			//JSON変換
			JSONObject jObj = pMap.get(pKey);
			// A pKey missing from pMap makes jObj null, and the first getString then throws, so
			// the method returns null.
			rtnList = new GurunaviDetailData(); 
			
			if(jObj.getString("tags") != null) {
				rtnList.setTags(jObj.getString("tags"));
			} else {
				rtnList.setTags("");
			}
			
			if(jObj.getString("id") != null) {
				rtnList.setId(jObj.getString("id"));
			} else {
				rtnList.setId("");
			}
			
			// appid, language, category1 and the other empty fields are fixed values set for every
			// record.
			rtnList.setAppid("GURUNAVI");
			
			if(jObj.getString("id") != null) {
				rtnList.setItemid(jObj.getString("id"));
			} else {
				rtnList.setItemid("");
			}
			
			//language
			rtnList.setLanguage("");
			
			//category1
			rtnList.setCategory1("99");
			
			//category2
			rtnList.setCategory2("99");
			// category2 starts as "99" and keeps that value only when category_name_l was not
			// stored; otherwise "Cafe, Bar" becomes "Cafe / Bar".
			try{
		           rtnList.setCategory2(jObj.getString("category_name_l").replace(", ", " / "));
		    }catch(JSONException e){
		    	
		    }
    		
			//spotname
			if(jObj.getString("name") != null) {
				rtnList.setSpotname(jObj.getString("name"));
			} else {
				rtnList.setSpotname("");
			}
			
			//spotname_sub
			if(jObj.getString("name_sub") != null) {
				rtnList.setSpotname_sub(jObj.getString("name_sub"));
			} else {
				rtnList.setSpotname_sub("");
			}
			
			//latitude
			rtnList.setLatitude(jObj.getDouble("latitude_wgs84"));
			
			//longitude
			rtnList.setLongitude(jObj.getDouble("longitude_wgs84"));
			
			//photo1
			if(jObj.getString("thumbnail") != null) {
				rtnList.setPhoto1(jObj.getString("thumbnail"));
			} else {
				rtnList.setPhoto1("");
			}
			
			//photo2
			rtnList.setPhoto2("");
			
			//photo3
			rtnList.setPhoto3("");
			
			//photo4
			rtnList.setPhoto4("");
			
			//photo5
			rtnList.setPhoto5("");
			
			//spotexplain
			if(jObj.getString("pr_long") != null && jObj.getString("pr_long").length() > 0) {
				// The detail view prefers pr_long and falls back to pr_short, the reverse of the
				// list and map order, and it accepts any non-empty text.
				rtnList.setSpotexplain(jObj.getString("pr_long"));
			} else if(jObj.getString("pr_short") != null && jObj.getString("pr_short").length() > 0) {
				rtnList.setSpotexplain(jObj.getString("pr_short"));
			} else {
				rtnList.setSpotexplain("");
			}
			
			//videoname
			rtnList.setVideoname("");
			
			//servicemenu
			rtnList.setServicemenu("");
			
			//postalcode
			rtnList.setPostalcode("");
			
			//country_name
			rtnList.setCountry_name("");
			
			//administrative_area_name
			if(jObj.getString("address") != null) {
				// The full address is stored in the administrative area field, and the finer
				// address fields stay empty.
				rtnList.setAdministrative_area_name(jObj.getString("address"));
			} else {
				rtnList.setAdministrative_area_name("");
			}
			
			//sub_administrative_area_name
			rtnList.setSub_administrative_area_name("");
						
			//locality_name
			rtnList.setLocality_name("");
			
			//dependent_locality_name
			rtnList.setDependent_locality_name("");
			
			//thoroughfare_name
			rtnList.setThoroughfare_name("");
			
			//building_name
			rtnList.setBuilding_name("");
			
			//telno
			if(jObj.getString("tel") != null) {
				rtnList.setTelno(jObj.getString("tel"));
			} else {
				rtnList.setTelno("");
			}
			
			//label # site
			
			String label = "";
			if(jObj.getString("url") != null && jObj.getString("url").length() > 8) {
				label = context.getResources().getString(R.string.related_site_text_gurunavi);
			}
			
			rtnList.setLabel1(label);
			rtnList.setLabel2("");
			rtnList.setLabel3("");
			
			//site
			if(jObj.getString("url") != null) {
				rtnList.setSite1(jObj.getString("url"));
			} else {
				rtnList.setSite1("");
			}
			
			rtnList.setSite2("");
			rtnList.setSite3("");
			
			//searchkeyword
			rtnList.setSearchkeyword("");
			
			//businesshour
			if(jObj.getString("business_hour") != null) {
				rtnList.setBusinesshour(jObj.getString("business_hour"));
			} else {
				rtnList.setBusinesshour("");
			}
			
			//access
			if(jObj.getString("access") != null) {
				rtnList.setAccess(jObj.getString("access"));
			} else {
				rtnList.setAccess("");
			}
			
			//cards
			if(jObj.getString("credit_card") != null) {
				rtnList.setCards(jObj.getString("credit_card"));
			} else {
				rtnList.setCards("");
			}
			
			//parking
			rtnList.setParking("");

			//note
			if(jObj.getString("holiday") != null && jObj.getString("holiday").length() > 0) {
				// A non-empty holiday is shown in the note with a prefix, so "Sun" becomes
				// "holiday：Sun"; otherwise the note is empty.
				rtnList.setNote("holiday：" + jObj.getString("holiday"));
			} else {
				rtnList.setNote("");
			}

			//mailaddress
			rtnList.setMailaddress("");

			//telreserve
			rtnList.setTelreserve("");
			
			//urlreserve
			rtnList.setUrlreserve("");
			
			//publishingbegin
			rtnList.setPublishingbegin("");
			
			//publishingcomplete
			rtnList.setPublishingcomplete("");
			
			//snsurl
			rtnList.setSnsurl("");
			
			//cssid
			rtnList.setCssid("");
			
			//tagid
			rtnList.setTagid("gurunavi");
			
			//hashtag
			rtnList.setHashtag("");
			
			//subcolumn5
			rtnList.setSubcolumn5("");
			
			//seqid
			rtnList.setSeqid("");
			
			//course
			rtnList.setCourse("");
			
			//gpsnotice
			rtnList.setGpsnotice("");
			
			//radius
			rtnList.setRadius("");
			
			//accuracy
			rtnList.setAccuracy("");
			
			//gpsmessage
			rtnList.setGpsmessage("");
			
			//lastmodified
			rtnList.setLastmodified(jObj.getString("update_date"));

		} catch (Exception e) {
			// Any failure, including a missing key, returns null rather than a partly filled
			// object.
			rtnList = null;
		}
		
		return rtnList;
	}
	
	
	//言語区分取得
	public static String getGurunaviLang(String pVal) {
		
		// Logs the raw input code before mapping it.
		LogEx.d(pVal);
		
		String rtnStr = "";
		
		if(pVal != null && pVal.length() > 0) {
		
			// Matches are exact and case-sensitive, so "jp" is not treated as "JP" and maps to
			// "en".
			if(pVal.equals("JP")) {
				rtnStr = "ja";
			} else if(pVal.equals("KR")) {
				rtnStr = "ko";
			} else if(pVal.equals("zh-TW")) {
				rtnStr = "zh_tw";
			} else if(pVal.equals("zh-CN")) {
				rtnStr = "zh_cn";
			} else {
				// Any other non-empty code falls back to English.
				rtnStr = "en";
			}

		} else {
			// Null or empty input maps to Japanese.
			rtnStr = "ja";
		}
		
		return rtnStr;
	}
	
	
	//ブラケット処理
	public static String repBracket(String pVal) {
		
		String rtnStr = pVal;
		// Removes at most one "{" at the start and one "}" at the end, so "{{a}}" becomes "{a}";
		// null and empty input are returned unchanged.
		if(rtnStr != null && rtnStr.length() > 0) {
			if(rtnStr.substring(0, 1).equals("{")) {
				rtnStr = rtnStr.substring(1, rtnStr.length());
			}
			if(rtnStr.substring(rtnStr.length() -1, rtnStr.length()).equals("}")) {
				rtnStr = rtnStr.substring(0, rtnStr.length() - 1);
			}
		}
		
		return rtnStr;
	}
	
	
	//スペースを改行に置換
	public static String repNewLine(String pVal) {
		
		String rtnStr = "";
		
		if(pVal != null && pVal.length() > 0) {
			// replaceAll takes a regex, but a single space has no special meaning, so each space
			// becomes "\n". Null or empty input returns "", unlike repBracket.
			rtnStr = pVal.replaceAll(" ", "\n");
		}
		
		return rtnStr;
	}
	
	//<BR>をスペースに置換
	public static String repBR(String pVal) {
		
		String rtnStr = "";
		
		if(pVal != null && pVal.length() > 0) {
			// The match is case-sensitive, so "<br>" is left as is; null or empty input returns
			// "".
			rtnStr = pVal.replaceAll("<BR>", " ");
		}
		
		return rtnStr;
	}
	
	/**
	 * 外国人向けぐるなびカテゴリ検索の呼び出しURL作成メソッド.
	 * 
	 * @param pLang  言語コード
	 * @param pContext Context
	 * @return 呼び出しURL
	 */
	public static String createGurunaviCategoryUrl(
			String pLang,
			Context pContext) {
			
		//呼び出し用URLの作成
		String gnaviUrl = "";
			
		// Uses the same access key and language mapping as createGurunaviUrl, but no keyword, so
		// there is no encoding step or exception to handle.
		String acckey = pContext.getString(R.string.gurunavi_api_key);
		String lang = getGurunaviLang(pLang);
		String format = "json";
			
		//URL指定
		String gnaviRestUri = "https://api.gnavi.co.jp/master/CategoryLargeSearchAPI/20150630/";
			
		//パラメータ指定
		String prmFormat = "?format=" + format;  //結果データフォーマット
		String prmKeyid = "&keyid=" + acckey;  //アクセスキー
		String prmLang = "&lang=" + lang;  //レスポンス言語指定
		
		//URL作成
		StringBuffer uri = new StringBuffer();
		uri.append(gnaviRestUri);
			
		uri.append(prmFormat);
		uri.append(prmKeyid);
		uri.append(prmLang);
		gnaviUrl = uri.toString();
		
		return gnaviUrl;
	}
	
	
	/**
	 * 外国人向けぐるなびカテゴリデータを取得.
	 * 
	 * @param conn  接続情報
	 * @return カテゴリデータ
	 */
	
	
	public static ArrayList<GurunaviCategoryData> getGurunaviCategoryList(HttpURLConnection conn) {
		
		//データ取得
		ArrayList<GurunaviCategoryData> rtnList = new ArrayList<GurunaviCategoryData>();
		
		// Returns null on any read or parse failure, and an empty list when the response text
		// contains "error".
		try {
			
			BufferedInputStream inputStream = new BufferedInputStream(conn.getInputStream());
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			
			// Copies the body in 1024-byte chunks until read returns -1.
			for (int length = 0; (length = inputStream.read(buffer)) != -1;) {
				if (length > 0) {
					outputStream.write(buffer, 0, length);
				}
			}
			
			//JSON形式をオブジェクトに変換
			JSONObject json = new JSONObject(new String(outputStream.toByteArray()));
			
			if(json.toString().indexOf("error") == -1) {
				
				//カテゴリデータの取得
				JSONArray jsArray = null;
				
				// The categories are expected as an array under category_l; if it is absent, the
				// JSONException makes the method return null.
				jsArray = json.getJSONArray("category_l");
			
				//データをリストに追加
				for ( int i = 0; i < jsArray.length(); i++ ){
					
					JSONObject jsObjdata = jsArray.getJSONObject(i);
					
					String code = jsObjdata.getString("category_l_code");
					String name = jsObjdata.getString("category_l_name");
					
					//괄호처리
					name = repParentheses(name);
					
					// Each entry keeps the raw code and the name with bracketed parts and the
					// character before them removed.
					GurunaviCategoryData categoryData = new GurunaviCategoryData(code, name);
					
					rtnList.add(categoryData);
				}
			}
		} catch (Exception e) {
			LogEx.d("Exception：" + e);
			rtnList = null;
		}
		
		return rtnList;
	}	
	
	
	//括弧とその直前の1文字を除去
	private static String repParentheses(String pVal) {
		
		String rtnStr = pVal;
		
		if(rtnStr != null && rtnStr.length() != 0) {
			// Repeats until no "(" is followed by a ")", so "Izakaya (pub)" becomes "Izakaya"
			// because the space before "(" is removed too.
			while(true) {
				int startIdx = pVal.indexOf("(");
				if(!(startIdx >= 0)) { break; }
				
				int endIdx = pVal.indexOf(")", startIdx + 1);
				if(!(endIdx >= 0)) { break; }
				
				// Math.max keeps the start index at zero when "(" is the first character, so
				// nothing before it is cut.
				rtnStr = pVal.substring(0, Math.max(0, startIdx - 1)) + pVal.substring(endIdx + 1);
				
				pVal = rtnStr;
			}
		}
		
		return rtnStr;
	}
	
	
	/**
	 * 호출위치를 메인UI가 아닌곳에서 처리함 HTTP연결
	 **/
	public static class GetGurunaviCategoryData extends AsyncTask<String, Void, Void> {
		
		/**
		 * The context supplies the timeout resource; the list is owned by the caller and filled in
		 * place.
		 */
		Context mContext;
		ArrayList<GurunaviCategoryData> mGurunaviSubCategoryList;
		
		public GetGurunaviCategoryData(
				Context context,
				ArrayList<GurunaviCategoryData> gurunaviSubCategoryList) {
			
			mContext = context;
			mGurunaviSubCategoryList = gurunaviSubCategoryList;
		}
		
		@Override
		protected Void doInBackground(String... params) {
		
			// With a null list no request is made and the callback receives null.
			if(mGurunaviSubCategoryList != null) {
				
				// The list is cleared first, so after any failure the callback gets an empty list
				// rather than stale entries.
				mGurunaviSubCategoryList.clear();
				
				try {
					//url指定
					URL restSearch = new URL(params[0]);
					HttpURLConnection conn = (HttpURLConnection) restSearch.openConnection();
					conn.setRequestMethod("GET");
					// The same resource value is used for both the read and connect timeouts.
					conn.setReadTimeout(mContext.getResources().getInteger(R.integer.contents_connection_timeout));
					conn.setConnectTimeout(mContext.getResources().getInteger(R.integer.contents_connection_timeout));
					conn.connect();
					
					// Any status other than 200 leaves the list empty.
					if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						
						//リスト取得
						ArrayList<GurunaviCategoryData> list = null;
						list = getGurunaviCategoryList(conn);
						// When the parse returns null, addAll throws and the catch below logs it,
						// leaving the list empty.
						mGurunaviSubCategoryList.addAll(list);
						
					}	
				} catch(Exception e) {
					LogEx.d("Exception：" + e);
				}
				
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after doInBackground, so the callback sees the finished list;
			// setOnCallBack must be called before this point because mCallBackTask is read here.
			mCallBackTask.downloaded(mGurunaviSubCategoryList);
		}
		
		/**
		 * Set only through setOnCallBack and read only in onPostExecute.
		 */
		CallBackTask mCallBackTask;
		
		public void setOnCallBack(CallBackTask _cbj) {
			mCallBackTask = _cbj;
		}
		
	}

	/**
	 * downloaded does nothing by default; a subclass overrides it to receive the filled category
	 * list.
	 */
	public static class CallBackTask {
		public void downloaded(ArrayList<GurunaviCategoryData> mGurunaviSubCategoryList) {
		}
	}
	
	/**
	 * Holds one category's code and display name as built by getGurunaviCategoryList.
	 */
	public static class GurunaviCategoryData {
		
		private String code;
		private String name;
		
		/**
		 * The no-argument constructor leaves code and name null until the setters are called.
		 */
		public GurunaviCategoryData() {}
		
		public GurunaviCategoryData(String inCode, String inName) {
			code = inCode;
			name = inName;
		}

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
	
}
