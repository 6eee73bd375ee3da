/*
 * Wraps android.util.Log so that every level writes only while AppConfig.isDebugMode() is true.
 * That flag starts false, so nothing is logged until setDebugMode(true).
 */
package com.calnefen.rydrawing.utils;

import android.util.Log;

public final class LogUtils {

    private LogUtils() {
    }

    public static void debug(String tag, String content) {
        if (!AppConfig.isDebugMode()) {
            return;
        }

        Log.d(tag, content);
    }

    public static void error(String tag, String content) {
        if (!AppConfig.isDebugMode()) {
            return;
        }

        Log.e(tag, content);
    }

    public static void info(String tag, String content) {
        if (!AppConfig.isDebugMode()) {
            return;
        }

        Log.i(tag, content);
    }

    /**
     * Writes at info level.
     */
    public static void log(String tag, String content) {
        info(tag, content);
    }

    public static void warn(String tag, String content) {
        if (!AppConfig.isDebugMode()) {
            return;
        }

        Log.w(tag, content);
    }
}
