/*
 * Decides whether a node is a surface view, texture view or web view. It hands the class name the
 * node reports to ClassUtils.
 */
package com.android.utils;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.SurfaceView;
import android.view.TextureView;
import android.webkit.WebView;

/**
 * Checks on accessibility nodes.
 */
public class AccessibilityNodeUtils {

    private AccessibilityNodeUtils() {
    }

    /**
     * Whether the node is a surface the app draws itself (a game's or a player's surface, or web
     * content), which carries no view id of its package.
     */
    public static boolean isSpecialNode(AccessibilityNodeInfoCompat node) {
        if (node == null) {
            return false;
        }
        // The node carries only a name string. A subclass that this app's class loader cannot load
        // is never matched.
        CharSequence className = node.getClassName();
        return ClassUtils.isInstanceOf(className, SurfaceView.class)
                || ClassUtils.isInstanceOf(className, TextureView.class)
                || ClassUtils.isInstanceOf(className, WebView.class);
    }
}
