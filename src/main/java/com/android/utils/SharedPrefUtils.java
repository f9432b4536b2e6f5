/*
 * Gives the app's default settings file and reads or writes boolean settings whose keys and
 * defaults come from resources.
 */
package com.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

/** The app's settings file: the default preferences, which the preference screens write. */
public class SharedPrefUtils {

    public static SharedPreferences getSharedPreferences(Context context) {
        // The preference screens keep their values in device-protected storage from N on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 (N) on, the settings come from device-protected storage, which can be
            // read before the user unlocks the device after boot.
            context = context.createDeviceProtectedStorageContext();
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBooleanPref(SharedPreferences prefs, Resources res, int keyResId,
            int defaultResId) {
        // The key and the default both come from resources; the default applies only while the key
        // has never been written.
        return prefs.getBoolean(res.getString(keyResId), res.getBoolean(defaultResId));
    }

    public static void putBooleanPref(SharedPreferences prefs, Resources res, int keyResId,
            boolean value) {
        // apply() updates the in-memory values at once and writes to disk in the background.
        prefs.edit().putBoolean(res.getString(keyResId), value).apply();
    }
}
