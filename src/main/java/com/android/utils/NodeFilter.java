package com.android.utils;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * Picks nodes out of the accessibility tree.
 */
public abstract class NodeFilter {
    public abstract boolean matches(AccessibilityNodeInfoCompat node);
}
