package com.android.utils;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;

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
    public static AccessibilityNodeInfoCompat findNode(AccessibilityNodeInfoCompat root, String text, String viewId) {
        if (root == null || (TextUtils.isEmpty(text) && TextUtils.isEmpty(viewId))) {
            return null;
        }
        LinkedList<AccessibilityNodeInfoCompat> queue = new LinkedList<>();
        queue.add(AccessibilityNodeInfoCompat.obtain(root));
        AccessibilityNodeInfoCompat found = null;
        while (!queue.isEmpty()) {
            AccessibilityNodeInfoCompat node = queue.removeFirst();
            if (found == null && matches(node, text, viewId)) {
                found = node;
                continue;
            }
            if (found == null) {
                for (int i = 0; i < node.getChildCount(); i++) {
                    AccessibilityNodeInfoCompat child = node.getChild(i);
                    if (child != null) {
                        queue.add(child);
                    }
                }
            }
            node.recycle();
        }
        return found;
    }

    private static boolean matches(AccessibilityNodeInfoCompat node, String text, String viewId) {
        if (!TextUtils.isEmpty(viewId) && !TextUtils.equals(viewId, node.getViewIdResourceName())) {
            return false;
        }
        if (!TextUtils.isEmpty(text)) {
            CharSequence nodeText = getNodeText(node);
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
        for (int i = 0; i < texts.size(); i++) {
            AccessibilityNodeInfoCompat node = findNode(root, texts.get(i), viewIds.get(i));
            if (node != null) {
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
        AccessibilityNodeInfoCompat current = node.getParent();
        while (current != null) {
            if (filter.accept(current)) {
                return current;
            }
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
        nodes.clear();
    }

    /**
     * Whether a granularity move over a node's subtree leaves this child out: it is not on
     * screen, or it takes focus by itself and is read as an item of its own.
     */
    public static boolean shouldSkipChild(AccessibilityNodeInfoCompat child) {
        return child == null || !child.isVisibleToUser() || isTargetable(child);
    }

    /** A node with no text or description of its own that a label can be given to (it has a view id). */
    public static boolean isUnlabeled(AccessibilityNodeInfoCompat node) {
        return node != null && getNodeText(node) == null && !TextUtils.isEmpty(node.getViewIdResourceName());
    }
}
