/*
 * Keeps a per-thread nesting count that enter raises and exit or leave lowers. Every trace line
 * goes to android.util.Log under one tag, prefixed with the source's simple class name and the
 * calling thread's current count.
 */
package app.core.util;

import android.util.Log;

/**
 * Traces the app's lock-holding code paths: enter/exit (or leave) mark a traced section on the
 * calling thread, trace/log/debug write a formatted line naming the object that wrote it.
 */
public final class LockTracer
{
    private static final String TAG = "LockTracer";
    /**
     * Each thread starts at 0 and sees only its own count, so one thread's enter never changes the
     * depth that another thread reports.
     */
    private static final ThreadLocal<Integer> depth = new ThreadLocal<Integer>()
    {
        @Override
        protected Integer initialValue()
        {
            return 0;
        }
    };

    private LockTracer()
    {
    }

    public static void enter()
    {
        depth.set(depth.get() + 1);
    }

    public static void exit()
    {
        // Clamped at zero, so an unmatched exit leaves the count at 0 rather than negative.
        depth.set(Math.max(0, depth.get() - 1));
    }

    public static void leave()
    {
        exit();
    }

    public static void trace(Object source, String format, Object... args)
    {
        Log.v(TAG, line(source, format, args));
    }

    public static void log(Object source, String format, Object... args)
    {
        Log.d(TAG, line(source, format, args));
    }

    public static void debug(Object source, String format, Object... args)
    {
        Log.d(TAG, line(source, format, args));
    }

    private static String line(Object source, String format, Object... args)
    {
        String text;
        try
        {
            // With no arguments the format is used as it stands, so a literal % needs no escaping.
            // A format that does not match its arguments falls back to the raw text instead of
            // throwing.
            text = (args == null || args.length == 0) ? format : String.format(format, args);
        }
        catch (RuntimeException e)
        {
            text = format;
        }
        // A null source shows as "-". For example, AudioDevice at depth 1 gives "[AudioDevice]
        // depth 1: stop - running=true".
        String name = source == null ? "-" : source.getClass().getSimpleName();
        return "[" + name + "] depth " + depth.get() + ": " + text;
    }
}
