/*
 * Covers the top screen's topic launcher by stepping through AppRunner. Each test checks the
 * activity in front, the visible texts, the saved launcher list read back with
 * LauncherItemDataUtil, and the content database. Topics are tapped by their titles. open and back
 * pair each step with settle, add goes through the "+" entry screen, and tapForIntent takes the
 * intent for a screen that must not actually start here. Item ids compared below are strings: 11
 * to 16 for the preregistered and added topics.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher.LauncherItem;
import jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher.LauncherItemDataUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The topic launcher of the top screen: topics open what their address names, "+", edit mode, refresh and the new-content badge. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopLauncherTest {
    /**
     * Shared by the tests and helpers that read the saved launcher list and the queue of started
     * activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AppRunner.endProcess();
    }

    @Test
    public void preregisteredTopicsOpenTheirScreens() throws Exception {
        AppRunner runner = AppRunner.startOnTop();

        open(runner, "Hill Temple", ContentsDetailActivity.class);
        String page = texts(runner).toString();
        assertTrue(page, page.contains("Hill Temple") && page.contains("A wooden temple on the hill"));
        // A literal <br/> in the visible texts would mean the markup was shown rather than turned
        // into a line break.
        assertFalse("line breaks are shown as breaks", page.contains("<br/>"));
        back(runner);

        open(runner, "Temples & Shrines", ContentsListActivity.class);
        assertTrue(texts(runner).containsAll(Arrays.asList("Temples & Shrines", "Fox Shrine", "Hill Temple")));
        // River Noodle House is content outside this category, so its absence shows the list is
        // filtered to the topic.
        assertFalse(texts(runner).contains("River Noodle House"));
        back(runner);

        open(runner, "Town News", RSSListActivity.class);
        assertTrue(texts(runner).containsAll(Arrays.asList("Old Town News", "Spring Lantern Festival", "Stone Bridge Reopens", "Noodle Week")));
        back(runner);

        open(runner, "Town Guide", FirstTierWebViewerActivity.class);
        assertTrue(texts(runner).toString().contains("Page: Old Town Guide"));
        back(runner);

        // The map screen is another job's; the tap must ask for it with the topic's address.
        add(runner, "Free Wi-Fi Spots");
        Intent map = tapForIntent(runner, "Free Wi-Fi Spots");
        assertEquals(ContentsMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("ogmap://category/freewifipassport", map.getDataString());
    }

    @Test
    public void plusAddsTopicAndEachAddressFormOpensItsTarget() throws Exception {
        AppRunner runner = AppRunner.startOnTop();

        // "+" opens TopNewEntryActivity, which lists every topic under its group buttons and
        // disables those already on the launcher.
        runner.step("+");
        runner.settle();
        Activity entry = runner.current();
        assertTrue(entry instanceof TopNewEntryActivity);
        assertTrue(texts(runner).containsAll(Arrays.asList("Sightseeing", "Information", "Tools")));
        assertFalse("registered topics are greyed", button(entry, "Hill Temple").isEnabled());
        assertTrue(button(entry, "Walking Tours").isEnabled());
        // Choosing an enabled topic returns straight to the top screen.
        runner.step("Walking Tours");
        runner.settle();
        assertTrue(runner.current() instanceof TopActivity);
        List<LauncherItem> launcher = LauncherItemDataUtil.toLauncherItemArrayFromPreference(app);
        // The new topic goes to the end of the saved list as item 13, and its registered flag
        // becomes 1.
        assertEquals("13", launcher.get(launcher.size() - 1).getItemid());
        assertEquals(1, LauncherItemDataUtil.getLauncherItem(app, "13").getRegistered());

        open(runner, "Walking Tours", ContentsListActivity.class);
        assertTrue(texts(runner).containsAll(Arrays.asList("Walking Tours", "Old Town Morning Walk", "Evening Lantern Tour")));
        back(runner);

        add(runner, "QR Code Reader");
        open(runner, "QR Code Reader", QRActivity.class);
        back(runner);
        back(runner);

        // The survey address gets the user's answers appended.
        add(runner, "Visitor Survey");
        open(runner, "Visitor Survey", FirstTierWebViewerActivity.class);
        String survey = texts(runner).toString();
        // The viewer's page echoes the appended answers, so the language, country and id keys must
        // appear in it.
        assertTrue(survey, survey.contains("lang: EN") && survey.contains("country: TH") && survey.contains("id: "));
        back(runner);

        // The wallet app is not installed: its web page opens instead.
        add(runner, "Digital Wallet");
        open(runner, "Digital Wallet", FirstTierWebViewerActivity.class);
        assertTrue(texts(runner).toString().contains("Page: Digital Wallet"));
        back(runner);

        // Other apps that are not installed: their store pages.
        String[][] apps = {{"Bus Timetable", "market://details?id=com.example.oldtownbus"},
                {"Live AR", "market://details?id=com.livescopar.android"},
                {"Ingress", "market://details?id=com.nianticproject.ingress"}};
        // Each store link is read with peekNextStartedActivity after only the looper has idled.
        // Peeking leaves the intent queued, and settle then has to leave the top screen in front.
        for (String[] other : apps) {
            add(runner, other[0]);
            runner.step(other[0]);
            shadowOf(Looper.getMainLooper()).idle();
            // The title is the failure message, so a mismatch names the app whose address was
            // wrong.
            assertEquals(other[0], other[1], shadowOf(app).peekNextStartedActivity().getDataString());
            runner.settle();
            assertTrue(runner.current() instanceof TopActivity);
        }

        // The PDF viewer is another job's screen; the tap must ask for it with the address.
        add(runner, "Town Map");
        Intent pdf = tapForIntent(runner, "Town Map");
        assertEquals(WebViewerActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("http://localhost:8089/docs/town-map.pdf", pdf.getDataString());
    }

    @Test
    public void editModeArrangesRemovesAndSavesTopics() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        // A long press on a topic enters edit mode: all five icons show their close buttons and
        // the Done label appears.
        runner.step("long:Hill Temple");
        runner.settle();
        TopActivity top = (TopActivity) runner.current();
        assertEquals(5, closeButtons(top).size());
        assertTrue(texts(runner).contains(top.getString(R.string.done_button)));

        // Dropping Hill Temple on Town Guide moves it just after that topic. The saved order 12,
        // 14, 15, 11, 16 therefore places Hill Temple (11) after Town Guide (15), with Town News
        // (16) still last.
        runner.step("drag:Hill Temple>Town Guide");
        runner.settle();
        assertEquals(Arrays.asList("12", "14", "15", "11", "16"), savedItemIds());

        // Close buttons are matched by their icon's title, because the drag has just changed the
        // icon order.
        for (View close : closeButtons(top)) {
            if ("Town News".contentEquals(((TextView) ((View) close.getParent()).findViewById(R.id.textViewTitle)).getText())) {
                close.performClick();
            }
        }
        runner.settle();
        assertFalse(texts(runner).contains("Town News"));
        // Closing sets registered to 0 for 16 at once. The saved order has dropped 16 by the time
        // Done has been pressed.
        assertEquals(0, LauncherItemDataUtil.getLauncherItem(app, "16").getRegistered());

        runner.step(top.getString(R.string.done_button));
        runner.settle();
        assertEquals(0, closeButtons(top).size());
        assertFalse(texts(runner).contains(top.getString(R.string.done_button)));
        assertEquals(Arrays.asList("12", "14", "15", "11"), savedItemIds());

        // A removed feed can be added again; its items' photos join the personal slideshow.
        add(runner, "Town News");
        // Re-adding puts 16 back at the end, index 4 of five.
        assertEquals("16", savedItemIds().get(4));
        // Runs posted work before querying, so that the slideshow rows and files written after the
        // re-add are in place.
        runner.idle(3000);
        Cursor personal = DatabaseUtil.getDataBase(new AppEnvironment(app))
                .rawQuery("SELECT itemid FROM slideshow_resource WHERE kbn = ?", new String[] {"2"});
        // Three kind-2 rows, each with a file named by its itemid in the kind-2 slideshow
        // directory.
        assertEquals(3, personal.getCount());
        while (personal.moveToNext()) {
            assertTrue(new File(new AppEnvironment(app).getSlideshowResourceDirPath(2), personal.getString(0)).exists());
        }
        personal.close();
    }

    @Test
    public void refreshShowsOfflineErrorAndMarksWithdrawnTopics() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        // The refresh button is reached on the page shown after swiping left.
        runner.step("swipe:left");
        runner.settle();
        String offline = app.getString(R.string.str24_1);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored once the offline case is checked.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        runner.step("#buttonRefresh");
        // Only the looper is idled here, not settle, so the error is still on screen when checked;
        // the settle that follows lets it go.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(runner).contains(offline));
        runner.settle();
        assertFalse("the error goes after a while", texts(runner).contains(offline));

        // Online, a topic the content data no longer holds stays in place, marked and inert.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Removing item 16's topic_menu row makes the refreshed content data lack Town News.
        DatabaseUtil.getDataBase(new AppEnvironment(app)).delete("topic_menu", "itemid = ?", new String[] {"16"});
        runner.step("#buttonRefresh");
        runner.settle();
        TopActivity top = (TopActivity) runner.current();
        View townNews = icon(top, "Town News");
        assertEquals(View.VISIBLE, townNews.findViewById(R.id.imageViewDeletedMark).getVisibility());
        // Index 4 is Town News, the last of the five saved items, and it is flagged deleted rather
        // than removed.
        assertTrue(LauncherItemDataUtil.toLauncherItemArrayFromPreference(app).get(4).isDeleted());
        assertEquals(View.GONE, icon(top, "Town Guide").findViewById(R.id.imageViewDeletedMark).getVisibility());
        // Tapping the withdrawn topic leaves the top screen in front.
        runner.step("Town News");
        runner.settle();
        assertTrue(runner.current() instanceof TopActivity);
    }

    @Test
    public void badgeCountsUnseenNewSpotsAndOpensLatestList() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        TopActivity top = (TopActivity) runner.current();
        TextView badge = (TextView) top.findViewById(R.id.textViewUpdateCountBadge);
        assertEquals(View.VISIBLE, ((View) badge.getParent()).getVisibility());
        // At start the badge counts one unseen new spot.
        assertEquals("1", badge.getText().toString());

        runner.step("#buttonToMenu");
        runner.settle();
        assertTrue(runner.current() instanceof ContentsListActivity);
        assertEquals("ogapp://lastmodified", runner.current().getIntent().getDataString());
        List<String> latest = texts(runner);
        // Hill Temple must appear, and the date four days back (4 × 86400000 ms) must follow it in
        // the texts.
        assertTrue(latest.toString(), latest.indexOf("Hill Temple") >= 0 && latest.indexOf(new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() - 4 * 86400000L))) > latest.indexOf("Hill Temple"));
        assertTrue(latest.indexOf("Lantern Craft Workshop") > latest.indexOf("Hill Temple"));
        back(runner);

        // Once the new spot has been viewed it no longer counts, and the button pages to the menu.
        open(runner, "Hill Temple", ContentsDetailActivity.class);
        back(runner);
        // Viewing the spot clears the count, and the badge's container becomes INVISIBLE.
        assertEquals(View.INVISIBLE, ((View) badge.getParent()).getVisibility());
        runner.step("#buttonToMenu");
        runner.settle();
        assertTrue(runner.current() instanceof TopActivity);
        // With nothing new, the same button stays on TopActivity and pages it to its menu.
        assertTrue(top.isDisplayingTopMenu());
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static List<String> texts(AppRunner runner) {
        return AppRunner.visibleTexts(runner.current().getWindow().getDecorView());
    }

    /**
     * On failure, the message names the topic and the activity that did open.
     */
    private static void open(AppRunner runner, String topic, Class<? extends Activity> screen) throws Exception {
        runner.step(topic);
        runner.settle();
        assertTrue(topic + " opened " + runner.current(), screen.isInstance(runner.current()));
    }

    private static void back(AppRunner runner) throws Exception {
        runner.step("back");
        runner.settle();
    }

    /** Adds a topic through "+". */
    private static void add(AppRunner runner, String topic) throws Exception {
        runner.step("+");
        runner.settle();
        runner.step(topic);
        runner.settle();
        // The entry screen must have closed back onto the top screen after the choice.
        assertTrue(runner.current() instanceof TopActivity);
    }

    /** Taps a topic and takes the screen it asks for before it starts. */
    private Intent tapForIntent(AppRunner runner, String topic) throws Exception {
        runner.step(topic);
        // Idling runs the tap's handler so its intent is queued. getNextStartedActivity takes it
        // off the queue, so that screen is never started and no later peek sees it.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static Button button(Activity activity, String text) {
        // Searches only the direct children of linearLayoutTableContainer, so a Button nested
        // deeper is not found and the lookup fails.
        ViewGroup table = (ViewGroup) activity.findViewById(R.id.linearLayoutTableContainer);
        for (int i = 0; i < table.getChildCount(); i++) {
            if (table.getChildAt(i) instanceof Button && text.contentEquals(((Button) table.getChildAt(i)).getText())) {
                return (Button) table.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static List<View> closeButtons(TopActivity top) {
        List<View> shown = new ArrayList<>();
        // Icons whose close button is missing or hidden are skipped, so the size is the number of
        // icons showing edit controls.
        for (View icon : top.arrayViewItemIcon) {
            View close = icon.findViewById(R.id.buttonIconClose);
            if (close != null && close.getVisibility() == View.VISIBLE) {
                shown.add(close);
            }
        }
        return shown;
    }

    private static View icon(TopActivity top, String topic) {
        for (View icon : top.arrayViewItemIcon) {
            if (topic.contentEquals(((TextView) icon.findViewById(R.id.textViewTitle)).getText())) {
                return icon;
            }
        }
        throw new AssertionError("no icon " + topic);
    }

    /**
     * Returns the ids in their saved order, not as the screen lays them out.
     */
    private List<String> savedItemIds() {
        List<String> ids = new ArrayList<>();
        for (LauncherItem item : LauncherItemDataUtil.toLauncherItemArrayFromPreference(app)) {
            ids.add(item.getItemid());
        }
        return ids;
    }
}
