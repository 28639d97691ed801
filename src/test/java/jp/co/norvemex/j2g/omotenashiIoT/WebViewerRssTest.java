/*
 * Checks how first-tier web viewer pages route their links to outside apps: phone, mail, PDF
 * download, an app's own scheme with a store fallback, and Skype. It also checks the RSS news list
 * and how it opens an item. The list from runner.outside() is taken once and read again after
 * later steps, so its last element is always the newest intent sent out.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        // A tel link is handed out as ACTION_DIAL, so the number is only dialled, not called.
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
        // The PDF is downloaded first and then handed out by MIME type; the viewer finishes, which
        // leaves TopActivity in front.
        Intent pdf = outside.get(outside.size() - 1);
        assertEquals("application/pdf", pdf.getType());
        assertTrue("the viewer closes after the download", runner.current() instanceof TopActivity);
        runner.step("Links");
        runner.settle();
        runner.step("Bus timetable 2019 (PDF, withdrawn)");
        runner.settle();
        // The withdrawn PDF's download fails, so no intent is sent and the last one is still the
        // earlier PDF intent.
        assertEquals("no viewer for a failed download", pdf, outside.get(outside.size() - 1));
        assertTrue(runner.current() instanceof TopActivity);

        runner.step("Town News");
        runner.settle();
        assertTrue(runner.current() instanceof RSSListActivity);
        String list = texts(runner);
        assertTrue(list, list.contains("Old Town News") && list.contains("Spring Lantern Festival"));
        // An item without a title lists its description, cut to two lines.
        String untitled = null;
        // Keeps the last visible text starting with the description's opening words; it stays null
        // if none is found.
        for (String text : AppRunner.visibleTexts(runner.current().getWindow().getDecorView())) {
            untitled = text.startsWith("The night market") ? text : untitled;
        }
        // The untitled item must show its description cut short with "..." and exactly two lines.
        assertTrue(list, untitled != null && untitled.endsWith("...") && untitled.split("\n").length == 2);
        runner.step("Spring Lantern Festival");
        runner.settle();
        assertTrue(runner.current() instanceof WebViewerActivity);
        assertEquals("http://localhost:8089/rss/news1.html", runner.current().getIntent().getDataString());
    }
    @Test
    public void appCatalogOpensAppOrStoreAndContactCenterOffersSkype() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        List<Intent> outside = runner.outside();
        for (String step : new String[] {"Settings", "App catalog", "Old Town Walk"}) {
            runner.step(step);
            runner.settle();
        }
        assertTrue(runner.current() instanceof FirstTierWebViewerActivity);
        // With the app not installed, the link opens its store page and carries the app's scheme
        // as a parameter.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.oldtownwalk&urlscheme=oldtownwalk://open",
                outside.get(outside.size() - 1).getDataString());
        // Once the app is installed, its link opens the app itself.
        ResolveInfo walk = new ResolveInfo();
        walk.activityInfo = new ActivityInfo();
        walk.activityInfo.packageName = "com.example.oldtownwalk";
        walk.activityInfo.name = "com.example.oldtownwalk.Main";
        shadowOf(runner.current().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("oldtownwalk://open")).addCategory(Intent.CATEGORY_BROWSABLE), walk);
        runner.step("Old Town Walk");
        runner.settle();
        assertEquals("oldtownwalk://open", outside.get(outside.size() - 1).getDataString());

        // Two backs return to the top, then a spot's detail page and its contact-person button
        // open the contact center page.
        for (String step : new String[] {"back", "back", "Hill Temple", "#contentsDetailImageButtonContactPerson"}) {
            runner.step(step);
            runner.settle();
        }
        assertTrue(texts(runner), texts(runner).contains("Page: Contact Center"));
        runner.step("Call us on Skype");
        runner.settle();
        List<String> offer = AppRunner.visibleTexts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        // No Skype package is registered with the package manager, so the link offers to install
        // Skype instead of calling.
        assertTrue(offer.toString(), offer.contains("Skype is not installed. Install it now?"));
    }
}
