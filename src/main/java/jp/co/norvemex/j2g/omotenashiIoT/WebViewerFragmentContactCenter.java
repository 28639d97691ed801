/*
 * Logs taps on phone and mail links inside the web viewer. The base class handles each URL first.
 * A `tel:` or `mailto:` URL then builds a log map from the launching intent's extras through
 * getOptionParamMapForLog, adds a remark string and the app language, and logs it. `tel:` passes
 * 43 as the third argument and `mailto:` passes 44. Any other URL logs nothing here.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Locale;

import jp.co.norvemex.j2g.omotenashiIoT.util.InAppLocaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class WebViewerFragmentContactCenter extends WebViewerFragment {

	@Override
	protected void shouldOverrideUrlLoadingInjection(WebView view, String url) {
		super.shouldOverrideUrlLoadingInjection(view, url);

		if (url.startsWith("tel:")) {
			HashMap<String, String> optionParamMap = getOptionParamMapForLog();
			optionParamMap.put("REMARKS_INFO", getString(R.string.str18_3));
			// CONTENT_LANGUAGE is put here whatever getOptionParamMapForLog returned. When the
			// intent extras are missing, the empty map still gains this key. When they are
			// present, the same computed value is written again.
			Locale appLocale = InAppLocaleUtil.getLocaleFromPreference(getActivity());
			optionParamMap.put("CONTENT_LANGUAGE", AppLogger.getInstance(getActivity()).getLogLocaleFromNativeLocale(appLocale));
			AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 
				43, 1, 
				getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, optionParamMap);
		} else if (url.startsWith("mailto:")) {
			HashMap<String, String> optionParamMap = getOptionParamMapForLog();
			optionParamMap.put("REMARKS_INFO", getString(R.string.str18_4));
			Locale appLocale = InAppLocaleUtil.getLocaleFromPreference(getActivity());
			optionParamMap.put("CONTENT_LANGUAGE", AppLogger.getInstance(getActivity()).getLogLocaleFromNativeLocale(appLocale));
			AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 
				44, 1, 
				getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, optionParamMap);
		}
	}

	/**
	 * Returns a new mutable map, so callers can add keys. It is filled only when both the item ID
	 * and title extras are present; otherwise it is empty. A missing type extra defaults to 1 and
	 * takes the spot branch. Any other type converts the ID with getTourIDForLog but still stores
	 * it under SPOT_ID.
	 */
	public HashMap<String, String> getOptionParamMapForLog() {
		HashMap<String, String> optionParamMap = new HashMap<String, String>();
		String itemID = getActivity().getIntent().getStringExtra("extraSpotInfoItemId");
		int itemType = getActivity().getIntent().getIntExtra("extraContentsSearchType", 1);
		String itemTitle = getActivity().getIntent().getStringExtra("extraSpotInfoTitle");
		
		if(itemID != null && itemTitle != null) {
			if (itemType == 1) {
				optionParamMap.put("SPOT_ID", AppLogger.getInstance(getActivity()).getSpotIDForLog(itemID));
			} else {
				optionParamMap.put("SPOT_ID", AppLogger.getInstance(getActivity()).getTourIDForLog(itemID));
			}
			optionParamMap.put("CONTENT_NAME", itemTitle);
			Locale appLocale = InAppLocaleUtil.getLocaleFromPreference(getActivity());
			optionParamMap.put("CONTENT_LANGUAGE", AppLogger.getInstance(getActivity()).getLogLocaleFromNativeLocale(appLocale));
		}
		
		return optionParamMap;
	}

}
