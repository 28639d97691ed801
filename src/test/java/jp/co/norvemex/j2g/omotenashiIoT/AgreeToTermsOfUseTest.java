/*
 * Checks the terms-of-use screen of a freshly launched app by driving it through AppRunner: each
 * test launches the app until that screen is up, taps one of its two buttons, then reads the
 * outcome from the Robolectric shadows and the default shared preferences. Refusing must leave the
 * user on the screen with a message and no consent stored; agreeing must store consent, start the
 * opening screen and finish.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgreeToTermsOfUseTest {
    private AgreeToTermsOfUseActivity terms;

    @Before
    public void setUp() throws Exception {
        AppRunner runner = new AppRunner(RuntimeEnvironment.getApplication());
        runner.launch();
        // Up to 10 seconds of the app's clock, checked every 100 ms, for the screen to appear; the
        // test fails there with the screen it stopped on otherwise.
        terms = runner.runUntil(AgreeToTermsOfUseActivity.class, 10);
    }

    @After
    public void tearDown() throws Exception {
        // Static state of the app outlives the test, so it is reset here and the next test starts
        // as in a new process.
        AppRunner.endProcess();
    }

    @Test
    public void disagreeShowsMessageAndStays() {
        terms.findViewById(R.id.buttonDisagree).performClick();

        assertEquals(terms.getString(R.string.agree_to_term_of_use_message_disagree),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(terms.isFinishing());
        assertNull(shadowOf(terms).getNextStartedActivity());
        // The default false means a key never written also passes, as it must when nothing was
        // stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(terms).getBoolean("keyIsAgreeToTermOfUse", false));
    }

    @Test
    public void agreeStoresConsentAndOpensOpening() {
        terms.findViewById(R.id.buttonAgree).performClick();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(terms).getBoolean("keyIsAgreeToTermOfUse", false));
        // No idle runs between the click and this read, so the runner has not yet taken the
        // started intent off the queue.
        Intent next = shadowOf(terms).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(OpeningActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(terms.isFinishing());
    }
}
