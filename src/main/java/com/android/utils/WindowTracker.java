package com.android.utils;

import android.view.accessibility.AccessibilityEvent;

/**
 * Keeps track of the screen's windows, fed with the service's accessibility events.
 */
public class WindowTracker {

    private CharSequence currentActivityName;

    /** Takes the class of each window that comes to the front. */
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && event.getClassName() != null) {
            currentActivityName = event.getClassName().toString();
        }
    }

    /** The class name of the window last brought to the front, or null. */
    public CharSequence getCurrentActivityName() {
        return currentActivityName;
    }
}
