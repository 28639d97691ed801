package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric as Android would: starts the launcher activity of the manifest, then
 * each activity the running one starts, lets the main looper and the app's background work run,
 * and keeps the running-task list (which the app reads) pointing at the current activity.
 */
public class AppRunner {
    private final Application app;
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private Activity current;

    public AppRunner(Application app) {
        this.app = app;
    }

    /** Grants the permissions the manifest asks for, then starts the activity it names for MAIN/LAUNCHER. */
    public Activity launch() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            setTopActivity(intent.getComponent());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            started.add(controller);
            current = controller.setup().get();
            return current;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity current() {
        return current;
    }

    /**
     * Lets the app run for up to {@code seconds} of its clock, starting every activity it starts on
     * the way, until an activity of {@code type} is the current one.
     */
    public <T extends Activity> T runUntil(Class<T> type, int seconds) {
        for (int step = 0; step < seconds * 10 && !type.isInstance(current); step++) {
            idle(100);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
            }
        }
        if (!type.isInstance(current)) {
            throw new AssertionError("stopped on " + current.getClass().getSimpleName() + ", not " + type.getSimpleName());
        }
        return type.cast(current);
    }

    /** Runs the main looper for {@code millis} of the app's clock, letting background threads post back. */
    public void idle(long millis) {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The texts of the visible TextViews (buttons included) of the current screen, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Ends the app's process state that outlives a Robolectric test (Parse and the open databases are kept statically). */
    public static void endProcess() throws Exception {
        DatabaseUtil.initializeDatabaseInstance();
        Class<?> parse = Class.forName("com.parse.Parse");
        // The offline queue of this app never started its network watcher, which destroy() would stop.
        Field queue = parse.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        Method destroy = parse.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    private void setTopActivity(ComponentName component) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = component;
        task.baseActivity = component;
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));
    }
}
