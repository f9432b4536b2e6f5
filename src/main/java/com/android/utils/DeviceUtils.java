/*
 * Decides from the maker's name whether the device needs the keep-alive step. The lowercased
 * Build.MANUFACTURER is matched exactly against a fixed list.
 */
package com.android.utils;

import android.os.Build;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Facts about the device the app runs on.
 */
public class DeviceUtils {

    /** Makers whose systems stop background apps soon after boot unless they come to the front. */
    private static final List<String> KILLING_MANUFACTURERS =
            Arrays.asList("xiaomi", "huawei", "honor", "oppo", "vivo", "meizu", "oneplus");

    private DeviceUtils() {
    }

    /** Whether the app must bring itself to the front at boot to keep running. */
    public static boolean shouldKeepAlive() {
        // Locale.US keeps the lowercasing the same in every user locale. "XIAOMI" becomes "xiaomi"
        // and matches, while a name that merely contains a listed maker does not.
        return Build.MANUFACTURER != null
                && KILLING_MANUFACTURERS.contains(Build.MANUFACTURER.toLowerCase(Locale.US));
    }
}
