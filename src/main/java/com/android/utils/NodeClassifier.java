/*
 * Gives a node a role number: 4 for edit text, 0 for everything else.
 */
package com.android.utils;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.widget.EditText;

/** Sorts nodes into roles by their class. */
public class NodeClassifier {

    public static final int ROLE_NONE = 0;
    public static final int ROLE_EDIT_TEXT = 4;

    private NodeClassifier() {
    }

    /** ROLE_EDIT_TEXT for an edit text, else ROLE_NONE. */
    public static int getRole(AccessibilityNodeInfoCompat node) {
        // isEditable catches editable nodes whose class cannot be loaded here. The class check
        // catches EditText subclasses that do not report themselves as editable.
        if (node != null && (node.isEditable() || ClassUtils.isInstanceOf(node.getClassName(), EditText.class))) {
            return ROLE_EDIT_TEXT;
        }
        return ROLE_NONE;
    }
}
