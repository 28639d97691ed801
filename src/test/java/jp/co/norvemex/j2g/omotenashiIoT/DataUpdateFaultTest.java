/*
 * Tests that drive DataUpdateChecker and UpdateDataTask directly, without starting any screen.
 * setUp builds the app environment with InitializeData, and tearDown ends with
 * AppRunner.endProcess. Two tests start an update through checkDataUpdate, whose work runs on the
 * AsyncTask thread pool. They then call finishTasks, which waits for that pool to drain and runs
 * the main looper so completion handlers fire before the assertions. The third test feeds a
 * two-course XML answer straight into ParseXML and reads the course-to-spot join table back.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.DataUpdateChecker;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.InitializeData;
import jp.co.norvemex.j2g.omotenashiIoT.util.UpdateDBData;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.RecordDataModelCourse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The data update's handling of a cancelled run, a request during a run, and several courses in one answer. */
@RunWith(RobolectricTestRunner.class)
public class DataUpdateFaultTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // initializeEnvironment must return true; the progress handler is empty because only the
        // result matters here.
        assertTrue(new InitializeData(app, new InitializeData.ProgressHandler() {
            @Override
            public void onProgressed(int finishedTasks, int totalTasks) {
            }
        }).initializeEnvironment());
    }

    @After
    public void tearDown() throws Exception {
        AppRunner.endProcess();
    }

    @Test
    public void cancelledUpdateReleasesItsWakeLock() {
        DataUpdateChecker.checkDataUpdate(app, 0, true, null, null, null);
        // The update's wake lock is the newest one the PowerManager shadow has recorded, so it is
        // read right after starting the update, before anything else could take another.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // A one-element array lets the anonymous handler change a flag that the test reads
        // afterwards, since inner classes can only capture effectively final locals.
        final boolean[] cancelled = {false};

        // The test requires stopUpdating to report true while the update started above is still
        // running.
        assertTrue(DataUpdateChecker.stopUpdating(app, new DataUpdateChecker.CompletionHandler() {
            @Override
            public void onCompleted() {
                cancelled[0] = true;
            }
        }));
        // The handler and the lock release come only after the background task ends and posts back
        // to the main thread, so both are checked after finishTasks.
        finishTasks();

        assertTrue(cancelled[0]);
        // A cancelled run must still release the lock it took.
        assertFalse(lock.isHeld());
    }

    @Test
    public void requestDuringAnUpdateStillGetsItsCompletion() {
        DataUpdateChecker.checkDataUpdate(app, 0, true, null, null, null);
        final boolean[] completed = {false};

        // This second request arrives while the first update, which has no handler, is still on
        // the pool, and its handler must still be called.
        DataUpdateChecker.checkDataUpdate(app, 0, true, new DataUpdateChecker.CompletionHandler() {
            @Override
            public void onCompleted() {
                completed[0] = true;
            }
        }, null, null);
        finishTasks();

        assertTrue(completed[0]);
    }

    @Test
    public void eachCourseOfOneAnswerGetsOnlyItsOwnSpots() throws Exception {
        AppEnvironment env = new AppEnvironment(app);
        SQLiteDatabase db = DatabaseUtil.getDataBase(env);
        String answer = "<items><item><id>301</id><title>Temples and Crafts</title><spot>101</spot><spot>102</spot></item>"
                + "<item><id>302</id><title>Old Town Stamp Rally</title><spot>105</spot></item></items>";

        // UpdateDataTask is an inner class, so it is created on an UpdateDBData instance; ParseXML
        // writes both courses through the RecordDataModelCourse into db.
        new UpdateDBData(app, null).new UpdateDataTask(null, false, false, -1, null)
                .ParseXML(answer, new RecordDataModelCourse(app, env), db);

        List<String> links = new ArrayList<>();
        // The || concatenation gives one string per link, for example 301>101, and ordering by
        // course and then sortid makes the expected list independent of insert order.
        Cursor c = db.rawQuery("SELECT modelcourseitemid || '>' || spotitemid FROM modelcourse_spot ORDER BY modelcourseitemid, sortid", null);
        while (c.moveToNext()) {
            links.add(c.getString(0));
        }
        c.close();
        // Course 302 must link only to spot 105 and must not also receive 101 and 102 from course
        // 301, which is parsed before it.
        assertEquals("[301>101, 301>102, 302>105]", links.toString());
    }

    /** Lets the update's background work end and its results reach the main thread. */
    private static void finishTasks() {
        // THREAD_POOL_EXECUTOR is typed as Executor; the cast gives access to its active count and
        // queue.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls every 10 ms, at most 3000 times (about 30 seconds), until no task is running and
        // none is waiting; if the pool never drains, the loop just ends and the assertions decide.
        for (int i = 0; i < 3000 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, so each later sleep throws at once and the
                // remaining tries pass quickly.
                Thread.currentThread().interrupt();
            }
        }
        // Runs what the tasks posted to the main looper, such as their results and the completion
        // handlers.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
