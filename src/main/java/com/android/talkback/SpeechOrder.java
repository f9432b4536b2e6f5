/*
 * Static helper that finds a Chinese type name for the class of an accessibility event's control
 * and joins it to the text with a full-width comma, before or after as the saved order says. Text
 * from controls outside the listed classes, or under order 2, comes back unchanged.
 */
package com.android.talkback;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Switch;

import com.android.utils.ClassUtils;

import net.evnotec.tback.util.PreferenceHelper;

/**
 * Joins a focused control's type to its text in the order SpeechOrderSettingActivity saves under
 * sp_key_speaking_sequence_type: 0 the type before the text, 1 after it, 2 no type.
 */
public class SpeechOrder {

    /** Control classes and their types; the first class that matches names the type. */
    private static final Class<?>[] CLASSES = {EditText.class, CheckBox.class, RadioButton.class,
            Switch.class, Button.class, ImageButton.class};
    /**
     * Parallel to CLASSES by index; the two button classes share one name.
     */
    private static final String[] TYPES = {"编辑框", "复选框", "单选按钮", "开关", "按钮", "按钮"};

    private SpeechOrder() {
    }

    /** The text with the type of the event's control (its source node's class, else its own). */
    public static CharSequence apply(Context context, CharSequence text, AccessibilityEvent event) {
        AccessibilityNodeInfo source = event.getSource();
        // The source node's class comes first. The event's own class is used when there is no
        // source, or the source has no class.
        CharSequence className = source != null && source.getClassName() != null
                ? source.getClassName() : event.getClassName();
        String type = null;
        // In Android, CheckBox, RadioButton and Switch all extend Button, so they are tested
        // before Button to get their own names.
        for (int i = 0; i < CLASSES.length; i++) {
            if (ClassUtils.isInstanceOf(className, CLASSES[i])) {
                type = TYPES[i];
                break;
            }
        }
        int order = PreferenceHelper.getInt(context, "sp_key_speaking_sequence_type", 0);
        if (type == null || order == 2) {
            return text;
        }
        // For example, a Button with text OK gives 按钮，OK under order 0 and OK，按钮 under order 1.
        // Any order other than 0 or 2 puts the type after the text.
        return order == 0 ? type + "，" + text : text + "，" + type;
    }
}
