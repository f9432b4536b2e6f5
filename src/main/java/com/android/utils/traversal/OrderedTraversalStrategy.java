/*
 * Flattens the tree under a root into one pre-order list, once, when the object is built, and
 * findFocus answers by stepping one place forward or backward in that list. The list holds the
 * obtained copy of the root and every child that getChild returned, so recycle releases all of
 * them together when the caller is done with the nodes it got back.
 */
package com.android.utils.traversal;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;

import com.android.utils.NodeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The reading order of the tree under a root: each node before its children, children in order.
 */
public class OrderedTraversalStrategy implements NodeRecycler {

    /**
     * Pre-order list; for a root r with children a and b, where a has child c, it holds [r, a, c,
     * b].
     */
    private final List<AccessibilityNodeInfoCompat> nodes = new ArrayList<>();

    public OrderedTraversalStrategy(AccessibilityNodeInfoCompat root) {
        if (root != null) {
            // The root is copied with obtain, so recycle never releases the caller's own node; a
            // null root leaves the list empty and findFocus always returns null.
            collect(AccessibilityNodeInfoCompat.obtain(root));
        }
    }

    /**
     * Adds the node, then each non-null child in index order, recursing before moving on to the
     * next sibling.
     */
    private void collect(AccessibilityNodeInfoCompat node) {
        nodes.add(node);
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfoCompat child = node.getChild(i);
            if (child != null) {
                collect(child);
            }
        }
    }

    @Override
    public AccessibilityNodeInfoCompat findFocus(AccessibilityNodeInfoCompat node, int direction) {
        // This object's own nodes come back while a search walks on; others are matched by equals.
        int index = -1;
        // An identity match comes first, so a node this object handed out earlier is found even
        // when another list entry is equal to it.
        for (int i = 0; i < nodes.size() && index < 0; i++) {
            if (nodes.get(i) == node) {
                index = i;
            }
        }
        // For a node from elsewhere, the first equal entry is used; an unknown node keeps index -1
        // and gives null.
        if (index < 0) {
            index = nodes.indexOf(node);
        }
        // Any direction other than SEARCH_FOCUS_FORWARD steps backward.
        int next = direction == ActionUtils.SEARCH_FOCUS_FORWARD ? index + 1 : index - 1;
        // With the list [r, a, c, b], c forward gives b, b forward gives null because next is 4,
        // and r backward gives null because next is -1.
        return index < 0 || next < 0 || next >= nodes.size() ? null : nodes.get(next);
    }

    @Override
    public void recycle() {
        // Releases every node in the list, including the ones findFocus has returned, so callers
        // must stop using them after this.
        NodeUtils.recycleNodes(nodes);
    }
}
