/*
 * Tests of the update from the content server as the whole app sees it. They start the app through
 * AppRunner, let the startup update run or advance time, and then read the app's database and
 * preferences. SERVER_LAST_MODIFIED is the newest update-log time the server reports, so finding
 * it stored shows that a run reached the server and finished. The alarm helper finds scheduled
 * alarms by their receiver class. deliver hands intents to manifest-declared receivers without
 * starting the app. column reads the first column of any query as strings for comparison.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The data update from the content server (the local server's later state of the sample area). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataUpdateTest {
    /** The newest row of the server's update log; the initial data ends at 2025-06-01 09:00:00. */
    private static final String SERVER_LAST_MODIFIED = "2025-07-01 10:10:00";

    @After
    public void tearDown() throws Exception {
        AppRunner.endProcess();
    }

    @Test
    public void firstStartUpdateAddsChangesAndDeletesSpotsAndBringsBackAreaMaps() throws Exception {
        // Starting on the top screen runs the first-start update before the assertions read the
        // database.
        AppRunner.startOnTop();
        Application app = RuntimeEnvironment.getApplication();

        // The spot table and the search index (searchable_type 1) must list the same names after
        // the adds, changes and deletes.
        assertEquals("[Bamboo Tea House, Fox Shrine, Hill Temple, Lantern Craft Workshop, Old West Gate, Stone Bridge]",
                column("SELECT spotname FROM spot ORDER BY spotname").toString());
        assertEquals("[Bamboo Tea House, Fox Shrine, Hill Temple, Lantern Craft Workshop, Old West Gate, Stone Bridge]",
                column("SELECT title FROM searchable WHERE searchable_type=1 ORDER BY title").toString());
        // latest_update_log keeps one row holding the server's newest time, and update_log must be
        // empty after the run.
        assertEquals("[" + SERVER_LAST_MODIFIED + "]", column("SELECT lastmodified FROM latest_update_log").toString());
        assertEquals("[]", column("SELECT itemid FROM update_log").toString());

        AppEnvironment env = new AppEnvironment(app);
        // Each server language has its own area map file, and every one must contain the restored
        // text.
        for (String lang : app.getResources().getStringArray(R.array.language_list_server)) {
            File map = new File(env.getJTBmapDirPath(), "jtbmap_" + lang + ".xml");
            // Files.readAllBytes throws if the file is missing, so this also checks that each file
            // exists.
            assertTrue(map + " is back", new String(Files.readAllBytes(map.toPath()), StandardCharsets.UTF_8).contains("Temple Hill"));
        }
    }

    @Test
    public void periodicAlarmRunsTheUpdateAfterItsInterval() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        Application app = RuntimeEnvironment.getApplication();
        // The first update stores the log time it started from; a later run stores the server's newest.
        assertEquals("2025-06-01 09:00:00", DatabaseUtil.getSharedPreferenceDBLastModified(app));

        // The wait step takes seconds, while the interval resource is used in milliseconds: 600000
        // becomes wait:600, and integer division drops any remainder under a second.
        runner.step("wait:" + app.getResources().getInteger(R.integer.data_update_check_interval) / 1000);
        // settle lets the run started by the alarm complete before the preference is read.
        runner.settle();

        assertEquals(SERVER_LAST_MODIFIED, DatabaseUtil.getSharedPreferenceDBLastModified(app));
    }

    @Test
    public void dailyAlarmAtNightRunsTheUpdateAndSetsTheNextOne() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Startup schedules the daily check; its trigger must fall on tomorrow's day of the year,
        // between 1:00 and 5:00 local time.
        ShadowAlarmManager.ScheduledAlarm daily = alarm(alarms, DataUpdateCheckReceiverOneday.class);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.triggerAtTime);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertTrue("between 1:00 and 5:00: " + at.getTime(), at.get(Calendar.HOUR_OF_DAY) >= 1 && at.get(Calendar.HOUR_OF_DAY) < 5);

        // Fires the daily alarm directly instead of moving the clock to its trigger time.
        alarms.fireAlarm(daily);
        runner.settle();

        assertEquals(SERVER_LAST_MODIFIED, DatabaseUtil.getSharedPreferenceDBLastModified(app));
        // After the run, a newly scheduled daily alarm must replace the fired one, so the helper
        // finds a different object.
        assertNotSame("the next daily check", daily, alarm(alarms, DataUpdateCheckReceiverOneday.class));
    }

    @Test
    public void bootAndOwnPackageReplacedRescheduleTheChecks() throws Exception {
        // This test never starts the app, so any alarms found here were set by the delivered
        // broadcasts alone.
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(manager);
        int ownUid = app.getApplicationInfo().uid;
        // Registers a package under the next uid, so a package-replaced intent can name an app
        // other than this one.
        shadowOf(app.getPackageManager()).setPackagesForUid(ownUid + 1, "com.example.other");

        deliver(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        long interval = app.getResources().getInteger(R.integer.data_update_check_interval);
        // The periodic check is first due one interval after the current elapsed time and then
        // repeats at that interval; with an interval of 600000 and an elapsed clock of 100, the
        // trigger is 600100. The test clock does not move by itself, so the exact sum can be
        // compared.
        assertEquals(SystemClock.elapsedRealtime() + interval, alarm(alarms, DataUpdateCheckReceiver.class).triggerAtTime);
        assertEquals(interval, alarm(alarms, DataUpdateCheckReceiver.class).interval);
        assertNotNull(alarm(alarms, DataUpdateCheckReceiverOneday.class));

        // The other app goes first: after its replacement the periodic check must stay unset. Then
        // the app's own uid must bring both checks back.
        for (int uid : new int[] {ownUid + 1, ownUid}) {
            for (Class<?> receiver : new Class<?>[] {DataUpdateCheckReceiver.class, DataUpdateCheckReceiverOneday.class}) {
                // Clears both checks before each delivery, so any alarm found afterwards was set
                // by that delivery; AlarmManager matches pending intents by target and request
                // code.
                manager.cancel(PendingIntent.getBroadcast(app, 0, new Intent(app, receiver), 0));
            }
            // The data URI names the package owning the uid, and EXTRA_REPLACING marks an update
            // of an installed app rather than a fresh install.
            deliver(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageManager().getPackagesForUid(uid)[0]))
                    .putExtra(Intent.EXTRA_REPLACING, true).putExtra(Intent.EXTRA_UID, uid));
            if (uid == ownUid) {
                assertNotNull(alarm(alarms, DataUpdateCheckReceiver.class));
                assertNotNull(alarm(alarms, DataUpdateCheckReceiverOneday.class));
            } else {
                // In the other-app case, only the periodic check is tested for absence.
                assertNull("another app's update", alarm(alarms, DataUpdateCheckReceiver.class));
            }
        }
    }

    /** Hands a system broadcast to the receivers the manifest declares for it, as Android does. */
    private static void deliver(Application app, Intent intent) throws Exception {
        // An empty list fails the test; otherwise a missing intent filter would pass silently.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertFalse(intent.toString(), receivers.isEmpty());
        for (ResolveInfo info : receivers) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, Class<?> receiver) {
        // Returns the first scheduled alarm whose saved intent targets the given receiver class,
        // or null; intents without an explicit component are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    private static List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        // Opens the database through a new AppEnvironment on each call; every value is read as a
        // string, so numbers come back as text.
        Cursor c = DatabaseUtil.getDataBase(new AppEnvironment(RuntimeEnvironment.getApplication())).rawQuery(sql, null);
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }
}
