/*
 * Reads country rows from the shared country SQLite table and labels them in the app's current
 * language. It also maps country codes to positions in a resource array of codes.
 * getCountryInfoAll and getCountryInfoFromCountryCode both turn a cursor row into a CountryInfo:
 * getColumnNameFromLangCode picks the column that holds the localized name, and getNameForList
 * builds the "English(local)" label. The two list helpers only project the full list.
 * getCountryCodeFromPreferences and getCountryIndexFromCountryCode turn "EG" into "AFR", or back,
 * in opposite directions.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.R;

public class CountryInfoManager {

	/**
	 * Created lazily by getInstance, so the Context given on the first call is the one kept;
	 * contexts passed on later calls are ignored.
	 */
	private static CountryInfoManager instance = null;
	private Context mContext;

	/**
	 * Holds one row of the country table: countryInfoId from "numeric", code from "alpha2", name
	 * from the current-language column, and nameForList from getNameForList. As a non-static inner
	 * class, each instance also refers to its enclosing manager.
	 */
	public class CountryInfo implements Serializable {
		public int countryInfoId;
		public String code;
		public String name;
		public String nameForList;
		public CountryInfo(int countryinfoId, String c, String n, String nfl) {
			countryInfoId = countryinfoId;
			code = c;
			name = n;
			nameForList = nfl;
		}
	}

	private CountryInfoManager(Context context) {
		mContext = context;
	}

	public static CountryInfoManager getInstance(Context context) {
		if(instance == null){
			instance = new CountryInfoManager(context);
		}
		return instance;
	}

	/**
	 * The order comes from getCountryInfoAll, sorted by English name, so index i here matches
	 * index i of getCountryCodeList for the same table contents.
	 */
	public ArrayList<String> getCountryNameList() {
		ArrayList<String> countryNameList = new ArrayList<String>();
		for(CountryInfo countryInfo : getCountryInfoAll()){
			countryNameList.add(countryInfo.nameForList);
		}
		return countryNameList;
	}

	public ArrayList<String> getCountryCodeList() {
		ArrayList<String> countryCodeList = new ArrayList<String>();
		for(CountryInfo countryInfo : getCountryInfoAll()){
			countryCodeList.add(countryInfo.code);
		}
		return countryCodeList;
	}

	public ArrayList<CountryInfo> getCountryInfoAll(){
		SQLiteDatabase database = CountryDBOpenHelper.getSharedInstnace().getReadableDatabase();
		Cursor cursor = database.query("country", null, null, null, null, null, "en ASC");

		cursor.moveToFirst();
		ArrayList<CountryInfo> countryInfoList = new ArrayList<CountryInfo>();
		// The body runs first for the row that moveToFirst positioned on. Only then is moveToNext
		// called, and the loop ends when it returns false after the last row.
		for (boolean isRecordExists = true; isRecordExists; isRecordExists = cursor.moveToNext()) {
			// Both getColumnNameFromLangCode and getNameForList re-read the language setting and
			// resources, once for each row.
			CountryInfo countryInfo = new CountryInfo(
	            cursor.getInt(cursor.getColumnIndex("numeric")),
	            cursor.getString(cursor.getColumnIndex("alpha2")),
	            cursor.getString(cursor.getColumnIndex(getColumnNameFromLangCode())),
				getNameForList(cursor)
	        );
	        countryInfoList.add(countryInfo);
	    }

		cursor.close();

		return countryInfoList;
	}

	public CountryInfo getCountryInfoFromCountryCode(String countryCode){
		CountryInfo countryInfo = null;
		if (countryCode == null) {
			return null;
		}
		// The table is keyed by alpha2, so "AFR" is looked up as "EG"; any code with no matching
		// row yields null.
		if (countryCode.equals("AFR")) {
			countryCode = "EG";
		}

		SQLiteDatabase database = CountryDBOpenHelper.getSharedInstnace().getReadableDatabase();
		Cursor cursor = database.rawQuery("SELECT * FROM country WHERE alpha2 = ? ORDER BY en ASC", new String[]{countryCode});
		// With zero matches countryInfo stays null; if several rows share the code, the first in
		// English-name order is used.
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			countryInfo = new CountryInfo(
		            cursor.getInt(cursor.getColumnIndex("numeric")),
		            cursor.getString(cursor.getColumnIndex("alpha2")),
		            cursor.getString(cursor.getColumnIndex(getColumnNameFromLangCode())),
					getNameForList(cursor)
		        );
		}
		cursor.close();
		return countryInfo;
	}

	/**
	 * Returns an index into R.array.array_country_codes, not into getCountryCodeList. "EG" gives
	 * the index of "AFR" even if "EG" itself is listed. A code not in the array, such as "ZZ",
	 * gives the index of "ETC", or -1 if "ETC" is absent. Null or empty gives -1.
	 */
	public int getCountryIndexFromCountryCode(String countryCode){
		if(countryCode == null ||countryCode.equals("")){return -1;}
		String[] countryCodeArray = this.mContext.getResources().getStringArray(R.array.array_country_codes);
		List<String> list = Arrays.asList(countryCodeArray);
		int countryIndex = list.indexOf(countryCode);

		if (countryCode.equals("EG")) {
			countryIndex = list.indexOf("AFR");
		} else {
			if (countryIndex == -1) {
				countryIndex = list.indexOf("ETC");
			}
		}
		return countryIndex;
	}

	private String getNameForList(Cursor cursor){
        String enName = cursor.getString(cursor.getColumnIndex("en"));
        String langName = cursor.getString(cursor.getColumnIndex(getColumnNameFromLangCode()));
        // A row with en "Japan" and a localized value "日本" yields "Japan(日本)".
        return String.format("%s(%s)", enName, langName);
	}

	/**
	 * Finds the position of the current language code in language_list_server and returns the
	 * entry at the same position in columnList, so that resource must list languages in the same
	 * order. An unmatched code returns "".
	 */
	private String getColumnNameFromLangCode(){
		AppEnvironment env = new AppEnvironment(mContext);
		String langCode = env.getLangCode();
		String columnName = "";
		String[] langListAndroidLocale = mContext.getResources().getStringArray(R.array.language_list_server);
		String[] columnList = {"ja", "en", "ko", "zhTW", "zhCN", "th"}; // 言語ファイル名に対応するDBのカラム名
		for(int i = 0; i < langListAndroidLocale.length; i++){
			if(langCode.equals(langListAndroidLocale[i])){
				columnName = columnList[i];
				break;
			}
		}
		return columnName;
	}

	/**
	 * An explicit code string stored in preferences wins. Otherwise a stored index of -1 gives "",
	 * and any other index selects from array_country_codes, with "AFR" read as "EG". Afterwards,
	 * when app_function_emergency is false and the dialog-style flag is true, "EG" becomes "AFR"
	 * again. Example: an index pointing at "AFR" with those flags gives "EG" and then "AFR".
	 */
	public String getCountryCodeFromPreferences() {
		String countryCode = "";

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		int country = pref.getInt("keyUserSettingCountry", -1);
		String countryCodeFromPrefs = pref.getString("keyUserSettingCountryCode", "");

		if (!countryCodeFromPrefs.isEmpty()) {
			countryCode = countryCodeFromPrefs;
		} else if (country == -1) {
			countryCode = "";
		} else {
			String[] countryValue = mContext.getResources().getStringArray(R.array.array_country_codes);
			if (countryValue[country].equals("AFR")) {
				// AFRの場合はEGに読み替える
				countryCode = "EG";
			} else {
				countryCode = countryValue[country];
			}
		}
		// 選択不可能なはずの地域コード判定
		if(!mContext.getResources().getBoolean(R.bool.app_function_emergency)) {
			if (mContext.getResources().getBoolean(R.bool.user_setting_nationality_selection_style_dialog)) {
				if (countryCode.equals("EG")) {
					// EGの場合はAFRに読み替える
					countryCode = "AFR";
				}
			}
		}
		return countryCode;
	}

}
