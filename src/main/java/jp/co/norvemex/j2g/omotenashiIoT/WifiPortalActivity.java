/*
 * Hosts the Wi-Fi portal screens in one fragment container and picks the first screen from a
 * stored pending-confirmation flag and whether account info exists. Every screen change goes
 * through showFragment, which replaces the visible fragment under a single tag, maps its class to
 * a numeric screen ID and, when a previous ID is set, logs a leave/enter pair. Fragments drive the
 * flow by calling the show methods back on this activity. resetScreenID clears the ID so the next
 * change logs no transition.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;
import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WifiAccountUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WifiBaseActivity;

public class WifiPortalActivity extends WifiBaseActivity {

    /**
     * ID of the fragment now shown, set in showFragment; 0 means none yet (after creation or
     * resetScreenID), and in that state no transition is logged.
     */
    private int mScreenID;

    /**
     * Every fragment is added under this one tag, so findFragmentByTag always returns the visible
     * screen.
     */
    public static final String TAG_CUR_FRAGMENT = "curFragment";
    private String mFromScreen;

    public static final String EXTRA_FROM_SCREEN = "extraFromScreen";
    public static final String SCREEN_INITIAL = "screenInitial";
    public static final String SCREEN_TOP = "screenTop";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_portal);

        // May be null when the launching intent carries no EXTRA_FROM_SCREEN; it is passed on to
        // the registration activity and picks the back buttons' labels.
        mFromScreen = getIntent().getStringExtra(EXTRA_FROM_SCREEN);

        showAppropriateFragment();
    }

    @Override
    public void onBackPressed() {

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_CUR_FRAGMENT);

        // Back on the re-guidance screen logs the press and re-runs the screen choice instead of
        // leaving; on any other screen the default back handling applies.
        if (fragment instanceof WifiPortalReGuidanceFragment) {
            AppLogger.getInstance(this).log(
                    getFunctionID(),
                    getScreenID(),
                    getActionIDForBackButtonPressed(),
                    getLogTypeForBackButtonPressed(),
                    getDataType(),
                    getScreenID(),
                    null,
                    getLogBackButtonPressedMap());

            showAppropriateFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The pending flag is checked first, so it wins over account info: flag true shows the pending
     * screen even if account info exists, flag false with no account info shows guidance,
     * otherwise login.
     */
    void showAppropriateFragment(){

        boolean wifiAccountPending =
                this.getPrefs().getBoolean("keyWifiMailAddressConfirmationPending", false);

        if (wifiAccountPending){
            showMailAddressConfirmationPendingFragment();
        } else {
            if (WifiAccountUtil.getInstance(this).getSBAccountInfo() == null) {
                showGuidanceFragment();
            } else {
                showLoginFragment();
            }
        }
    }

    void showLoginFragment(){
        showFragment(new WifiPortalLoginFragment());
    }

    void showUserRegistrationFragment(){
        showFragment(new WifiPortalUserRegistrationFragment());
    }

    void showMailAddressConfirmationPendingFragment(){
        showFragment(new WifiPortalMailAddressConfirmationPendingFragment());
    }

    void showGuidanceFragment(){
        showFragment(new WifiPortalGuidanceFragment());
    }

    void showSNSRegistrationFinishedFragment(){
        showFragment(new WifiPortalRegistrationFinishedFragment());
    }

    void showReGuidanceFragment(){
        showFragment(new WifiPortalReGuidanceFragment());
    }

    void showAccountExpiredFragment(){
        showFragment(new WifiPortalAccountExpiredFragment());
    }

    void showFragment(Fragment fragment){

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Only an enter animation is set; 0 for exit means the old fragment leaves without
        // animation.
        ft.setCustomAnimations(R.anim.wifi_portal_change_dummy, 0);
        ft.replace(R.id.fragmentContainer, fragment, TAG_CUR_FRAGMENT);

        // Allowing state loss lets a switch happen after state is saved, for example from
        // onActivityResult, at the cost that it may not be restored.
        ft.commitAllowingStateLoss();

        int oldScreenID = mScreenID;

        // A fragment class not listed here leaves mScreenID at its previous value.
        if (fragment instanceof WifiPortalGuidanceFragment){
            mScreenID = 100;
        } else if (fragment instanceof WifiPortalUserRegistrationFragment){
            mScreenID = 101;
        } else if (fragment instanceof WifiPortalMailAddressConfirmationPendingFragment){
            mScreenID = 104;
        } else if (fragment instanceof WifiPortalRegistrationFinishedFragment){
            mScreenID = 105;
        } else if (fragment instanceof WifiPortalLoginFragment){
            mScreenID = 106;
        } else if (fragment instanceof WifiPortalReGuidanceFragment){
            mScreenID = 107;
        } else if (fragment instanceof WifiPortalAccountExpiredFragment) {
            mScreenID = 108;
        }

        // Two entries are written: leaving the old screen with the new ID as target, then entering
        // the new one with the old ID as source; for example guidance to registration logs 100
        // with target 101, then 101 with source 100.
        if (oldScreenID > 0) {
            AppLogger.getInstance(this).log(getFunctionID(), oldScreenID, 2, 2, getDataType(), oldScreenID, mScreenID, null);
            AppLogger.getInstance(this).log(getFunctionID(), mScreenID, 1, 2, getDataType(), oldScreenID, null, null);
        }
    }

    /**
     * Called before the registration activity is started, so the screen switch that follows its
     * result logs no transition from the screen left behind.
     */
    public void resetScreenID(){
        mScreenID = 0;
    }

    public String getFromScreen() {
        return mFromScreen;
    }

    @Override
    public int getFunctionID() {
        return 80;
    }

    @Override
    public int getScreenID() {
        return mScreenID;
    }

    @Override
    public int getDataType() {

        return 9;
    }
}
