/*
 * Checks two behaviours of a connected TalkBackService under Robolectric. First, after a window
 * state change, accessibility focus goes back to the node last focused in that window, or to the
 * first focusable node when the window has nothing remembered. Second, a broadcast with the
 * foreground action starts ForegroudService. Nodes are built through shadows that set their window
 * id, text and clickability. Events go straight to onAccessibilityEvent.
 */
package com.android.talkback.feedback;

import static com.google.android.marvin.talkback.TalkBackServiceTest.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.google.android.marvin.talkback.TalkBackService;

import net.evnotec.tback.wakelock.ForegroudService;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FocusRememberProcessorTest {

    private TalkBackService service;

    /**
     * A node is clickable exactly when it has text, so a text-less node such as the root is not a
     * focus target itself; every node is visible.
     */
    private static AccessibilityNodeInfo node(int windowId, String text) {
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setId(windowId);
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        shadowOf(node).setAccessibilityWindowInfo(window);
        node.setText(text);
        node.setClickable(text != null);
        node.setVisibleToUser(true);
        return node;
    }

    /**
     * Every event gets the same package and class name, so only the type and the source differ
     * between calls.
     */
    private void send(int type, AccessibilityNodeInfo source) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName("com.example");
        event.setClassName("android.widget.FrameLayout");
        shadowOf(event).setSourceNode(source);
        service.onAccessibilityEvent(event);
    }

    @Test
    public void windowChangeReturnsFocusToTheNodeLastFocusedThereOrTheFirstFocusable() {
        service = connect(Robolectric.buildService(TalkBackService.class));
        AccessibilityNodeInfo root = node(1, null);
        AccessibilityNodeInfo first = node(1, "甲");
        AccessibilityNodeInfo second = node(1, "乙");
        shadowOf(root).addChild(first);
        shadowOf(root).addChild(second);
        shadowOf(service).setRootInActiveWindow(root);

        send(AccessibilityEvent.TYPE_GESTURE_DETECTION_START, null);
        // Focus on second in window 1 is what the following window change is expected to restore.
        send(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED, second);
        send(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, root);
        // Idling the main looper 300 ms runs any focus action posted with a delay up to that long
        // before the assertions read the performed actions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS),
                shadowOf(second).getPerformedActions());
        // first must get nothing, which shows the remembered node wins over the first focusable
        // one.
        assertTrue(shadowOf(first).getPerformedActions().isEmpty());

        // Window 2 has no remembered focus, so focus falls to the first focusable node under the
        // active root, which is still first from window 1.
        send(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, node(2, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS),
                shadowOf(first).getPerformedActions());
    }

    @Test
    public void foregroundBroadcastStartsTheForegroundService() {
        service = connect(Robolectric.buildService(TalkBackService.class));
        // The broadcast goes through the service's own context; idling the looper delivers it to
        // the registered receiver before the next started service is read.
        service.sendBroadcast(new Intent("net.evnotec.tback.ACTION_FOREGROUND"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ForegroudService.class.getName(),
                shadowOf(service).getNextStartedService().getComponent().getClassName());
    }
}
