/*
 * Robolectric tests of the travel diary: each test starts the app with AppRunner.startOnTop,
 * drives it with a semicolon-separated step script (battery levels, location fixes, waits, photos,
 * taps by label or by #view id), and then checks both the visible screen and the timeline,
 * activity and timelinehistory tables read straight from the database. rows flattens query results
 * into one comparable string, texts gathers the on-screen text, and built waits for the timeline's
 * background build before anything is checked. tearDown calls AppRunner.endProcess after every
 * test, and the shared WALK script feeds both day-map tests.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.new_ee.ActivityTimeLine;
import jp.co.norvemex.j2g.omotenashiIoT.new_ee.DatabaseUtilNewEE;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppSettingUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The travel diary: the day's timeline, recording, entries, past days, the day's map and the low-battery stop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineTest {

    @After
    public void tearDown() throws Exception {
        AppRunner.endProcess();
    }

    /**
     * Collects the visible text of the current activity's whole window, so assertions can test
     * membership without knowing which view holds a label.
     */
    private static List<String> texts(AppRunner runner) {
        return AppRunner.visibleTexts(runner.current().getWindow().getDecorView());
    }

    /**
     * Joins each row's columns with commas and ends every row with a semicolon. For example, two
     * rows holding 3 and 4 give "3;4;", and an empty result gives "", which is how the delete test
     * proves that every table is empty.
     */
    private static String rows(AppRunner runner, String sql) {
        Cursor cr = DatabaseUtilNewEE.getDataBase(runner.current()).rawQuery(sql, null);
        StringBuilder text = new StringBuilder();
        while (cr.moveToNext()) {
            for (int i = 0; i < cr.getColumnCount(); i++) {
                // The empty prefix for column 0 keeps a row from starting with a comma.
                text.append(i == 0 ? "" : ",").append(cr.getString(i));
            }
            text.append(";");
        }
        cr.close();
        return text.toString();
    }

    /** Waits (in real time: culling runs on a pool thread) until the timeline is built and its busy overlay is gone. */
    private static void built(AppRunner runner) throws InterruptedException {
        // The assertion message prints the current activity, so a failure shows which screen was
        // reached instead of the timeline.
        assertTrue(String.valueOf(runner.current()), runner.current() instanceof ActivityTimeLine);
        // At most 100 rounds of a real 100 ms sleep plus runner.idle(100), roughly ten seconds,
        // ending as soon as the overlay is hidden. The loop asserts nothing after its last round,
        // so the caller's own checks decide the outcome.
        for (int i = 0; i < 100 && runner.current().findViewById(R.id.viewErrorDialogContainer).getVisibility() == View.VISIBLE; i++) {
            // A real sleep is needed because the culling thread runs outside the simulated clock.
            Thread.sleep(100);
            runner.idle(100);
        }
    }

    @Test
    public void startAndStopRecordingRefusedOnLowBattery() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        // Opening the diary at 80% already shows "Stop", so recording is on before any step
        // touches it.
        runner.runSteps("battery:80;Travel Diary");
        assertTrue(runner.current() instanceof ActivityTimeLine);
        assertTrue(texts(runner).toString(), texts(runner).contains("Stop"));
        runner.runSteps("Stop;Start");
        // Stop writes koudou 3 and Start writes koudou 4, in that order by id.
        assertEquals("3;4;", rows(runner, "SELECT koudou FROM timeline ORDER BY id"));
        assertTrue(texts(runner).contains("Stop"));
        assertTrue(runner.current().findViewById(R.id.TimeLineImageButtonModeMemo).isEnabled());

        // At 15% the Start tap is refused with a dialog instead of writing a row.
        runner.runSteps("Stop;battery:15;Start");
        assertEquals("The battery is below 15%, so location features have been turned off.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        runner.runSteps("OK");
        assertTrue(texts(runner).contains("Start"));
        // Only the second Stop added a row, giving 3;4;3. The memo button is then disabled while
        // recording is off.
        assertEquals("3;4;3;", rows(runner, "SELECT koudou FROM timeline ORDER BY id"));
        assertTrue(!runner.current().findViewById(R.id.TimeLineImageButtonModeMemo).isEnabled());
    }

    @Test
    public void recordingGivesStayAndMoveRows() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        runner.runSteps("battery:80;Travel Diary;fix:35.0037,135.7681;wait:60;fix:35.0037,135.7681;wait:700;"
                + "photo:35.0037,135.7681;fix:35.0037,135.7681;wait:600;fix:35.0118,135.7681;wait:60;fix:35.0118,135.7681;"
                + "wait:700;fix:35.0118,135.7681;back;Travel Diary");
        // The diary was left and reopened, so the rebuilt timeline must settle before its rows and
        // track views are read.
        built(runner);
        // A stay, the walk to the second spot (over 300 m), and the ongoing stay there, still temporary.
        assertEquals(rows(runner, "SELECT activity1, timestamp FROM activity"), "0,1;1,0;0,0;",
                rows(runner, "SELECT koudou, isTemporry FROM timeline WHERE recodeType = 0 ORDER BY timestamp_utc"));
        assertEquals(4, ((android.view.ViewGroup) runner.current().findViewById(R.id.TimeLineTrackView)).getChildCount());
    }

    @Test
    public void photoMemoPlaceAndWeatherAreAddedEditedAndShown() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        // A fix and a photo come before the diary opens, so the camera picker has one photo to
        // check. Each mode button then adds one entry.
        runner.runSteps("battery:80;fix:35.0037,135.7681;photo:35.0037,135.7681;Travel Diary;"
                + "#TimeLineImageButtonModeCamera;#checkBox1;Done;"
                + "#TimeLineImageButtonModeMemo;#memo_edit=Lunch by the river;Done;"
                + "#TimeLineImageButtonModeSpot;Fox Shrine;"
                + "#TimeLineImageButtonModeWeather;Rain");
        // Entries added from the mode buttons carry koudou -1. The CASE picks one column per type:
        // memo text for 1, spot name for 5, weather number for 4, and latitude rounded to 4 places
        // for the photo (2). Rain is stored as 3.
        assertEquals("2,35.0037;1,Lunch by the river;5,Fox Shrine;4,3;",
                rows(runner, "SELECT recodeType, CASE recodeType WHEN 1 THEN textMain WHEN 5 THEN name WHEN 4 THEN wetherNum"
                        + " ELSE round(latitude, 4) END FROM timeline WHERE koudou = -1 ORDER BY id"));
        // Tapping an entry by its shown text reopens its editor. Choosing Sunny rewrites wetherNum
        // from 3 to 1.
        runner.runSteps("Fox Shrine;#memo_edit=Fox Shrine gates;Done;Lunch by the river;#memo_edit=Lunch;Done;Rain;Sunny");
        List<String> texts = texts(runner);
        assertTrue(texts.toString(), texts.contains("Fox Shrine gates") && texts.contains("Lunch"));
        assertEquals("1;", rows(runner, "SELECT wetherNum FROM timeline WHERE recodeType = 4"));

        // Tapping the photo opens a viewer whose counter reads "1/1" for the single photo.
        runner.runSteps("#photo_image");
        texts = texts(runner);
        assertTrue(texts.toString(), texts.contains("1/1"));
    }

    @Test
    public void galleryOpenedAtTheSecondPhotoChecksOnlyThatOneAndTurnsWithThePhone() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        runner.runSteps("battery:80;fix:35.0037,135.7681;photo:35.0037,135.7681;photo:35.0037,135.7681;Travel Diary;"
                + "#TimeLineImageButtonModeCamera");
        android.widget.GridView grid = runner.current().findViewById(R.id.gridView1);
        // The bitmap id of the second grid item is kept so that the stored selection can be
        // matched against it.
        long second = ((jp.co.norvemex.j2g.omotenashiIoT.new_ee.CheckedImage) grid.getAdapter().getItem(1)).getBitmapId();
        // Checking the second photo and then tapping its image opens the viewer at position "2/2"
        // of the two photos.
        grid.getChildAt(1).findViewById(R.id.checkBox1).performClick();
        grid.getChildAt(1).findViewById(R.id.imageView1).performClick();
        runner.settle();
        assertTrue(texts(runner).toString(), texts(runner).contains("2/2"));
        // After rotating and returning, only the second photo's id is stored, so photoArArray is
        // that id alone.
        runner.runSteps("rotate;back;Done");
        assertEquals(second + ";", rows(runner, "SELECT photoArArray FROM timeline WHERE recodeType = 2"));
    }

    @Test
    public void historyListsTheDayAndDeletesIt() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        runner.runSteps("battery:80;Travel Diary;fix:35.0037,135.7681;wait:60;fix:35.0037,135.7681;"
                + "#TimeLineImageButtonModeMemo;#memo_edit=Lunch;Done;#TimeLineImageButtonMenu;History");
        List<String> texts = texts(runner);
        assertTrue(texts.toString(), texts.contains("Today"));
        // Deleting the listed day must clear the timeline, activity and timelinehistory tables
        // together, and the Lunch memo must leave the screen.
        runner.runSteps("Edit;Delete;OK;back");
        assertTrue(runner.current() instanceof ActivityTimeLine);
        assertEquals("", rows(runner, "SELECT id FROM timeline UNION ALL SELECT id FROM activity UNION ALL SELECT id FROM timelinehistory"));
        assertFalse(texts(runner).contains("Lunch"));
    }

    /**
     * A stay of 60 s plus 700 s at the first spot, then fixes stepping north by 0.001° of latitude
     * (about 110 m) every 60 s up to 35.0118, about 900 m away. The diary is then left and
     * reopened so that the timeline is rebuilt.
     */
    private static final String WALK = "battery:80;Travel Diary;fix:35.0037,135.7681;wait:60;fix:35.0037,135.7681;wait:700;fix:35.0037,135.7681;"
            + "wait:60;fix:35.0047,135.7681;wait:60;fix:35.0057,135.7681;wait:60;fix:35.0067,135.7681;wait:60;fix:35.0077,135.7681;"
            + "wait:60;fix:35.0087,135.7681;wait:60;fix:35.0097,135.7681;wait:60;fix:35.0107,135.7681;wait:60;fix:35.0118,135.7681;"
            + "wait:60;fix:35.0118,135.7681;back;Travel Diary";

    @Test
    public void dayMapShowsRouteAndIconsAndShares() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        runner.runSteps(WALK);
        built(runner);
        runner.runSteps("#TimeLineImageButtonModeMemo;#memo_edit=Lunch;Done;#TimeLineImageButtonMenu;Map");
        // The Google map instance is read by reflection from the activity field mMap.
        GoogleMap map = ReflectionHelpers.getField(runner.current(), "mMap");
        // The walk to the second spot, which is still going on, is drawn in the walk colour.
        List<Polyline> lines = map.getPolylines();
        assertEquals(1, lines.size());
        // The expected colour keeps the walk colour's RGB and forces alpha to 0x80. For example,
        // 0xFF112233 becomes 0x80112233.
        assertEquals(0x80000000 | (runner.current().getResources().getColor(R.color.time_line_activity_line_color_walk) & 0xFFFFFF),
                lines.get(0).getColor());
        // More than two points shows that the intermediate fixes are drawn, not just the two ends.
        assertTrue(lines.get(0).getPoints().size() > 2);
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        // Three markers in all, one of them titled with the Lunch memo.
        assertTrue(titles.toString(), titles.contains("Lunch") && titles.size() == 3);

        runner.runSteps("#TimeLineImageButtonMenu;Share");
        // The share is taken to be the most recent intent recorded in runner.outside().
        Intent share = runner.outside().get(runner.outside().size() - 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
    }

    @Test
    public void dayMapOnOsmWhereGoogleIsBlocked() throws Exception {
        // The "google" property set to "blocked" sends the day map to the OSM fragment. It is
        // cleared in finally so that later tests see Google again.
        System.setProperty("google", "blocked");
        try {
            AppRunner runner = AppRunner.startOnTop();
            runner.runSteps(WALK);
            built(runner);
            runner.runSteps("#TimeLineImageButtonModeMemo;#memo_edit=Lunch;Done;#TimeLineImageButtonMenu;Map");
            MapView mapView = ReflectionHelpers.getField(ReflectionHelpers.getField(runner.current(), "mOSMFragment"), "mMapView");
            int points = 0;
            // Points are summed over every bonuspack Polyline overlay, so the check holds whether
            // the route is drawn as one line or several.
            for (Overlay overlay : mapView.getOverlays()) {
                if (overlay instanceof org.osmdroid.bonuspack.overlays.Polyline) {
                    points += ReflectionHelpers.<List<?>>getField(overlay, "mPoints").size();
                }
            }
            assertTrue("route points " + points, points > 2);
            runner.runSteps("#TimeLineImageButtonMenu;Share");
            assertEquals(Intent.ACTION_SEND, runner.outside().get(runner.outside().size() - 1).getAction());
        } finally {
            System.clearProperty("google");
        }
    }

    @Test
    public void lowBatteryStopsRecordingAndNotifies() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        // The drop to 5% happens after leaving the diary and still writes a stop row, giving
        // 3;4;3, and it turns the recording setting off.
        runner.runSteps("battery:80;Travel Diary;Stop;Start;back;battery:5");
        assertEquals("3;4;3;", rows(runner, "SELECT koudou FROM timeline ORDER BY id"));
        assertFalse(AppSettingUtil.isUseServiceEmotionalExperience(runner.current()));
        // Tapping the low-battery notification opens LowBatteryDialogActivity.
        runner.runSteps("notification:The battery is below 15%, so location features have been turned off.");
        assertEquals(LowBatteryDialogActivity.class, runner.current().getClass());
        runner.runSteps("OK;Travel Diary");
        assertTrue(texts(runner).contains("Start"));
    }

    @Test
    public void dayMapPhotoOpensThatDaysGalleryAndStopButtonStopsRecording() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        // History then "That day's photos" and back returns to the timeline before the map is
        // opened. The map's #emotionalStartStop button then stops recording.
        runner.runSteps("battery:80;fix:35.0037,135.7681;photo:35.0037,135.7681;Travel Diary;#TimeLineImageButtonMenu;History;"
                + "That day's photos;back;#TimeLineImageButtonMenu;Map;#emotionalStartStop");
        // The map's recording button writes the stop row and stops the recorders, as the timeline's does.
        assertEquals("3;", rows(runner, "SELECT koudou FROM timeline"));
        assertFalse(AppSettingUtil.isUseServiceEmotionalExperience(runner.current()));

        GoogleMap map = ReflectionHelpers.getField(runner.current(), "mMap");
        // The marker of the first photo icon is taken from mMapPhotoIcons by reflection and tapped
        // directly on the map.
        Marker photo = ReflectionHelpers.getField(ReflectionHelpers.<List<?>>getField(runner.current(), "mMapPhotoIcons").get(0), "marker");
        map.tapMarker(photo);
        runner.settle();
        assertEquals(ContentsGalleryRotationActivity.class, runner.current().getClass());
        // The gallery receives the day as a yyyy-MM-dd string equal to today's date.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()),
                runner.current().getIntent().getStringExtra("extraContentsGalleryTargetDate"));
    }

    @Test
    public void arShotFromTheTimelineIsAdded() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        // The AR mode is confirmed, the camera screen shoots, and control returns to the timeline.
        runner.runSteps("battery:80;fix:35.0037,135.7681;Travel Diary;#TimeLineImageButtonModeAR;OK;camera;#CameraButton;camera");
        assertTrue(String.valueOf(runner.current()), runner.current() instanceof ActivityTimeLine);
        String id = rows(runner, "SELECT photoArArray FROM timeline WHERE recodeType = 3");
        // The pattern allows exactly one row holding a positive id with no leading zero.
        assertTrue(id, id.matches("[1-9][0-9]*;"));
        assertEquals(2, ((android.view.ViewGroup) runner.current().findViewById(R.id.TimeLineTrackView)).getChildCount());
    }
}
