// Stand-in for the maker's base library (not available): log helper over android.util.Log.
package com.jpbrothers.base.util.log;

import android.util.Log;

/**
 * Debug and trace lines are written only after setDebug(true); errors are always written.
 */
public final class Logger {

    private static final String TAG = "JPLogger";

    private static boolean debug = false;

    private Logger() {
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void debug(String msg) {
        d(TAG, msg);
    }

    public static void verbose(String msg) {
        if (debug) {
            Log.v(TAG, String.valueOf(msg));
        }
    }

    public static void log(String msg) {
        if (debug) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    /** Always written: used for flow markers that must show in release logs too. */
    public static void f(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        e(msg);
    }

    /** Writes the caller's class, method and line. */
    public static void trace() {
        trace("");
    }

    public static void trace(String msg) {
        if (!debug) {
            return;
        }
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // 0 getStackTrace, 1 trace(String), 2 trace() or the caller, 3 the caller of trace()
        int index = 2;
        while (index < stack.length - 1 && Logger.class.getName().equals(stack[index].getClassName())) {
            index++;
        }
        StackTraceElement caller = stack.length > index ? stack[index] : null;
        String where = caller != null
                ? caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber()
                : "?";
        Log.d(TAG, where + " " + msg);
    }
}
