package com.android.utils;

import android.view.accessibility.AccessibilityEvent;

/**
 * Gets the accessibility events that the service hands on.
 */
public interface AccessibilityEventListener {

    void onAccessibilityEvent(AccessibilityEvent event);
}
