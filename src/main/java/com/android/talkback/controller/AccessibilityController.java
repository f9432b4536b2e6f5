/*
 * Fetches the focused node from the service's controller, and turns a press on a system navigation
 * key under the cursor into the matching action, taking the key from the node's view id. The node
 * it fetches is recycled before it returns.
 */
package com.android.talkback.controller;

import android.accessibilityservice.AccessibilityService;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;

import com.android.utils.NodeUtils;
import com.google.android.marvin.talkback.TalkBackService;

/** The node under the cursor (accessibility focus), and the system navigation keys. */
public class AccessibilityController {

    private final TalkBackService service;

    public AccessibilityController(TalkBackService service) {
        this.service = service;
    }

    /** The node that has accessibility focus, or null. The caller recycles it. */
    public AccessibilityNodeInfoCompat getCursorNode() {
        // Each call gets a new node from the service's controller.
        return service.getController().getFocusedNode();
    }

    /**
     * Presses the system-UI navigation key under the cursor: back, home and recents through their
     * global actions, the others (menu, input-method switcher) by clicking them.
     */
    public boolean handleSystemUiKey() {
        AccessibilityNodeInfoCompat node = getCursorNode();
        try {
            // With no focused node, or a node without a view id, the key is not handled and the
            // method returns false.
            String viewId = node == null ? null : node.getViewIdResourceName();
            if (viewId == null) {
                return false;
            }
            // Drops everything up to the '/' of the view id, so "pkg:id/back" gives "back". An id
            // without '/' is kept whole, since indexOf returns -1.
            String key = viewId.substring(viewId.indexOf('/') + 1);
            if (TextUtils.equals(key, "back")) {
                return service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
            } else if (TextUtils.equals(key, "home") || TextUtils.equals(key, "home_button")) {
                return service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
            } else if (TextUtils.equals(key, "recent_apps")) {
                return service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
            }
            // Any other id, such as the menu or input-method key, is clicked directly.
            return node.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
        } finally {
            // Runs on every return path, including the early false.
            NodeUtils.recycleNodes(node);
        }
    }
}
