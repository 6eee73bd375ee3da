/*
 * Keeps one app-wide flag recording that the user accepted the permission prompt, stored in the
 * default preferences under "user_confirmed_permission"; reads return false until
 * setPermissionConfirmed writes true.
 */
package com.calnefen.rydrawing.util;

import android.content.Context;

import com.calnefen.rydrawing.utils.PreferenceHelper;

public class PermissionManager {
    private static volatile PermissionManager instance;

    private PermissionManager() {
    }

    public static PermissionManager getInstance() {
        // The lock is taken only until the first instance exists; the volatile field makes that
        // instance visible to other threads.
        if (instance == null) {
            synchronized (PermissionManager.class) {
                if (instance == null) {
                    instance = new PermissionManager();
                }
            }
        }

        return instance;
    }

    public boolean isPermissionConfirmed(Context context) {
        return PreferenceHelper.getDefault().getBooleanOrDefault("user_confirmed_permission", false);
    }

    public void setPermissionConfirmed() {
        PreferenceHelper.getDefault().putBoolean("user_confirmed_permission", true);
    }
}
