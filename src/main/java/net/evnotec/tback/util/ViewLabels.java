/*
 * Reads an accessibility node's view id; the private constructor keeps the class a static-only
 * holder.
 */
package net.evnotec.tback.util;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * View ids of accessibility nodes, the keys of custom labels and guideposts.
 */
public class ViewLabels {

    private ViewLabels() {
    }

    /** The node's view id (package:id/name), or null when it has none. */
    public static String getViewId(AccessibilityNodeInfoCompat node) {
        // A null node and a node without an id both give null, so callers handle the two cases
        // alike.
        return node == null ? null : node.getViewIdResourceName();
    }
}
