/*
 * Answers whether the running platform is Lollipop (API 21) or later.
 */
package com.android.utils;

import android.os.Build;

/**
 * Checks of the platform version.
 */
public class BuildVersionUtils {

    private BuildVersionUtils() {
    }

    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
