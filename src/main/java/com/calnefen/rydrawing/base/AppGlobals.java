package com.calnefen.rydrawing.base;

import android.content.Context;

import com.calnefen.rydrawing.utils.RegionUtils;

/**
 * Process-wide access to the application, filled by DrawingApplication.onCreate.
 */
public final class AppGlobals {

    /**
     * Version of the installed app, read from the package on first use.
     */
    public static final VersionInfo VERSION = new VersionInfo();

    private static volatile DrawingApplication application;

    private static volatile Context appContext;

    private AppGlobals() {
    }

    static void init(DrawingApplication app) {
        application = app;
        refreshAppContext();
    }

    public static DrawingApplication getApplication() {
        return application;
    }

    /**
     * The application context with the app's own locale (RegionUtils), so resources and strings
     * read through it follow the language chosen in the app rather than the device's.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Builds the app context again from the application, after the app locale changed.
     */
    public static void refreshAppContext() {
        appContext = RegionUtils.wrapContext(application);
    }
}
