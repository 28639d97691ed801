/*
 * Robolectric end-to-end tests of the spot screens, each driving the whole app through AppRunner
 * from its top screen. Each test sends string steps: visible text to tap, "#id" for a view id,
 * "#id=text" to type, "fix:lat,lng", "back", "swipe", "heading" and "rotate". It calls settle
 * after each step that opens or changes a screen, then asserts on the current activity. Checks
 * read the window's visible texts, views by id, map markers, rows of the user database, and the
 * intents recorded by runner.outside(). tearDown runs after every test, so each one calls
 * AppRunner.startOnTop itself.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.kochizu.CustomMapView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Spot contents: the list search, the detail page, bookmarks and browse history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpotContentsTest {

    /**
     * Runs after every test, failed ones included; the "google" property is JVM-wide, so clearing
     * it keeps the blocked setting from osmMapShowsMarkersWhereGoogleIsBlocked out of any later
     * test in the same run.
     */
    @After
    public void tearDown() throws Exception {
        System.clearProperty("google");
        AppRunner.endProcess();
    }

    /**
     * Reads from the current activity's decor view, so dialogs and popups of other windows are not
     * included; several tests compare indexOf positions, so they rely on the order visibleTexts
     * returns.
     */
    private static List<String> texts(AppRunner runner) {
        return AppRunner.visibleTexts(runner.current().getWindow().getDecorView());
    }

    /** The centre pixel of the gallery's current photo, as "r,g,b" to the nearest 8 (photos are decoded as RGB 565). */
    private static String galleryPixel(AppRunner runner) {
        ViewPager pager = (ViewPager) runner.current().findViewById(R.id.contentsGalleryPager);
        // Falls back to the first child when no page's left edge matches the scroll offset.
        View page = pager.getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A ViewPager lays its pages side by side and scrolls to the current one, so that
            // page's left edge equals scrollX; for example, with 480-pixel pages, page 1 sits at
            // left 480 once the pager has scrolled to 480.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) page = pager.getChildAt(i);
        }
        Bitmap photo = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.contentsGalleryImageView)).getDrawable()).getBitmap();
        // The centre is always inside the bitmap: for a width of 1, width / 2 is 0.
        int pixel = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        // Each channel is rounded to the nearest multiple of 8, which hides the precision RGB 565
        // loses; red 123 gives 15.375, which rounds to 15 and then 120, while 124 gives 15.5,
        // which rounds to 16 and then 128.
        return Math.round(Color.red(pixel) / 8f) * 8 + "," + Math.round(Color.green(pixel) / 8f) * 8 + "," + Math.round(Color.blue(pixel) / 8f) * 8;
    }

    /** A second of real time on the map screen, as a user looks at it before tapping. */
    private static void lookAtTheMap(AppRunner runner) throws InterruptedException {
        // A real sleep, not an advance of Robolectric's clock, so work on other threads gets
        // wall-clock time before settle runs and the next tap is sent.
        Thread.sleep(1000);
        runner.settle();
    }

    @Test
    public void galleryShowsTheSpotPhotos() throws Exception {
        // Goes from the list to the Hill Temple detail, then to its photo gallery, which is
        // expected to hold two photos.
        AppRunner runner = AppRunner.startOnTop();
        runner.step("Search list");
        runner.settle();
        runner.step("Hill Temple");
        runner.settle();
        runner.step("Photos");
        runner.settle();
        assertEquals(ContentsGalleryActivity.class, runner.current().getClass());
        ViewPager pager = (ViewPager) runner.current().findViewById(R.id.contentsGalleryPager);
        assertEquals(2, pager.getAdapter().getCount());
        // A left swipe moves to the next page, so the current item goes from 0 to 1; the pager
        // fetched before it is still valid because the activity stays the same.
        runner.step("swipe:left");
        runner.settle();
        assertEquals(1, pager.getCurrentItem());
        // Colour at the centre of the second photo, in the rounded form galleryPixel returns.
        assertEquals("120,64,40", galleryPixel(runner));
    }

    @Test
    public void videoDownloadsAndOpensThroughTheProvider() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        runner.step("Search list");
        runner.settle();
        runner.step("Hill Temple");
        runner.settle();
        runner.step("Video");
        runner.settle();
        assertEquals(VideoPlayerActivity.class, runner.current().getClass());
        // The video is downloaded and handed to the player through the app's video provider.
        assertEquals("content://jp.co.norvemex.j2g.omotenashiIoT.video/http://localhost:8089/resources/1/video/v101.mp4",
                runner.current().getIntent().getDataString());
        // try-with-resources closes the stream opened through the content resolver; the check
        // expects available() to report the whole 16044-byte download.
        try (InputStream in = runner.current().getContentResolver().openInputStream(runner.current().getIntent().getData())) {
            assertEquals(16044, in.available());
        }
    }

    @Test
    public void detailOpensStreetViewContactCenterAndPdf() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        runner.step("Search list");
        runner.settle();
        runner.step("Hill Temple");
        runner.settle();
        // Temples have street view: the panorama with a small map of the spot.
        runner.step("#contentsDetailImageButtonStreetView");
        // The street view button is expected on the Hill Temple detail page.
        runner.settle();
        assertEquals(StreetViewActivity.class, runner.current().getClass());
        SupportMapFragment map = (SupportMapFragment) ((StreetViewActivity) runner.current())
                .getSupportFragmentManager().findFragmentById(R.id.streetviewmap);
        // The first marker on the small street view map is expected to be the spot itself.
        assertEquals("Hill Temple", map.getMap().getMarkers().get(0).getTitle());
        // Back returns to the detail page, where the contact center and PDF buttons are pressed
        // next.
        runner.step("back");
        runner.settle();

        runner.step("#contentsDetailImageButtonContactPerson");
        runner.settle();
        assertEquals(FirstTierWebViewerActivity.class, runner.current().getClass());
        // The first visible text of the web viewer carries the page title.
        assertTrue(texts(runner).get(0).startsWith("Page: Contact Center"));
        runner.step("back");
        runner.settle();

        // The PDF of the spot's "pokemongo://" related site is downloaded and handed to a PDF viewer.
        runner.step("#contentsDetailImageButtonPDF");
        runner.settle();
        // The last intent recorded by runner.outside() is the most recent one the app sent out;
        // get fails with an exception if nothing was sent.
        Intent pdf = runner.outside().get(runner.outside().size() - 1);
        assertEquals("application/pdf", pdf.getType());
    }

    @Test
    public void mapTurnsHeadUpAndSwitchesToTheCustomMap() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        // The location fix is set before the map screen opens; this step is not followed by
        // settle.
        runner.step("fix:35.0100,135.7600");
        runner.step("Search map");
        runner.settle();
        SupportMapFragment fragment = (SupportMapFragment) ((ContentsMapActivity) runner.current())
                .getSupportFragmentManager().findFragmentById(R.id.contentsMap);
        // Head-up: the map turns to the heading of the phone held flat.
        runner.step("#btn_map_mapchange");
        runner.settle();
        runner.step("heading:90,flat");
        runner.settle();
        // The bearing must be within one degree of 90.
        assertEquals(90, fragment.getMap().getCameraPosition().bearing, 1);
        // A tap on the map ends its touch, which the custom map waits for before drawing in detail.
        runner.step("#contentMapLayout");
        runner.settle();
        // The tap must leave the activity in its not-touching state.
        assertFalse(((ContentsMapActivity) runner.current()).isTouching());

        // The custom image map shows the same place.
        runner.step("#contentsMapChangeButton");
        runner.settle();
        CustomMapView custom = (CustomMapView) runner.current().findViewById(R.id.contentsMapCustomMap);
        assertTrue(custom.isShown());
        assertEquals(35.01, custom.getCenterLatLng().latitude, 0.01);
        assertEquals(135.76, custom.getCenterLatLng().longitude, 0.01);
    }

    @Test
    public void listCategoryPopupsNarrowAndSortByName() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        // With a fix set, the list is ordered by distance until the sort is changed.
        runner.step("fix:35.0100,135.7600");
        runner.step("Search list");
        runner.settle();
        runner.step("Recommended");
        runner.settle();
        runner.step("Temples & Shrines");
        runner.settle();
        List<String> texts = texts(runner);
        // Passing texts.toString() as the message shows the whole screen's texts if the check
        // fails.
        assertTrue(texts.toString(), texts.contains("Hill Temple") && texts.contains("Fox Shrine"));
        assertFalse(texts.contains("Bamboo Tea House"));
        // Sorted by name, Fox Shrine comes before Hill Temple (by distance it came after).
        runner.step("#contentsSortByButton");
        runner.settle();
        runner.step("Name");
        runner.settle();
        texts = texts(runner);
        assertTrue(texts.toString(), texts.indexOf("Fox Shrine") < texts.indexOf("Hill Temple"));
        // Opens the category popup, and choosing Shrines narrows the list to shrines only.
        runner.step("Category");
        runner.settle();
        runner.step("Shrines");
        runner.settle();
        texts = texts(runner);
        assertTrue(texts.toString(), texts.contains("Fox Shrine"));
        assertFalse(texts.contains("Hill Temple"));
    }

    @Test
    public void listSearchesByKeywordAndSortsByDistance() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        runner.step("fix:35.0100,135.7600");
        runner.step("Search list");
        runner.settle();
        assertEquals(ContentsListActivity.class, runner.current().getClass());
        List<String> texts = texts(runner);
        // Nearest first from the fix: 104 (224 m), 101, 107, 102; 103 was deleted by the update.
        int workshop = texts.indexOf("Lantern Craft Workshop"), temple = texts.indexOf("Hill Temple");
        int tea = texts.indexOf("Bamboo Tea House"), shrine = texts.indexOf("Fox Shrine");
        // indexOf gives -1 for a missing name, so requiring 0 <= workshop and then a rising chain
        // of indexes also proves all four names are shown.
        assertTrue(texts.toString(), 0 <= workshop && workshop < temple && temple < tea && tea < shrine);
        assertFalse(texts.contains("River Noodle House"));

        // Types the lowercase word into the search box; it is expected to match "Hill Temple" and
        // no other listed spot.
        runner.step("#contentsSearchText=hill");
        runner.step("#contentsSearchButton");
        runner.settle();
        texts = texts(runner);
        assertTrue(texts.toString(), texts.contains("Hill Temple"));
        assertFalse(texts.contains("Fox Shrine"));
        assertFalse(texts.contains("Bamboo Tea House"));
    }

    @Test
    public void routeFromFixToSpotJoinsRouteHistory() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        runner.step("fix:35.0100,135.7600");
        runner.step("Search list");
        runner.settle();
        runner.step("Hill Temple");
        runner.settle();
        // From the detail's map button, the Walk choice opens the route screen for walking
        // directions.
        runner.step("#contentsDetailImageButtonMap");
        runner.settle();
        runner.step("Walk");
        runner.settle();
        assertEquals(ContentsRouteActivity.class, runner.current().getClass());
        // The directions page's answer (the stand-in's copyright line) and the saved search.
        assertEquals("Map data: stand-in", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        SQLiteDatabase db = DatabaseUtil.getDataBase(new AppEnvironment(runner.current()));
        // The user_db prefix names a database attached on the connection DatabaseUtil returns;
        // foot_print_type 3 holds the saved route searches.
        Cursor c = db.rawQuery("SELECT directions_option_string FROM user_db.foot_print WHERE foot_print_type = 3", null);
        // moveToFirst returns false when no row was saved, which fails the test.
        assertTrue(c.moveToFirst());
        String saved = c.getString(0);
        c.close();
        // The saved option string must name both the destination and the walking travel mode.
        assertTrue(saved, saved.contains("Hill Temple") && saved.contains("WALKING"));

        // The start chosen on a spot's info window, with the phone turned while the chooser is open.
        runner.step("#contentsIconButton");
        runner.settle();
        // The marker is found by title and its info window click handler is called directly,
        // rather than tapping the marker.
        for (Marker marker : ((SupportMapFragment) ((ContentsRouteActivity) runner.current()).getSupportFragmentManager()
                .findFragmentById(R.id.contentsMap)).getMap().getMarkers()) {
            if ("Fox Shrine".equals(marker.getTitle())) {
                ((ContentsRouteActivity) runner.current()).mapOnInfoWindowClickEvent(marker);
            }
        }
        runner.settle();
        // Rotating while the chooser is open recreates the screen; the chosen start must still be
        // applied afterwards.
        runner.step("rotate");
        runner.settle();
        runner.step("Set as start");
        runner.settle();
        assertEquals("Fox Shrine", ((android.widget.TextView) runner.current().findViewById(R.id.contentsRouteTextDeparture)).getText().toString());

        // The book button is expected to lead to the route history, which lists the earlier search
        // to Hill Temple.
        runner.step("#contentsRouteBookButton");
        runner.settle();
        assertEquals(ContentsRouteHistoryActivity.class, runner.current().getClass());
        assertTrue(texts(runner).toString(), String.join(" ", texts(runner)).contains("Hill Temple"));
    }

    @Test
    public void detailBookmarkAndHistoryReachFavorites() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        runner.step("fix:35.0100,135.7600");
        runner.step("Search list");
        runner.settle();
        runner.step("Hill Temple");
        runner.settle();
        assertEquals(ContentsDetailActivity.class, runner.current().getClass());
        String page = String.join(" ", texts(runner));
        // Joining the texts with spaces lets one contains check cover text spread over several
        // views.
        assertTrue(page, page.contains("A wooden temple on the hill above the old town"));

        runner.step("#contentsDetailImageButtonBookmark");
        runner.settle();
        SQLiteDatabase db = DatabaseUtil.getDataBase(new AppEnvironment(runner.current()));
        // Sorting by type makes the concatenation predictable: rows of types 2 and 1 give "12" in
        // either insertion order, while a duplicate row of type 1 would give "112" and fail.
        Cursor c = db.rawQuery("SELECT foot_print_type FROM user_db.foot_print WHERE itemid = '101' ORDER BY foot_print_type", null);
        StringBuilder types = new StringBuilder();
        while (c.moveToNext()) types.append(c.getInt(0));
        c.close();
        assertEquals("12", types.toString());

        // Share: the chooser goes to the phone's text app with the spot's title and a short map link.
        runner.step("#contentsDetailImageButtonShare");
        runner.settle();
        Intent chooser = runner.outside().get(runner.outside().size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and the shared text is read from
        // that inner intent.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Hill Temple\nMap: https://tinyurl.com/"));

        // Two backs leave the detail and list screens, returning to the screen with the Favorites
        // entry.
        runner.step("back");
        runner.settle();
        runner.step("back");
        runner.settle();
        runner.step("Favorites");
        runner.settle();
        assertEquals(FavoriteActivity.class, runner.current().getClass());
        // The first visit shows the guidance in place of the bookmarks.
        assertTrue(texts(runner).toString(), texts(runner).contains("Spots you add to Favorites are listed here."));
        // Switching to History and back to Favorites must then list the bookmarked spot and drop
        // the guidance text.
        runner.step("History");
        runner.settle();
        assertTrue(texts(runner).toString(), texts(runner).contains("Hill Temple"));
        runner.step("Favorites");
        runner.settle();
        assertTrue(texts(runner).toString(), texts(runner).contains("Hill Temple"));
        assertFalse(texts(runner).contains("Spots you add to Favorites are listed here."));
    }

    @Test
    public void webSourcesListRowsNearTheFixAndOpenTheirDetail() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        runner.step("fix:35.0100,135.7600");
        runner.step("Search list");
        runner.settle();
        runner.step("Recommended");
        runner.settle();
        runner.step("Restaurants");
        runner.settle();
        List<String> texts = texts(runner);
        // Nearest first; the port restaurant is out of range. Soba Tsuru lies 111 m north and
        // 91 m west of the fix: 144 m (rounded down by the list).
        int soba = texts.indexOf("Soba Tsuru"), tempura = texts.indexOf("Riverside Tempura");
        assertTrue(texts.toString(), 0 <= soba && soba < tempura && texts.contains("Lantern Cafe"));
        assertFalse(texts.contains("Harbor Sushi"));
        // The distance label sits two texts after the row's name in the visible-text order.
        assertEquals("143 m", texts.get(soba + 2));
        runner.step("Soba Tsuru");
        runner.settle();
        String page = String.join(" ", texts(runner));
        // The detail page of a web-sourced restaurant must show its description and access time.
        assertTrue(page, page.contains("Buckwheat noodles made by hand") && page.contains("Access 4 minutes on foot"));
        runner.step("back");
        runner.settle();

        // The Restaurants category button is pressed again to reopen the popup and switch to
        // seasonal spots.
        runner.step("Restaurants");
        runner.settle();
        runner.step("Seasonal spots");
        runner.settle();
        texts = texts(runner);
        // The out-of-season Maple Valley is not listed.
        assertTrue(texts.toString(), texts.contains("Canal Cherry Row") && texts.contains("Lantern Festival"));
        assertFalse(texts.contains("Maple Valley"));
        runner.step("Canal Cherry Row");
        runner.settle();
        assertEquals(ContentsDetailActivity.class, runner.current().getClass());
        page = String.join(" ", texts(runner));
        assertTrue(page, page.contains("Two hundred cherry trees") && page.contains("Phone 000-000-5001"));
        // Its gallery shows the spot's photo (pink), not the loading placeholder.
        runner.step("Photos");
        runner.settle();
        assertEquals(ContentsGalleryActivity.class, runner.current().getClass());
        // The rounded colour at the centre of the photo must match the spot's picture.
        assertEquals("232,128,168", galleryPixel(runner));
        runner.step("back");
        runner.settle();

        runner.step("back");
        runner.settle();
        runner.step("Seasonal spots");
        runner.settle();
        // The Free Wi-Fi category lists lounges nearest first, without the one out of range.
        runner.step("Free Wi-Fi");
        runner.settle();
        texts = texts(runner);
        assertTrue(texts.toString(), texts.indexOf("Old Town Station Wi-Fi Lounge") < texts.indexOf("Market Street Shops Wi-Fi"));
        assertFalse(texts.contains("Port Town Ferry Wi-Fi"));
        runner.step("Market Street Shops Wi-Fi");
        runner.settle();
        page = String.join(" ", texts(runner));
        // The Wi-Fi detail must show its description and its access line.
        assertTrue(page, page.contains("Free Wi-Fi along the shopping street") && page.contains("East Exit 400m 5min"));
    }

    @Test
    public void mapMarkerInfoWindowOpensDetail() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        runner.step("fix:35.0100,135.7600");
        runner.step("Search map");
        runner.settle();
        assertEquals(ContentsMapActivity.class, runner.current().getClass());
        SupportMapFragment fragment = (SupportMapFragment) ((ContentsMapActivity) runner.current())
                .getSupportFragmentManager().findFragmentById(R.id.contentsMap);
        List<String> titles = new ArrayList<>();
        // Collects every marker's title so the count and names can be checked together.
        for (Marker marker : fragment.getMap().getMarkers()) {
            titles.add(marker.getTitle());
        }
        // The database spots near the fix, with the restaurants and seasonal spots merged in, each once.
        assertEquals(titles.toString(), 9, titles.size());
        assertTrue(titles.toString(), titles.contains("Hill Temple") && titles.contains("Soba Tsuru") && titles.contains("Canal Cherry Row"));

        // The user looks at the map a moment (the map's own icon thread may still move the camera
        // onto the results, which closes an info window), then taps the marker.
        lookAtTheMap(runner);
        // Tapping the marker by its title is expected to open its info window, which shows a
        // Details entry.
        runner.step("Hill Temple");
        runner.settle();
        assertTrue(texts(runner).toString(), texts(runner).contains("Details"));
        runner.step("Details");
        runner.settle();
        assertEquals(ContentsDetailActivity.class, runner.current().getClass());
        assertTrue(String.join(" ", texts(runner)).contains("A wooden temple on the hill"));
    }

    @Test
    public void osmMapShowsMarkersWhereGoogleIsBlocked() throws Exception {
        // Set before startOnTop, so the map screen sees the blocked setting when it starts;
        // tearDown clears it.
        System.setProperty("google", "blocked");
        AppRunner runner = AppRunner.startOnTop();
        runner.step("fix:35.0100,135.7600");
        runner.step("Search map");
        runner.settle();
        // The osmdroid map view is expected to be shown in place of the Google map.
        assertTrue(runner.current().findViewById(R.id.mapview_osm_fragment).isShown());
        // A touch on the Hill Temple pin of the osmdroid map opens its info window.
        lookAtTheMap(runner);
        runner.step("Hill Temple");
        runner.settle();
        assertTrue(texts(runner).toString(), texts(runner).contains("Details"));
        runner.step("Details");
        runner.settle();
        assertEquals(ContentsDetailActivity.class, runner.current().getClass());
        assertTrue(String.join(" ", texts(runner)).contains("A wooden temple on the hill"));
    }
}
