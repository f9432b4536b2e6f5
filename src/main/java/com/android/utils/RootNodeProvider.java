/*
 * Fetches the active window's root node from an accessibility service and wraps it in the
 * support-library type.
 */
package com.android.utils;

import android.accessibilityservice.AccessibilityService;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * The root node of the active window.
 */
public class RootNodeProvider {

    private RootNodeProvider() {
    }

    /** The active window's root, or null (no service, or no window). The caller recycles it. */
    public static AccessibilityNodeInfoCompat getRootNode(AccessibilityService service) {
        if (service == null) {
            return null;
        }
        // The platform returns null here when there is no active window or the service cannot read
        // window content.
        AccessibilityNodeInfo root = service.getRootInActiveWindow();
        // Wraps the platform node without copying it, so recycling the wrapper recycles that node.
        return root == null ? null : AccessibilityNodeInfoCompat.wrap(root);
    }
}
