/*
 * Writes debug messages; String.valueOf turns a null message into the text "null" before it
 * reaches Log.d.
 */
package net.evnotec.tback.util;

import android.util.Log;

/** Debug logging under a caller's tag. */
public class LogUtils {

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
