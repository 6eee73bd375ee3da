/*
 * Decides whether all given permissions are usable by combining two platform checks per
 * permission: the runtime grant state and, where the permission has an app-op, that op's mode. The
 * first failing permission ends the scan with false.
 */
package com.calnefen.rydrawing.utils;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

/**
 * 权限相关的工具类.
 */
public class PermissionUtils {
    private PermissionUtils() {
        // Utility class
    }

    public static final String[] cameraPermissions = {
            Manifest.permission.CAMERA
    };

    /**
     * 检查permissions（单个或者多个）的权限可用性.
     *
     * @param context
     * Context对象
     * @param permissions
     * 权限列表
     * @return boolean 是否有权限
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        // below Android M, treat permissions as granted
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Fetched lazily, at most once, and only when some permission maps to an app-op.
        AppOpsManager appOpsManager = null;
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) ==
                    PackageManager.PERMISSION_DENIED) {
                return false;
            }

            // some permissions are unavailable, further check access permissions
            String op = AppOpsManager.permissionToOp(permission);
            if (!TextUtils.isEmpty(op)) {
                if (appOpsManager == null) {
                    appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                }
                int mode = appOpsManager.checkOpNoThrow(op, Process.myUid(), context.getPackageName());
                // Besides the allowed and foreground-only modes, raw mode 5 is also accepted; any
                // other mode, such as ignored or errored, counts as denied.
                if (mode != AppOpsManager.MODE_ALLOWED
                        && mode != AppOpsManager.MODE_FOREGROUND
                        && mode != 5) {
                    return false;
                }
            }

        }
        // An empty array has nothing to deny and yields true.
        return true;
    }
}
