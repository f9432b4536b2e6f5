/*
 * Wraps node actions so that a null node counts as a failed action instead of throwing.
 */
package com.android.utils;

import android.os.Bundle;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * Performs accessibility actions on nodes.
 */
public class NodeActions {
    /** Returns false when there is no node or the node refuses the action. */
    public static boolean performAction(AccessibilityNodeInfoCompat node, int action) {
        return node != null && node.performAction(action);
    }

    /** The same with arguments (null for none). */
    public static boolean performAction(AccessibilityNodeInfoCompat node, int action, Bundle arguments) {
        // A null node short-circuits before the call, as in the overload above.
        return node != null && node.performAction(action, arguments);
    }
}
