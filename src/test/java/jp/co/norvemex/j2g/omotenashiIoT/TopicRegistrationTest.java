/*
 * Checks that topic records written or deleted through RecordDataTopicMenu keep the launcher's
 * stored items in step, matched by itemid. setUp builds the app environment with InitializeData,
 * ignoring its progress callback, then opens the database that the record methods write to.
 * tearDown ends the process between tests.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.InitializeData;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.RecordDataTopicMenu;
import jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher.LauncherItem;
import jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher.LauncherItemDataUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** A topic's launcher registration is keyed by the topic's itemid, whichever code writes it. */
@RunWith(RobolectricTestRunner.class)
public class TopicRegistrationTest {
    private Application app;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // initializeEnvironment must report success, or the launcher data and database these tests
        // rely on are not in place.
        assertTrue(new InitializeData(app, new InitializeData.ProgressHandler() {
            @Override
            public void onProgressed(int finishedTasks, int totalTasks) {
            }
        }).initializeEnvironment());
        db = DatabaseUtil.getDataBase(new AppEnvironment(app));
    }

    @After
    public void tearDown() throws Exception {
        AppRunner.endProcess();
    }

    @Test
    public void topicAddedByUpdateWhileOnLauncherIsRegistered() {
        // The launcher preference is replaced by a single item "20" whose registered flag is not
        // set; only the topic update can set it.
        LauncherItem onLauncher = new LauncherItem();
        onLauncher.setItemid("20");
        LauncherItemDataUtil.saveLauncherItemArrayToPreference(app, Collections.singletonList(onLauncher));

        RecordDataTopicMenu record = new RecordDataTopicMenu(app, new AppEnvironment(app));
        record.setData("id", "20");
        record.setData("topicname", "Festival");
        record.execUpdateData(db);

        // 1 means registered: writing topic 20 while item 20 is on the launcher must mark that
        // item registered.
        assertEquals(1, LauncherItemDataUtil.getLauncherItem(app, "20").getRegistered());
    }

    @Test
    public void topicDeletedByUpdateLeavesLauncher() {
        // Item 12 comes from the initial data and is registered first, so the deletion has to
        // remove an item that is in use.
        LauncherItemDataUtil.updateRegistered(app, LauncherItemDataUtil.getLauncherItem(app, "12"), true);

        new RecordDataTopicMenu(app, new AppEnvironment(app)).execDeleteData(db, "12");

        // Every listed item is checked, so the test fails if item 12 survives anywhere in the
        // list.
        for (LauncherItem item : LauncherItemDataUtil.getLauncherItemList(app, false, true)) {
            assertNotEquals("12", item.getItemid());
        }
    }
}
