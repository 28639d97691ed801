/*
 * Walks a first start from the launcher step by step: the terms screen must come up within its
 * limit, agreeing must reach the top screen showing exactly the preregistered topics with the
 * data-initialized preference set, and the first-run user settings screen must then follow with
 * its register button.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @After
    public void tearDown() throws Exception {
        AppRunner.endProcess();
    }

    @Test
    public void firstStartReachesTopScreenWithPreregisteredTopicsThenAsksForUserSettings() throws Exception {
        // The start is driven by hand here, not through startOnTop, so each screen of the first
        // start can be checked on the way.
        AppRunner runner = new AppRunner(RuntimeEnvironment.getApplication());
        runner.launch();
        runner.runUntil(AgreeToTermsOfUseActivity.class, 10).findViewById(R.id.buttonAgree).performClick();
        Activity top = runner.runUntil(TopActivity.class, 60);

        List<String> texts = AppRunner.visibleTexts(top.getWindow().getDecorView());
        for (String topic : new String[] {"Hill Temple", "Temples & Shrines", "Notices", "Town Guide", "Town News"}) {
            assertTrue(topic + " in " + texts, texts.contains(topic));
        }
        // Walking Tours can be added through "+" later, so its absence shows that only the
        // preregistered set was put on the launcher.
        assertFalse("not preregistered", texts.contains("Walking Tours"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(top).getBoolean("keyIsDataInitialized", false));

        // The settings screen comes after the top screen, so it is waited for only once the top
        // screen's checks have passed.
        Activity userSetting = runner.runUntil(SettingsUserSettingInitialActivity.class, 5);
        assertTrue(AppRunner.visibleTexts(userSetting.getWindow().getDecorView())
                .contains(userSetting.getString(R.string.register)));
    }
}
