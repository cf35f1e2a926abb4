/*
 * Static helpers that write log lines to android.util.Log at the verbose, debug, info, warn and
 * error levels, turning a null message into the text "null". The error and exception overloads
 * pass the throwable to Log so its stack trace is appended, while logException builds that trace
 * text itself through describe.
 */
package app.core.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The app's log: every line goes to android.util.Log under its tag.
 */
public final class AppLog
{
    /**
     * Tag for the two-argument error overload, which is called without a tag.
     */
    private static final String DEFAULT_TAG = "MobileVoip";

    private AppLog()
    {
    }

    public static void trace(String tag, String msg)
    {
        Log.v(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg)
    {
        Log.d(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg)
    {
        // Writes at the debug level, the same as debug.
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg)
    {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg)
    {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg)
    {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable t)
    {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void error(String msg, Throwable t)
    {
        Log.e(DEFAULT_TAG, String.valueOf(msg), t);
    }

    public static void exception(String tag, String msg, Throwable t)
    {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void logException(String tag, Throwable t)
    {
        Log.e(tag, describe(t));
    }

    public static void logException(String tag, String msg, Throwable t)
    {
        // The message is joined straight to the trace with no separator, so any space or colon
        // must be part of msg.
        Log.e(tag, msg + describe(t));
    }

    /**
     * The throwable and its stack trace as one text.
     */
    public static String describe(Throwable t)
    {
        // A null throwable yields "null" instead of throwing, so logException accepts a missing
        // throwable.
        if (t == null)
            return "null";
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
