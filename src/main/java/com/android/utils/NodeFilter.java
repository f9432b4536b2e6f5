/*
 * An abstract node test that can be combined with another through and(); the combined filter runs
 * both tests in order.
 */
package com.android.utils;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * A test on accessibility nodes.
 */
public abstract class NodeFilter {

    public abstract boolean accept(AccessibilityNodeInfoCompat node);

    /** A filter that accepts what both this one and {@code other} accept. */
    public NodeFilter and(final NodeFilter other) {
        // Captures the outer filter, because inside the anonymous class "this" would be the new
        // filter and accept would call itself.
        final NodeFilter self = this;
        return new NodeFilter() {
            @Override
            public boolean accept(AccessibilityNodeInfoCompat node) {
                // Short-circuits, so other is never asked about a node that this filter rejects.
                return self.accept(node) && other.accept(node);
            }
        };
    }
}
