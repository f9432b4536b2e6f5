/*
 * Keeps at most one full-screen black view in the window manager. It adds the view on the first
 * non-zero level, changes only its alpha after that, and removes it at level 0. The proximity
 * listener reuses setBrightness, passing 100 while the sensor is covered and the saved level
 * otherwise. updateProximitySensor always unregisters first, so repeated calls never stack
 * listeners. It registers again only when on is true, a sensor exists and the preference is set.
 */
package com.android.talkback.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.android.tback.R;
import com.android.utils.SharedPrefUtils;

import net.evnotec.tback.util.PreferenceHelper;

/**
 * Dims the screen with a black overlay that lets touches through. While 遮挡接近传感器时关闭屏幕
 * (R.string.a50) is on, covering the proximity sensor blacks the screen out and uncovering it
 * restores the saved level ("sp_key_engine_alpha_type").
 */
public class DimScreenController {

    private final Context context;
    private final WindowManager windowManager;
    /**
     * Null while no dimming is shown, and non-null exactly while the view is attached.
     */
    private View overlay;

    private final SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // A reading below the sensor's maximum range counts as covered. For example, with a 5
            // cm range, 0 is covered and 5 is not.
            boolean covered = event.values[0] < event.sensor.getMaximumRange();
            // Uncovering restores the saved level, which removes the overlay when that level is 0.
            setBrightness(covered ? 100 : PreferenceHelper.getInt(context, "sp_key_engine_alpha_type", 0));
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public DimScreenController(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /** level 0..100 is the overlay's opacity in percent; 0 removes it. */
    public void setBrightness(int level) {
        // For example, 150 becomes 100, and -5 becomes 0, which removes the overlay.
        level = Math.max(0, Math.min(100, level));
        if (level == 0) {
            if (overlay != null) {
                windowManager.removeView(overlay);
                overlay = null;
            }
            return;
        }
        // The view is built and added once, then kept while the level stays above 0.
        if (overlay == null) {
            overlay = new View(context);
            overlay.setBackgroundColor(Color.BLACK);
            // Uses an accessibility overlay window from API 22 on and a system overlay before
            // that. FLAG_NOT_TOUCHABLE passes touches to the windows below, and the layout flags
            // let the view span the full screen.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                            : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            windowManager.addView(overlay, params);
        }
        // For example, level 40 makes the black view 40 % opaque.
        overlay.setAlpha(level / 100f);
    }

    /**
     * Applies the saved dim level and listens to the proximity sensor while R.string.a50 is on and
     * the service runs (on is false when it stops).
     */
    public void updateProximitySensor(boolean on) {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Unregistering first stops listening when on is false and avoids double registration when
        // it is true. The overlay is left as it is when the service stops.
        sensors.unregisterListener(proximityListener);
        if (!on) {
            return;
        }
        // The saved level, also where the covered sensor left the screen black.
        setBrightness(PreferenceHelper.getInt(context, "sp_key_engine_alpha_type", 0));
        // With no proximity sensor the saved level still applies, only without the cover
        // behaviour.
        if (proximity != null && SharedPrefUtils.getSharedPreferences(context).getBoolean(context.getString(R.string.a50), false)) {
            sensors.registerListener(proximityListener, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
}
