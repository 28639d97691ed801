/*
 * Activity that shows the terms-of-use page, whose address is in a string resource, in a WebView;
 * a close button finishes it. It also returns fixed identifiers to its base class.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WifiBaseActivity;

/**
 * Wi-Fi利用規約ページ.
 */
public class WifiTermsOfUseActivity extends WifiBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_terms_of_use);

        WebView webView = (WebView) findViewById(R.id.webview);
        // Keeps link navigation inside the WebView rather than launching another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getString(R.string.wifi_terms_of_use_content_path));

        Button closeButton = (Button) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * This getter and the two after it return constant identifiers for this screen to the base
     * class, which defines what they mean.
     */
    @Override
    public int getFunctionID() {
        return 80;
    }

    @Override
    public int getScreenID() {
        return 103;
    }

    @Override
    public int getDataType() {
        return 9;
    }
}
