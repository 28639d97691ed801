/*
 * Covers the settings menu from the first run on: the terms of use, the required initial country,
 * the version label, the profile values and the preference keys they are stored under, the update
 * and reset actions, the language switch, the low-battery refusal with the push channel, and the
 * country search with its prefecture choice. Most tests start at the top screen through
 * AppRunner.startOnTop. profileUpdateAndInitialize instead launches the app itself, since it must
 * pass through the first-run screens. Each step is followed by settle before the screen or the
 * preferences are read.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.parse.ParseInstallation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings menu: version label, user profile, update now and initialize. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @After
    public void tearDown() throws Exception {
        // Ends the app process after each test.
        AppRunner.endProcess();
    }

    @Test
    public void profileUpdateAndInitialize() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A runner of its own rather than startOnTop, because the terms and initial user-setting
        // screens must be seen.
        AppRunner runner = new AppRunner(app);
        runner.launch();
        // runUntil returns the awaited activity, so the agree button clicked is that screen's.
        runner.runUntil(AgreeToTermsOfUseActivity.class, 10).findViewById(R.id.buttonAgree).performClick();
        runner.runUntil(SettingsUserSettingInitialActivity.class, 60);
        // Registering with no country chosen must show the str24_3 message and keep the initial
        // settings screen.
        runner.step("Register");
        // Only a short idle before the error is read; the settle comes after the checks.
        runner.idle(100);
        List<String> error = AppRunner.visibleTexts(runner.current().getWindow().getDecorView());
        assertTrue(runner.current() + " " + error, error.contains(app.getString(R.string.str24_3)));
        assertTrue(runner.current() instanceof SettingsUserSettingInitialActivity);
        runner.settle();
        for (String step : new String[] {"Country", "Thailand(Thailand)", "Register"}) {
            runner.step(step);
            runner.settle();
        }
        runner.idle(3000);
        // The notice popup may or may not follow registration; it is closed only when it is the
        // current screen.
        if (runner.current() instanceof jp.co.norvemex.j2g.omotenashiIoT.notice.NoticeOverlayWebViewerActivity) {
            runner.step("#close_button");
            runner.settle();
        }

        runner.step("Settings");
        runner.settle();
        List<String> texts = AppRunner.visibleTexts(runner.current().getWindow().getDecorView());
        // The version label as the settings menu shows it.
        assertTrue(texts.toString(), texts.contains("1.0 Dev03 01"));
        assertTrue(texts.contains("User settings") && texts.contains("App settings") && texts.contains("Reset"));

        for (String step : new String[] {"User settings", "Male", "30s", "Register"}) {
            runner.step(step);
            runner.settle();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Male is stored as 0 and 30s as age index 2; the country code TH is still the one
        // registered on the first run.
        assertEquals(0, prefs.getInt("keyUserSettingSex", -1));
        assertEquals(2, prefs.getInt("keyUserSettingAge", -1));
        assertEquals("TH", prefs.getString("keyUserSettingCountryCode", null));
        // The country's list index is stored as well as its code.
        assertFalse("country index kept", prefs.getInt("keyUserSettingCountry", -1) == -1);

        // An older stored last-modified value gives Update something newer to fetch from the local
        // server.
        DatabaseUtil.setSharedPreferenceDBLastModified(app, "2025-06-01 09:00:00");
        // Update is tapped twice, with a settle between the taps, then given a long idle before
        // the stored value is compared.
        runner.step("Update");
        runner.settle();
        runner.step("Update");
        runner.settle();
        runner.idle(5000);
        runner.settle();
        // The stored last-modified value must now be the server's.
        assertEquals("2025-07-01 10:10:00", DatabaseUtil.getSharedPreferenceDBLastModified(app));

        runner.step("Reset");
        runner.settle();
        // Reset is also tapped twice; afterwards the app starts over at the terms of use.
        runner.step("Reset");
        runner.settle();
        runner.runUntil(AgreeToTermsOfUseActivity.class, 30);
        assertFalse(prefs.contains("keyUserSettingSex"));
        // Reset removed the profile and the flag for the initial settings screen.
        assertFalse(prefs.contains("keyIsStartupUserSettingAlreadyDisplayed"));
    }

    @Test
    public void languageChangeRelabelsTop() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        Activity top = runner.current();
        // Picks Japanese and backs out twice to the top screen.
        for (String step : new String[] {"Settings", "App settings", "Language", "日本語", "back", "back"}) {
            runner.step(step);
            runner.settle();
        }
        assertTrue(runner.current() instanceof TopActivity);
        // The top screen must be a new activity instance, not the one held in top.
        assertTrue("the top screen restarts itself", runner.current() != top);
        List<String> texts = AppRunner.visibleTexts(runner.current().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("設定") && texts.contains("リンク集"));
        // The chosen language is also stored under keyParseLanguage.
        assertEquals("ja", PreferenceManager.getDefaultSharedPreferences(top).getString("keyParseLanguage", null));
    }
    @Test
    public void lowBatteryRefusesSpotNotificationAndPushOffLeavesChannel() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(runner.current());
        // The battery step puts the level at 10 before spot notification is turned on.
        for (String step : new String[] {"battery:10", "Settings", "App settings", "Spot notification", "On"}) {
            runner.step(step);
            runner.settle();
        }
        List<String> refusal = AppRunner.visibleTexts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        // The refusal is read from the latest alert dialog, not from the activity.
        assertTrue(refusal.toString(), refusal.contains("The battery is below 15%, so location features have been turned off."));
        // The spot notification setting keeps the value 1 after the refusal.
        assertEquals(1, prefs.getInt("keyAppSettingGpsNotifyService", 0));
        runner.step("OK");
        runner.settle();
        // The push channel list is read from the Parse installation before and after push is
        // turned off.
        assertTrue(ParseInstallation.getCurrentInstallation().getList("channels").contains("pushok"));
        for (String step : new String[] {"Push notifications", "Off"}) {
            runner.step(step);
            runner.settle();
        }
        // Push off is stored as 1, and the pushok channel is gone.
        assertEquals(1, prefs.getInt("keyParsePush", 0));
        assertFalse(ParseInstallation.getCurrentInstallation().getList("channels").contains("pushok"));
    }
    @Test
    public void countrySearchAndPrefectureForJapanOnly() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(runner.current());
        // Typing JAP into the search field filters the country list.
        for (String step : new String[] {"Settings", "User settings", "Thailand", "#searchCountryText=JAP"}) {
            runner.step(step);
            runner.settle();
        }
        List<String> found = AppRunner.visibleTexts(runner.current().getWindow().getDecorView());
        // Japan is listed and a country outside the filter, France, is not.
        assertTrue(found.toString(), found.contains("Japan(Japan)") && !found.contains("France(France)"));
        // Choosing Japan offers a prefecture; Miyagi is stored as index 4.
        for (String step : new String[] {"Japan(Japan)", "Outside Japan", "Miyagi", "Register"}) {
            runner.step(step);
            runner.settle();
        }
        assertEquals("JP", prefs.getString("keyUserSettingCountryCode", null));
        assertEquals(4, prefs.getInt("keyUserSettingPrefecture", -1));
        runner.step("User settings");
        runner.settle();
        runner.step("Privacy Policy");
        runner.settle();
        // The privacy policy opens the English page from the local server.
        assertEquals("http://localhost:8089/regaldocs/1_privacy_EN.html", runner.current().getIntent().getDataString());
        runner.step("back");
        runner.settle();
        for (String step : new String[] {"Japan", "Thailand(Thailand)", "Register"}) {
            runner.step(step);
            runner.settle();
        }
        assertEquals("TH", prefs.getString("keyUserSettingCountryCode", null));
        // Switching back to Thailand resets the stored prefecture to 0.
        assertEquals("a country abroad has no prefecture", 0, prefs.getInt("keyUserSettingPrefecture", -1));
    }
}
