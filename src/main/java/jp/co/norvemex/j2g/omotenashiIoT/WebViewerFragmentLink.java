/*
 * Logs every URL the web viewer navigates to, after the base class has handled it, with
 * WEB_SITE_TYPE 3 and the host activity's IDs.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.webkit.WebView;

import java.util.HashMap;

import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class WebViewerFragmentLink extends WebViewerFragment {

	@Override
	protected void shouldOverrideUrlLoadingInjection(WebView view, String url) {
		super.shouldOverrideUrlLoadingInjection(view, url);
		/**
		 * 遷移先のURLをログに出力する。
		 */
		HashMap<String, String> optionParamMap = new HashMap<String, String>();
		// The raw target URL is logged as given, including any query string.
		optionParamMap.put("REMARKS_URL", url);
		optionParamMap.put("WEB_SITE_TYPE",
				Integer.toString(3));

		AppLogger.getInstance(getActivity()).log(
				getBaseActivity().getFunctionID(),
				getBaseActivity().getScreenID(), 46,
				1, getBaseActivity().getDataType(),
				getBaseActivity().getScreenID(), null, optionParamMap);

	}

}
