/*
 * Tests that run the whole app through AppRunner and check what the local server received, reading
 * the server's lists through reflection on its ContentApi class. The first test records a location
 * fix and advances one check interval. It then expects exactly one new upload form whose fields
 * carry the install id, followed by an empty location table. The second test installs
 * WatchedLogger before the app starts and opens Settings. It expects logs to reach sendLogImpl
 * while the server's usage log list stays the same. tearDown clears the installed logger before
 * ending the process.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtilLocation;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The location log upload (uploadlog.php) and the usage log (log_send) of the local server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogUploadTest {

    @After
    public void tearDown() throws Exception {
        WatchedLogger.uninstall();
        AppRunner.endProcess();
    }

    @Test
    public void recordedFixesAreUploadedByThePeriodicCheckThenDropped() throws Exception {
        AppRunner runner = AppRunner.startOnTop();
        Application app = RuntimeEnvironment.getApplication();
        // The count taken before the fix is the baseline, so only uploads made after it are
        // compared.
        int uploads = server("uploads").size();
        runner.step("fix:35.0125,135.7610");
        runner.settle();
        assertTrue("recorded", locationRows(app) > 0);

        runner.step("wait:" + app.getResources().getInteger(R.integer.data_update_check_interval) / 1000);
        runner.settle();

        List<Map<String, String>> received = server("uploads");
        assertEquals(uploads + 1, received.size());
        Map<String, String> form = received.get(received.size() - 1);
        String udid = AppLogger.getInstance(app).getInstallID();
        assertEquals(udid, form.get("udid"));
        // attribute is a comma-separated line starting with 1,1, and ending with the install id;
        // trim removes trailing whitespace such as a newline.
        assertTrue(form.get("attribute"), form.get("attribute").startsWith("1,1,"));
        assertTrue(form.get("attribute"), form.get("attribute").trim().endsWith("," + udid));
        assertTrue(form.get("log"), form.get("log").startsWith("location," + udid + ","));
        // The longitude reads 135.761 because the typed 135.7610 passes through a double, whose
        // text form drops the trailing zero.
        assertTrue(form.get("log"), form.get("log").contains(",35.0125,135.761,"));
        // Rows that were uploaded are removed from the location table afterwards.
        assertEquals("sent rows are deleted", 0, locationRows(app));
    }

    @Test
    public void usageLogReachesItsSendButDebugModeSendsNothing() throws Exception {
        // Built before the app starts, because its constructor puts it in AppLogger's _appLogger
        // for startup and Settings to use.
        WatchedLogger logger = new WatchedLogger();
        int sent = server("usageLogs").size();

        AppRunner runner = AppRunner.startOnTop();
        runner.step("Settings");
        runner.settle();

        // Confirms that the test resources set app_deploy_mode to 0, the setting under which logs
        // reach sendLogImpl but none arrive at the server.
        assertEquals(0, RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.app_deploy_mode));
        assertTrue(logger.sends > 0);
        assertEquals(sent, server("usageLogs").size());
    }

    /** The app's logger, counting the logs that reach the decision to send. */
    static class WatchedLogger extends AppLogger {
        /**
         * Incremented on every sendLogImpl call, before the parent's logic runs.
         */
        int sends;

        WatchedLogger() {
            _appLogger = this;
        }

        @Override
        protected void sendLogImpl(Map<String, String> logMap) {
            sends++;
            // Still runs the parent's logic, so the deploy mode alone decides whether anything is
            // sent.
            super.sendLogImpl(logMap);
        }

        static void uninstall() {
            _appLogger = null;
        }
    }

    private static int locationRows(Application app) {
        SQLiteDatabase db = DatabaseUtilLocation.getDataBase(new AppEnvironment(app));
        // count(*) always returns one row, so moveToFirst succeeds even on an empty table.
        Cursor c = db.rawQuery("SELECT count(*) FROM location", null);
        c.moveToFirst();
        int rows = c.getInt(0);
        c.close();
        return rows;
    }

    /** What the local server's content API kept (ContentApi.uploads or usageLogs). */
    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> server(String kept) throws Exception {
        // Robolectric runs tests in its own class loader, so the server's class is fetched from
        // the system loader to reach the same static state the running server writes; the method
        // named by kept is static and is invoked without a receiver.
        return (List<Map<String, String>>) Class.forName("localserver.ContentApi", true, ClassLoader.getSystemClassLoader())
                .getMethod(kept).invoke(null);
    }
}
