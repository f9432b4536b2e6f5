package com.android.utils;

import android.accessibilityservice.AccessibilityService;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * The root node of the active window, as the service sees it.
 */
public class RootNodeProvider {
    /** Returns null without a service or an active window; the caller recycles the root. */
    public static AccessibilityNodeInfoCompat getRoot(AccessibilityService service) {
        if (service == null) {
            return null;
        }
        AccessibilityNodeInfo root = service.getRootInActiveWindow();
        return root == null ? null : AccessibilityNodeInfoCompat.wrap(root);
    }
}
