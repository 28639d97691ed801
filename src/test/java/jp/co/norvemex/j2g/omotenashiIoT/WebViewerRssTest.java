package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The first-tier viewers' link routing and the RSS topic list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebViewerRssTest {

    @After
    public void tearDown() throws Exception {
        AppRunner.endProcess();
    }

    private static String texts(AppRunner runner) {
        return AppRunner.visibleTexts(runner.current().getWindow().getDecorView()).toString();
    }

    @Test
    public void linksRouteAndNewsOpens() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        List<Intent> outside = runner.outside();

        runner.step("Links");
        runner.settle();
        assertTrue(texts(runner), texts(runner).contains("Useful Links"));
        runner.step("Tourist office: 000-000-0100");
        runner.settle();
        Intent dial = outside.get(outside.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:000-000-0100", dial.getDataString());
        runner.step("Tourist office by e-mail");
        runner.settle();
        Intent mail = outside.get(outside.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@oldtown.example", mail.getDataString());
        runner.step("Town map (PDF)");
        runner.settle();
        Intent pdf = outside.get(outside.size() - 1);
        assertEquals("application/pdf", pdf.getType());
        assertTrue("the viewer closes after the download", runner.current() instanceof TopActivity);

        runner.step("Town News");
        runner.settle();
        assertTrue(runner.current() instanceof RSSListActivity);
        String list = texts(runner);
        assertTrue(list, list.contains("Old Town News") && list.contains("Spring Lantern Festival"));
        runner.step("Spring Lantern Festival");
        runner.settle();
        assertTrue(runner.current() instanceof WebViewerActivity);
        assertEquals("http://localhost:8089/rss/news1.html", runner.current().getIntent().getDataString());
    }
}
