/*
 * Hosts the Wi-Fi important-notice fragment and reports fixed function, screen and data-type IDs.
 * Fragments read such IDs through getBaseActivity() for AppLogger calls.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WifiBaseActivity;

/**
 * Wi-Fi重要なお知らせページ.
 */

public class WifiImportantNoticeActivity extends WifiBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// xml読み込み
		setContentView(R.layout.activity_wifi_important_notice);

		// フラグメント追加
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Uses replace, so a re-created activity still ends up with a single notice fragment in
		// the container.
		ft.replace(R.id.fragment_container, new WifiImportantNoticeFragment()).commit();
	}
	
	@Override
    public int getFunctionID() {
        return 80;
    }

    @Override
    public int getScreenID() {
        return 101;
    }
    
    @Override
    public int getDataType() {
        return 9;
    }
}
