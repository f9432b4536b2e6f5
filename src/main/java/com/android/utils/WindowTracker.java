/*
 * Follows what is on screen from two inputs. Window-state events record the class of the window
 * that came to the front. setWindows stores the service's window list, which isInputWindowOnScreen
 * then scans for a keyboard. Both are last-value snapshots; nothing here asks the system again.
 */
package com.android.utils;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of the screen's windows, fed with the service's accessibility events and with the
 * window list the service reads.
 */
public class WindowTracker {

    /**
     * Stored as a String copy of the event's class name; null until the first window-state event.
     */
    private CharSequence currentActivityName;
    /**
     * Owned here and replaced as a whole by setWindows, so queries see only the last list given.
     */
    private final List<AccessibilityWindowInfo> windows = new ArrayList<>();

    public WindowTracker() {
    }

    /** The flag tells a right-to-left screen; the checks here do not depend on it. */
    public WindowTracker(boolean isInRtl) {
    }

    /** Takes the class of each window that comes to the front. */
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Other event types are ignored. A null class name keeps the previous value.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && event.getClassName() != null) {
            currentActivityName = event.getClassName().toString();
        }
    }

    /** The class name of the window last brought to the front, or null. */
    public CharSequence getCurrentActivityName() {
        return currentActivityName;
    }

    /** Replaces the known windows with the service's current list. */
    public void setWindows(List<AccessibilityWindowInfo> windows) {
        // Clears first, so passing null empties the list.
        this.windows.clear();
        if (windows != null) {
            this.windows.addAll(windows);
        }
    }

    /** Whether an input method's window is among the known windows. */
    public boolean isInputWindowOnScreen() {
        for (AccessibilityWindowInfo window : windows) {
            // Null entries are skipped rather than throwing.
            if (window != null && window.getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD) {
                return true;
            }
        }
        return false;
    }
}
