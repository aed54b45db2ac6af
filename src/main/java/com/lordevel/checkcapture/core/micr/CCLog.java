/*
 * Filters log messages by a process-wide level and passes the rest on to the util Log class. The
 * default level, ERROR, lets only e() through, and setLogLevel changes the level for every caller.
 */
package com.lordevel.checkcapture.core.micr;

import com.lordevel.checkcapture.util.Log;

/**
 * Top level log class
 *
 */
public class CCLog {
    public static final int LOG_LEVEL_NONE = 0;
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_INFO = 2;
    public static final int LOG_LEVEL_DEBUG = 3;

    /**
     * Static, so it is shared by all callers; LOG_LEVEL_NONE (0) silences all three methods, since
     * each needs a level of 1 or more.
     */
    protected static int logLevel = LOG_LEVEL_ERROR;

    public static void d(String tag, String msg) {
        if (logLevel >= LOG_LEVEL_DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (logLevel >= LOG_LEVEL_INFO) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg){
        if (logLevel >= LOG_LEVEL_ERROR) {
            Log.e(tag, msg);
        }
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }
}
