/*
 * Finds the current process's name by matching its pid among ActivityManager's running processes,
 * caches the first non-null answer in a volatile field with double-checked locking, and compares
 * it with the app's package name to tell the main process apart.
 */
package com.calnefen.rydrawing.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.calnefen.rydrawing.base.AppGlobals;

import java.util.List;

public class ProcessUtils {
    private static final String MAIN_PACKAGE_NAME = "com.calnefen.rydrawing";
    private static volatile String cachedProcessName = null;
    private static final Object processNameLock = new Object();

    private ProcessUtils() {
        // Throwing here blocks instantiation even through reflection.
        throw new InstantiationError("Must not instantiate this class");
    }

    /**
     * 是否是在主进程中.
     *
     * @return true则在主进程 ；false则在其他进程
     */
    public static boolean isMainProcess() {
        // Android names the main process after the package; extra processes carry a suffix such as
        // ":remote" and so fail this match.
        return MAIN_PACKAGE_NAME.equals(getProcessName());
    }

    /**
     * 获取当前进程名.
     *
     * @return 当前进程名
     */
    public static String getProcessName() {
        String name = cachedProcessName;
        if (name != null) {
            return name;
        }
        synchronized (processNameLock) {
            // Re-checked under the lock so only one thread does the lookup; a null result is not
            // kept, so later calls try again.
            if (cachedProcessName != null) {
                return cachedProcessName;
            }
            cachedProcessName = getCurrentProcessName(AppGlobals.getAppContext());
            return cachedProcessName;
        }
    }

    /**
     * 根据pid获取应用名(包名).
     *
     * @param context {@code Context}
     * @return 返回包名
     */
    public static String getCurrentProcessName(Context context) {
        if (context == null) {
            return null;
        }
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infoList = activityManager.getRunningAppProcesses();
        if (infoList != null && !infoList.isEmpty()) {
            for (ActivityManager.RunningAppProcessInfo info : infoList) {
                if (info != null && info.pid == pid) {
                    return info.processName;
                }
            }
        }
        // Null when no context is given or no running entry has this pid.
        return null;
    }
}
