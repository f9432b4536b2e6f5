/*
 * Declares the one callback through which accessibility events are passed on to a listener.
 */
package com.android.utils;

import android.view.accessibility.AccessibilityEvent;

/** Receives the accessibility events the service hands on. */
public interface AccessibilityEventListener {
    void onAccessibilityEvent(AccessibilityEvent event);
}
