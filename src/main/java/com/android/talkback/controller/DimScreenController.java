package com.android.talkback.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/** Dims the screen with a black overlay that lets touches through. */
public class DimScreenController {

    private final Context context;
    private final WindowManager windowManager;
    private View overlay;

    public DimScreenController(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /** level 0..100 is the overlay's opacity in percent; 0 removes it. */
    public void setBrightness(int level) {
        level = Math.max(0, Math.min(100, level));
        if (level == 0) {
            if (overlay != null) {
                windowManager.removeView(overlay);
                overlay = null;
            }
            return;
        }
        if (overlay == null) {
            overlay = new View(context);
            overlay.setBackgroundColor(Color.BLACK);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    Build.VERSION.SDK_INT >= 22 ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                            : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            windowManager.addView(overlay, params);
        }
        overlay.setAlpha(level / 100f);
    }
}
