/*
 * Thin pass-through to the service's controller for reading and moving accessibility focus. It
 * keeps no state beyond the service.
 */
package com.android.talkback.controller;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.android.marvin.talkback.TalkBackService;

/**
 * The screen reader's cursor: the node that holds accessibility focus, kept by the service's
 * TalkBackController.
 */
public class CursorController {

    private final TalkBackService service;

    public CursorController(TalkBackService service) {
        this.service = service;
    }

    /** The accessibility-focused node, or null; the caller recycles it. */
    public AccessibilityNodeInfoCompat getCursor() {
        // Each call gets a new node, so each caller recycles its own.
        return service.getController().getFocusedNode();
    }

    /** Moves accessibility focus to the node; false when there is none or it refuses. */
    public boolean setCursor(AccessibilityNodeInfoCompat node) {
        return service.getController().focusNode(node);
    }
}
