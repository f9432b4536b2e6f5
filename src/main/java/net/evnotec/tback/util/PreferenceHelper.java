/*
 * Reads and writes ints, booleans and arrays in the one SharedPreferences file, fetched afresh on
 * each call. Single values are written with their own apply. An array's elements share one editor
 * and one apply, so they are saved together. An array's length is never stored: the caller's
 * default array fixes how many keys are read.
 */
package net.evnotec.tback.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.utils.SharedPrefUtils;

/**
 * Typed access to the app's settings file, the one that SharedPrefUtils opens. An array is stored
 * one element per key, the prefix followed by the element's index.
 */
public class PreferenceHelper {

    private static SharedPreferences prefs(Context context) {
        return SharedPrefUtils.getSharedPreferences(context);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        // apply writes to disk in the background and returns at once; a read made right after
        // still sees the new value in memory.
        prefs(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int[] getInts(Context context, String prefix, int[] defValues) {
        // Example: prefix "v" with a two-element default reads "v0" and "v1"; a stored "v2" is
        // ignored, and a missing key keeps its default.
        int[] values = new int[defValues.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = getInt(context, prefix + i, defValues[i]);
        }
        return values;
    }

    /**
     * Writing a shorter array leaves the higher-index keys of an earlier, longer write in place,
     * so a later getInts with the longer default reads them back.
     */
    public static void setInts(Context context, String prefix, int[] values) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (int i = 0; i < values.length; i++) {
            editor.putInt(prefix + i, values[i]);
        }
        editor.apply();
    }

    public static String[] getStrings(Context context, String prefix, String[] defValues) {
        String[] values = new String[defValues.length];
        for (int i = 0; i < values.length; i++) {
            // getString throws ClassCastException if a key under this prefix holds a non-string,
            // as it would after setInts used the same prefix.
            values[i] = prefs(context).getString(prefix + i, defValues[i]);
        }
        return values;
    }

    public static void setStrings(Context context, String prefix, String[] values) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (int i = 0; i < values.length; i++) {
            editor.putString(prefix + i, values[i]);
        }
        editor.apply();
    }
}
