/*
 * Adds an app hand-off step to the web viewer's URL-override hook, with the base handling running
 * first. getQueryMap turns a raw query string into a key-to-value map so the hook can check for
 * the keys it needs.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

/**
 * For Play Store links carrying an "id" query key and a "urlscheme" value, launches the app through its
 * scheme when some activity resolves it, otherwise opens the Play URL; each branch logs its own
 * event code.
 */
public class WebViewerFragmentAppCatalog extends WebViewerFragment {

	@Override
    protected void shouldOverrideUrlLoadingInjection(WebView view, String stringUrl) {
		super.shouldOverrideUrlLoadingInjection(view, stringUrl);

		try {
        	URL url = new URL(stringUrl);
        	// Only this exact host qualifies; strings java.net.URL can't parse, including unknown
        	// schemes, end in the catch and nothing is launched.
        	if(url.getHost().equals("play.google.com")) {
        		// URLのホストがGoogle Play用の場合
				String query = url.getQuery();
				if(query != null) {
					Map<String, String> queryMap = getQueryMap(query);
					// クエリーマップにID URLSCHEME どちらも存在する場合
					if(queryMap.containsKey("id") && queryMap.get("urlscheme") != null) {
						PackageManager pm = getActivity().getPackageManager();
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(queryMap.get("urlscheme")));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						// Clearing the component and selector leaves resolution to the action,
						// category and scheme URI alone.
						intent.setComponent(null);
						intent.setSelector(null);
						List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
						if(apps.size() > 0) {
							// アプリがインストールされているので起動する
							AppLogger
							.getInstance(getActivity())
							.log(
									getBaseActivity().getFunctionID(),
									getBaseActivity().getScreenID(),
									507,
									1,
									getBaseActivity().getDataType(),
									getBaseActivity().getScreenID(),
									null, null
									);
							startActivity(intent);
						} else {
							// アプリがインストールされていないので
							AppLogger
							.getInstance(getActivity())
							.log(
									getBaseActivity().getFunctionID(),
									getBaseActivity().getScreenID(),
									508,
									1,
									getBaseActivity().getDataType(),
									getBaseActivity().getScreenID(),
									null, null
									);
							// URLに移動する
							Uri uri = Uri.parse(stringUrl);
							// The original Play URL is opened with a generic view intent.
							Intent lanchIntent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(lanchIntent);
						}
					}
				}

        	}
        } catch (MalformedURLException e) {
        	e.printStackTrace();
        }
	}

	/**
	 * Splits on "&" and then "=", with no URL decoding: "a=1&b" gives a→"1" and b→null, "a=b=c"
	 * keeps only "b", and a repeated key keeps its last value.
	 */
	public static Map<String, String> getQueryMap(String query) {
		Map<String, String> map = new HashMap<String, String>();
		String[] queryParams = query.split("&");
		for(String pair: queryParams) {
			String []params = pair.split("=");
			if(params.length == 1) {
				map.put(params[0], null);
			} else {
				map.put(params[0], params[1]);
			}
		}

	    return map;
	}

}
