package com.android.utils.traversal;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * An order over a window's nodes. It holds its own copies of the nodes and recycles them at the end.
 */
public interface NodeRecycler {

    /**
     * The node after {@code node} in this order ({@link ActionUtils#SEARCH_FOCUS_FORWARD}), or
     * before it (any other direction); null at either end. The returned node stays owned by this
     * object.
     */
    AccessibilityNodeInfoCompat findFocus(AccessibilityNodeInfoCompat node, int direction);

    /** Recycles the nodes this object holds. */
    void recycle();
}
