/*
 * Drives one Robolectric session for looking at the app by hand. AppRunner.startOnTop brings it to
 * the top screen, print reports that screen and writes the PNG, and an optional property carries
 * the same session on through runSteps.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app from its launcher in Robolectric, agrees to the terms of use and registers the
 * first-run user settings as they stand, as a user would, and stops on the top screen: prints what it shows and
 * saves target/top-screen.png. Then does the steps of {@code -Dsteps} (see the README), printing
 * after each what the user sees. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @After
    public void tearDown() throws Exception {
        AppRunner.endProcess();
    }

    @Test
    public void start() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        runner.print(new File("target/top-screen.png"));
        // With no -Dsteps property the run ends on the top screen; otherwise the whole
        // semicolon-separated string goes to runSteps in one call.
        String steps = System.getProperty("steps");
        if (steps != null) {
            runner.runSteps(steps);
        }
    }
}
