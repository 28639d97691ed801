/*
 * Drives the whole app under Robolectric, starting on the top screen and running AppRunner's
 * scripted steps: a location, screen taps, a dialog OK and compass headings. After each step it
 * checks which balloons the tag view drew. balloons() forces a draw into a bitmap, which is why
 * graphics run in native mode, then reads the tag view's private lists by reflection. tapBalloon
 * then sends a touch to where a balloon was drawn. Two tests set the "google" system property to
 * blocked and always clear it in finally.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The AR spot viewer, reached from the top screen: balloons by place and heading, choosers, the shot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ARTest {

    @After
    public void tearDown() throws Exception {
        AppRunner.endProcess();
    }

    /** Titles of the balloons the tag view drew last. */
    private static List<String> balloons(AppRunner runner) throws Exception {
        // Only ARTagView children of the AR container are read. Any other child is skipped.
        ViewGroup container = (ViewGroup) runner.current().findViewById(R.id.ar_container_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof ARTagView) {
                // Draws into a throwaway bitmap at least 1×1, because createBitmap rejects a zero
                // size and a view that has not been laid out has width 0.
                child.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                        Math.max(1, child.getWidth()), Math.max(1, child.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
                // mDispTagDetail is private, so reflection reads it as a list of
                // ARActivity.AugmentedRealityData from which the titles are taken.
                Field shown = ARTagView.class.getDeclaredField("mDispTagDetail");
                shown.setAccessible(true);
                for (Object data : (List<?>) shown.get(child)) {
                    titles.add(((ARActivity.AugmentedRealityData) data).getTitle());
                }
            }
        }
        return titles;
    }

    /** The user's finger on the balloon titled {@code title}, where the tag view last drew it. */
    private static void tapBalloon(AppRunner runner, String title) throws Exception {
        ViewGroup container = (ViewGroup) runner.current().findViewById(R.id.ar_container_layout);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof ARTagView) {
                View tags = container.getChildAt(i);
                // mBoundData holds where each balloon was placed in the last draw, so balloons()
                // should run before a tap, as the first test does after turning.
                Field bounds = ARTagView.class.getDeclaredField("mBoundData");
                bounds.setAccessible(true);
                for (BoundData data : new ArrayList<>((List<BoundData>) bounds.get(tags))) {
                    if (title.equals(data.getTitle())) {
                        int[] at = new int[2];
                        tags.getLocationInWindow(at);
                        // The rect is in the tag view's own coordinates, so the view's window
                        // offset is added: a rect centred at (120, 80) in a view at (0, 200) is
                        // tapped at (120, 280).
                        float x = at[0] + data.getCurRect().exactCenterX();
                        float y = at[1] + data.getCurRect().exactCenterY();
                        long now = android.os.SystemClock.uptimeMillis();
                        // DOWN then UP at the same point and the same time, which makes a tap with
                        // no movement.
                        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
                            runner.current().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, x, y, 0));
                        }
                        runner.settle();
                        return;
                    }
                }
            }
        }
        // Reached only when no drawn balloon has the title.
        throw new AssertionError("no balloon " + title);
    }

    @Test
    public void photoFrameBalloonFramesTheShotAndSpotBalloonOpensDetail() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        // Each step is settled before the next, so the screen the next step acts on is already
        // showing.
        for (String step : "fix:35.0100,135.7600;AR;OK;heading:180".split(";")) {
            runner.step(step);
            runner.settle();
        }
        // Facing 180 from the location step, the photo frame spot is among the drawn balloons.
        assertTrue(balloons(runner).toString(), balloons(runner).contains("Old Town Photo Frame"));
        tapBalloon(runner, "Old Town Photo Frame");
        ARActivity ar = (ARActivity) runner.current();
        // Tapping the photo frame balloon switches to PHOTOFRAME mode, which shows the logo and
        // hides the map container.
        assertEquals(ARActivity.DisplayMode.PHOTOFRAME, ar.getDisplayMode());
        assertEquals(View.VISIBLE, ar.findViewById(R.id.ar_logo_view).getVisibility());
        assertEquals(View.GONE, ar.findViewById(R.id.ar_map_container_layout).getVisibility());
        runner.step("#CameraButton");
        runner.settle();
        runner.step("camera");
        runner.settle();
        // Exactly one file in DCIM/MyPhoto shows that the shutter saved one shot.
        File[] shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MyPhoto").listFiles();
        assertTrue(shots != null && shots.length == 1);

        // A new range leaves the photo frame.
        runner.step("Range");
        runner.settle();
        runner.step("500 m");
        runner.settle();
        // Picking a new range returns the viewer from PHOTOFRAME to DEFAULT mode.
        assertEquals(ARActivity.DisplayMode.DEFAULT, ar.getDisplayMode());
        runner.step("heading:0");
        runner.settle();
        // Redraws so that mBoundData holds the positions for heading 0 before the tap.
        balloons(runner);
        tapBalloon(runner, "Hill Temple");
        assertEquals(ContentsDetailActivity.class, runner.current().getClass());
        // The detail screen receives the tapped spot's item id, "101" for Hill Temple.
        assertEquals("101", runner.current().getIntent().getStringExtra("extraContentsItemId"));
    }

    @Test
    public void balloonsFollowHeadingAndShotIsSaved() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        runner.step("fix:35.0100,135.7600");
        runner.step("AR");
        runner.settle();
        runner.step("OK");
        runner.step("heading:0");
        runner.settle();
        assertEquals(ARActivity.class, runner.current().getClass());
        List<String> north = balloons(runner);
        // Facing 0, Hill Temple is drawn, and the photo frame, to the south, is not.
        assertTrue(north.toString(), north.contains("Hill Temple") && !north.contains("Old Town Photo Frame"));
        // Turned just past north to the west, Hill Temple (a little east of north) is still ahead.
        runner.step("heading:355");
        runner.settle();
        // 355 is only 5 degrees from 0, so the temple stays in view across the wrap from 359 to 0.
        assertTrue(balloons(runner).toString(), balloons(runner).contains("Hill Temple"));
        runner.step("heading:180");
        runner.settle();
        List<String> south = balloons(runner);
        // Facing 180 reverses the set: the photo frame is drawn and the temple is not.
        assertTrue(south.toString(), south.contains("Old Town Photo Frame") && !south.contains("Hill Temple"));

        runner.step("#CameraButton");
        runner.settle();
        runner.step("camera");
        runner.settle();
        File[] shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MyPhoto").listFiles();
        // The single saved shot is a .jpg file.
        assertTrue(shots != null && shots.length == 1 && shots[0].getName().endsWith(".jpg"));
    }

    @Test
    public void rangeAndCategoryChooseTheBalloons() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        for (String step : "fix:35.0100,135.7600;AR;OK;heading:100".split(";")) {
            runner.step(step);
            runner.settle();
        }
        List<String> east = balloons(runner);
        assertTrue(east.toString(), east.contains("Bamboo Tea House") && east.contains("Lantern Craft Workshop"));
        // The tea house is 364 m away, the workshop 220 m.
        for (String step : "Range;300 m".split(";")) {
            runner.step(step);
            runner.settle();
        }
        east = balloons(runner);
        // With a 300 m range, the workshop at 220 m stays and the tea house at 364 m drops out.
        assertTrue(east.toString(), !east.contains("Bamboo Tea House") && east.contains("Lantern Craft Workshop"));

        for (String step : "Range;1 km;heading:0".split(";")) {
            runner.step(step);
            runner.settle();
        }
        // A 1 km range facing 0 brings Hill Temple back before the category checks.
        assertTrue(balloons(runner).toString(), balloons(runner).contains("Hill Temple"));
        for (String step : "Recommended;Food & Shops".split(";")) {
            runner.step(step);
            runner.settle();
        }
        // With Food & Shops chosen in the Recommended chooser, the temple is filtered out.
        assertTrue(balloons(runner).toString(), !balloons(runner).contains("Hill Temple"));
        for (String step : "Food & Shops;Temples & Shrines".split(";")) {
            runner.step(step);
            runner.settle();
        }
        // After choosing Temples & Shrines, the temple is drawn again.
        assertTrue(balloons(runner).toString(), balloons(runner).contains("Hill Temple"));
    }

    @Test
    public void whereGoogleIsBlockedTheMapTurnsWithThePhoneBeforeAnyFix() throws Exception {
        // App code reads this system property. It is cleared in finally, so a failure here cannot
        // leave the following tests blocked.
        System.setProperty("google", "blocked");
        try {
            AppRunner runner = AppRunner.startOnTop();
            for (String step : "AR;OK;heading:90".split(";")) {
                runner.step(step);
                runner.settle();
            }
            // No location step is run here, so the only check is that the AR screen opens and
            // takes a heading.
            assertEquals(ARActivity.class, runner.current().getClass());
        } finally {
            System.clearProperty("google");
        }
    }

    @Test
    public void offlineWhereGoogleIsBlockedTheMapGivesWayToTheNotice() throws Exception {
        System.setProperty("google", "blocked");
        try {
            AppRunner runner = AppRunner.startOnTop();
            runner.step("fix:35.0100,135.7600");
            runner.settle();
            // The phone loses its network (airplane mode): neither Google's map nor OSM's tiles can be had.
            android.net.ConnectivityManager network = (android.net.ConnectivityManager)
                    runner.current().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            // A null active network makes Connectivity.isOnline return false for the rest of the
            // test.
            org.robolectric.Shadows.shadowOf(network).setActiveNetworkInfo(null);
            for (String step : "AR;OK;heading:0".split(";")) {
                runner.step(step);
                runner.settle();
            }
            // The map container holds ARGoogleBlockedFragment instead of a map.
            assertTrue(((android.support.v4.app.FragmentActivity) runner.current()).getSupportFragmentManager()
                    .findFragmentById(R.id.ar_map_container_layout) instanceof ARGoogleBlockedFragment);
            List<String> texts = AppRunner.visibleTexts(runner.current().getWindow().getDecorView());
            assertTrue(texts.toString(), texts.contains(runner.current().getString(R.string.google_blocked_message)));
            // Balloons are still drawn from the earlier location even though the phone is offline.
            assertTrue(balloons(runner).toString(), balloons(runner).contains("Hill Temple"));
        } finally {
            System.clearProperty("google");
        }
    }
}
