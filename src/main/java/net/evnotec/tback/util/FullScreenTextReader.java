package net.evnotec.tback.util;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.widget.SeekBar;

/** What the full-screen text reader and the navigation menu share. */
public class FullScreenTextReader {

    private static boolean textReady;

    /** Whether the node is a seek bar (or a subclass of one), which scrolls to change its value. */
    public static boolean isSeekBar(AccessibilityNodeInfoCompat node) {
        if (node == null || node.getClassName() == null) {
            return false;
        }
        try {
            return SeekBar.class.isAssignableFrom(Class.forName(node.getClassName().toString()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Whether the reader's text is loaded; it is not once the reader leaves the screen. */
    public static void setTextReady(boolean ready) {
        textReady = ready;
    }
}
