package com.android.talkback.controller;

import android.accessibilityservice.AccessibilityService;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * The screen reader's cursor: the node that holds accessibility focus.
 */
public class CursorController {

    private final AccessibilityService service;

    public CursorController(AccessibilityService service) {
        this.service = service;
    }

    /** The accessibility-focused node, or null; the caller recycles it. */
    public AccessibilityNodeInfoCompat getCursor() {
        AccessibilityNodeInfo focused = service.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY);
        return focused == null ? null : AccessibilityNodeInfoCompat.wrap(focused);
    }

    /** Moves accessibility focus to the node; false when there is none or it refuses. */
    public boolean setCursor(AccessibilityNodeInfoCompat node) {
        return node != null && node.performAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
    }
}
