package jp.co.norvemex.j2g.omotenashiIoT;

import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.new_ee.ActivityTimeLine;
import jp.co.norvemex.j2g.omotenashiIoT.new_ee.DatabaseUtilNewEE;

import static org.junit.Assert.assertEquals;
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

    private static List<String> texts(AppRunner runner) {
        return AppRunner.visibleTexts(runner.current().getWindow().getDecorView());
    }

    private static String rows(AppRunner runner, String sql) {
        Cursor cr = DatabaseUtilNewEE.getDataBase(runner.current()).rawQuery(sql, null);
        StringBuilder text = new StringBuilder();
        while (cr.moveToNext()) {
            for (int i = 0; i < cr.getColumnCount(); i++) {
                text.append(i == 0 ? "" : ",").append(cr.getString(i));
            }
            text.append(";");
        }
        cr.close();
        return text.toString();
    }

    @Test
    public void startAndStopRecordingRefusedOnLowBattery() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        runner.runSteps("battery:80;Travel Diary");
        assertTrue(runner.current() instanceof ActivityTimeLine);
        assertTrue(texts(runner).toString(), texts(runner).contains("Stop"));
        runner.runSteps("Stop;Start");
        assertEquals("3;4;", rows(runner, "SELECT koudou FROM timeline ORDER BY id"));
        assertTrue(texts(runner).contains("Stop"));
        assertTrue(runner.current().findViewById(R.id.TimeLineImageButtonModeMemo).isEnabled());

        runner.runSteps("Stop;battery:15;Start");
        assertEquals("The battery is below 15%, so location features have been turned off.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        runner.runSteps("OK");
        assertTrue(texts(runner).contains("Start"));
        assertEquals("3;4;3;", rows(runner, "SELECT koudou FROM timeline ORDER BY id"));
        assertTrue(!runner.current().findViewById(R.id.TimeLineImageButtonModeMemo).isEnabled());
    }

    @Test
    public void recordingGivesStayAndMoveRows() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        runner.runSteps("battery:80;Travel Diary;fix:35.0037,135.7681;wait:60;fix:35.0037,135.7681;wait:700;"
                + "photo:35.0037,135.7681;fix:35.0037,135.7681;wait:600;fix:35.0118,135.7681;wait:60;fix:35.0118,135.7681;"
                + "wait:700;fix:35.0118,135.7681;back;Travel Diary");
        // A stay, the walk to the second spot (over 300 m), and the ongoing stay there, still temporary.
        assertEquals("0,1;1,0;0,0;", rows(runner, "SELECT koudou, isTemporry FROM timeline WHERE recodeType = 0 ORDER BY timestamp_utc"));
        assertEquals(4, ((android.view.ViewGroup) runner.current().findViewById(R.id.TimeLineTrackView)).getChildCount());
    }
}
