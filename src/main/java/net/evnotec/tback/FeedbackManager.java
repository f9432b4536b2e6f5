/*
 * Keeps the current FeedbackMode, relays accessibility events to the registered listeners and
 * keeps the navigation menu's mode in line with it. setMode stores the mode before touching the
 * menu, so getMode returns the new value even when there is no menu controller.
 */
package net.evnotec.tback;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.accessibility.AccessibilityEvent;

import com.android.talkback.ContextMenuItem;
import com.android.talkback.FeedbackMode;
import com.android.talkback.NavigationMenuController;
import com.android.utils.AccessibilityEventListener;
import com.android.utils.NodeUtils;
import com.google.android.marvin.talkback.TalkBackService;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the feedback mode and hands the service's accessibility events to its listeners. A mode
 * other than DEFAULT puts the navigation menu in the mode of the same name; DEFAULT gives the menu
 * back the mode the user chose.
 */
public class FeedbackManager {

    private final NavigationMenuController menuController;
    /**
     * Listeners are called in the order they were added; a listener added twice is called twice.
     */
    private final List<AccessibilityEventListener> listeners = new ArrayList<>();
    private FeedbackMode mode = FeedbackMode.DEFAULT;

    public FeedbackManager(NavigationMenuController menuController) {
        this.menuController = menuController;
    }

    public void addAccessibilityEventListener(AccessibilityEventListener listener) {
        listeners.add(listener);
    }

    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Iterates over a copy, so a listener that registers another during dispatch does not
        // break the loop. The new listener receives only later events.
        for (AccessibilityEventListener listener : new ArrayList<>(listeners)) {
            listener.onAccessibilityEvent(event);
        }
    }

    public FeedbackMode getMode() {
        return mode;
    }

    public void setMode(FeedbackMode mode) {
        this.mode = mode;
        // Without a menu controller, only the stored mode changes.
        if (menuController == null) {
            return;
        }
        if (mode == FeedbackMode.DEFAULT) {
            menuController.setMode(Agency.getInstance().getNavigationMode());
        } else {
            // The menu takes the focused node, so that its moves act on it.
            AccessibilityNodeInfoCompat node = TalkBackService.getInstance().getController().getFocusedNode();
            // Enum.valueOf throws IllegalArgumentException if ContextMenuItem has no constant
            // named exactly like the mode.
            menuController.updateModeForNode(node, ContextMenuItem.valueOf(mode.name()));
            // The node is recycled only after updateModeForNode has returned.
            NodeUtils.recycleNodes(node);
        }
    }
}
