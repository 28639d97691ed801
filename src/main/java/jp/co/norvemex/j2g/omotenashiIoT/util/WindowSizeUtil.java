/*
 * Reads the default display's metrics on every call. It returns the width either in pixels or in
 * dp, where dp is pixels divided by density.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Width of the activity's default display, in pixels or in dp.
 */
public class WindowSizeUtil {

    public static int getWindowWidth(Activity activity) {
        return getDisplayMetrics(activity).widthPixels;
    }

    public static int getWindowDPWidth(Activity activity) {
        DisplayMetrics metrics = getDisplayMetrics(activity);
        // The cast truncates: 1080 px at density 2.625 is 411.43, returned as 411.
        return (int) (metrics.widthPixels / metrics.density);
    }

    private static DisplayMetrics getDisplayMetrics(Activity activity) {
        // A fresh DisplayMetrics is filled each time, so every call reflects the display as it is
        // then, including after rotation.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
