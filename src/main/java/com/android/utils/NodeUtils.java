package com.android.utils;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;

import java.util.Collection;

/**
 * Static helpers over accessibility nodes.
 */
public class NodeUtils {

    public static boolean isVisible(AccessibilityNodeInfoCompat node) {
        return node != null && node.isVisibleToUser();
    }

    /** The content description when there is one, else the text. */
    public static CharSequence getNodeText(AccessibilityNodeInfoCompat node) {
        if (node == null) {
            return null;
        }
        CharSequence description = node.getContentDescription();
        return TextUtils.isEmpty(description) ? node.getText() : description;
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
}
