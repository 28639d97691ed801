package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.support.v4.view.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import jp.co.norvemex.j2g.omotenashiIoT.notice.NoticeOverlayWebViewerActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.DataUpdateChecker;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LocationUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone for the app in Robolectric: starts the launcher activity of the manifest, keeps
 * the activity stack (each activity the app starts is started, a finished one returns to the one
 * below with its result), starts the app's services, fires due alarms, and does a user's steps
 * (taps, typing, back, time passing, location fixes, battery, sensors, camera, gallery, pushes,
 * notifications and Wi-Fi networks). Intents for other apps are printed as {@code Outside: <intent>}; the app
 * goes behind that app and the user comes back.
 */
public class AppRunner {
    private final Application app;
    private final List<Entry> stack = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final List<Intent> outside = new ArrayList<>();
    private final Set<Notification> notificationsSeen = Collections.newSetFromMap(new java.util.IdentityHashMap<Notification, Boolean>());
    private int toastsSeen;
    private final List<ScanResult> networksInRange = new ArrayList<>();
    private Pair<Integer, Boolean> enableSeen;
    private NetworkInfo beforeWifi;

    private static class Entry {
        ActivityController<? extends Activity> controller;
        Intent intent;
        Entry caller;
        boolean stopped;
    }

    public AppRunner(Application app) {
        this.app = app;
    }

    /** Grants the manifest's permissions, sets up the device, then starts the MAIN/LAUNCHER activity. */
    public Activity launch() throws Exception {
        // One server per JVM: loaded by the system class loader, outside Robolectric's sandboxes.
        Class.forName("localserver.LocalServer", true, ClassLoader.getSystemClassLoader()).getMethod("start").invoke(null);
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        Robolectric.setupContentProvider(DeviceGallery.class, MediaStore.AUTHORITY);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The phone has one app that takes shared text (a share chooser lists it).
        ResolveInfo notes = new ResolveInfo();
        notes.activityInfo = new android.content.pm.ActivityInfo();
        notes.activityInfo.packageName = "com.example.notes";
        notes.activityInfo.name = "com.example.notes.ShareActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND)
                .addCategory(Intent.CATEGORY_DEFAULT).setType("text/plain"), notes);
        // Wi-Fi is on and joined to no network, as its sticky state broadcast says.
        networkState(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        // The battery is charged, as its sticky state broadcast says (with none, the app reads it as empty).
        battery(100);
        // The phone's wall clock shows the date the app reads, so fixes and photos are stamped on today.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Frames are drawn as the app's clock passes; otherwise an endless animation never lets the looper go idle.
        ShadowChoreographer.setPaused(true);
        // A media player called in a wrong state reports an error, as on a device, rather than throwing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        ShadowMediaPlayer.setMediaInfoProvider(source -> media(ReflectionHelpers.<String>getField(source, "dataSource")));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launcher, launcher, -1);
    }

