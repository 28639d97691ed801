/*
 * Decides whether a spot, given as a JSON object, should be shown, using restriction rules that
 * are downloaded as JSON and cached in a local file. downloadIngressRestrict fetches the rules
 * asynchronously, at most once per ten minutes. Its callback writes the file, records the access
 * time and clears the in-progress flag. isVisibleIngressRestrictFromJson rereads the cache on each
 * call. It joins the groups of conditions by OR and the conditions inside a group by AND, and
 * sends each condition to a Restrinct constant chosen by its restrictionMethod. A connectivity
 * receiver retries the download once the device is online.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

import jp.co.norvemex.j2g.omotenashiIoT.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IngressManager {

	/**
	 * Each constant forwards to the matching static check, and its name is what a rule's
	 * restrictionMethod must spell.
	 */
	public enum Restrinct {
		LOCATION { @Override protected boolean judge(JSONObject restriction, JSONObject spotData){ return IngressManager.locationRestrict(restriction, spotData);}},
		LATLON { @Override protected boolean judge(JSONObject restriction, JSONObject spotData){ return IngressManager.latlonRestrict(restriction, spotData);}},
		ADDRESS { @Override protected boolean judge(JSONObject restriction, JSONObject spotData){ return IngressManager.addressRestrict(restriction, spotData);}},
		SEARCHABLETYPE { @Override protected boolean judge(JSONObject restriction, JSONObject spotData){ return IngressManager.searchableTypeRestrict(restriction, spotData);}},
		CATEGORY { @Override protected boolean judge(JSONObject restriction, JSONObject spotData){ return IngressManager.categoryRestrict(restriction, spotData);}},
		SEARCHTEXT { @Override protected boolean judge(JSONObject restriction, JSONObject spotData){ return IngressManager.searchTextRestrict(restriction, spotData);}},
		SPOTNAME { @Override protected boolean judge(JSONObject restriction, JSONObject spotData){ return IngressManager.spotNameRestrict(restriction, spotData);}};

		abstract protected boolean judge(JSONObject restriction, JSONObject spotData);

		@SuppressLint("DefaultLocale")
		public static boolean isMatched(JSONObject restriction, JSONObject spotData) throws JSONException {
			// The name is upper-cased before lookup, so "latlon" and "LatLon" both select LATLON.
			Restrinct checkRestrinct = Restrinct.valueOf(restriction.getString("restrictionMethod").toUpperCase());
			return checkRestrinct.judge(restriction, spotData);
		}
	}



	/**
	 * Holds the epoch milliseconds of the last non-null download result.
	 */
	private static final String KEY_IS_INGRESS_ACCESS_DATE = "keyIsIngressAccessDate";

	/**
	 * Keeps the context from the first getInstance call; contexts passed on later calls are
	 * ignored.
	 */
	private static IngressManager _ingressManager;
	private static String API_URL_HEADER = "https://service-host.example/api/function/ingress/v1.0/%s.json";
	private Context mContext;
	private ConnectivityReceiver mConnReceiver;
	/**
	 * True from the start of a download until its callback finishes, so that overlapping downloads
	 * are refused.
	 */
	private boolean mDownloadingIngressRestrict;
	/**
	 * Set only through setConnectivityReceiverRunning and cleared when the receiver fires online.
	 */
	private boolean mIsConnReceiverRunningBeforeBackground = false;

	private IngressManager(Context context){
		mContext = context;
	}

	public static IngressManager getInstance(Context context){
		if(_ingressManager == null){
			_ingressManager = new IngressManager(context);
		}
		return _ingressManager;
	}

	public void downloadIngressRestrict(){
		// ダウンロード中は処理しない
		if(mDownloadingIngressRestrict){
			return;
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		long prevAccessTime = pref.getLong(KEY_IS_INGRESS_ACCESS_DATE, -1);
		long now = new Date().getTime();
		// Elapsed whole minutes. For example, 9 min 59 s gives 9 and the call returns, while 10
		// min gives 10 and the call proceeds.
		long diff = (now-prevAccessTime)/(60*1000);

		// 未取得、または前回取得から10分以上経過した場合のみ実行する
		if(prevAccessTime != -1 && diff < 10){
			return;
		}

		// Set before the request so a second call made meanwhile returns early;
		// saveDownloadedIngressRestrict clears it.
		mDownloadingIngressRestrict = true;
		try{
			String fileName = mContext.getResources().getString(R.string.server_api_appname_release);
			// Deploy mode 0 selects the debug app name, and any other value keeps the release
			// name; the chosen name fills the %s in API_URL_HEADER.
			if((mContext.getResources().getInteger(R.integer.app_deploy_mode)==0)){
				fileName = mContext.getResources().getString(R.string.server_api_appname_debug);
			}

			String url = String.format(API_URL_HEADER, fileName);

			AsyncDownloadJsonData asyncDownloadJsonData = new AsyncDownloadJsonData(mContext);
			asyncDownloadJsonData.setOnCallBack(new AsyncDownloadJsonData.CallBackTask() {
				@Override
				public void downloaded(JSONObject result) {
					saveDownloadedIngressRestrict(result);
				}
			});
			// Returns before the download completes; the result is handled in
			// saveDownloadedIngressRestrict.
			asyncDownloadJsonData.executeEx(url);
		}catch (Exception e){
			LogEx.d("Exception："+e);
			e.printStackTrace();
		}
	}

	private void saveDownloadedIngressRestrict(JSONObject result){
		// ダウンロードに失敗した場合はリターンする
		if(result== null){
			mDownloadingIngressRestrict=false;
			return;
		}
		AppEnvironment env = new AppEnvironment(mContext);
		File file = new File(env.getIngressRestrictFilePath());

		try {
			// A response whose text contains "error" anywhere, in a key or a value, is not
			// written, and the previous cache stays in use.
			if(result != null && result.toString().indexOf("error")==-1) {
				saveFile(file, result.toString());
			}

			//保存に成功したときのみ以下が実行されるようにするとよいかも
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = pref.edit();
			// The time is recorded for any non-null result, so even an unsaved response delays the
			// next download by ten minutes.
			editor.putLong(KEY_IS_INGRESS_ACCESS_DATE, new Date().getTime());
			editor.commit();

		}catch(Exception e){
			LogEx.d("Exception："+e);
			e.printStackTrace();
		}

		// Cleared even after a caught exception, so a later call can start a new download.
		mDownloadingIngressRestrict=false;

	}

	/**
	 * Overwrites the file rather than appending to it. If the parent directory is missing and
	 * cannot be created, nothing is written.
	 */
	private void saveFile(File file, String data){
		BufferedWriter bw = null;
		try{
			File directory = file.getParentFile();
			// 親ディレクトリが無い場合は作成
			if(!directory.exists() && !directory.mkdirs()){
				return;
			}

			FileOutputStream out = new FileOutputStream(file, false);
			OutputStreamWriter osw = new OutputStreamWriter(out, "UTF-8");
			bw = new BufferedWriter(osw);
			bw.write(data);
			bw.flush();
		}catch(Exception e){
			e.printStackTrace();
			LogEx.d("Error");
		}finally{
			if(bw!=null){try{bw.close();}catch(IOException e){e.printStackTrace();}}
		}
	}

	/**
	 * Lines are joined without their line breaks before parsing. Returns null for a missing file,
	 * a read error or invalid JSON.
	 */
	private JSONObject loadFile(File file){
		BufferedReader br = null;
		try{
			FileReader fr = new FileReader(file);
			br = new BufferedReader(fr);
			StringBuilder text = new StringBuilder();
			String lineBuffer;
			while((lineBuffer = br.readLine())!=null){
				text.append(lineBuffer);
			}
			JSONObject object = new JSONObject(text.toString());
			return object;
		}catch(Exception e){
			e.printStackTrace();
			LogEx.d("Error");
			return null;
		}finally{
			if(br!=null){try{br.close();}catch(IOException e){e.printStackTrace();}}
		}
	}


	/**
	 * Returns null when the file is missing, unreadable or has no restrictions array.
	 */
	private JSONArray getIngressRestrict(){
		AppEnvironment env = new AppEnvironment(mContext);
		File file = new File(env.getIngressRestrictFilePath());
		JSONArray cacheIngressRestrict = null;

		try {
			if(file.exists()){
				JSONObject cache = loadFile(file);
				if(cache != null){
					cacheIngressRestrict = cache.getJSONArray("restrictions");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return cacheIngressRestrict;
	}

	/**
	 * With no cache, every spot is visible. With a cache, a spot is visible only if some group
	 * passes, so an empty restrictions array hides every spot. For example, groups [[A,B],[C]]
	 * show a spot when both A and B match, or when C matches.
	 */
	public boolean isVisibleIngressRestrictFromJson(JSONObject spotData){

		boolean result = true;

		JSONArray restrictions = getIngressRestrict();

		if(restrictions != null) {
			for (int i = 0; i < restrictions.length(); i++) {
				try {
					JSONArray restrict = restrictions.getJSONArray(i);
					if( isVisibleIngressRestrict(restrict, spotData) ){
						return result;
					};
				} catch (JSONException e) {
					// A malformed group is logged and skipped, and counts as not passing.
					e.printStackTrace();
				}
			}
			result = false;
		}

		return result;
	}

	/**
	 * A group passes only if every condition matches, so an empty group passes.
	 */
	private boolean isVisibleIngressRestrict(JSONArray restricts, JSONObject spotData)
			throws JSONException {
		
		boolean result = true;

		for (int j = 0; j < restricts.length(); j++) {

			JSONObject condition = restricts.getJSONObject(j);

			if( !Restrinct.isMatched(condition, spotData) ){
				result = false;
				break;
			}
		}
		return result;
	}


	// 各メソッドの成否を返す
	// 0候補か0非表示であれば結果的に表示する
	// 1候補か1非表示であれば結果的に非表示にする

	// 0候補か0非表示のchecker
	// 候補か非表示がない場合に表示する
	// 候補や非表示が一つでもかぶればtrueを返す
	//
	// 設置位置による制限
	private static boolean locationRestrict(JSONObject restrict, JSONObject spotData){
		// Entries are tried in order, and the first one satisfied returns true. An include entry
		// needs the spot strictly within radius metres of the point, and an exclude entry needs it
		// strictly beyond. For example, with radius 500 and the spot 320 m away, include passes
		// and exclude fails. A missing key ends the check as false.
		try {
			JSONArray restriction = restrict.getJSONArray("location");
			for (int j = 0; j < restriction.length(); j++) {
				//効力ごとにcheck
				JSONObject restrictionObject = restriction.getJSONObject(j);
				
				boolean isCandidate = restrictionObject.getString("effective").equals("include");	// 機能ごとではなくJSONArrayごとの指定となっている?
				
				double candidateLatitude = restrictionObject.getDouble("latitude");
				double candidateLongitude = restrictionObject.getDouble("longitude");
				double candidateRange = restrictionObject.getDouble("radius");
				
				float resultDistance[] = new float[3];
				// distanceBetween writes the distance in metres to index 0; the other slots are
				// not read.
				Location.distanceBetween(spotData.getDouble("latitude"), spotData.getDouble("longitude"), candidateLatitude, candidateLongitude, resultDistance);
				
				double distance = resultDistance[0]; 

				// 候補の場合	距離が候補より近いかどうかが焦点となる
				// 非候補の場合	距離が非候補より遠いかどうかが焦点となる
				if (( isCandidate && (distance < candidateRange) ) || ( !isCandidate && (distance > candidateRange) )) {
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
		
	}

	// 緯度経度による制限
	private static boolean latlonRestrict(JSONObject restrict, JSONObject spotData){
		try {
			JSONArray restriction = restrict.getJSONArray("latlon");
			for (int j = 0; j < restriction.length(); j++) {
				//効力ごとにcheck
				JSONObject restrictionObject = restriction.getJSONObject(j);
				
				boolean isCandidate = restrictionObject.getString("effective").equals("include");
				
				JSONArray latitudeArray = restrictionObject.getJSONArray("latitude");
				JSONArray longitudeArray = restrictionObject.getJSONArray("longitude");
				// Entries whose arrays do not hold exactly two values are skipped. Index 0 is read
				// as the minimum and index 1 as the maximum, both parsed from strings.
				if (latitudeArray.length() == 2 && longitudeArray.length() == 2) {
					
					double latitude_min = Double.valueOf(latitudeArray.getString(0));
					double latitude_max = Double.valueOf(latitudeArray.getString(1));
					double longitude_min = Double.valueOf(longitudeArray.getString(0));
					double longitude_max = Double.valueOf(longitudeArray.getString(1));
					
					double spotLatitude = spotData.getDouble("latitude");
					double spotLongitude = spotData.getDouble("longitude");
					
					// Bounds are exclusive: a spot exactly on latitude_min counts as outside, so
					// it fails include and satisfies exclude.
					boolean isInside = ( ( latitude_min < spotLatitude && spotLatitude < latitude_max ) && ( longitude_min < spotLongitude && spotLongitude < longitude_max ));

					// 候補の場合	内側なら表示する
					// 非候補の場合	外側だったら表示する
					if (( isCandidate && isInside ) || ( !isCandidate && !isInside )) {
						return true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// すべてを満たすものが無かった場合は不成立
		return false;
	}

	// 住所文字列による制限	此処はどれかが満たせば表示する
	private static boolean addressRestrict(JSONObject restrict, JSONObject spotData){
		try {
			JSONArray restriction = restrict.getJSONArray("address");
			for (int j = 0; j < restriction.length(); j++) {
				//効力ごとにcheck
				boolean matchAdministrativeArea = false; 
				boolean matchLocality = false;
				JSONObject restrictionObject = restriction.getJSONObject(j);
				
				boolean isCandidate = restrictionObject.getString("effective").equals("include");

				String spotAdministrativeArea = "";
				String spotLocality = "";

				// Types 1 and 6 take locality_name as the locality, and types 3 and 5 use the area
				// name for both fields. Any other type leaves both fields empty, so no non-empty
				// include term matches, while every non-empty exclude term does.
				int searchableType = spotData.getInt("searchableType");

				switch(searchableType){
					case 1:
					case 6:
						spotAdministrativeArea = spotData.getString("administrative_area_name");
						spotLocality = spotData.getString("locality_name");
						break;
					case 3:
					case 5:
						spotAdministrativeArea = spotData.getString("administrative_area_name");
						spotLocality = spotData.getString("administrative_area_name");
						break;
				}

				// A missing list is treated as empty.
				JSONArray administrativeAreaArray = restrictionObject.has("administrativeArea") ? restrictionObject.getJSONArray("administrativeArea") : new JSONArray();
				for( int k = 0 ; k < administrativeAreaArray.length() ; k++ ){
					String administrativeAreaString = administrativeAreaArray.getString(k);
					
					// This is a substring test, so the include term "Kyoto" matches the area
					// "Kyoto Prefecture"; an empty term is found in any string.
					if (( isCandidate && (spotAdministrativeArea.indexOf(administrativeAreaString) != -1) ) || ( !isCandidate && (spotAdministrativeArea.indexOf(administrativeAreaString) == -1) )) { 
						matchAdministrativeArea = true;
						break;
					}
				}
				
				JSONArray localityArray = restrictionObject.has("locality") ? restrictionObject.getJSONArray("locality") : new JSONArray();
				for( int k = 0 ; k < localityArray.length() ; k++ ){
					String localityString = localityArray.getString(k);
					if (( isCandidate && (spotLocality.indexOf(localityString) != -1) ) || ( !isCandidate && (spotLocality.indexOf(localityString) == -1) )) {
						matchLocality = true;
						break;
					}
				}

				// The entry passes if either list matched, or if it lists no areas and no
				// localities at all.
				if ( (matchAdministrativeArea || matchLocality) || (administrativeAreaArray.length() == 0 && localityArray.length() == 0 ) ) {
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	// SpotDataTypeによる制限
	private static boolean searchableTypeRestrict(JSONObject restrict, JSONObject spotData){
		try {
			// Read first, so a spot without searchableType fails before any rule is examined.
			int spotDataType = spotData.getInt("searchableType");

			JSONArray restriction = restrict.getJSONArray("searchableType");
			
			for (int j = 0; j < restriction.length(); j++) {
				//効力ごとにcheck
				JSONObject restrictionObject = restriction.getJSONObject(j);
				
				boolean isCandidate = restrictionObject.getString("effective").equals("include");
				JSONArray collectionPointTypes = restrictionObject.getJSONArray("searchableType");
				
				// 内容にかぎらず、配列自身が長さ0の場合は常に真とする		// 判定しなくてもいいのではないか？
				if (collectionPointTypes.length() == 0) {
					return true;
				}
				
				//効力ものcheck
				for (int k = 0; k < collectionPointTypes.length(); k++) {
					String collectionPointType = collectionPointTypes.getString(k);

					// Types are stored as strings and compared as numbers. With exclude, the list
					// [1,3] and a spot of type 3, the first item already differs, so the check
					// passes.
					boolean isMatchOnCandidate = spotDataType == Integer.valueOf(collectionPointType);
					boolean isMatchOnNotCandidate = spotDataType != Integer.valueOf(collectionPointType);
					
					// 候補の場合		リストにひとつでも該当があればよい				spotData.searchableType == candidate
					// 非候補の場合	spotData.searchableType != notCandidate							
					if (( isCandidate && isMatchOnCandidate ) || ( !isCandidate && isMatchOnNotCandidate )) {
						return true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	// カテゴリーによる制限
	private static boolean categoryRestrict(JSONObject restrict, JSONObject spotData){
		try {
			// Both category codes must exist on the spot, or the caught JSONException makes the
			// check false.
			String category1 = spotData.getString("category_code1");
			String category2 = spotData.getString("category_code2");

			JSONArray restriction = restrict.getJSONArray("category");

			for (int j = 0; j < restriction.length(); j++) {
				//効力ごとにcheck
				JSONObject restrictionObject = restriction.getJSONObject(j);
				
				boolean isCandidate = restrictionObject.getString("effective").equals("include");

				JSONArray category = restrictionObject.getJSONArray("spotcategory");
				
				// 内容にかぎらず、配列自身が長さ0の場合は常に真とする		// 判定しなくてもいいのでは？
				if (category.length() == 0) {
					return true;
				}
				for (int k = 0; k < category.length(); k++) {
					String categoryString = category.getString(k);
					// Include needs either code to equal the item, and exclude needs neither code
					// to equal it.
					boolean isMatchOnCandidate = category1.equals(categoryString) || category2.equals(categoryString);
					boolean isMatchOnNotCandidate = !category1.equals(categoryString) && !category2.equals(categoryString);

					// 候補の場合		いずれかのカテゴリに該当すれば
					// 非候補の場合	categoryのいずれにも該当しなければ
					if (( isCandidate && isMatchOnCandidate ) || ( !isCandidate && isMatchOnNotCandidate)) {
						return true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	// 検索文字列による制限
	private static boolean searchTextRestrict(JSONObject restrict, JSONObject spotData){
		try {
			String searcttext = spotData.getString("searchText");

			// An empty searchText passes before the rules are read, even where they would exclude.
			if (searcttext.isEmpty()) {
				return true;
			}

			JSONArray restriction = restrict.getJSONArray("searchText");

			for (int j = 0; j < restriction.length(); j++) {
				//効力ごとにcheck
				JSONObject restrictionObject = restriction.getJSONObject(j);
				
				boolean isCandidate = restrictionObject.getString("effective").equals("include");
				
				JSONArray text = restrictionObject.getJSONArray("text");
				
				// 内容にかぎらず、配列自身が長さ0の場合は常に真とする
				if (text.length() == 0) {
					return true;
				}
				
				// きほんのきは配列の中身
				for (int k = 0; k < text.length(); k++) {
					String textString = text.getString(k);
					
					// This is a case-sensitive substring test of each term against the spot's
					// search text.
					boolean match = searcttext.indexOf(textString) != -1;
					
					// 候補の場合		指定したテキストにそれが部分的に含まれていればよい
					// 非候補の場合	含まれていないとよい
					if (( isCandidate && match ) || ( !isCandidate && !match )) {
						return true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	// スポット名称による制限
	private static boolean spotNameRestrict(JSONObject restrict, JSONObject spotData){
		try {
			// A spot without spotname, or a rule without a spotname array, fails through the
			// caught JSONException.
			String spotname = spotData.getString("spotname");

			JSONArray restriction = restrict.getJSONArray("spotname");

			for (int j = 0; j < restriction.length(); j++) {
				//効力ごとにcheck
				JSONObject nameArray = restriction.getJSONObject(j);
				
				boolean isCandidate = nameArray.getString("effective").equals("include");
				
				JSONArray names = nameArray.getJSONArray("name");
				
				// 内容にかぎらず、配列自身が長さ0の場合は常に真とする // 特になくてもいいのでは？
				if (names.length() == 0) {
					return true;
				}
				
				// nameに該当があるかのせっくと
				for (int k = 0; k < names.length(); k++) {
					String name = names.getString(k);

					// With exclude and names [A,B], a spot whose name contains A but not B still
					// passes on B.
					boolean match = spotname.indexOf(name) != -1;

					// 候補の場合		指定したテキストにそれが部分的に含まれていればよい
					// 非候補の場合	含まれていないとよい
					if (( isCandidate && match ) || ( !isCandidate && !match )) {
						return true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Registers only once; calls made while it is registered do nothing.
	 */
	public void registerConnectivityReceiver(){
		if(mConnReceiver == null) {
			mConnReceiver = new ConnectivityReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mContext.registerReceiver(mConnReceiver, filter);
		}
	}

	public void unregisterConnectivityReceiver(){
		if(mConnReceiver != null) {
			mContext.unregisterReceiver(mConnReceiver);
			// Nulling the field marks the receiver as unregistered for
			// registerConnectivityReceiver and setConnectivityReceiverRunning.
			mConnReceiver = null;
		}
	}

	/**
	 * Background前の状態を取得する
     */
	public boolean isConnectivityReceiverRunningBeforeBackground() {
		return mIsConnReceiverRunningBeforeBackground;
	}

	/**
	 * Backgroundへ遷移前のConnectivityReceiverの状態を保持する
	 */
	public void setConnectivityReceiverRunning(boolean isRunnninng){
		// True only when running is requested and the receiver is registered at this moment.
		mIsConnReceiverRunningBeforeBackground = isRunnninng & (mConnReceiver != null);
	}

	/**
	 * 表示タイミングの設定が2の場合、Background遷移前の状態を保持して
	 * ConnectivityReceiverを解除する。
	 */
	public void unregisterConnectivityReceiverByGotoBackground(){

		// Only display setting 2 unregisters on going to background. The flag must be set first,
		// because unregisterConnectivityReceiver nulls mConnReceiver, which would make it false.
		if(mContext.getResources().getInteger(R.integer.contents_ingress_display)==2) {
			// 表示タイミングによる分岐
			// Background前のステータスを保持する
			setConnectivityReceiverRunning(true);
			unregisterConnectivityReceiver();
		}
	}

	private class ConnectivityReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Connectivity broadcasts also arrive on disconnection, and only an online state acts.
			// The receiver unregisters itself before downloading, so each registration retries
			// once.
			if(Connectivity.isOnline(context)) {
				unregisterConnectivityReceiver();
				mIsConnReceiverRunningBeforeBackground = false;
				downloadIngressRestrict();
			}
		}
	}
}
