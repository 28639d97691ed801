/*
 * Reports which activity is on top of the most recent running task and whether it belongs to this
 * app. Both getters ask ActivityManager for a single task and read its topActivity.
 * isAppForeground calls getTopPackageName twice, once for the log line and once for the comparison
 * with this app's package name.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class ActivityTaskStackUtil {
    public static String getTopPackageName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A limit of 1 returns at most the most recent task; if the list comes back empty, get(0)
        // throws IndexOutOfBoundsException.
        List<ActivityManager.RunningTaskInfo> taskInfos = manager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo taskInfo = taskInfos.get(0);
        ComponentName componentName = taskInfo.topActivity;
        String packageName = componentName.getPackageName();

        return packageName;
    }

    public static String getTopClassName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfos = manager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo taskInfo = taskInfos.get(0);
        ComponentName componentName = taskInfo.topActivity;
        String className = componentName.getClassName();

        return className;
    }

    public static boolean isAppForeground(Context context) {
        LogEx.d("ActivityTaskStackUtil.isAppForeground: topPackageName=" + getTopPackageName(context));
        return getTopPackageName(context).equals(context.getPackageName());
    }
}
