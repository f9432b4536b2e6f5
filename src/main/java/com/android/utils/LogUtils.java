/*
 * Writes formatted log lines through Log.println. A level saved in the shared settings decides
 * which priorities are dropped, and nothing is filtered until setPreferences is called.
 */
package com.android.utils;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * Formatted logging, tagged with the source's class name. Once the settings are set, messages
 * below the level LogLevelSettingActivity saves are dropped.
 */
public class LogUtils {

    /**
     * Tag used when no source object is given.
     */
    private static final String TAG = "TBack";
    /**
     * Shared by every call in the process; while it is null, all messages are logged.
     */
    private static SharedPreferences preferences;

    /** The settings that hold the log level, sp_key_log_level_type. */
    public static void setPreferences(SharedPreferences prefs) {
        preferences = prefs;
    }

    public static void log(Object source, int priority, String format, Object... args) {
        // Levels 0-6 are NONE, ASSERT (7), ERROR (6), WARN, INFO, DEBUG and VERBOSE (2).
        if (preferences != null && priority < 8 - preferences.getInt("sp_key_log_level_type", 0)) {
            // Example: a stored level of 3 gives a threshold of 5, so VERBOSE (2), DEBUG (3) and
            // INFO (4) are dropped and WARN (5) and up pass. A level of 0 gives 8, which drops
            // every priority.
            return;
        }
        // A Class passed as source names itself; any other object is named by its runtime class.
        String tag = source == null ? TAG
                : (source instanceof Class ? (Class<?>) source : source.getClass()).getSimpleName();
        // With no arguments the format is printed as is, so a literal '%' is not parsed.
        String message = args == null || args.length == 0 ? format : String.format(format, args);
        Log.println(priority, tag, message);
    }

    public static void log(int priority, String format, Object... args) {
        // A null source makes the tag "TBack".
        log(null, priority, format, args);
    }
}
