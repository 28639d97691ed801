/*
 * Resolves the app's display locale, stores it in the default shared preferences, and applies it
 * to the JVM default and a context's resources. Each write path first passes the requested locale
 * through shapeLocale, so only a supported language-country pair or the application's default
 * locale is stored or applied.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

import jp.co.norvemex.j2g.omotenashiIoT.ApplicationShare;

public class InAppLocaleUtil {
	public static Locale getLocaleFromPreference (Context context) {
		Locale locale = null;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences (context);
		String lang = pref.getString("keyLocaleChangerLanguage", null);
		final String country = pref.getString("keyLocaleChangerCountry", null);
		// Both keys are needed; with only a language stored, the JVM default is returned instead.
		if(lang !=null && country != null)
			// 管理する言語は言語・国の組み合わせとする。
			locale = new Locale(lang, country);
		else{
			locale = Locale.getDefault();
		}
		return locale;
	}

	public static void setLocaleToPreference (Context context, Locale locale) {
		locale = shapeLocale(context,locale);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences (context);
		SharedPreferences.Editor editor = pref.edit ();
		editor.putString ("keyLocaleChangerLanguage", locale.getLanguage());
		editor.putString ("keyLocaleChangerCountry", locale.getCountry());
		editor.putString("keyParseLanguage", locale.getLanguage());
		// commit writes synchronously, so a getLocaleFromPreference call made right after this one
		// sees the new values.
		editor.commit ();
	}

	public static void setAppLocaleToAppConfig(ContextWrapper contextWrapper, Locale locale){
		// 対応言語以外はデフォルトとして設定
		locale = shapeLocale(contextWrapper.getBaseContext(), locale);
		// Setting the JVM default also changes the fallback that getLocaleFromPreference returns
		// when no preference is stored.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		contextWrapper.getBaseContext().getResources().updateConfiguration(config,
				contextWrapper.getBaseContext().getResources().getDisplayMetrics());
	}

	public static void setAppLocale (ContextWrapper contextWrapper, Locale locale) {
		setLocaleToPreference (contextWrapper, locale);
		setAppLocaleToAppConfig(contextWrapper, locale);
	}

	// 対応言語リストに含まれていればそのまま、含まれていなければデフォルトのロケールを返す
	protected static Locale shapeLocale(Context context, Locale locale){
		// Only language and country are copied, so any variant is dropped before the list is
		// compared with equals.
		Locale tmpLocale = new Locale(locale.getLanguage(), locale.getCountry());
		// The application context must be an ApplicationShare, or this cast throws
		// ClassCastException.
		ApplicationShare appshare =  (ApplicationShare)context.getApplicationContext();
		for( Locale tmp:appshare.mLangListAndroidLocale  ){
			if(tmp.equals(tmpLocale)){
				return tmpLocale;
			}
		}
		return appshare.mDefaltLocale;
	}
}
