/*
 * Speaks a node whose parent has role 16 and exactly one visible child: matches counts the
 * parent's visible children, and getSpeech joins the node text with an optional role hint.
 */
package com.android.talkback.speechrules;

import android.content.Context;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.SpannableStringBuilder;
import android.view.accessibility.AccessibilityEvent;

import com.android.tback.R;
import com.android.utils.NodeUtils;
import com.android.utils.RoleUtils;
import com.android.utils.SpannableUtils;
import net.evnotec.tback.Agency;

/**
 * A rule for handling role in case of a single visible child.
 */
public class SingleChildRoleRule implements SpeechRule{
    @Override
    public boolean matches(AccessibilityNodeInfoCompat node, AccessibilityEvent event) {
        if (node != null) {
            // Once the parent is non-null the finally block recycles it on every path, including
            // the return from inside the role check.
            AccessibilityNodeInfoCompat parent = node.getParent();
            if (parent != null) {
                try{
                    // Only parents with role 16 are checked for a single visible child.
                    if (RoleUtils.getRole(parent) == 16) {
                        int visibleChild = 0;
                        final int childCount = parent.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            AccessibilityNodeInfoCompat child = parent.getChild(i);
                            if (child != null) {
                                if (child.isVisibleToUser()) {
                                    visibleChild++;
                                }
                                // Each non-null child is recycled right after its visibility is
                                // read, whether it counts or not; two children with one hidden
                                // gives a count of 1 and a match.
                                child.recycle();
                            }
                        }

                        return (visibleChild == 1);
                    }
                } finally {
                    parent.recycle();
                }
            }
        }
        return false;
    }

    @Override
    public CharSequence getSpeech(Context context, AccessibilityNodeInfoCompat node,
                                  AccessibilityEvent event) {
        final SpannableStringBuilder speech = new SpannableStringBuilder();
        final CharSequence text = NodeUtils.getText(node);
        Agency agency = Agency.getInstance();
        // The hint is null unless an Agency instance exists with hints enabled; then it is the
        // node's role description, or a fixed string when that is null.
        final CharSequence hint = agency != null && agency.isHintEnabled() ? node.getRoleDescription() != null ? node.getRoleDescription() : context.getString(R.string.tk) : null;
        SpannableUtils.appendTextWithDescription(speech, text, hint);
        return speech;
    }
}
