package com.android.talkback.controller;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.widget.AbsListView;

import com.android.tback.R;
import com.android.utils.ClassNameUtils;
import com.android.utils.NodeUtils;
import com.android.utils.RootNodeProvider;
import com.android.utils.SharedPrefUtils;
import com.google.android.marvin.talkback.TalkBackService;

import net.evnotec.tback.Agency;

import java.util.ArrayList;
import java.util.List;

/**
 * Suspends and resumes the screen reader. A suspended service stays connected but reads nothing.
 * The switch preference (key R.string.a3e) follows the state. It also moves the accessibility
 * focus through the active window.
 */
public class ServiceController {

    private final TalkBackService service;

    public ServiceController(TalkBackService service) {
        this.service = service;
    }

    public void resumeService() {
        setState(true, TalkBackService.SERVICE_STATE_ACTIVE);
    }

    public void suspendService() {
        service.getFeedbackController().interrupt();
        setState(false, TalkBackService.SERVICE_STATE_SUSPENDED);
    }

    private void setState(boolean enabled, int state) {
        SharedPrefUtils.putBooleanPref(SharedPrefUtils.getSharedPreferences(service),
                service.getResources(), R.string.a3e, enabled);
        service.setServiceState(state);
    }

    /** The node that has accessibility focus, or null. The caller recycles it. */
    public AccessibilityNodeInfoCompat getCurrentNode() {
        return service.getController().getFocusedNode();
    }

    /** Performs the action on the node, or else (searchAncestors) on the nearest ancestor that takes it. */
    public boolean performNodeAction(AccessibilityNodeInfoCompat node, int action, boolean searchAncestors) {
        if (node == null) {
            return false;
        }
        if (node.performAction(action)) {
            return true;
        }
        AccessibilityNodeInfoCompat current = searchAncestors ? node.getParent() : null;
        while (current != null) {
            if (current.performAction(action)) {
                current.recycle();
                return true;
            }
            AccessibilityNodeInfoCompat parent = current.getParent();
            current.recycle();
            current = parent;
        }
        return false;
    }

    public boolean navigateForward(boolean shouldWrap, boolean shouldScroll, boolean useInputFocusAsPivot, int inputMode) {
        return move(shouldWrap, shouldScroll, useInputFocusAsPivot, true);
    }

    public boolean navigateBackward(boolean shouldWrap, boolean shouldScroll, boolean useInputFocusAsPivot, int inputMode) {
        return move(shouldWrap, shouldScroll, useInputFocusAsPivot, false);
    }

    /** Moves to the previous item (ClipboardHelper's browse moves pass "reverse" for the next one). */
    public boolean navigate(boolean shouldWrap, boolean shouldScroll, boolean useInputFocusAsPivot, int inputMode) {
        return move(shouldWrap, shouldScroll, useInputFocusAsPivot, false);
    }

    /** Moves to the previous item, or with {@code backward} false to the next one. */
    public boolean navigate(boolean shouldWrap, boolean shouldScroll, boolean useInputFocusAsPivot, int inputMode,
                            boolean backward) {
        return move(shouldWrap, shouldScroll, useInputFocusAsPivot, !backward);
    }

    /**
     * Moves accessibility focus to the next (forward) or previous item of the active window, in
     * reading order from the focused node (or, with useInputFocusAsPivot and no accessibility
     * focus, from the input-focused one). What counts as an item follows Agency's browse mode:
     * split browse stops at every node with text of its own, list browse at the items of lists,
     * otherwise at each node that takes focus and at text outside such nodes. At the end it
     * scrolls (shouldScroll) or else starts over from the other end (shouldWrap). The input mode
     * (how the move was asked for) does not change the move.
     */
    private boolean move(boolean shouldWrap, boolean shouldScroll, boolean useInputFocusAsPivot, boolean forward) {
        AccessibilityNodeInfoCompat root = RootNodeProvider.getRootNode(service);
        List<AccessibilityNodeInfoCompat> nodes = new ArrayList<>();
        List<Boolean> items = new ArrayList<>();
        Agency agency = Agency.getInstance();
        collect(root, false, false, agency.isSplitBrowse() ? Agency.BROWSE_SPLIT
                : agency.isListBrowse() ? Agency.BROWSE_LIST : Agency.BROWSE_DEFAULT, nodes, items);
        try {
            int pivot = -1;
            for (int i = 0; i < nodes.size() && pivot < 0; i++) {
                pivot = nodes.get(i).isAccessibilityFocused() ? i : -1;
            }
            for (int i = 0; useInputFocusAsPivot && i < nodes.size() && pivot < 0; i++) {
                pivot = nodes.get(i).isFocused() ? i : -1;
            }
            int step = forward ? 1 : -1;
            int start = pivot >= 0 ? pivot + step : (forward ? 0 : nodes.size() - 1);
            for (int pass = 0; pass < 2; pass++) {
                for (int i = start; i >= 0 && i < nodes.size(); i += step) {
                    if (items.get(i) && i != pivot) {
                        return nodes.get(i).performAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
                    }
                }
                for (int i = 0; pass == 0 && shouldScroll && i < nodes.size(); i++) {
                    if (nodes.get(i).isScrollable() && nodes.get(i).performAction(forward
                            ? AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD : AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD)) {
                        return true;
                    }
                }
                if (!shouldWrap) {
                    break;
                }
                start = forward ? 0 : nodes.size() - 1;
            }
            return false;
        } finally {
            NodeUtils.recycleNodes(nodes);
        }
    }

    /** Lists the visible nodes under node in reading order, each with whether it is an item. */
    private static void collect(AccessibilityNodeInfoCompat node, boolean inTarget, boolean inList, int browseMode,
                                List<AccessibilityNodeInfoCompat> nodes, List<Boolean> items) {
        if (node == null) {
            return;
        }
        boolean visible = node.isVisibleToUser();
        boolean hasText = NodeUtils.getNodeText(node) != null;
        boolean list = node.getCollectionInfo() != null || ClassNameUtils.matchesClass(node.getClassName(), AbsListView.class);
        // A list that takes focus is no item of its own: its rows are.
        boolean target = NodeUtils.isTargetable(node) && !(list && node.getChildCount() > 0);
        boolean item;
        if (browseMode == Agency.BROWSE_SPLIT) {
            item = hasText;
        } else if (browseMode == Agency.BROWSE_LIST) {
            item = inList;
        } else {
            item = target ? !inTarget : hasText && !inTarget;
        }
        nodes.add(node);
        items.add(visible && item);
        for (int i = 0; i < node.getChildCount(); i++) {
            collect(node.getChild(i), inTarget || target, list, browseMode, nodes, items);
        }
    }
}
