/*
 * Gates writes to the Android Log behind one process-wide static level. Each method writes only
 * when the current level is at or above its own constant, so a higher level turns on more kinds of
 * message. The level starts at 0 and stays there until setLevel is called, which silences every
 * method.
 */
package sdk.log;

import android.util.Log;

public class Logger {
    private static int level;
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_DEBUG = 1; // debug log
    public static final int LEVEL_INFO = 2; //info log
    public static final int LEVEL_WARN = 3; //warn log
    public static final int LEVEL_ERROR = 4; //error log
    public static final int LEVEL_VERBOSE = 5; // verbose


    public static void debug(String tag, String message) {
        if (getLevel() >= LEVEL_DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void error(String tag, String message) {
        // Needs level 4 or 5, so at level 3 debug, info and warn messages are written but error
        // messages are not.
        if (getLevel() >= LEVEL_ERROR) {
            Log.e(tag, message);
        }
    }

    public static int getLevel() {
        return level;
    }

    public static void info(String tag, String message) {
        if (getLevel() >= LEVEL_INFO) {
            Log.i(tag, message);
        }
    }

    public static void setLevel(int level) {
        Logger.level = level;
    }

    public static void verbose(String tag, String message) {
        if (getLevel() >= LEVEL_VERBOSE) {
            Log.v(tag, message);
        }
    }

    public static void warn(String tag, String message) {
        if (getLevel() >= LEVEL_WARN) {
            Log.w(tag, message);
        }
    }
}
