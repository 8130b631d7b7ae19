/*
 * Formats messages and writes them to android.util.Log under one fixed tag, mapping debug, warn,
 * error, info and bare exceptions to the matching log levels.
 */
package logging;

import android.util.Log;

/**
 * Static logging over android.util.Log under one tag. Format strings follow String.format.
 */
public class Logger {

    private static final String TAG = "TinyLauncher";

    /**
     * The arguments are evaluated and formatted before Log.d is called, so the formatting cost is
     * paid even when debug output is filtered.
     */
    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    public static void warn(Throwable throwable, String message) {
        Log.w(TAG, message, throwable);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void exception(Throwable throwable) {
        Log.e(TAG, "", throwable);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
