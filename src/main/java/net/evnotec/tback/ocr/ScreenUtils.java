/*
 * Looks up the platform's own status bar and navigation bar dimension resources by name and
 * returns each size in pixels.
 */
package net.evnotec.tback.ocr;

import android.content.Context;
import android.content.res.Resources;

/**
 * Heights of the system bars, to crop them off a screen capture.
 */
public class ScreenUtils {

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    private static int getSystemDimension(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier gives 0 when the platform defines no resource of that name, so the height
        // is then 0 and callers can subtract it without checking.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
