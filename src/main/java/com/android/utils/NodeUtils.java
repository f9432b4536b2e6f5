/*
 * Helpers that read, find and recycle accessibility nodes. findNode and findMatchingNode search
 * breadth first through searchFromBfs with filters built on NodeFilter. findAncestor walks up the
 * parents, and searchFocus walks a NodeRecycler's order. Every node these methods return belongs
 * to the caller, who must recycle it. The nodes they pass over are recycled inside, so a caller
 * must never use a node after handing it to recycleNodes.
 */
package com.android.utils;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;

import com.android.utils.traversal.ActionUtils;
import com.android.utils.traversal.NodeRecycler;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Helpers for accessibility nodes.
 */
public class NodeUtils {

    private NodeUtils() {
    }

    /** The node's content description, else its text; null when it has neither. */
    public static CharSequence getNodeText(AccessibilityNodeInfoCompat node) {
        if (node == null) {
            return null;
        }
        // The description wins even when text is present. Empty strings count as absent:
        // description "Send" and text "OK" give "Send".
        if (!TextUtils.isEmpty(node.getContentDescription())) {
            return node.getContentDescription();
        }
        return TextUtils.isEmpty(node.getText()) ? null : node.getText();
    }

    /**
     * Finds, breadth first under {@code root}, a node with the given view id and text. A null or
     * empty view id or text is not compared; when both are empty nothing matches. The caller
     * recycles the result.
     */
    public static AccessibilityNodeInfoCompat findNode(AccessibilityNodeInfoCompat root, final String text,
            final String viewId) {
        // Without this guard, matches would accept every node and the root itself would be
        // returned.
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(viewId)) {
            return null;
        }
        // The forward direction stops at the first match in breadth-first order, so the shallowest
        // matching node wins.
        return searchFromBfs(root, ActionUtils.SEARCH_FOCUS_FORWARD, new NodeFilter() {
            @Override
            public boolean accept(AccessibilityNodeInfoCompat node) {
                return matches(node, text, viewId);
            }
        });
    }

    private static boolean matches(AccessibilityNodeInfoCompat node, String text, String viewId) {
        // The view id is compared exactly with the full resource name, such as "pkg:id/name".
        if (!TextUtils.isEmpty(viewId) && !TextUtils.equals(viewId, node.getViewIdResourceName())) {
            return false;
        }
        if (!TextUtils.isEmpty(text)) {
            CharSequence nodeText = getNodeText(node);
            // The comparison is exact and case sensitive, and it uses getNodeText. A node
            // described as "Send" with text "OK" therefore matches "Send" but not "OK".
            return nodeText != null && TextUtils.equals(text, nodeText.toString());
        }
        return true;
    }

    /**
     * Finds the first of several targets ({@code texts[i]} with {@code viewIds[i]}) under
     * {@code root}, and puts the matched target's index, as a String, under "index" in {@code out}.
     */
    public static AccessibilityNodeInfoCompat findMatchingNode(AccessibilityNodeInfoCompat root, List<String> texts,
                                                               List<String> viewIds, Map<String, Object> out) {
        // texts and viewIds are parallel lists, and viewIds must be at least as long as texts.
        // Each target runs a full search from root, and the lowest index that matches wins.
        for (int i = 0; i < texts.size(); i++) {
            AccessibilityNodeInfoCompat node = findNode(root, texts.get(i), viewIds.get(i));
            if (node != null) {
                // When i is 0, out gets "0". out is written only on a match.
                out.put("index", String.valueOf(i));
                return node;
            }
        }
        return null;
    }

    /** Recycles each non-null node. */
    public static void recycleNodes(AccessibilityNodeInfoCompat... nodes) {
        if (nodes == null) {
            return;
        }
        for (AccessibilityNodeInfoCompat node : nodes) {
            if (node != null) {
                // Each node is recycled once; listing the same node twice would recycle it twice.
                node.recycle();
            }
        }
    }

    public static boolean isVisible(AccessibilityNodeInfoCompat node) {
        return node != null && node.isVisibleToUser();
    }

    /** A node the user can act on: clickable, long clickable or focusable. */
    public static boolean isTargetable(AccessibilityNodeInfoCompat node) {
        return node != null && (node.isClickable() || node.isLongClickable() || node.isFocusable());
    }

    /** The nearest ancestor (not the node itself) that the filter matches, or null. */
    public static AccessibilityNodeInfoCompat findAncestor(AccessibilityNodeInfoCompat node,
            NodeFilter filter) {
        if (node == null) {
            return null;
        }
        // Starts at the parent, so the node itself is never tested, and the node passed in is
        // never recycled.
        AccessibilityNodeInfoCompat current = node.getParent();
        while (current != null) {
            if (filter.accept(current)) {
                // The matching ancestor is handed to the caller, who recycles it.
                return current;
            }
            // The parent is fetched before current is recycled, because a recycled node can no
            // longer be read.
            AccessibilityNodeInfoCompat parent = current.getParent();
            current.recycle();
            current = parent;
        }
        return null;
    }

    public static void recycleNodes(Collection<AccessibilityNodeInfoCompat> nodes) {
        if (nodes == null) {
            return;
        }
        for (AccessibilityNodeInfoCompat node : nodes) {
            if (node != null) {
                node.recycle();
            }
        }
        // Clearing the collection keeps recycled nodes from being used again through it.
        nodes.clear();
    }

    /** Nodes the user can act on: clickable, long clickable or focusable. */
    public static final NodeFilter FILTER_FOCUSABLE = new NodeFilter() {
        @Override
        public boolean accept(AccessibilityNodeInfoCompat node) {
            return isTargetable(node);
        }
    };

    /**
     * Nodes the screen reader's cursor should stop on: those the user can act on, and those with
     * text that no such ancestor already reads.
     */
    public static final NodeFilter FILTER_SHOULD_FOCUS = new NodeFilter() {
        @Override
        public boolean accept(AccessibilityNodeInfoCompat node) {
            // Example: a text view inside a clickable row fails the first test. The row is then
            // found as its ancestor, so the text view is rejected, since its text is read with the
            // row.
            if (isTargetable(node)) {
                return true;
            }
            if (node == null || TextUtils.isEmpty(getNodeText(node))) {
                return false;
            }
            AccessibilityNodeInfoCompat ancestor = findAncestor(node, FILTER_FOCUSABLE);
            // Only whether an ancestor exists matters, so it is recycled at once; the next line
            // tests the reference, not the node.
            recycleNodes(ancestor);
            return ancestor == null;
        }
    };

    /**
     * The first node, breadth first from {@code root} (itself included), that the filter accepts;
     * with a direction other than SEARCH_FOCUS_FORWARD, the last one. The caller recycles the result.
     */
    public static AccessibilityNodeInfoCompat searchFromBfs(AccessibilityNodeInfoCompat root, int direction,
            NodeFilter filter) {
        if (root == null) {
            return null;
        }
        LinkedList<AccessibilityNodeInfoCompat> queue = new LinkedList<>();
        // Works on a copy, so recycling it at the end does not recycle the caller's root.
        queue.add(AccessibilityNodeInfoCompat.obtain(root));
        AccessibilityNodeInfoCompat found = null;
        while (!queue.isEmpty()) {
            AccessibilityNodeInfoCompat node = queue.removeFirst();
            // Children are queued before the test, because a rejected node is recycled and can no
            // longer be read after that.
            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityNodeInfoCompat child = node.getChild(i);
                if (child != null) {
                    queue.add(child);
                }
            }
            if (filter.accept(node)) {
                // When a later match replaces an earlier one, the earlier is recycled, so in the
                // backward case the last match in breadth-first order is kept.
                recycleNodes(found);
                found = node;
                if (direction == ActionUtils.SEARCH_FOCUS_FORWARD) {
                    break;
                }
            } else {
                node.recycle();
            }
        }
        // Recycles the nodes still queued after an early break, and empties the queue.
        recycleNodes(queue);
        return found;
    }

    /**
     * Walks the traversal's order from {@code start} in the direction and returns a copy of the
     * first node the filter accepts (not {@code start} itself), or null. The caller recycles it.
     */
    public static AccessibilityNodeInfoCompat searchFocus(NodeRecycler traversal, AccessibilityNodeInfoCompat start,
            int direction, NodeFilter filter) {
        // Starts with the node after start, so start itself is never tested.
        AccessibilityNodeInfoCompat node = traversal.findFocus(start, direction);
        while (node != null) {
            if (filter.accept(node)) {
                // The traversal keeps its own nodes, so a copy is returned and the original stays
                // for traversal.recycle().
                return AccessibilityNodeInfoCompat.obtain(node);
            }
            node = traversal.findFocus(node, direction);
        }
        return null;
    }

    /**
     * Whether a granularity move over a node's subtree leaves this child out: it is not on
     * screen, or it takes focus by itself and is read as an item of its own.
     */
    public static boolean shouldSkipChild(AccessibilityNodeInfoCompat child) {
        // A null child also counts as skipped.
        return child == null || !child.isVisibleToUser() || isTargetable(child);
    }

    /** A node with no text or description of its own that a label can be given to (it has a view id). */
    public static boolean isUnlabeled(AccessibilityNodeInfoCompat node) {
        // Example: a button with no text, no description and view id "pkg:id/play" is unlabeled.
        // The same button without a view id is not, because a label is stored by view id.
        return node != null && getNodeText(node) == null && !TextUtils.isEmpty(node.getViewIdResourceName());
    }
}
