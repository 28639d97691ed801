/*
 * Builds the terms of use and privacy policy URLs. For each document an integer resource chooses
 * between a path on the resource server, built from the area ID and language code, and a fixed URL
 * string resource.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;

import jp.co.norvemex.j2g.omotenashiIoT.R;

public class RegalUtil {
	public static String getTermsOfUseURL(final Context context){
		
		AppEnvironment   appEnv  = new AppEnvironment(context);
		// Any value above 0 selects the server document; 0 or less uses the string resource.
		if ( context.getResources().getInteger(R.integer.regal_text_use_cms_terms_of_use)  > 0 ){
			// The path is appended to the server URL with no separator added; for example, area 3
			// and language en give the server URL followed by regaldocs/3_regal_en.html.
			return StringUtil.format("%sregaldocs/%d_regal_%s.html", ServerURLUtil.getResourceServerURL(context), ServerURLUtil.getAreaId(context), appEnv.getLangCode() );
		}
		else {
			return context.getString(R.string.terms_of_use_url);
		}
	}
	

	public static String getPrivacyPolicyURL(final Context context){
		
		AppEnvironment   appEnv  = new AppEnvironment(context);
		if ( context.getResources().getInteger(R.integer.regal_text_use_cms_privacy_policy)  > 0 ){
			// Same pattern with "privacy" in the file name, for example
			// regaldocs/3_privacy_en.html.
			return StringUtil.format("%sregaldocs/%d_privacy_%s.html", ServerURLUtil.getResourceServerURL(context), ServerURLUtil.getAreaId(context), appEnv.getLangCode() );
		}
		else {
			return context.getString(R.string.privacy_policy_url);
		}
	}
}
