/*
 * Holds a process-wide flag for whether the reader's text is loaded, and a class check on
 * accessibility nodes.
 */
package net.evnotec.tback.util;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.widget.SeekBar;

import com.android.utils.ClassUtils;

/** What the full-screen text reader and the navigation menu share. */
public class FullScreenTextReader {

    /**
     * Private, static and written only by setTextReady, so one value is shared by the whole
     * process.
     */
    private static boolean textReady;

    /** Whether the node is a seek bar (or a subclass of one), which scrolls to change its value. */
    public static boolean isSeekBar(AccessibilityNodeInfoCompat node) {
        // A null node gives false before its class name is read.
        return node != null && ClassUtils.isInstanceOf(node.getClassName(), SeekBar.class);
    }

    /** Whether the reader's text is loaded; it is not once the reader leaves the screen. */
    public static void setTextReady(boolean ready) {
        textReady = ready;
    }
}
