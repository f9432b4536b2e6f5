/*
 * Checks the platform level that the guidepost feature depends on.
 */
package com.android.utils;

import android.os.Build;

/** Whether the platform offers what the optional guidepost feature needs. */
public class FeatureUtils {

    /** Guideposts need API 18, the level GuidepostDialogs.MIN_API_LEVEL names. */
    public static boolean isFeatureEnabled() {
        // JELLY_BEAN_MR2 is API level 18.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
