package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** QR scan, emergency information, nearby-spot notification and push, as the user meets them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrEmergencyPushTest {

    @After
    public void tearDown() throws Exception {
        AppRunner.endProcess();
    }

    private static List<String> texts(AppRunner runner) {
        return AppRunner.visibleTexts(runner.current().getWindow().getDecorView());
    }

    private static void steps(AppRunner runner, String steps) throws Exception {
        for (String step : steps.split(";")) {
            runner.step(step);
            runner.settle();
        }
    }

    @Test
    public void qrTextShowsResultAndQrLinkOpensBrowser() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        steps(runner, "QR code;camera:HELLO");
        assertEquals(QRResultActivity.class, runner.current().getClass());
        assertTrue(texts(runner).toString(), texts(runner).contains("HELLO"));
        steps(runner, "back;wait:2;camera:http://localhost:8089/page.html");
        assertEquals(WebViewerActivity.class, runner.current().getClass());
        assertEquals("http://localhost:8089/page.html", runner.current().getIntent().getDataString());
    }

    @Test
    public void emergencyPageShowsEmbassiesOfProfileCountry() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        steps(runner, "Emergency information");
        assertEquals(EmergencyActivity.class, runner.current().getClass());
        String page = texts(runner).toString();
        assertTrue(page, page.contains("Police: 110") && page.contains("Royal Thai Embassy")
                && page.contains("03-5789-2434") && page.contains("Royal Thai Consulate-General, Osaka"));
        assertTrue(page, !page.contains("United States"));
    }

    @Test
    public void bookmarkedSpotNotifiesNearbyAndOpensDetail() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        steps(runner, "fix:35.0100,135.7600;Search list;Fox Shrine;#contentsDetailImageButtonBookmark;back;back");
        steps(runner, "fix:35.0080,135.7655;notification:You are near Fox Shrine from your Favorites. Show the details?");
        assertEquals(GPSNotifyDialogActivity.class, runner.current().getClass());
        steps(runner, "OK");
        assertEquals(ContentsDetailActivity.class, runner.current().getClass());
        String page = texts(runner).toString();
        assertTrue(page, page.contains("Fox Shrine"));
    }

    @Test
    public void spotPushOpensDialogThenSpotAndPlainPushAfterItGoesToTop() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        runner.step("push:{\"alert\":\"Festival at Fox Shrine\",\"message\":\"Lanterns tonight\",\"screen\":\"spot\",\"kbn\":\"102\"}");
        runner.settle();
        steps(runner, "notification:Festival at Fox Shrine");
        assertEquals(PushNotifyDialogActivity.class, runner.current().getClass());
        steps(runner, "OK");
        assertEquals(ContentsDetailActivity.class, runner.current().getClass());
        assertTrue(texts(runner).toString(), texts(runner).toString().contains("Fox Shrine"));

        // A plain push names no target: it must not reuse the spot of the push before it.
        runner.step("push:{\"alert\":\"Welcome to Old Town\"}");
        runner.settle();
        steps(runner, "notification:Welcome to Old Town;OK");
        assertEquals(TopActivity.class, runner.current().getClass());
    }

    @Test
    public void spotNotificationOffLeavesOnlyFavourites() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        steps(runner, "Settings;App settings;#buttonGpsNotifyService;Off;back;back");
        // The Hill Temple is a notice spot: with spot notification off it stays silent ...
        steps(runner, "fix:35.0100,135.7600;fix:35.0125,135.7610;wait:3");
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        // ... until it is a favourite.
        steps(runner, "fix:35.0100,135.7600;Search list;Hill Temple;#contentsDetailImageButtonBookmark;back;back;fix:35.0125,135.7610");
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}
