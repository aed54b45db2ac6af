package com.lordevel.checkcapture.util;

/**
 * Logging front for the check capture code. Lines go to android.util.Log; while quiet, debug and
 * info lines are dropped.
 */
public class Log {

    public static boolean quiet = false;

    public static void d(String tag, String msg) {
        if (!quiet) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (!quiet) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
