package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app from its launcher in Robolectric, agrees to the terms of use as a user would,
 * and stops on the top screen: prints the screen's class and visible texts and saves a
 * screenshot as target/top-screen.png. Run it with the README's start command.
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
        AppRunner runner = new AppRunner(RuntimeEnvironment.getApplication());
        runner.launch();
        AgreeToTermsOfUseActivity terms = runner.runUntil(AgreeToTermsOfUseActivity.class, 10);
        terms.findViewById(R.id.buttonAgree).performClick();
        Activity top = runner.runUntil(TopActivity.class, 60);
        runner.idle(3000);

        View screen = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/top-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + top.getClass().getName());
        for (String text : AppRunner.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
