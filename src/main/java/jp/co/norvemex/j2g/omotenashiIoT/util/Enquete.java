/*
 * Reads the user's saved settings from default shared preferences and turns them into survey code
 * strings: install ID, language, country, gender, age group and prefecture. A single shared
 * instance is kept, and every getInstance call replaces its Context, so all getters read through
 * the Context from the latest call. Country, gender, age group and prefecture fall back to "0"
 * when nothing was chosen.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

/**
 * アンケートKitのパラメータ管理する<br>
 */
public class Enquete {

	// 性別コード
	private static final String[] GENDER_CODE = {"1", "2"};
	// 世代コード
	private static final String[] GENERATION_CODE = {"1", "2", "3", "4", "5", "6"};
	// コード（未設定）
	private static final String CODE_UNDEFINED = "0";
	// 都道府県コード（海外）
	private static final String PREFECTURE_CODE_FOREIGN = "99";

	// 言語
	private static final String LANGUAGE_TW = "TW";
	// 言語
	private static final String LANGUAGE_CN = "CN";

	// 性別、世代の ListView選択未設定値（プリファレンスからとった値）
	private static final int UNDEFINED_VALUE = -1;

	// インスタンス生成済みかどうかの判定
	private static Enquete _enquete = null;

	private Context mContext;

	private Enquete() {}

	public static Enquete getInstance(Context context) {
		if (_enquete == null) {
			_enquete = new Enquete();
		}
		//ユーザー情報取得用に、ここでcontextセット
		_enquete.mContext = context;

		return _enquete;
	}

	/**
	 * アプリインストールごとの一意なIDを取得する。（ハイフン無しの文字列を返す。）<br>
	* @return ユニークIDを返す
	 */
	public String getUniqueID() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Hyphens are removed, e.g. "ab-cd" becomes "abcd"; when no ID is stored the result is an
		// empty string.
		return sp.getString("keyAppLoggerInstallID", "").replace("-", "");
	}


	/**
	 * 設定言語・国コードを取得する。<br>
	 * 言語設定にて設定されている言語コードを取得する。<br>
	 * 台湾は「en」などで判断できないため、別途チェックする。
	 * @return 現在端末で設定されている言語コードを返す
	 */
	public String getLanguage() {
		// 言語
		String language = AppLogger.getInstance(mContext).getLogLocaleFromNativeLocale(
			InAppLocaleUtil.getLocaleFromPreference(mContext));

		// 台湾言語の場合、「zh-TW」などになるが、「TW」のみ取得
		// 中国語なら「CN」とする。
		if (language.indexOf(LANGUAGE_TW) != -1) {
			// A locale string such as "zh-TW" contains "TW" and is cut to "TW"; TW is tested
			// before CN, so a string holding both gives "TW", and any other string is returned
			// unchanged.
			language = LANGUAGE_TW;
		} else if (language.indexOf(LANGUAGE_CN) != -1) {
			language = LANGUAGE_CN;
		}

		return language;
	}

	/** 国コードを取得する。<br>
	 * アプリランチャーにて選択された国コードを取得する。<br>
	 * 本来アンケート用のプロジェクト固有のコードだが、現在のところB2G共通で下記のコードでOK<br>
	 * @return 選択された国コードを返す
	 */
	public String getCountry() {
		String country = CountryInfoManager.getInstance(mContext).getCountryCodeFromPreferences();
		if(country.isEmpty())
			country = CODE_UNDEFINED;
		return country;
	}

	/** 性別コードを取得する。<br>
	 * 本来アンケート用のプロジェクト固有のコードだが、現在のところB2G共通で下記のコードでOK<br>
	 * @return 選択された性別コードを返す
	 */
	public String getGender() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		int gender = sp.getInt("keyUserSettingSex", UNDEFINED_VALUE);
		String code = CODE_UNDEFINED;
		if (gender != UNDEFINED_VALUE) {
			// The stored int is used as an index and must be 0 or 1: 0 gives "1", 1 gives "2"; -1
			// means unset and gives "0".
			code = GENDER_CODE[gender];
		}
		return code;
	}

	/** 世代コードを取得する。<br>
	 * 本来アンケート用のプロジェクト固有のコードだが、現在のところB2G共通で下記のコードでOK<br>
	 * @return 選択された世代コードを返す
	 */
	public String getGeneration() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		int age = sp.getInt("keyUserSettingAge", UNDEFINED_VALUE);
		String code = CODE_UNDEFINED;
		if (age != UNDEFINED_VALUE) {
			// The stored index must be 0 to 5, mapping to "1" through "6"; -1 gives "0".
			code = GENERATION_CODE[age];
		}
		return code;
	}

	/** 都道府県コードを取得する。<br>
	 * 本来アンケート用のプロジェクト固有のコードだが、現在のところB2G共通で下記のコードでOK<br>
	 * @return 選択された都道府県コードを返す
	 */
	public String getPrefecture() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		int prefecture = sp.getInt("keyUserSettingPrefecture", UNDEFINED_VALUE);
		String code = "";
		// Formats to two digits first, e.g. 7 gives "07" and 13 gives "13"; 0 (overseas) is then
		// replaced with "99", and -1 (unset) with "0".
		code = String.format("%02d", prefecture);

		// 0は海外
		if (prefecture == 0) {
			code = PREFECTURE_CODE_FOREIGN;
		} else if (prefecture == UNDEFINED_VALUE) {
			// 何も指定なし
			code = CODE_UNDEFINED;
		}

		return code;
	}
}
