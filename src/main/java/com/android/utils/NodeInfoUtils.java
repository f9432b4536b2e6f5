/*
 * Moves through web content by HTML element using the node's next and previous HTML-element
 * actions. It also reads which element kinds a web node lists in its extras.
 */
package com.android.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.webkit.WebView;

/**
 * Web content: moving by HTML element through the node's HTML-element actions.
 */
public class NodeInfoUtils {

    /** Extra of a web node: the HTML elements it can move by, comma separated. */
    public static final String EXTRA_HTML_ELEMENTS = "ACTION_ARGUMENT_HTML_ELEMENT_STRING_VALUES";

    private NodeInfoUtils() {
    }

    /**
     * Moves to the next ({@code direction} > 0) or previous HTML element of kind {@code element}
     * (e.g. "SECTION", "LINK", "LIST", "CONTROL"). False when the node cannot.
     */
    public static boolean navigateToHtmlElement(AccessibilityNodeInfoCompat node, int direction, String element) {
        if (node == null) {
            return false;
        }
        Bundle args = new Bundle();
        // The element kind travels to the node as the action's string argument.
        args.putString(AccessibilityNodeInfoCompat.ACTION_ARGUMENT_HTML_ELEMENT_STRING, element);
        // A direction of 0 or below means previous.
        return node.performAction(direction > 0 ? AccessibilityNodeInfoCompat.ACTION_NEXT_HTML_ELEMENT
                : AccessibilityNodeInfoCompat.ACTION_PREVIOUS_HTML_ELEMENT, args);
    }

    /** Whether the node offers the HTML-element moves. */
    public static boolean supportsWebActions(Context context, AccessibilityNodeInfoCompat node) {
        // Only the next-element bit is tested; the previous-element action is assumed to come with
        // it.
        return node != null && (node.getActions() & AccessibilityNodeInfoCompat.ACTION_NEXT_HTML_ELEMENT) != 0;
    }

    /** The HTML elements the node can move by, or null when it names none. */
    public static String[] getSupportedHtmlElements(AccessibilityNodeInfoCompat node) {
        Bundle extras = node == null ? null : node.getExtras();
        CharSequence elements = extras == null ? null : extras.getCharSequence(EXTRA_HTML_ELEMENTS);
        // "LINK,LIST" gives ["LINK", "LIST"]. Parts are not trimmed, so "LINK, LIST" gives "
        // LIST". A missing or empty extra gives null.
        return TextUtils.isEmpty(elements) ? null : elements.toString().split(",");
    }

    /** Whether the node is a web view. */
    public static boolean isWebContainer(AccessibilityNodeInfoCompat node) {
        // Matches WebView and subclasses of it that this app can load.
        return node != null && ClassUtils.isInstanceOf(node.getClassName(), WebView.class);
    }
}
