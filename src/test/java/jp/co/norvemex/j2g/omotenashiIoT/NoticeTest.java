/*
 * Drives the running app through the scrolling telop on the menu page and the notices served by
 * the content server, and checks the screens reached and the preference keys the notice check
 * stores for each locale. Each test gets its app from AppRunner.startOnTop, and tearDown ends that
 * process afterwards. The second test rewrites the stored last-seen notice id, its start time and
 * the last check time, then returns to the menu page so the app meets notice 2 as new.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.norvemex.j2g.omotenashiIoT.notice.NoticeHistoryActivity;
import jp.co.norvemex.j2g.omotenashiIoT.notice.NoticeOverlayWebViewerActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.InAppLocaleUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The telop and the notices of the content server (the local server's data). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoticeTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, passing or failing, so each test begins with a process of its
        // own.
        AppRunner.endProcess();
    }

    @Test
    public void telopRunsOnTheMenuPage() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        TextView marquee = (TextView) runner.current().findViewById(R.id.textViewMarquee);

        assertTrue(marquee.getText().toString(),
                marquee.getText().toString().startsWith("Welcome to Old Town! The Bamboo Tea House is now open."));
        // The telop must be both filled and showing on the menu page.
        assertEquals(View.VISIBLE, marquee.getVisibility());

        runner.step("swipe:left");
        runner.settle();
        // After the swipe the same view must no longer be VISIBLE; only its visibility is checked,
        // not its text.
        assertNotEquals("not on a launcher page", View.VISIBLE, marquee.getVisibility());
    }

    @Test
    public void newNoticePopsUpAndHistoryListsNoticesWithTheirLinks() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The notice keys end in the in-app locale string, so this must be the same locale the app
        // stores them under.
        String locale = InAppLocaleUtil.getLocaleFromPreference(app).toString();
        // The first start popped up the newest notice (AppRunner closed it).
        assertEquals("2", prefs.getString("keyNoticeLastHitID_" + locale, ""));

        runner.step("Notices");
        runner.settle();
        assertEquals(NoticeHistoryActivity.class, runner.current().getClass());
        // Both titles must be listed and the newer notice must come first: indexOf gives -1 for a
        // missing title, and the first condition rejects that.
        List<String> texts = texts(runner);
        assertTrue(texts.toString(), texts.indexOf("Bamboo Tea House is open") >= 0
                && texts.indexOf("Bamboo Tea House is open") < texts.indexOf("Guide desk summer hours"));

        runner.step("Guide desk summer hours");
        runner.settle();
        assertEquals(NoticeOverlayWebViewerActivity.class, runner.current().getClass());
        // The notice body is read from the overlay's visible texts.
        assertTrue(texts(runner).toString(), texts(runner).toString().contains("The guide desk at Old Town Station"));
        // Its spot link names the River Noodle House, which the update deleted: the notice closes.
        runner.step("River Noodle House");
        runner.settle();
        assertEquals(NoticeHistoryActivity.class, runner.current().getClass());

        // Had the user seen only notice 1 at the last check, notice 2 pops up on the menu page.
        SimpleDateFormat japan = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        // The start time is written as Japan wall-clock time, hence GMT+9; Locale.ROOT keeps the
        // parsing apart from the test machine's locale.
        japan.setTimeZone(TimeZone.getTimeZone("GMT+9"));
        // commit writes at once, so the values are in place before the next steps read them. A
        // last check time of 0 lies long before the current clock.
        prefs.edit().putString("keyNoticeLastHitID_" + locale, "1")
                .putLong("keyNoticeLastHitLimitFrom_" + locale, japan.parse("2025-05-01 09:00:00").getTime())
                .putLong("keyNoticeLastCheckTime", 0).commit();
        runner.step("back");
        runner.settle();
        runner.step("swipe:right");
        runner.settle();
        // Returning to the menu page runs the notice check again, and notice 2 now shows in the
        // overlay.
        assertEquals(NoticeOverlayWebViewerActivity.class, runner.current().getClass());
        assertTrue(texts(runner).toString().contains("Green tea and sweets in a quiet bamboo garden"));
        // Showing the popup moved the last-seen id on from 1 to 2.
        assertEquals("2", prefs.getString("keyNoticeLastHitID_" + locale, ""));

        runner.step("Close");
        runner.settle();
        assertEquals(TopActivity.class, runner.current().getClass());
    }

    private static List<String> texts(AppRunner runner) {
        // Texts of the current activity's whole window, read through the decor view.
        return AppRunner.visibleTexts(runner.current().getWindow().getDecorView());
    }
}
