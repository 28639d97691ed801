/*
 * Robolectric tests that drive the app through AppRunner from the top screen into
 * SlideshowActivity. They check the tap guide, the music title, the slide cards, background music
 * through MediaPlayerSingleton, and a photo label that opens WebViewerActivity. Each test starts
 * with startOnTop, and tearDown ends the process, so a music choice stored in preferences is
 * relied on only within the test that stores it. Helpers open the slideshow and wait for its
 * focus, read the shown photo label, and query slideshow_resource directly so the screen can be
 * compared with the database.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Activity;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.MediaPlayerSingleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The slideshow with music, reached from the top screen's footer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideshowTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, pass or fail, so the AppRunner process that startOnTop began is
        // always ended.
        AppRunner.endProcess();
    }

    @Test
    public void slidesShowWithMusicFromProviderWhileOnTop() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        Activity slideshow = openSlideshow(runner);
        List<String> texts = AppRunner.visibleTexts(slideshow.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(slideshow.getString(R.string.tap_to_next)));
        assertTrue(texts.toString(), texts.contains(slideshow.getString(R.string.music) + "：Old Town Theme"));

        // Lets the slideshow advance before counting, so the frame holds its cards when the
        // ImageView children are checked.
        runner.step("wait:4");
        int cards = 0;
        ViewGroup frame = slideshow.findViewById(R.id.slideshow_frame);
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            // Only ImageViews that already have a drawable count, so an empty or non-image child
            // in the frame adds nothing to the four expected.
            cards += child instanceof ImageView && ((ImageView) child).getDrawable() != null ? 1 : 0;
        }
        assertEquals(4, cards);
        // The label on screen must come from a slideshow_resource row whose kbn is not 1.
        assertTrue(rows(slideshow, "kbn <> 1", "label").contains(photoLabel(slideshow)));

        MediaPlayerSingleton music = MediaPlayerSingleton.getInstance(slideshow);
        // Opening the slideshow does not start music; the Music tap inside it does, and idle(0)
        // runs the posted work so playback has begun before it is checked.
        assertFalse(music.isPlaying());
        runner.step("Music");
        runner.idle(0);
        assertTrue(music.isPlaying());
        // The source is compared through the media player shadow and must be the app's sound
        // provider URI for bgm.wav.
        assertEquals(DataSource.toDataSource("content://jp.co.norvemex.j2g.omotenashiIoT.sound/bgm.wav"),
                shadowOf(music).getDataSource());
        assertTrue(music.getDuration() > 0);
        assertTrue(slideshow.findViewById(R.id.button_slideshow_sound).isSelected());
        // The choice is stored under keyAppSettingBGM in the default preferences, and the second
        // visit in this test depends on it.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(slideshow).getBoolean("keyAppSettingBGM", false));

        // Tapping the background leaves the slideshow; the music must stop after idle(0), before
        // settle brings back TopActivity.
        runner.step("#slideshow_background");
        runner.idle(0);
        assertFalse(music.isPlaying());
        runner.settle();
        assertTrue(runner.current() instanceof TopActivity);

        // The next visit plays the stored choice at once and shows no tap guide.
        slideshow = openSlideshow(runner);
        assertTrue(music.isPlaying());
        assertFalse(AppRunner.visibleTexts(slideshow.getWindow().getDecorView()).contains(slideshow.getString(R.string.tap_to_next)));
        // Back also stops the music, just as the background tap did.
        runner.step("back");
        runner.idle(0);
        assertFalse(music.isPlaying());
        runner.settle();
        assertTrue(runner.current() instanceof TopActivity);
    }

    @Test
    public void photoLabelOpensItsLink() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        Activity slideshow = openSlideshow(runner);
        // Only rows with a non-empty linkurl can open a page, so the test waits for one of their
        // labels.
        List<String> linked = rows(slideshow, "linkurl <> ''", "label");
        // Polls with up to 400 calls of idle(250) until a linked photo is shown; if the loop runs
        // out, the assertions below fail rather than hang.
        for (int i = 0; i < 400 && !linked.contains(photoLabel(slideshow)); i++) {
            runner.idle(250);
        }
        String label = photoLabel(slideshow);
        runner.step(label);
        runner.settle();

        Activity viewer = runner.current();
        assertTrue(viewer instanceof WebViewerActivity);
        assertEquals(label, viewer.getIntent().getStringExtra("extraTitle"));
        // The label is bound through the ? placeholder; its linkurl must match both the intent's
        // data and the URL the WebView loaded.
        String link = rows(viewer, "label = ?", "linkurl", label).get(0);
        assertEquals(link, viewer.getIntent().getDataString());
        assertEquals(link, ((WebView) viewer.findViewById(R.id.webViewContent)).getUrl());
        // ShadowWebEngine must report page text for the WebView, which shows that a page was
        // loaded and not only requested.
        assertTrue(ShadowWebEngine.pageText((WebView) viewer.findViewById(R.id.webViewContent)) != null);

        runner.step("back");
        runner.settle();
        assertTrue(runner.current() instanceof SlideshowActivity);
        // Back returns to the same slideshow without finishing it, so the viewer was opened on top
        // of it.
        assertFalse(runner.current().isFinishing());
    }

    /** Taps the top screen's Music button and runs until the slideshow has the window's focus. */
    private static Activity openSlideshow(AppRunner runner) throws Exception {
        runner.step("Music");
        // Polls with up to 100 calls of idle(15) until the slideshow is current and holds window
        // focus; the assert after the loop catches the case where it never arrives.
        for (int i = 0; i < 100 && !(runner.current() instanceof SlideshowActivity && runner.current().hasWindowFocus()); i++) {
            runner.idle(15);
        }
        assertTrue(runner.current() instanceof SlideshowActivity);
        return runner.current();
    }

    private static String photoLabel(Activity slideshow) {
        return ((TextView) slideshow.findViewById(R.id.slideshow_photo_label)).getText().toString();
    }

    private static List<String> rows(Activity activity, String where, String column, String... args) {
        List<String> values = new ArrayList<>();
        // The column and where fragments are pasted into the SQL text as given, while args bind to
        // ? placeholders, as in the "label = ?" query.
        Cursor c = DatabaseUtil.getDataBase(new AppEnvironment(activity))
                .rawQuery("SELECT " + column + " FROM slideshow_resource WHERE " + where, args);
        while (c.moveToNext()) {
            // Only the first selected column is read, as a string, one value per row in cursor
            // order.
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }
}
