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
        ViewGroup container = (ViewGroup) runner.current().findViewById(R.id.ar_container_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof ARTagView) {
                child.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                        Math.max(1, child.getWidth()), Math.max(1, child.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
                Field shown = ARTagView.class.getDeclaredField("mDispTagDetail");
                shown.setAccessible(true);
                for (Object data : (List<?>) shown.get(child)) {
                    titles.add(((ARActivity.AugmentedRealityData) data).getTitle());
                }
            }
        }
        return titles;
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
        assertTrue(north.toString(), north.contains("Hill Temple") && !north.contains("Old Town Photo Frame"));
        runner.step("heading:180");
        runner.settle();
        List<String> south = balloons(runner);
        assertTrue(south.toString(), south.contains("Old Town Photo Frame") && !south.contains("Hill Temple"));

        runner.step("#CameraButton");
        runner.settle();
        runner.step("camera");
        runner.settle();
        File[] shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MyPhoto").listFiles();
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
        assertTrue(east.toString(), !east.contains("Bamboo Tea House") && east.contains("Lantern Craft Workshop"));

        for (String step : "Range;1 km;heading:0".split(";")) {
            runner.step(step);
            runner.settle();
        }
        assertTrue(balloons(runner).toString(), balloons(runner).contains("Hill Temple"));
        for (String step : "Recommended;Food & Shops".split(";")) {
            runner.step(step);
            runner.settle();
        }
        assertTrue(balloons(runner).toString(), !balloons(runner).contains("Hill Temple"));
        for (String step : "Food & Shops;Temples & Shrines".split(";")) {
            runner.step(step);
            runner.settle();
        }
        assertTrue(balloons(runner).toString(), balloons(runner).contains("Hill Temple"));
    }
}