    /**
     * What the media player finds at a content URI: the audio that the app's provider opens there, as
     * long as it lasts (in a format Java reads, such as WAV); nothing where the provider opens none.
     */
    private ShadowMediaPlayer.MediaInfo media(String uri) {
        try (InputStream in = new BufferedInputStream(app.getContentResolver().openInputStream(Uri.parse(uri)))) {
            AudioInputStream audio = AudioSystem.getAudioInputStream(in);
            return new ShadowMediaPlayer.MediaInfo((int) (audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate()), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Starts the app as a user does the first time: agrees to the terms of use, registers the
     * first-run user settings with a country, closes the notice that pops up, and waits on the top screen.
     */
    public static AppRunner startOnTop() throws Exception {
        AppRunner runner = new AppRunner(RuntimeEnvironment.getApplication());
        runner.launch();
        runner.firstStartToTop();
        return runner;
    }

    /** After {@link #launch()}: the first start's screens as a user passes them, up to the top screen. */
    public void firstStartToTop() throws Exception {
        runUntil(AgreeToTermsOfUseActivity.class, 10).findViewById(R.id.buttonAgree).performClick();
        runUntil(SettingsUserSettingInitialActivity.class, 60);
        for (String step : new String[] {"Country", "Thailand(Thailand)"}) {
            step(step);
            settle();
        }
        step(current().getString(R.string.register));
        runUntil(TopActivity.class, 60);
        // The top screen's first start runs a forced data update that rewrites the area-map files which the
        // area page reads when it is first drawn; the update is let end first, so that page reads whole files.
        awaitBackground(60_000);
        settle();
        idle(3000);
        if (current() instanceof NoticeOverlayWebViewerActivity) {
            step("#close_button");
            settle();
        }
    }

    /** Starts {@code intent} resolved to this app's activity; {@code requested} is the intent as the app gave it. */
    @SuppressWarnings("unchecked")
    private Activity start(Intent intent, Intent requested, int requestCode) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (type.isInstance(stack.get(i).controller.get())) {
                    while (stack.size() > i + 1) {
                        remove(stack.get(stack.size() - 1));
                    }
                    Entry kept = stack.get(i);
                    kept.controller.newIntent(intent);
                    bringBack(kept);
                    return kept.controller.get();
                }
            }
        }
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.stopped) {
            below.controller.pause();
            focus(below, false);
        }
        Entry entry = new Entry();
        entry.intent = requested;
        entry.caller = requestCode >= 0 ? below : null;
        setTopActivity(intent.getComponent());
        entry.controller = Robolectric.buildActivity(type, intent);
        stack.add(entry);
        // Back finishes an activity unless it is its task's root (Android 12 and later).
        shadowOf(entry.controller.get()).setIsTaskRoot(stack.size() == 1);
        entry.controller.setup();
        // The display draws the new window's first frame.
        frames(ShadowChoreographer.getFrameDelay().toMillis());
        focus(entry, true);
        if (below != null && !below.stopped && !translucent(entry.controller.get())) {
            below.controller.stop();
            below.stopped = true;
        }
        return entry.controller.get();
    }

    /** Whether the activity was destroyed, read from Activity's own state since an app may override isDestroyed(). */
    private static boolean destroyed(Activity activity) {
        return ReflectionHelpers.<Boolean>getField(activity, "mDestroyed");
    }

    private static boolean translucent(Activity activity) {
        android.content.res.TypedArray a = activity.getTheme().obtainStyledAttributes(
                new int[] {android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating});
        boolean result = a.getBoolean(0, false) || a.getBoolean(1, false);
        a.recycle();
        return result;
    }

    /** Takes an entry off the stack: pauses, stops and destroys it, and hands its result to its caller. */
    private void remove(Entry entry) {
        Activity activity = entry.controller.get();
        stack.remove(entry);
        if (!stack.isEmpty()) {
            shadowOf(stack.get(0).controller.get()).setIsTaskRoot(true);
        }
        if (!destroyed(activity)) {
            if (!entry.stopped) {
                entry.controller.pause().stop();
            }
            entry.controller.destroy();
        }
        if (entry.caller != null && stack.contains(entry.caller)) {
            ShadowActivity finished = shadowOf(activity);
            shadowOf(entry.caller.controller.get()).receiveResult(entry.intent, finished.getResultCode(), finished.getResultIntent());
        }
    }

    private void bringBack(Entry entry) {
        setTopActivity(entry.controller.get().getComponentName());
        if (entry.stopped) {
            entry.controller.restart();
            entry.stopped = false;
        }
        entry.controller.resume().visible().topActivityResumed(true);
        focus(entry, true);
    }

    /** The window of the activity on top has the focus, as on the phone (an activity finished at its start has no window). */
    private static void focus(Entry entry, boolean hasFocus) {
        if (!entry.controller.get().isFinishing()) {
            entry.controller.windowFocusChanged(hasFocus);
        }
    }

    /** The intents for other apps that the app has sent, oldest first. */
    public List<Intent> outside() {
        return outside;
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /**
     * Starts what the app asked for since the last call (activities, services, stops) and takes
     * finished activities off the stack. Returns whether anything happened.
     */
    private boolean pump() {
        boolean changed = false;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ShadowActivity.IntentForResult forResult = shadowOf(app).getNextStartedActivityForResult();
            ComponentName own = ownComponent(next, app.getPackageManager().queryIntentActivities(next, 0));
            if (own == null) {
                System.out.println("Outside: " + next.toUri(0));
                outside.add(next);
                // The other app comes to the front, and the user comes back from it.
                Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                if (top != null && !top.stopped && !top.controller.get().isFinishing()) {
                    top.controller.pause();
                    focus(top, false);
                    top.controller.stop();
                    top.stopped = true;
                    bringBack(top);
                }
                continue;
            }
            start(new Intent(next).setComponent(own), next, forResult == null ? -1 : forResult.requestCode);
            changed = true;
        }
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            ComponentName own = ownComponent(next, app.getPackageManager().queryIntentServices(next, 0));
            if (own == null) {
                continue;
            }
            ServiceController<? extends Service> running = service(own);
            if (running == null) {
                running = Robolectric.buildService(serviceClass(own), new Intent(next).setComponent(own)).create();
                services.add(running);
            }
            running.withIntent(next).startCommand(0, services.size());
            changed = true;
        }
        while ((next = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> running = next.getComponent() == null ? null : service(next.getComponent());
            if (running != null) {
                services.remove(running);
                running.destroy();
                changed = true;
            }
        }
        for (ServiceController<? extends Service> running : new ArrayList<>(services)) {
            if (shadowOf(running.get()).isStoppedBySelf()) {
                services.remove(running);
                running.destroy();
                changed = true;
            }
        }
        changed |= joinWifi();
        for (Entry entry : new ArrayList<>(stack)) {
            Activity activity = entry.controller.get();
            if (activity.isFinishing() || destroyed(activity)) {
                boolean wasTop = entry == stack.get(stack.size() - 1);
                remove(entry);
                if (wasTop && !stack.isEmpty()) {
                    bringBack(stack.get(stack.size() - 1));
                }
                changed = true;
            }
        }
        // As on a device, the window on top takes the focus once it is shown, and the windows below lose it.
        for (Entry entry : stack) {
            Activity activity = entry.controller.get();
            boolean top = entry == stack.get(stack.size() - 1);
            if (activity.hasWindowFocus() != top && activity.getWindow().getDecorView().isAttachedToWindow()) {
                entry.controller.windowFocusChanged(top);
            }
        }
        return changed;
    }

    private ComponentName ownComponent(Intent intent, List<ResolveInfo> resolved) {
        if (intent.getComponent() != null) {
            return app.getPackageName().equals(intent.getComponent().getPackageName()) ? intent.getComponent() : null;
        }
        for (ResolveInfo info : resolved) {
            android.content.pm.ComponentInfo component = info.activityInfo != null ? info.activityInfo : info.serviceInfo;
            if (app.getPackageName().equals(component.packageName)) {
                return new ComponentName(component.packageName, component.name);
            }
        }
        return null;
    }

    private ServiceController<? extends Service> service(ComponentName component) {
        for (ServiceController<? extends Service> running : services) {
            if (running.get().getClass().getName().equals(component.getClassName())) {
                return running;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName component) {
        try {
            return (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the app run for up to {@code seconds} of its clock, starting every activity it starts on
     * the way, until an activity of {@code type} is on the stack; returns the topmost one.
     */
    public <T extends Activity> T runUntil(Class<T> type, int seconds) {
        for (int step = 0; step <= seconds * 10; step++) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (type.isInstance(stack.get(i).controller.get())) {
                    return type.cast(stack.get(i).controller.get());
                }
            }
            idle(100);
        }
        throw new AssertionError("stopped on " + current().getClass().getSimpleName() + ", not " + type.getSimpleName());
    }

    /**
     * Runs the main looper for {@code millis} of the app's clock, letting background work post back,
     * then starts and finishes what the app asked for.
     */
    public void idle(long millis) {
        awaitBackground(3000);
        frames(millis);
        pump();
    }

    /** Waits up to {@code millis} of real time for the app's background tasks to end. */
    private static void awaitBackground(long millis) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long until = System.nanoTime() + millis * 1_000_000L;
        do {
            sleep(10);
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.nanoTime() < until);
    }

    /** Lets the app run until nothing more happens: one second of its clock with no activity started or finished. */
    public void settle() {
        for (int quiet = 0, i = 0; quiet < 10 && i < 300; i++) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            sleep(10);
            frames(100);
            quiet = pump() || busy ? 0 : quiet + 1;
        }
    }

    /** Runs the main looper for {@code millis} of the app's clock, one frame of the display at a time. */
    private static void frames(long millis) {
        long frame = ShadowChoreographer.getFrameDelay().toMillis();
        long left = millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(frame, left)));
            left -= frame;
        } while (left > 0);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Does the steps, separated by ";", printing after each what the user sees. */
    public void runSteps(String steps) throws Exception {
        int number = 0;
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            number++;
            System.out.println("Step " + number + ": " + step);
            step(step);
            settle();
            print(new File("target/step-" + number + ".png"));
        }
    }

    /** Does one step of the user or the device (see the README). */
    public void step(String step) throws Exception {
        int colon = step.indexOf(':');
        String verb = colon > 0 ? step.substring(0, colon) : step;
        String arg = colon > 0 ? step.substring(colon + 1) : "";
        switch (verb) {
            case "back":
                back();
                return;
            case "long":
                touch(find(arg), null, 1000);
                return;
            case "drag":
                String[] ends = arg.split(">", 2);
                touch(find(ends[0]), find(ends[1]), 1000);
                return;
            case "swipe":
                swipe(arg);
                return;
            case "wait":
                waitFor(Double.parseDouble(arg));
                return;
            case "fix":
                fix(arg);
                return;
            case "battery":
                battery(Integer.parseInt(arg));
                return;
            case "rotate":
                rotate();
                return;
            case "heading":
                heading(Double.parseDouble(arg.replace(",flat", "")), arg.endsWith(",flat"));
                return;
            case "camera":
                camera(colon > 0 ? arg : null);
                return;
            case "photo":
                photo(arg);
                return;
            case "push":
                app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                        .putExtra("com.parse.Data", arg));
                return;
            case "notification":
                notification(arg);
                return;
            case "wifi":
                wifi(arg);
                return;
            default:
                break;
        }
        if (step.startsWith("#")) {
            int equals = step.indexOf('=');
            View view = findById(equals > 0 ? step.substring(1, equals) : step.substring(1));
            if (equals > 0) {
                view.requestFocus();
                if (view instanceof android.widget.SearchView) {
                    // A search field takes the typed text as its query.
                    ((android.widget.SearchView) view).setQuery(step.substring(equals + 1), false);
                } else {
                    ((TextView) view).setText(step.substring(equals + 1));
                }
            } else {
                tap(view);
            }
            return;
        }
        tap(step);
    }

    // ---- taps -------------------------------------------------------------------------------

    /** The roots that take touches, the topmost first: a shown pop-up, a shown dialog, the screen. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            roots.add(popup.getContentView().getRootView());
        }
        Dialog dialog = topDialog();
        if (dialog != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        if (current() != null) {
            roots.add(current().getWindow().getDecorView());
        }
        return roots;
    }

    /** The latest dialog shown and still showing over the current activity. */
    private Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (!(owner instanceof Activity) && owner instanceof android.content.ContextWrapper) {
                owner = ((android.content.ContextWrapper) owner).getBaseContext();
            }
            if (shown.get(i).isShowing() && (owner == current() || !(owner instanceof Activity))) {
                return shown.get(i);
            }
        }
        return null;
    }

    private void tap(String text) {
        for (View root : roots()) {
            View view = findText(root, text, false);
            if (view != null && view.getGlobalVisibleRect(new Rect())) {
                tap(view);
                return;
            }
            for (WebView web : webViews(root)) {
                if (ShadowWebEngine.tapLink(web, text)) {
                    return;
                }
            }
        }
        for (com.google.android.gms.maps.GoogleMap map : googleMaps()) {
            for (com.google.android.gms.maps.model.Marker marker : map.getMarkers()) {
                if (text.equals(marker.getTitle())) {
                    map.tapMarker(marker);
                    return;
                }
            }
        }
        for (org.osmdroid.views.MapView map : osmMaps()) {
            for (org.osmdroid.views.overlay.OverlayItem item : osmItems(map)) {
                if (text.equals(item.getTitle())) {
                    // The phone shows the map drawn (osmdroid places a pin where it last drew it), then a
                    // touch on the marker's point (its pin stands above it), held as a tap, then the
                    // double-tap wait after which the map confirms a single tap.
                    map.draw(new Canvas(Bitmap.createBitmap(Math.max(1, map.getWidth()), Math.max(1, map.getHeight()), Bitmap.Config.ARGB_8888)));
                    Point at = map.getProjection().toPixels(item.getPoint(), null);
                    int[] origin = new int[2];
                    map.getLocationInWindow(origin);
                    float[] point = {origin[0] + at.x, origin[1] + at.y - 5};
                    long down = SystemClock.uptimeMillis();
                    dispatch(map.getRootView(), down, MotionEvent.ACTION_DOWN, point);
                    frames(50);
                    dispatch(map.getRootView(), down, MotionEvent.ACTION_UP, point);
                    frames(ViewConfiguration.getDoubleTapTimeout() + 50);
                    return;
                }
            }
        }
        Menu menu = current() == null ? null : shadowOf(current()).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && text.contentEquals(String.valueOf(item.getTitle()))) {
                current().onOptionsItemSelected(item);
                return;
            }
        }
        // Then a view scrolled away, and last a view whose text starts with TEXT.
        for (boolean prefix : new boolean[] {false, true}) {
            for (View root : roots()) {
                View view = findText(root, text, prefix);
                if (view != null) {
                    tap(view);
                    return;
                }
            }
        }
        throw new AssertionError("nothing on screen reads \"" + text + "\"");
    }

    /** The Google maps of the shown map fragments of the current screen. */
    private List<com.google.android.gms.maps.GoogleMap> googleMaps() {
        List<com.google.android.gms.maps.GoogleMap> maps = new ArrayList<>();
        if (current() instanceof android.support.v4.app.FragmentActivity) {
            for (android.support.v4.app.Fragment fragment
                    : ((android.support.v4.app.FragmentActivity) current()).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof com.google.android.gms.maps.SupportMapFragment && fragment.isVisible()
                        && fragment.getView().isShown()) {
                    maps.add(((com.google.android.gms.maps.SupportMapFragment) fragment).getMap());
                }
            }
        }
        return maps;
    }

    /** The shown osmdroid maps of the current screen. */
    private List<org.osmdroid.views.MapView> osmMaps() {
        List<org.osmdroid.views.MapView> maps = new ArrayList<>();
        List<View> views = new ArrayList<>();
        views.add(current() == null ? null : current().getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.remove(0);
            if (view instanceof org.osmdroid.views.MapView && view.isShown()) {
                maps.add((org.osmdroid.views.MapView) view);
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    views.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        return maps;
    }

    /** The marker items of an osmdroid map's overlays. */
    private static List<org.osmdroid.views.overlay.OverlayItem> osmItems(org.osmdroid.views.MapView map) {
        List<org.osmdroid.views.overlay.OverlayItem> items = new ArrayList<>();
        for (org.osmdroid.views.overlay.Overlay overlay : map.getOverlays()) {
            if (overlay instanceof org.osmdroid.views.overlay.ItemizedOverlay) {
                org.osmdroid.views.overlay.ItemizedOverlay<?> itemized = (org.osmdroid.views.overlay.ItemizedOverlay<?>) overlay;
                for (int i = 0; i < itemized.size(); i++) {
                    items.add(itemized.getItem(i));
                }
            }
        }
        return items;
    }

    private View find(String text) {
        if (text.startsWith("#")) {
            return findById(text.substring(1));
        }
        for (boolean prefix : new boolean[] {false, true}) {
            for (View root : roots()) {
                View view = findText(root, text, prefix);
                if (view != null) {
                    return view;
                }
            }
        }
        throw new AssertionError("nothing on screen reads \"" + text + "\"");
    }

    private View findById(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        for (View root : roots()) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        throw new AssertionError("no view #" + name + " on screen");
    }

    /**
     * The shown view whose text or description is {@code text} (with {@code prefix}: whose text starts
     * with it), preferring one that is on screen.
     */
    private static View findText(View root, String text, boolean prefix) {
        List<View> found = new ArrayList<>();
        collect(root, text, prefix, found);
        for (View view : found) {
            if (view.getGlobalVisibleRect(new Rect())) {
                return view;
            }
        }
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View view, String text, boolean prefix, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence description = view.getContentDescription();
        String shown = view instanceof TextView ? ((TextView) view).getText().toString().trim() : null;
        if ((shown != null && (prefix ? shown.startsWith(text) : shown.equals(text)))
                || (!prefix && description != null && text.equals(description.toString()))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text, prefix, found);
            }
        }
    }

    private static List<WebView> webViews(View view) {
        List<WebView> found = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof WebView) {
                found.add((WebView) view);
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    found.addAll(webViews(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return found;
    }

    /** A tap: a touch down and up on the view where it shows, or its click when it can't be brought on screen. */
    private void tap(View view) {
        if (bringOnScreen(view)) {
            touch(view, null, 50);
            return;
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
    }

    /** Pages a pager to the view's page and scrolls it into view, as a user would before touching it. */
    private static boolean bringOnScreen(View view) {
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof ViewPager) {
                ViewPager pager = (ViewPager) child.getParent();
                try {
                    Method infoForChild = ViewPager.class.getDeclaredMethod("infoForChild", View.class);
                    infoForChild.setAccessible(true);
                    Object info = infoForChild.invoke(pager, child);
                    Field position = info.getClass().getDeclaredField("position");
                    position.setAccessible(true);
                    pager.setCurrentItem(position.getInt(info), false);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        // A frame passes, laying the screen out where it now shows.
        frames(ShadowChoreographer.getFrameDelay().toMillis());
        Rect shown = new Rect();
        return view.getGlobalVisibleRect(shown) && shown.contains((int) center(view)[0], (int) center(view)[1]);
    }

    /** Touches {@code from}, holds it {@code holdMillis}, moves onto {@code to} if given, and lets go. */
    private void touch(View from, View to, long holdMillis) {
        bringOnScreen(from);
        View root = from.getRootView();
        float[] start = center(from);
        long down = SystemClock.uptimeMillis();
        dispatch(root, down, MotionEvent.ACTION_DOWN, start);
        frames(holdMillis);
        float[] end = start;
        if (to != null) {
            end = center(to);
            for (int i = 1; i <= 10; i++) {
                float[] at = {start[0] + (end[0] - start[0]) * i / 10, start[1] + (end[1] - start[1]) * i / 10};
                dispatch(root, down, MotionEvent.ACTION_MOVE, at);
                frames(50);
            }
            frames(300);
        }
        dispatch(root, down, MotionEvent.ACTION_UP, end);
    }

    private static float[] center(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    private static void dispatch(View root, long downTime, int action, float[] at) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at[0], at[1], 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    private void swipe(String direction) {
        View root = current().getWindow().getDecorView();
        float y = root.getHeight() / 2f;
        float left = root.getWidth() * 0.15f;
        float right = root.getWidth() * 0.85f;
        boolean toLeft = "left".equals(direction);
        float[] start = {toLeft ? right : left, y};
        long down = SystemClock.uptimeMillis();
        dispatch(root, down, MotionEvent.ACTION_DOWN, start);
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            float x = start[0] + (toLeft ? left - right : right - left) * i / 10;
            dispatch(root, down, i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, new float[] {x, y});
        }
        // The phone draws frames while the fling runs; a pager's scroll moves on, and settles its page, as it is drawn.
        Canvas frame = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(frame);
        }
    }

    private void back() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            return;
        }
        Dialog dialog = topDialog();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (dialog != null) {
                dialog.dispatchKeyEvent(event);
            } else {
                current().dispatchKeyEvent(event);
            }
        }
        Entry root = stack.get(0);
        if (stack.size() == 1 && root.controller.get().isFinishing() && shadowOf(app).peekNextStartedActivity() == null) {
            // Since Android 12, back on the task's root activity moves the task to the background instead of finishing it
            // (one that finished itself and started another screen is over).
            shadowOf(root.controller.get()).resetIsFinishing();
            root.controller.pause().stop();
            root.stopped = true;
        }
    }

    // ---- the device -------------------------------------------------------------------------

    /** Lets {@code seconds} of the app's clock pass, firing each alarm when it is due. */
    private void waitFor(double seconds) {
        long end = SystemClock.uptimeMillis() + (long) (seconds * 1000);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(alarms);
        while (SystemClock.uptimeMillis() < end) {
            long step = Math.min(1000, end - SystemClock.uptimeMillis());
            if (realTimerWaiting()) {
                sleep(step);
            }
            idle(step);
            for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadow.getScheduledAlarms())) {
                boolean elapsed = alarm.type == AlarmManager.ELAPSED_REALTIME || alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP;
                long now = elapsed ? SystemClock.elapsedRealtime() : ShadowSystem.currentTimeMillis();
                if (alarm.triggerAtTime <= now) {
                    shadow.fireAlarm(alarm);
                }
            }
        }
    }

    /** Whether a java.util.Timer of the app waits: it runs on the real clock, so waiting passes in real time too. */
    private static boolean realTimerWaiting() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                return true;
            }
        }
        return false;
    }

    /** The phone sees the Wi-Fi network {@code ssid}, which the app may join; "off": it sees none and leaves the one it is on. */
    private void wifi(String ssid) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        if ("off".equals(ssid)) {
            networksInRange.clear();
            if (wifi.getConnectionInfo().getNetworkId() != -1) {
                shadowOf(wifi).setConnectionInfo(null);
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(beforeWifi);
                networkState(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
            }
        } else {
            int h = ssid.hashCode();
            networksInRange.add(ShadowScanResult.newInstance(ssid,
                    String.format("02:00:00:%02x:%02x:%02x", (h >> 16) & 255, (h >> 8) & 255, h & 255), "[ESS]", -50, 2412));
        }
        shadowOf(wifi).setScanResults(new ArrayList<>(networksInRange));
    }

    /** When the app has enabled a configured network that is in range, Android joins it and reports it connected. */
    private boolean joinWifi() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Pair<Integer, Boolean> enabled = shadowOf(wifi).getLastEnabledNetwork();
        if (enabled == null || enabled == enableSeen) {
            return false;
        }
        enableSeen = enabled;
        WifiConfiguration config = shadowOf(wifi).getWifiConfiguration(enabled.first);
        for (ScanResult network : networksInRange) {
            if (config != null && config.SSID.equals("\"" + network.SSID + "\"")) {
                WifiInfo info = ShadowWifiInfo.newInstance();
                shadowOf(info).setSSID(network.SSID);
                shadowOf(info).setBSSID(network.BSSID);
                shadowOf(info).setRssi(network.level);
                shadowOf(info).setNetworkId(enabled.first);
                shadowOf(wifi).setConnectionInfo(info);
                ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivity.getActiveNetworkInfo() == null || connectivity.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI) {
                    beforeWifi = connectivity.getActiveNetworkInfo();
                }
                shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
                networkState(NetworkInfo.DetailedState.CONNECTING, NetworkInfo.State.CONNECTING);
                networkState(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
                return true;
            }
        }
        return false;
    }

    private void networkState(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state)));
    }

    private void fix(String latLon) {
        String[] parts = latLon.split(",");
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(Double.parseDouble(parts[0].trim()));
            location.setLongitude(Double.parseDouble(parts[1].trim()));
            location.setAccuracy(10);
            location.setTime(ShadowSystem.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** The phone turns a quarter: the screen's orientation changes, and the screen on top is recreated unless it handles that. */
    private void rotate() {
        boolean land = app.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
        stack.get(stack.size() - 1).controller.configurationChange();
    }

    private void battery(int percent) {
        BatteryManager manager = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent);
        shadowOf(manager).setIsCharging(false);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** The phone held upright, its back camera facing {@code degrees} from magnetic north. */
    private void heading(double degrees, boolean flat) {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        double theta = Math.toRadians(degrees);
        // Device axes in (east, north, up): y is up, z points back at the user, x = y cross z.
        // A field of 20 uT north and 40 uT down, and gravity read as +9.81 along y.
        float[] field = {(float) (-20 * Math.sin(theta)), -40f, (float) (-20 * Math.cos(theta))};
        float[] gravity = {0f, SensorManager.GRAVITY_EARTH, 0f};
        if (flat) {
            // Lying face up: y points ahead (facing DEG), z up, so gravity reads +9.81 along z.
            field = new float[] {(float) (-20 * Math.sin(theta)), (float) (20 * Math.cos(theta)), -40f};
            gravity = new float[] {0f, 0f, SensorManager.GRAVITY_EARTH};
        }
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Sensors report a stream, not one value: three seconds of it at 20 ms (apps filter the readings).
        for (int i = 0; i < 150; i++) {
            shadowOf(manager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(magnetometer, field).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), magnetometer);
            shadowOf(manager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, gravity).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), accelerometer);
        }
    }

    /** Hands the open camera a preview frame (NV21) showing a QR code of {@code text}, or a plain frame. */
    private void camera(String text) throws Exception {
        Camera camera = findCamera();
        if (camera == null) {
            throw new AssertionError("no camera is open");
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        java.util.Arrays.fill(frame, 0, size.width * size.height, (byte) 200);
        if (text != null) {
            int side = Math.min(size.width, size.height);
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            int left = (size.width - side) / 2;
            int top = (size.height - side) / 2;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    frame[(top + y) * size.width + left + x] = (byte) (code.get(x, y) ? 0 : 255);
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private Camera findCamera() throws IllegalAccessException {
        List<Object> holders = new ArrayList<>();
        holders.add(current());
        collectViews(current().getWindow().getDecorView(), holders);
        if (current() instanceof android.support.v4.app.FragmentActivity) {
            holders.addAll(((android.support.v4.app.FragmentActivity) current()).getSupportFragmentManager().getFragments());
        }
        for (Object holder : holders) {
            for (Class<?> type = holder.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (field.getType() == Camera.class) {
                        field.setAccessible(true);
                        Object camera = field.get(holder);
                        if (camera != null) {
                            return (Camera) camera;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static void collectViews(View view, List<Object> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectViews(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /** A photo taken at the given place now: a JPEG in the camera folder, registered in the gallery. */
    private void photo(String latLon) throws Exception {
        String[] parts = latLon.split(",");
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        folder.mkdirs();
        long now = ShadowSystem.currentTimeMillis();
        File file = new File(folder, "IMG_" + now + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(70, 130, 180));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, now);
        values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Images.Media.LATITUDE, Double.parseDouble(parts[0].trim()));
        values.put(MediaStore.Images.Media.LONGITUDE, Double.parseDouble(parts[1].trim()));
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void notification(String text) throws PendingIntent.CanceledException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    || text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                notification.contentIntent.send();
                return;
            }
        }
        throw new AssertionError("no notification reads \"" + text + "\"");
    }

    // ---- what the user sees -----------------------------------------------------------------

    /** Prints the notifications and toasts since the last print, the screen's class, the texts of a dialog or pop-up on top, then of the screen, and saves a screenshot. */
    public void print(File screenshot) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notificationsSeen.add(notification)) {
                System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        List<android.widget.Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Activity screen = current();
        System.out.println("Screen: " + (screen == null ? "none (the app has no activity)" : screen.getClass().getName()
                + (stack.get(stack.size() - 1).stopped ? " (the app is in the background)" : "")));
        List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            String indent = i < roots.size() - 1 || screen == null ? "  [on top] " : "  ";
            for (String text : visibleTexts(roots.get(i))) {
                System.out.println(indent + text);
            }
        }
        for (com.google.android.gms.maps.GoogleMap map : googleMaps()) {
            for (com.google.android.gms.maps.model.Marker marker : map.getMarkers()) {
                System.out.println("  Marker: " + marker.getTitle());
            }
            for (com.google.android.gms.maps.model.Polyline line : map.getPolylines()) {
                System.out.println(String.format("  Line: %d points, colour #%08X", line.getPoints().size(), line.getColor()));
            }
        }
        for (org.osmdroid.views.MapView map : osmMaps()) {
            for (org.osmdroid.views.overlay.OverlayItem item : osmItems(map)) {
                System.out.println("  Marker: " + item.getTitle());
            }
        }
        if (screen != null) {
            View decor = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            for (int i = roots.size() - 1; i >= 0; i--) {
                View root = roots.get(i);
                canvas.save();
                canvas.translate((decor.getWidth() - root.getWidth()) / 2f, i == roots.size() - 1 ? 0 : (decor.getHeight() - root.getHeight()) / 2f);
                root.draw(canvas);
                canvas.restore();
            }
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + screenshot.getPath());
        }
    }

    /** The texts of the visible TextViews (buttons included) and web pages under a view, in layout order. */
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
        if (view instanceof WebView && ShadowWebEngine.pageText((WebView) view) != null) {
            texts.add("Page: " + ShadowWebEngine.pageText((WebView) view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Ends the app's process state that outlives a Robolectric test (Parse, the open databases, the
     * data update's state and the singletons that keep the first Context are kept statically).
     */
    public static void endProcess() throws Exception {
        DatabaseUtil.initializeDatabaseInstance();
        jp.co.norvemex.j2g.omotenashiIoT.new_ee.DatabaseUtilNewEE.initializeDatabaseInstance();
        clear(DataUpdateChecker.class, "isUpdating", "isOpeningUpdate", "updateDBData", "cancellationHandler", "updateDataTask");
        clear(LocationUtil.class, "locationUtilCore");
        clear(jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger.class, "mModelCourseId");
        clear(jp.co.norvemex.j2g.omotenashiIoT.geofence.GeofenceNotify.class, "mStarted", "mGoogleApiClient",
                "mGeofenceNotifyData", "mGeofenceHighFrequencyData", "mChangeLocationPendingIntent", "retentionLocation");
        clear(jp.co.norvemex.j2g.omotenashiIoT.geofence.GeofenceNotifyUtil.class, "isAsyncSpotInfoUpdating",
                "asyncProximityAlertRegister", "localLocation");
        // A new process has none of the app's singletons (static fields of their own class), which keep the old app's context.
        Path classes = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(classes.resolve(AppRunner.class.getPackage().getName().replace('.', '/')))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = classes.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, AppRunner.class.getClassLoader());
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (field.getType() == type && Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
        Class<?> parse = Class.forName("com.parse.Parse");
        // The offline queue of this app never started its network watcher, which destroy() would stop.
        Field queue = parse.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        Method destroy = parse.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
        // Static state of the app that a new process starts without.
        ReflectionHelpers.setStaticField(jp.co.norvemex.j2g.omotenashiIoT.util.CountryDBOpenHelper.class, "sHelper", null);
        ReflectionHelpers.setStaticField(SettingsUserSettingSelectCountryFragment.class, "mSelectedCountryCode", "");
        ReflectionHelpers.setStaticField(jp.co.norvemex.j2g.omotenashiIoT.util.ErrorDialogUtil.class, "isDisplayingErrorDialog", false);
        ReflectionHelpers.setStaticField(SlideshowActivity.class, "_isDestroyed", true);
    }

    /** Sets the named static fields back to false or null. */
    private static void clear(Class<?> type, String... names) throws ReflectiveOperationException {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
        }
    }

    private void setTopActivity(ComponentName component) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = component;
        task.baseActivity = component;
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));
    }
}
