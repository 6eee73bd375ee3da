package com.calnefen.rydrawing.base;

/**
 * Screens that need the app's services (database, board, account) ask isBlocked before they load
 * data: the launch is blocked until DrawingApplication.initServices has run, which happens only
 * after the user's privacy consent.
 */
public final class LaunchGuard {

    private static volatile boolean servicesStarted;

    private LaunchGuard() {
    }

    static void onServicesStarted() {
        servicesStarted = true;
    }

    public static boolean isBlocked() {
        return !servicesStarted;
    }
}
