/*
 * Routes every logging call to android.util.Log. Each level has several aliases, and they differ
 * only in name. The d, debug and log methods go to Log.d. The i and info methods go to Log.i.
 * Every w and warn variant goes to Log.w. Every e, error and exception variant goes to Log.e. No
 * filtering, formatting or tag handling happens here.
 */
package app.core;

import android.util.Log;

import org.json.JSONObject;

/**
 * Static logging front end; every name its callers use delegates to android.util.Log.
 */
public final class Logger {

    /**
     * The class has only static methods and is never instantiated.
     */
    private Logger() {
    }

    /**
     * Always true, so a caller that checks this before building a debug message always builds it.
     */
    public static boolean isDebugEnabled() {
        return true;
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String tag, String message, Throwable t) {
        Log.d(tag, message, t);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable t) {
        Log.d(tag, message, t);
    }

    /**
     * Despite its neutral name, this logs at debug level.
     */
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debugJson(String tag, String message, JSONObject json) {
        // The JSON object is appended after a space through string concatenation, so a null object
        // shows as "null" instead of throwing.
        Log.d(tag, message + " " + json);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    /**
     * Same as w(tag, message).
     */
    public static void warning(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * This and the other warn-with-cause aliases all call Log.w with the throwable.
     */
    public static void warnException(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public static void warnWithCause(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public static void warningWithThrowable(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    /**
     * Logs at error level with the throwable, the same as e(tag, message, t).
     */
    public static void exception(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void errorWithCause(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void errorWithThrowable(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
