/*
 * Drives the app from its top menu and checks four things: where each menu and footer button
 * leads, how settings in the default shared preferences switch the menu's branches, how the
 * Google-blocked state shows, and the location prompt at first start. Each test starts a fresh run
 * through AppRunner and moves with step(...), using visible text, "#id" or a command such as
 * "back" or "fix:". It calls settle() or idle(ms) before reading runner.current(). Intents that
 * leave the app collect in runner.outside(), and the last element is the newest. tearDown clears
 * the "google" system property and ends the process so no state reaches the next test.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.new_ee.ActivityTimeLine;
import jp.co.norvemex.j2g.omotenashiIoT.util.MapBaseActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The top menu page, the footer, the Google-blocked indicator and the location-off prompt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopMenuTest {

    @After
    public void tearDown() throws Exception {
        // System properties live for the whole JVM, so the value set by the blocked test would
        // otherwise make every later start see Google as blocked.
        System.clearProperty("google");
        AppRunner.endProcess();
    }

    @Test
    public void menuButtonsOpenTheirScreens() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        // Waits until the check reports not blocked, so the indicator assertion reads a finished
        // result; idle(2000) then lets the main looper apply it.
        waitForGoogleCheck(false);
        runner.idle(2000);
        assertEquals(View.GONE, runner.current().findViewById(R.id.buttonGoogleBlocked).getVisibility());
        assertNull("no location prompt", ShadowAlertDialog.getLatestAlertDialog());

        // Each row holds the button text to tap, the activity class it must open and one text that
        // must be visible there; every row ends back on TopActivity, so the rows can run in any
        // order.
        Object[][] buttons = {
            {"Search map", ContentsMapActivity.class, "Areas"},
            {"Travel Diary", ActivityTimeLine.class, "Stop"},
            {"Favorites", FavoriteActivity.class, "History"},
            {"Courses and stamp rallies", ModelCourseListActivity.class, "Temples and Crafts"},
            {"Contact center", WebViewerActivity.class, "Page: Transit route search From: - To:"},
            {"Free Wi-Fi", WifiPortalActivity.class, "Use free Wi-Fi"},
            {"Activate SIM", FirstTierWebViewerActivity.class,
                "Page: Prepaid SIM Activate your prepaid SIM card here to go online during your stay. Where to buy a SIM card SIM help desk"},
            {"AR", ARActivity.class, "Hold the device upright to see the spots around you."},
        };
        for (Object[] button : buttons) {
            runner.step((String) button[0]);
            runner.settle();
            Activity screen = runner.current();
            assertEquals((String) button[0], button[1], screen.getClass());
            List<String> texts = AppRunner.visibleTexts(screen.getWindow().getDecorView());
            // On ARActivity the expected text sits in an alert dialog over the screen, so the
            // texts come from the dialog's window, and OK dismisses it before "back".
            if (screen instanceof ARActivity) {
                texts = AppRunner.visibleTexts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
                runner.step("OK");
                runner.settle();
            } else if (screen instanceof ContentsMapActivity) {
                // The vicinity search (map animation on by default) hands the nearest spots' bounds over.
                assertTrue(screen.getIntent().getDoubleExtra("maxLatitude", 0) >= screen.getIntent().getDoubleExtra("minlatitude", 0));
                // getDoubleExtra falls back to 0 when the extra is missing, so this fails if the
                // vicinity bounds were not passed; the spots used here lie at positive latitudes.
                assertTrue(screen.getIntent().getDoubleExtra("minlatitude", 0) > 0);
            }
            // The message carries every visible text, so a failing row shows what the screen
            // actually held.
            assertTrue(button[0] + ": " + texts, texts.contains(button[2]));
            runner.step("back");
            runner.settle();
            assertEquals(TopActivity.class, runner.current().getClass());
        }
    }

    @Test
    public void footerOpensAreaMapManualEmergencyAndSettings() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        runner.step("Areas");
        runner.settle();
        runner.step("Riverside");
        runner.settle();
        Activity map = runner.current();
        assertEquals(ContentsMapActivity.class, map.getClass());
        // The area list passes 3 for Riverside; the -1 default makes a missing extra fail.
        assertEquals(3, map.getIntent().getIntExtra("extraContentsMapAreaTag", -1));
        // mMap is private in MapBaseActivity, so reflection reads the live map to prove the camera
        // moved to the area's centre, checked to within 1e-6 degrees.
        Field field = MapBaseActivity.class.getDeclaredField("mMap");
        field.setAccessible(true);
        LatLng target = ((GoogleMap) field.get(map)).getCameraPosition().target;
        assertEquals(35.0095, target.latitude, 1e-6);
        assertEquals(135.7585, target.longitude, 1e-6);
        runner.step("back");
        runner.settle();

        runner.step("Emergency information");
        runner.settle();
        assertEquals(EmergencyActivity.class, runner.current().getClass());
        assertTrue(String.join(" ", AppRunner.visibleTexts(runner.current().getWindow().getDecorView()))
                .contains("Police: 110 Call for crimes and traffic accidents."));
        runner.step("back");
        runner.settle();

        runner.step("Settings");
        runner.settle();
        assertEquals(SettingsActivity.class, runner.current().getClass());
        runner.step("back");
        runner.settle();

        // The manual button takes the emergency button's place where that is off (app_function_emergency).
        View manual = runner.current().findViewById(R.id.buttonToLink);
        // The button is GONE in this configuration, but performClick still runs its click
        // listener, so the manual link is exercised even though it is hidden.
        assertEquals(View.GONE, manual.getVisibility());
        manual.performClick();
        runner.settle();
        assertEquals(FirstTierWebViewerActivity.class, runner.current().getClass());
        assertEquals("http://localhost:8089/manual.html", runner.current().getIntent().getDataString());
        assertTrue(AppRunner.visibleTexts(runner.current().getWindow().getDecorView()).get(0).startsWith("Page: How to Use This App"));
    }

    @Test
    public void googleBlockedShowsIndicatorWithDialogAndTelop() throws Exception {
        // Must be set before startOnTop, because the app runs its Google check as it starts.
        System.setProperty("google", "blocked");
        AppRunner runner = AppRunner.startOnTop();
        Activity top = runner.current();
        assertEquals(View.VISIBLE, top.findViewById(R.id.buttonGoogleBlocked).getVisibility());

        runner.step("#buttonGoogleBlocked");
        // 1500 ms lets the dialog open and the marquee take the same message.
        runner.idle(1500);
        String message = top.getString(R.string.google_blocked_message);
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(message, ((TextView) top.findViewById(R.id.textViewMarquee)).getText().toString());
        runner.step("OK");
        // After 21000 ms of idle time the marquee must show something other than the message, so
        // the blocked notice is only temporary.
        runner.idle(21000);
        assertFalse(message.equals(((TextView) top.findViewById(R.id.textViewMarquee)).getText().toString()));
    }

    @Test
    public void menuBranchesFollowAppSettings() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        waitForGoogleCheck(false);
        // Sets a location fix; these coordinates reappear in the maps address asserted below.
        runner.step("fix:35.0098,135.7612");
        runner.settle();
        // commit() writes synchronously, so the next tap reads the new values: route search 0 and
        // map animation 1 turn both features off, as the comments below describe.
        PreferenceManager.getDefaultSharedPreferences(runner.current()).edit()
                .putInt("keyAppSettingRouteSearch", 0).putInt("keyAppSettingContentsMapAnimation", 1).commit();

        // Map animation off: the map opens without the vicinity bounds.
        runner.step("Search map");
        runner.settle();
        assertEquals(ContentsMapActivity.class, runner.current().getClass());
        assertFalse(runner.current().getIntent().hasExtra("maxLatitude"));
        runner.step("back");
        runner.settle();

        // Transit route search off: the contact center button asks for a destination for Google Maps.
        runner.step("Contact center");
        runner.settle();
        // No new screen opens; a destination dialog appears over TopActivity instead.
        assertEquals(TopActivity.class, runner.current().getClass());
        runner.step("Search");
        runner.settle();
        // The maps intent leaves the app, so it is taken from outside() rather than from
        // current().
        Intent maps = runner.outside().get(runner.outside().size() - 1);
        assertEquals("http://maps.google.com/maps?ll=35.0098,135.7612&z=15", maps.getDataString());
    }

    @Test
    public void locationOffAtStartAsksToOpenLocationSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppRunner runner = new AppRunner(app);
        runner.launch();
        // GPS is turned off after launch but before firstStartToTop, so the top screen's check at
        // start finds location off and shows the prompt.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        runner.firstStartToTop();
        assertEquals(TopActivity.class, runner.current().getClass());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.top_alertdialog_enable_location_message), shadowOf(prompt).getMessage().toString());

        runner.step("Settings");
        runner.settle();
        // Choosing Settings both closes the prompt and sends the location-source settings action
        // out of the app.
        assertFalse(prompt.isShowing());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, runner.outside().get(runner.outside().size() - 1).getAction());
    }

    /** Waits (in real time: the check runs on its own thread) until the app's Google check reports {@code blocked}. */
    private static void waitForGoogleCheck(boolean blocked) throws InterruptedException {
        ApplicationShare app = (ApplicationShare) RuntimeEnvironment.getApplication();
        // Polls up to 100 times, 100 ms apart (about 10 s); if the flag never reaches the wanted
        // value, the assert below fails.
        for (int i = 0; i < 100 && app.isGoogleBlocked != blocked; i++) {
            Thread.sleep(100);
        }
        assertEquals(blocked, app.isGoogleBlocked);
    }
}
