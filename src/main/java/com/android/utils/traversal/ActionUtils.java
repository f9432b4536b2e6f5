/*
 * Translates the forward and backward search directions into the matching scroll actions.
 */
package com.android.utils.traversal;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * Maps traversal directions to node actions.
 */
public class ActionUtils {

    public static final int SEARCH_FOCUS_FORWARD = 1;
    public static final int SEARCH_FOCUS_BACKWARD = 2;

    private ActionUtils() {
    }

    /** The scroll action for a direction (1 forward, 2 backward), or -1 for any other. */
    public static int getActionForDirection(int direction) {
        switch (direction) {
            case SEARCH_FOCUS_FORWARD:
                return AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD;
            case SEARCH_FOCUS_BACKWARD:
                return AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD;
            default:
                // -1 is not an action id; callers must check for it before performing an action.
                return -1;
        }
    }
}
