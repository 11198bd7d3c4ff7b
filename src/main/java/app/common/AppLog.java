/*
 * Static wrappers that pass tag and message straight to the matching android.util.Log level; the
 * two error forms that take a throwable also log its stack trace.
 */
package app.common;

import android.util.Log;

/**
 * The app's log, onto android.util.Log.
 */
public final class AppLog {

    private AppLog() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void errorWithCause(String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }

    public static void logException(String tag, Throwable exception) {
        // String.valueOf turns a null message into the text "null", so an exception without a
        // message still logs with its trace.
        Log.e(tag, String.valueOf(exception.getMessage()), exception);
    }
}
