/*
 * Decides which nodes get checked-state speech and builds it: matches accepts nodes whose role is
 * 11 or 13, and getSpeech joins the content description, the node text with its state text, and,
 * when needed, a checked or unchecked string.
 */
package com.android.talkback.speechrules;

import android.content.Context;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.android.tback.R;
import com.android.utils.EventUtils;
import com.android.utils.RoleUtils;
import com.android.utils.SpannableUtils;

/**
 * Rule for speaking checked states for checkable views.
 */
public class CheckableSpeechRule extends BaseSpeechRule {
    @Override
    public boolean matches(AccessibilityNodeInfoCompat node, AccessibilityEvent event) {
        final int role = RoleUtils.getRole(node);
        return role == 11
                || role == 13;
    }

    @Override
    public CharSequence getSpeech(Context context, AccessibilityNodeInfoCompat node,
                                  AccessibilityEvent event) {
        final SpannableStringBuilder speech = new SpannableStringBuilder();
        // Falls back to the event's source text only when the node itself has no text.
        final CharSequence nodeText;
        if (!TextUtils.isEmpty(node.getText())) {
            nodeText = node.getText();
        } else {
            nodeText = EventUtils.getSourceText(event);
        }
        final CharSequence hint = node.getContentDescription();
        final CharSequence state = RoleUtils.getStateText(context, node);

        // The content description comes first, ahead of the text and its state text.
        SpannableUtils.appendWithSeparator(speech, hint);
        SpannableUtils.appendTextWithDescription(speech, nodeText, state);

        // If there was no text associated with this node, or its role is 13, speak the checked
        // state at the end.
        if (TextUtils.isEmpty(nodeText) || RoleUtils.getRole(node) == 13) {
            // Picks one of two fixed strings from isChecked; a role-11 node with text gets
            // neither, while the same node without text ends with one of them.
            SpannableUtils.appendWithSeparator(speech,
                    node.isChecked() ? context.getString(R.string.sd) : context.getString(R.string.tc));
        }

        return speech;
    }
}
