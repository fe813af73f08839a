package bravimex.hub.debug.log;

import bravimex.hub.MainApplication;

import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

/**
 * Utility class that wraps logging and allows for centralized control of logging streams.
 */
public final class DpsLog
{
    /**
     * Verbose logging; currently writes nothing.
     *
     * @param category  Category that the message is being logged for
     * @param message   The human-readable log message (with string formatters)
     * @param args      The values that are templated into the string
     */
    public static void v(DpsLogCategory category, String message, Object... args)
    {
        if (!category.isEnabled()) return;
    }

    /**
     * Verbose logging; currently writes nothing.
     *
     * @param category  Category that the message is being logged for
     * @param tr        Throwable thrown that needs to be recorded
     * @param message   The human-readable log message (with string formatters)
     * @param args      The values that are templated into the string
     */
    public static void v(DpsLogCategory category, Throwable tr, String message, Object... args)
    {
        if (!category.isEnabled()) return;
    }

    /**
     * Debug logging; currently writes nothing.
     *
     * @param category  Category that the message is being logged for
     * @param message   The human-readable log message (with string formatters)
     * @param args      The values that are templated into the string
     */
    public static void d(DpsLogCategory category, String message, Object... args)
    {
        if (!category.isEnabled()) return;
    }

    /**
     * Like the debug overload above, this writes nothing, even when the category is enabled.
     */
    public static void d(DpsLogCategory category, Throwable tr, String message, Object... args)
    {
        if (!category.isEnabled()) return;
    }

    /**
     * Logs messages at the info logstream (production)
     *
     * @param category  Category that the message is being logged for
     * @param message   The human-readable log message (with string formatters)
     * @param args      The values that are templated into the string
     */
    public static void i(DpsLogCategory category, String message, Object... args)
    {
        if (!category.isEnabled()) return;

        // Info and higher levels format the message and write it to the Android log under the
        // category tag.
        Log.i(category.getTag(), createFormattedString(message, args));
    }

    public static void i(DpsLogCategory category, Throwable tr, String message, Object... args)
    {
        if (!category.isEnabled()) return;

        Log.i(category.getTag(), createFormattedString(message, args), tr);
    }

    /**
     * Logs messages at the warnings logstream
     *
     * @param category  Category that the message is being logged for
     * @param message   The human-readable log message (with string formatters)
     * @param args      The values that are templated into the string
     */
    public static void w(DpsLogCategory category, String message, Object... args)
    {
        if (!category.isEnabled()) return;

        Log.w(category.getTag(), createFormattedString(message, args));
    }

    /**
     * Writes only the throwable, with no message.
     */
    public static void w(DpsLogCategory category, Throwable tr)
    {
        if (!category.isEnabled()) return;

        Log.w(category.getTag(), tr);
    }

    /**
     * Logs messages at the errors logstream
     *
     * @param category  Category that the message is being logged for
     * @param message   The human-readable log message (with string formatters)
     * @param args      The values that are templated into the string
     */
    public static void e(DpsLogCategory category, String message, Object... args)
    {
        if (!category.isEnabled()) return;

        Log.e(category.getTag(), createFormattedString(message, args));
    }

    public static void e(DpsLogCategory category, Throwable tr)
    {
        if (!category.isEnabled()) return;

        // An empty message is passed so the overload that takes a throwable can be used.
        Log.e(category.getTag(), "", tr);
    }

    public static void e(DpsLogCategory category, Throwable tr, String message, Object... args)
    {
        if (!category.isEnabled()) return;

        Log.e(category.getTag(), createFormattedString(message, args), tr);
    }

    public static void w(DpsLogCategory category, Throwable tr, String message, Object... args)
    {
        if (!category.isEnabled()) return;

        Log.w(category.getTag(), createFormattedString(message, args), tr);
    }


    /**
     * Logs messages at the "what a terrible failure" logstream
     *
     * @param category  Category that the message is being logged for
     * @param message   The human-readable log message (with string formatters)
     * @param args      The values that are templated into the string
     */
    public static void wtf(DpsLogCategory category, String message, Object... args)
    {
        if (!category.isEnabled()) return;

        Log.wtf(category.getTag(), createFormattedString(message, args));
    }

    public static void wtf(DpsLogCategory category, Throwable tr, String message, Object... args)
    {
        if (!category.isEnabled()) return;

        Log.wtf(category.getTag(), createFormattedString(message, args), tr);
    }

    public static void toast(DpsLogCategory category, String message, Object... args)
    {
        // Unlike the other methods, this one tolerates a null category and returns without
        // logging.
        if (category == null || !category.isEnabled()) return;

        String logMessage = null;
        if (message != null) {
            // When the message is null it is not formatted, and no toast is shown.
            logMessage = createFormattedString(message, args);
        }

        Log.w(category.getTag(), logMessage);

        if (logMessage != null) {
            // Toast.makeText needs a thread with a Looper, so this must be called from such a
            // thread, normally the main thread.
            Toast.makeText(MainApplication.getAppContext(), logMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Internal function for creating log information.
     *
     * @param message   The main text, with formatters
     * @param args      The values to be templated into the formatters
     * @return A single string that can be sent to the corresponding log stream
     */
    private static String createFormattedString(String message, Object... args)
    {
        String toReturn;
        try {
            // Locale.US keeps number formatting the same on every device, e.g. "%.1f" with 1.5
            // always gives "1.5", never "1,5".
            toReturn = String.format(Locale.US, message, args);

        } catch (Exception e) {
            toReturn = e.toString();
        }
        return toReturn;
    }

    // Hidden constructor
    private DpsLog() { }
}
