/*
 * Base for content providers that can refuse callers from other apps. limitAccessFromThisAppOnly
 * looks up the running process with the caller's pid through getPackageNameFromPid and throws
 * SecurityException unless that process name equals this app's package name.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.Context;

public abstract class AbstractContentProvider extends ContentProvider {
    protected void limitAccessFromThisAppOnly(int pid) {
        String packageName = getPackageNameFromPid(pid);
        if (!packageName.equals(getContext().getPackageName()))
            throw new SecurityException();
    }

    /**
     * Scans ActivityManager's running processes for the pid and returns that process's name; null
     * means no process matched.
     */
    protected String getPackageNameFromPid(int pid) {
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }
}
