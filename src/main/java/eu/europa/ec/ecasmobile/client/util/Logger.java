/*
 * Thin static wrappers over android.util.Log, so the library logs through one place.
 */
package eu.europa.ec.ecasmobile.client.util;

import android.util.Log;

/**
 * Logs through {@link android.util.Log}.
 */
public final class Logger {

    private Logger() {}

    /**
     * Logs a debug message; with arguments, the message is a {@link String#format} pattern.
     */
    public static void d(String tag, String message, Object... args) {
        // Formats only when arguments are given. A message with a percent sign and no arguments is
        // therefore logged as is, instead of failing in String.format.
        Log.d(tag, args.length > 0 ? String.format(message, args) : message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void e(String tag, Throwable e) {
        // Logs the stack trace, with the throwable's own message as the text.
        Log.e(tag, e.getMessage(), e);
    }
}
