/*
 * Hosts a web viewer fragment chosen by the extraMode intent extra, and reports logging IDs that
 * depend on that same extra. setupView picks the fragment subclass, passes it the intent's data
 * URL, marks it first tier and adds it to the container. The optional extraTitle extra sets the
 * screen title. The logging getters reread the intent on each call, and only the contact-center
 * fragment supplies an option map for open and back events.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class FirstTierWebViewerActivity extends BaseActivity {

    public static final String EXTRA_MODE = "extraMode";
    public static final String EXTRA_MODE_CONTACTCENTER = "extraModeContactCenter";
    public static final String EXTRA_MODE_LINK = "extraModeLink";
    public static final String EXTRA_MODE_APPCATALOG = "extraAppCatalog";
    public static final String EXTRA_MODE_SIM_ACTIVATE = "simActivate";
    WebViewerFragment webViewerFragment;

    @Override
    protected void setupView() {
        super.setupView();

        setContentView(R.layout.activity_first_tier_web_viewer);
        Intent intent = getIntent();
        // Unknown or absent modes, including simActivate, fall back to the plain
        // WebViewerFragment.
        if(EXTRA_MODE_CONTACTCENTER.equals(intent.getStringExtra(EXTRA_MODE))) {
            webViewerFragment = new WebViewerFragmentContactCenter();
        } else if(EXTRA_MODE_LINK.equals(intent.getStringExtra(EXTRA_MODE))) {
            webViewerFragment = new WebViewerFragmentLink();
        } else if(EXTRA_MODE_APPCATALOG.equals(intent.getStringExtra(EXTRA_MODE))) {
            webViewerFragment = new WebViewerFragmentAppCatalog();
        } else {
            webViewerFragment = new WebViewerFragment();
        }
        // Without intent data, no URL is passed to the fragment.
        if (intent.getData() != null)
        	webViewerFragment.setWebPageURL(intent.getDataString());
        String title = intent.getStringExtra("extraTitle");
        if (title != null) {
            setTitle(title);
        }

        // The fragment is configured before the transaction commits, so its settings are in place
        // when it is attached.
        webViewerFragment.setFirstTier(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction tran = fragmentManager.beginTransaction();
        tran.add(R.id.fragmentContainer, webViewerFragment);
        tran.commit();
    }

    @Override
    public int getFunctionID() {
        Intent intent = getIntent();
        // For example, extraAppCatalog gives 9, the same as extraModeLink; simActivate gives 11; a
        // missing or unknown mode gives 0.
        return EXTRA_MODE_CONTACTCENTER.equals(intent.getStringExtra(EXTRA_MODE)) ? 8
                : (EXTRA_MODE_LINK.equals(intent.getStringExtra(EXTRA_MODE))
                    || EXTRA_MODE_APPCATALOG.equals(intent.getStringExtra(EXTRA_MODE))) ? 9
                : EXTRA_MODE_SIM_ACTIVATE.equals(intent.getStringExtra(EXTRA_MODE)) ? 11
                : 0;
    }

    @Override
    public int getScreenID() {
        Intent intent = getIntent();
        return EXTRA_MODE_CONTACTCENTER.equals(intent.getStringExtra(EXTRA_MODE)) ? 25
                : EXTRA_MODE_LINK.equals(intent.getStringExtra(EXTRA_MODE)) ? 26
                : EXTRA_MODE_APPCATALOG.equals(intent.getStringExtra(EXTRA_MODE)) ? 47
                : EXTRA_MODE_SIM_ACTIVATE.equals(intent.getStringExtra(EXTRA_MODE)) ? 87
                : 0;
    }

    @Override
    public int getDataType() {
        Intent intent = getIntent();
        // Only link mode reports 5; every other mode, including none, reports 9.
        return EXTRA_MODE_LINK.equals(intent.getStringExtra(EXTRA_MODE)) ? 5 : 9;
    }

    @Override
    public void saveThisLogInfoForward() {
        // Stores this screen's IDs and option map in the logger as the previous-screen info. The
        // backward case saves exactly the same values.
        AppLogger.getInstance(FirstTierWebViewerActivity.this).setPrevInfo(getFunctionID(), getScreenID(), getDataType(), getLogOpenMap());
    }

    @Override
    public void saveThisLogInfoBackward() {
        this.saveThisLogInfoForward();
    }

    @Override
    public Map<String, String> getLogOpenMap() {
        // Returns null for every fragment except the contact-center one.
        HashMap<String, String> optionParamMap = null;
        if(webViewerFragment instanceof WebViewerFragmentContactCenter) {
            optionParamMap = ((WebViewerFragmentContactCenter)webViewerFragment).getOptionParamMapForLog();
        }
        return optionParamMap;
    }

    @Override
    public Map<String, String> getLogBackButtonPressedMap() {
        return getLogOpenMap();
    }

}
