/*
 * Stores one guidepost for the in-call page in MODE_FIRST, then feeds the service an in-call
 * window whose tree holds the marked node. It then checks CallScreenChecker.isCallLabelActive: the
 * other mode reports false, while the first call in the stored mode reports true and only moves
 * accessibility focus to the node. A second call, once the node holds focus, clicks it. The
 * performed-action list is checked in that order, so the focus step must come first.
 */
package net.evnotec.tback.guidepost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.marvin.talkback.TalkBackService;
import com.google.android.marvin.talkback.TalkBackServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CallScreenCheckerTest {

    @Test
    public void callLabelFocusesTheMarkedNodeOnItsPage() {
        // Running AsyncTasks in-line makes the store's write finish within addGuidepost, before
        // the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TalkBackService service = TalkBackServiceTest.connect(Robolectric.buildService(TalkBackService.class));
        // The guidepost is keyed by the in-call activity class, the hint text and the view id. The
        // two numbers are passed as they stand; only the mode decides the checks below.
        service.getGuidepostStore().addGuidepost(new TextLabels(CallScreenChecker.INCALL_ACTIVITY, "来电", null),
                "接听", "com.android.incallui:id/answer", 101, 10001, CallScreenChecker.MODE_FIRST);
        shadowOf(Looper.getMainLooper()).idle();

        // The root has a blank first child, so the marked node is not simply the first one; it
        // must be found by its view id.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo answer = AccessibilityNodeInfo.obtain();
        answer.setViewIdResourceName("com.android.incallui:id/answer");
        answer.setText("接听");
        shadowOf(root).addChild(AccessibilityNodeInfo.obtain());
        shadowOf(root).addChild(answer);
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setClassName(CallScreenChecker.INCALL_ACTIVITY);
        // A window-state change naming the in-call class is what tells the service which page is
        // showing.
        service.onAccessibilityEvent(event);

        // Only a MODE_FIRST guidepost exists, so asking for MODE_SECOND finds no label.
        assertFalse(CallScreenChecker.isCallLabelActive(service, CallScreenChecker.MODE_SECOND));
        assertTrue(CallScreenChecker.isCallLabelActive(service, CallScreenChecker.MODE_FIRST));
        // The first active call only requests accessibility focus; no click has been performed
        // yet.
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS),
                shadowOf(answer).getPerformedActions());

        // Once it holds the focus, the marked node is activated.
        answer.setAccessibilityFocused(true);
        assertTrue(CallScreenChecker.isCallLabelActive(service, CallScreenChecker.MODE_FIRST));
        // Index 1 is the action performed after the earlier focus request, so the click comes
        // second.
        assertEquals(AccessibilityNodeInfo.ACTION_CLICK, (int) shadowOf(answer).getPerformedActions().get(1));
    }
}
