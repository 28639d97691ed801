/*
 * Fragment that shows, in a WebView inside its layout, the web page whose address is held in a
 * string resource.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WifiBaseFragment;

/**
 * Wi-Fiの重要なお知らせ (言語ごとのページ) をWebViewに表示する.
 */
public class WifiImportantNoticeFragment extends WifiBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_wifi_important_notice, container, false);

        WebView webView = (WebView) view.findViewById(R.id.webview);
        // With a WebViewClient set, links on the page load inside this WebView instead of being
        // handed to another app.
        webView.setWebViewClient(new WebViewClient());
        // The address is a resource, so each language's resource set can point to its own page.
        webView.loadUrl(getString(R.string.wifi_important_notice_content_path));

        return view;
    }
}
