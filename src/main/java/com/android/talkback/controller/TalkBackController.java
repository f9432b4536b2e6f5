/*
 * Wraps an accessibility service to find the node holding accessibility focus, click it, move
 * focus to a given node, and report whether the keyguard is locked. getFocusedNode is the shared
 * lookup: handleCurrentFocus calls it and recycles what it gets back, while any other caller of
 * getFocusedNode must recycle the result itself.
 */
package com.android.talkback.controller;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.Context;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.accessibility.AccessibilityNodeInfo;

import com.android.utils.NodeFilter;
import com.android.utils.NodeUtils;
import com.android.utils.RootNodeProvider;
import com.android.utils.traversal.ActionUtils;

/**
 * Moves and uses the accessibility focus for the service.
 */
public class TalkBackController {

    private final AccessibilityService service;

    public TalkBackController(AccessibilityService service) {
        this.service = service;
    }

    /** The node that has accessibility focus, or null. The caller recycles it. */
    public AccessibilityNodeInfoCompat getFocusedNode() {
        // The service's own focus lookup is tried first; the breadth-first walk below runs only
        // when it returns null.
        AccessibilityNodeInfo focused = service.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY);
        if (focused != null) {
            return AccessibilityNodeInfoCompat.wrap(focused);
        }
        // Without a window connection (e.g. before the first event) the active window is searched.
        AccessibilityNodeInfoCompat root = RootNodeProvider.getRootNode(service);
        // The filter accepts only a node that reports accessibility focus, so the result is either
        // such a node or null.
        AccessibilityNodeInfoCompat found = NodeUtils.searchFromBfs(root, ActionUtils.SEARCH_FOCUS_FORWARD, new NodeFilter() {
            @Override
            public boolean accept(AccessibilityNodeInfoCompat node) {
                return node.isAccessibilityFocused();
            }
        });
        // Only the root is recycled here; the match is returned and the caller owns it.
        NodeUtils.recycleNodes(root);
        return found;
    }

    /** Activates (clicks) the node that has accessibility focus. */
    public boolean handleCurrentFocus() {
        AccessibilityNodeInfoCompat node = getFocusedNode();
        try {
            return node != null && node.performAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
        } finally {
            // Runs on every path, after a failed click and even if performAction throws, so the
            // node obtained above is always released.
            NodeUtils.recycleNodes(node);
        }
    }

    /** Moves accessibility focus to {@code node}. */
    public boolean focusNode(AccessibilityNodeInfoCompat node) {
        // A null node gives false without any action being sent.
        return node != null && node.performAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
    }

    /** Whether the screen is locked. */
    public boolean isLocked() {
        KeyguardManager keyguard = (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing KeyguardManager is reported as unlocked.
        return keyguard != null && keyguard.isKeyguardLocked();
    }
}
