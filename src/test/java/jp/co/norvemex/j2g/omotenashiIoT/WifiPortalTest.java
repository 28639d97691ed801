/*
 * Tests the free Wi-Fi portal from its guidance slides through the notice and terms, then
 * registration directly or by a confirmed mail address. It also covers joining the hotspot with
 * captive-portal login and log off, and dropping an expired account. steps() runs each step
 * followed by settle(); texts() lists the current screen's visible texts; dialogMessage() requires
 * the latest alert to be showing. get, post and read query the local server to compare what it
 * kept with the account WifiAccountUtil stores.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;
import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WifiAccountUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The free Wi-Fi portal, from the top menu's or the first-run settings' Free Wi-Fi button, with the local Wi-Fi API and captive portal. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiPortalTest {
    /**
     * The hotspot that the "wifi:" step offers and Connect joins; WifiInfo reports an SSID wrapped
     * in double quotes, so the assertion adds them.
     */
    private static final String SSID = "Omotenashi_Free_WiFi";

    @After
    public void tearDown() throws Exception {
        AppRunner.endProcess();
    }

    @Test
    public void registeringFromFirstRunSettingsGivesAnAccountTheServerKeeps() throws Exception {
        AppRunner runner = new AppRunner(RuntimeEnvironment.getApplication());
        runner.launch();
        // The terms of use must be agreed before the first-run settings screen appears.
        runner.runUntil(AgreeToTermsOfUseActivity.class, 10).findViewById(R.id.buttonAgree).performClick();
        runner.runUntil(SettingsUserSettingInitialActivity.class, 60);

        steps(runner, "Free Wi-Fi", "swipe:left");
        ViewPager slides = runner.current().findViewById(R.id.viewPager);
        // One left swipe moves the pager to index 1; of the five dots, only the second uses the
        // active drawable.
        assertEquals(1, slides.getCurrentItem());
        ViewGroup dots = (ViewGroup) ((ViewGroup) runner.current().findViewById(R.id.viewpager_container)).getChildAt(0);
        assertEquals(5, dots.getChildCount());
        assertEquals(R.drawable.wifi_guidance_page_control_active, drawable((ImageView) dots.getChildAt(1)));
        assertEquals(R.drawable.wifi_guidance_page_control_normal, drawable((ImageView) dots.getChildAt(0)));

        steps(runner, "Use free Wi-Fi");
        assertTrue(texts(runner).contains("Page: Wi-Fi Important Notice The network is not encrypted. Do not send passwords or card numbers over it."));
        // Disagreeing with the notice returns to the settings screen without registering.
        steps(runner, "Disagree");
        assertTrue(runner.current() instanceof SettingsUserSettingInitialActivity);

        steps(runner, "Free Wi-Fi", "Use free Wi-Fi", "Agree", "Terms of use");
        assertTrue(runner.current() instanceof WifiTermsOfUseActivity);
        assertTrue(String.join("\n", texts(runner)).contains("Wi-Fi Terms of Use"));
        steps(runner, "Close", "Register now");
        // The completion screen shows exactly its message and a Back button.
        assertEquals("[Registration is complete.\nYou can now use free Wi-Fi., Back]", texts(runner).toString());

        WifiAccountUtil.WifiAccountInfo stored = WifiAccountUtil.getInstance(runner.current()).getSBAccountInfo();
        assertNotNull(stored);
        // The raw preference string must not contain the user name as plain text, even though
        // getSBAccountInfo returns it.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(runner.current()).getString("keyWifiAccountInfo", "").contains(stored.userName));
        // Asking the server for the account by install ID must return the same ID, password and
        // expiration that the app stored.
        String kept = post("http://localhost:8089/wifi/api/get_account_info", "APIKey=LOCAL_WIFI_API_KEY&PlatformID=2&UUID="
                + AppLogger.getInstance(runner.current()).getInstallID());
        assertTrue(kept, kept.contains("\"RS_OK_SUCCEEDED\"") && kept.contains("\"WifiID\":\"" + stored.userName + "\"")
                && kept.contains("\"WifiPassword\":\"" + stored.password + "\"") && kept.contains("\"Expiration\":" + stored.expiration));

        steps(runner, "Back");
        assertTrue(runner.current() instanceof SettingsUserSettingInitialActivity);
        // Once an account is stored, the settings screen no longer offers the Free Wi-Fi button.
        assertFalse("the Wi-Fi button goes once an account is stored", texts(runner).contains("Free Wi-Fi"));
    }

    @Test
    public void mailRegistrationWaitsForTheConfirmedAddress() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        steps(runner, "Free Wi-Fi", "Use free Wi-Fi", "Agree", "Register with email address");
        // Mail registration only offers a retry or the way back, and stores no account until the
        // address is confirmed.
        assertEquals("[Register again, Back to top]", texts(runner).toString());
        assertNull("no account before the address is confirmed", WifiAccountUtil.getInstance(runner.current()).getSBAccountInfo());

        steps(runner, "back", "Free Wi-Fi");
        // Opening the portal while the address is still unconfirmed shows error 5102.
        assertEquals("Your email address could not be confirmed. (code 5102)", dialogMessage());

        steps(runner, "Close", "Register again", "Yes");
        assertTrue(runner.current() instanceof WifiUserRegistrationActivity);
        // Registering again clears the pending-confirmation flag before a new request is sent.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(runner.current()).contains("keyWifiMailAddressConfirmationPending"));
        steps(runner, "Register with email address");
        String uuid = AppLogger.getInstance(runner.current()).getInstallID();
        // Confirming on the server with the install ID lets the next portal visit finish
        // registration, store the account and clear the pending flag.
        assertTrue(get("http://localhost:8089/wifi/registration/confirm?UUID=" + uuid).contains("Address confirmed"));

        steps(runner, "Back to top", "Free Wi-Fi");
        assertEquals("[Registration is complete.\nYou can now use free Wi-Fi., Back to top]", texts(runner).toString());
        assertNotNull(WifiAccountUtil.getInstance(runner.current()).getSBAccountInfo());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(runner.current()).contains("keyWifiMailAddressConfirmationPending"));
    }

    @Test
    public void connectJoinsTheHotspotLogsInThroughItsPortalAndLogsOff() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        // The "wifi:" step makes the hotspot available before the portal is opened.
        steps(runner, "Free Wi-Fi", "Use free Wi-Fi", "Agree", "Register now", "Back to top", "wifi:" + SSID, "Free Wi-Fi");
        assertTrue(texts(runner).contains("Not connected to Wi-Fi"));

        steps(runner, "Connect");
        WifiManager wifi = (WifiManager) runner.current().getSystemService(Context.WIFI_SERVICE);
        assertEquals("\"" + SSID + "\"", wifi.getConnectionInfo().getSSID());
        List<String> texts = texts(runner);
        // After Connect the screen must show the SSID, a Reconnect button and the portal's login
        // result line.
        assertTrue(texts.toString(), texts.contains(SSID) && texts.contains("Reconnect") && String.join("\n", texts).contains("AUTH: ログイン成功"));
        assertEquals(R.drawable.wifi_enabled, drawable((ImageView) runner.current().findViewById(R.id.wifi_icon_view)));
        WifiAccountUtil.WifiAccountInfo account = WifiAccountUtil.getInstance(runner.current()).getSBAccountInfo();
        // The stored account records the BSSID of the access point it joined.
        assertEquals(wifi.getConnectionInfo().getBSSID(), account.BSSID);
        // After login the server's trial page no longer returns the gateway parameters; after log
        // off below it returns them again.
        assertFalse(get("http://localhost:8089/wispr_access_trial").contains("<WISPAccessGatewayParam"));

        steps(runner, "back", "Free Wi-Fi");
        assertTrue("the state check finds the phone online", texts(runner).contains("Reconnect"));

        steps(runner, "Log off");
        assertTrue(texts(runner).contains("Connect"));
        // Log off clears the stored logoffURL but keeps the account itself.
        assertNull(WifiAccountUtil.getInstance(runner.current()).getSBAccountInfo().logoffURL);
        assertTrue(get("http://localhost:8089/wispr_access_trial").contains("<WISPAccessGatewayParam"));

        // "wifi:off" removes the hotspot and "wait:20" lets the connection attempt run until it
        // times out with code 9902.
        steps(runner, "wifi:off", "Connect", "wait:20");
        assertEquals("The connection timed out. (code 9902)", dialogMessage());
    }

    @Test
    public void reGuidanceShowsNoticeAndTermsAndAnExpiredAccountIsDropped() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        WifiAccountUtil.WifiAccountInfo expired = new WifiAccountUtil.WifiAccountInfo();
        expired.userName = "fw1";
        expired.password = "secret";
        // The expiration is one second in the past, so the account counts as expired.
        expired.expiration = System.currentTimeMillis() - 1000;
        WifiAccountUtil.getInstance(runner.current()).setSBAccountInfo(expired);

        steps(runner, "Free Wi-Fi", "Free Wi-Fi guide");
        assertTrue(texts(runner).containsAll(List.of("Register again", "Important notice", "Terms of use")));
        steps(runner, "Important notice");
        assertTrue(runner.current() instanceof WifiImportantNoticeActivity);
        assertTrue(String.join("\n", texts(runner)).contains("Wi-Fi Important Notice"));
        steps(runner, "back", "Terms of use");
        assertTrue(String.join("\n", texts(runner)).contains("Wi-Fi Terms of Use"));
        steps(runner, "Close", "back");
        // With an account stored, going back from the guide leads to the login screen rather than
        // the start page.
        assertTrue("back leads to the login screen", texts(runner).contains("Connect"));

        steps(runner, "Connect");
        // Connecting with the expired account drops it and leaves only Back to top; the portal
        // then starts from its first page.
        assertEquals("[Back to top]", texts(runner).toString());
        assertNull(WifiAccountUtil.getInstance(runner.current()).getSBAccountInfo());
        steps(runner, "Back to top", "Free Wi-Fi");
        assertTrue(texts(runner).contains("Use free Wi-Fi"));
    }

    private static void steps(AppRunner runner, String... steps) throws Exception {
        for (String step : steps) {
            runner.step(step);
            runner.settle();
        }
    }

    private static List<String> texts(AppRunner runner) {
        return AppRunner.visibleTexts(runner.current().getWindow().getDecorView());
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private static int drawable(ImageView view) {
        // Returns the resource id the drawable was created from, so assertions compare resource
        // ids rather than bitmaps.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static String get(String url) throws Exception {
        return read((HttpURLConnection) new URL(url).openConnection());
    }

    private static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // setDoOutput lets the form be written as the request body, which HttpURLConnection sends
        // as a POST.
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return read(connection);
    }

    private static String read(HttpURLConnection connection) throws Exception {
        // try-with-resources closes the stream; getInputStream throws on an HTTP error status, so
        // a failed call fails the test.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
