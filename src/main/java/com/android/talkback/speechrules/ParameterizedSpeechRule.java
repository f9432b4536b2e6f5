/*
 * Supplies role speech for nodes of one configured role code: matches compares the node's role
 * with roleCode, and getRoleSpeech builds text from a fixed string resource plus the two stored
 * labels through SpeechBuilder.
 */
package com.android.talkback.speechrules;

import android.content.Context;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.accessibility.AccessibilityEvent;

import com.android.talkback.SpeechState;
import com.android.tback.R;
import com.android.utils.RoleUtils;
import com.google.android.marvin.talkback.TalkBackService;

/**
 * Rule for speaking text associated with a role and appends parameterized text created from using
 * the rule's string constant.
 */
public class ParameterizedSpeechRule extends BaseSpeechRule
        implements RoleSpeechProvider {
    private final int roleCode;
    private final int startLabel;
    private final int endLabel;

    /**
     * A roleCode of 0 makes the rule match nothing; the two labels go unchanged to
     * SpeechBuilder.build.
     */
    public ParameterizedSpeechRule(int roleCode, int startLabel, int endLabel) {
        this.roleCode = roleCode;
        this.startLabel = startLabel;
        this.endLabel = endLabel;
    }

    @Override
    public boolean matches(AccessibilityNodeInfoCompat node, AccessibilityEvent event) {
        // A role code of 0 never matches.
        return (roleCode != 0)
                && (RoleUtils.getRole(node) == roleCode);
    }


    @Override
    public CharSequence getRoleSpeech(Context context, AccessibilityNodeInfoCompat node) {
        // Without a running service the build uses verbosity 0 and a null speech state; the node
        // argument is never read.
        int verbosity = 0;
        SpeechState speechState = null;
        TalkBackService service = TalkBackService.getInstance();
        if (service != null) {
            speechState = service.getSpeechState();
            verbosity = service.getPreferences().getVerbosity();
        }

        return SpeechBuilder.build(context, verbosity, speechState,
                context.getString(R.string.a06), startLabel, endLabel, null);
    }
}
