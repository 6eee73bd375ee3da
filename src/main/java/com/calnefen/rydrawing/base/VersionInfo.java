package com.calnefen.rydrawing.base;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Version name and code of the installed app (AppGlobals.VERSION). Read once from the package
 * manager, on the first call after the application has started.
 */
public final class VersionInfo {

    private PackageInfo packageInfo;

    VersionInfo() {
    }

    public String getVersionName() {
        return load().versionName;
    }

    public int getVersionCode() {
        return load().versionCode;
    }

    private synchronized PackageInfo load() {
        if (packageInfo == null) {
            DrawingApplication app = AppGlobals.getApplication();
            try {
                packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // The app's own package is always installed.
                throw new IllegalStateException(e);
            }
        }
        return packageInfo;
    }
}
