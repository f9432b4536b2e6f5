package com.android.utils;

import android.util.Log;

/** Formatted logging, tagged with the source's class name. */
public class LogUtils {

    private static final String TAG = "TBack";

    public static void log(Object source, int priority, String format, Object... args) {
        String tag = source == null ? TAG
                : (source instanceof Class ? (Class<?>) source : source.getClass()).getSimpleName();
        String message = args == null || args.length == 0 ? format : String.format(format, args);
        Log.println(priority, tag, message);
    }

    public static void log(int priority, String format, Object... args) {
        log(null, priority, format, args);
    }
}
