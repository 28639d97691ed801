/*
 * UI tests that walk the model course screens by tapping visible texts through AppRunner, then
 * read the shown texts and map pins. The first test checks that each tab lists only its own kind
 * of course, that the detail lists spots in course order, and that the navigation markers carry
 * the right titles and positions in that order. The second test sets the google system property to
 * blocked, then reads the navigation pins from their items and, after going back, the detail
 * screen's osmdroid overlay. Pins are read through reflection on private fields of
 * ModelCourseBaseActivity and MapBaseActivity.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Activity;

import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.util.MapBaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.ModelCourseBaseActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Model course list, detail and navigation map, reached from the top screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModelCourseTest {

    @After
    public void tearDown() throws Exception {
        AppRunner.endProcess();
    }

    private static List<String> texts(AppRunner runner) {
        // Collects the texts shown in the current activity's window, so each call reflects the
        // screen after the last settle.
        return AppRunner.visibleTexts(runner.current().getWindow().getDecorView());
    }

    @Test
    public void tabsListCoursesWhichOpenDetailAndNaviMap() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        runner.step("Courses and stamp rallies");
        runner.settle();
        List<String> texts = texts(runner);
        assertTrue(texts.toString(), texts.contains("Temples and Crafts"));
        assertFalse(texts.toString(), texts.contains("Old Town Stamp Rally"));
        runner.step("Stamp rally");
        runner.settle();
        texts = texts(runner);
        assertTrue(texts.toString(), texts.contains("Old Town Stamp Rally"));
        // Checked on the joined string because the counts may sit inside a longer text rather than
        // being a whole element.
        assertTrue(texts.toString(), texts.toString().contains("Spots: 2, Stamps: 0"));
        assertFalse(texts.toString(), texts.contains("Temples and Crafts"));

        runner.step("Model courses");
        runner.settle();
        runner.step("Temples and Crafts");
        runner.settle();
        assertEquals(ModelCourseDetailActivity.class, runner.current().getClass());
        texts = texts(runner);
        int temple = texts.indexOf("Hill Temple");
        // indexOf gives -1 for a missing text; the >= 0 check and the chained comparisons reject
        // that, and they also require Hill Temple, then the numbered Fox Shrine, then the
        // workshop.
        int shrine = texts.indexOf("1: Fox Shrine");
        int lantern = texts.indexOf("Lantern Craft Workshop");
        assertTrue(texts.toString(), temple >= 0 && temple < shrine && shrine < lantern);

        runner.step("Navigation");
        runner.settle();
        Activity navi = runner.current();
        assertEquals(ModelCourseNaviActivity.class, navi.getClass());
        // The field is private to ModelCourseBaseActivity, so getDeclaredField must be called on
        // that class, not on ModelCourseNaviActivity.
        Field icons = ModelCourseBaseActivity.class.getDeclaredField("mMapCourceIconsList");
        icons.setAccessible(true);
        List<String> pins = new ArrayList<>();
        for (Object icon : (List<?>) icons.get(navi)) {
            Marker marker = ((MapBaseActivity.MapIconInfo) icon).marker;
            // Formatting to four decimals makes 135.761 compare as 135.7610.
            pins.add(marker.getTitle() + String.format(" %.4f,%.4f", marker.getPosition().latitude, marker.getPosition().longitude));
        }
        assertEquals(Arrays.asList("Hill Temple 35.0125,135.7610", "Fox Shrine 35.0080,135.7655",
            "Lantern Craft Workshop 35.0091,135.7622"), pins);
    }

    @Test
    public void whereGoogleIsBlockedTheOsmNaviMapOpensBeforeAnyFix() throws Exception {
        // Set before the app starts and cleared in finally, so it cannot leak into other tests in
        // the same JVM.
        System.setProperty("google", "blocked");
        try {
            AppRunner runner = AppRunner.startOnTop();
            for (String step : new String[] {"Courses and stamp rallies", "Temples and Crafts", "Navigation"}) {
                runner.step(step);
                runner.settle();
            }
            Activity navi = runner.current();
            assertEquals(ModelCourseNaviActivity.class, navi.getClass());
            Field icons = ModelCourseBaseActivity.class.getDeclaredField("mMapCourceIconsList");
            icons.setAccessible(true);
            List<String> pins = new ArrayList<>();
            for (Object icon : (List<?>) icons.get(navi)) {
                // Here the title comes from each icon's item instead of a marker, as in the first
                // test.
                pins.add(((MapBaseActivity.MapIconInfo) icon).item.getTitle());
            }
            assertEquals(Arrays.asList("Hill Temple", "Fox Shrine", "Lantern Craft Workshop"), pins);

            // Back on the course detail, which loads the course again, its map shows each pin once.
            runner.step("back");
            runner.settle();
            assertEquals(ModelCourseDetailActivity.class, runner.current().getClass());
            // mOSMItemOverlay is declared on MapBaseActivity, so reflection starts from that
            // class.
            Field overlay = MapBaseActivity.class.getDeclaredField("mOSMItemOverlay");
            overlay.setAccessible(true);
            ItemizedOverlay<?> items = (ItemizedOverlay<?>) overlay.get(runner.current());
            List<String> detailPins = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                detailPins.add(items.getItem(i).getTitle());
            }
            // Exactly three entries means reloading the course did not add its pins a second time.
            assertEquals(Arrays.asList("Hill Temple", "Fox Shrine", "Lantern Craft Workshop"), detailPins);
        } finally {
            // Runs even when an assertion fails.
            System.clearProperty("google");
        }
    }
}
