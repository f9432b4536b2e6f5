/*
 * Wraps one collected node as a map value; NodeTreeBuilder, not the entry, owns that node and
 * recycles it.
 */
package com.android.utils.tree;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * One node of a tree built by {@link NodeTreeBuilder}.
 */
public class NodeEntry {
    private final AccessibilityNodeInfoCompat node;

    NodeEntry(AccessibilityNodeInfoCompat node) {
        this.node = node;
    }

    public AccessibilityNodeInfoCompat getNode() {
        return node;
    }
}
