/*
 * Feeds the service accessibility events and gestures over node trees, then checks the focus
 * actions it performs on nodes and the text it speaks. Shadowed nodes do not move the
 * accessibility focus by themselves, so tests call moveFocus after asserting a focus action, doing
 * what the host would before the next step. event builds an event the way a view fills one. tree
 * turns a real laid-out Robolectric view hierarchy into nodes for the list case. An @After resets
 * ClipboardHelper's static autoTranslate, which the translate test turns on.
 */
package com.google.android.marvin.talkback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.talkback.ClipboardHelper;
import com.android.talkback.ContextMenuItem;
import com.android.talkback.labeling.LabelingHelper;
import com.android.tback.R;

import net.evnotec.server.ServerRule;
import net.evnotec.tback.guidepost.CallScreenChecker;
import net.evnotec.tback.guidepost.TextLabels;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the connected service reads as the user touches, swipes, moves by and labels. */
@RunWith(RobolectricTestRunner.class)
public class ServiceReadingTest extends MenuTestBase {

    /**
     * The single focus action expected on a node the service moves to.
     */
    private static final List<Integer> FOCUS = List.of(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);

    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void autoTranslateOff() {
        // Static state outlives the test instance, so it is set back to false after every test.
        ReflectionHelpers.setStaticField(ClipboardHelper.class, "autoTranslate", false);
    }

    /** An event from the node, filled as a view fills it. */
    private static AccessibilityEvent event(int type, AccessibilityNodeInfo node) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setClassName(node.getClassName());
        // Text is added only when the node has some; a node without text gives an event with an
        // empty text list.
        if (node.getText() != null) {
            event.getText().add(node.getText());
        }
        shadowOf(event).setSourceNode(node);
        return event;
    }

    /** Moves the focus flag as the host does once a focus action is performed. */
    private static void moveFocus(AccessibilityNodeInfo from, AccessibilityNodeInfo to) {
        // The old flag is cleared first, so only one node in the tree is marked as focused.
        from.setAccessibilityFocused(false);
        to.setAccessibilityFocused(true);
    }

    /** The node tree of a laid-out view, as the host gives it to the service; nodes keeps each by text. */
    private static AccessibilityNodeInfo tree(View view, Map<String, AccessibilityNodeInfo> nodes) {
        AccessibilityNodeInfo node = view.createAccessibilityNodeInfo();
        // Nodes are keyed by String.valueOf of their text, so every node without text lands under
        // "null" and the later one replaces the earlier.
        nodes.put(String.valueOf(node.getText()), node);
        // Robolectric's window never becomes visible, so the host's visibility is the view's own.
        node.setVisibleToUser(view.isShown());
        // Children are visited in order, so the node tree mirrors the view tree.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shadowOf(node).addChild(tree(((ViewGroup) view).getChildAt(i), nodes));
        }
        return node;
    }

    @Test
    public void touchedNodeTakesTheFocusAndIsSpoken() {
        AccessibilityNodeInfo node = add(root, "android.widget.TextView", "触摸到的文字");
        // Hover entry makes the service request focus on the node; the focus flag is then set by
        // hand before the focus event that triggers speech.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER, node));
        assertEquals(FOCUS, shadowOf(node).getPerformedActions());
        node.setAccessibilityFocused(true);
        focusEvent(node);
        assertEquals("触摸到的文字", lastSpoken());
    }

    @Test
    public void singleSwipesMoveToTheNextAndPreviousItem() {
        AccessibilityNodeInfo first = add(root, "android.widget.TextView", "第一项");
        AccessibilityNodeInfo second = add(root, "android.widget.Button", "第二项");
        second.setClickable(true);
        first.setAccessibilityFocused(true);
        // A right swipe focuses the next node, the button; once the flag has moved, an up swipe
        // focuses the first node again.
        assertTrue(service.onGesture(AccessibilityService.GESTURE_SWIPE_RIGHT));
        assertEquals(FOCUS, shadowOf(second).getPerformedActions());
        moveFocus(first, second);
        assertTrue(service.onGesture(AccessibilityService.GESTURE_SWIPE_UP));
        assertEquals(FOCUS, shadowOf(first).getPerformedActions());
    }

    @Test
    public void textMovedOverByWordIsSpoken() {
        AccessibilityNodeInfo text = add(root, "android.widget.TextView", "Hello big world");
        text.setMovementGranularities(1 | 2);
        text.setAccessibilityFocused(true);
        selectMode(ContextMenuItem.WORD);
        assertTrue(gesture(R.string.gesture_action_next));
        AccessibilityEvent moved = event(AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY, text);
        moved.setMovementGranularity(2);
        moved.setAction(AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY);
        // Indices 6 to 9 of "Hello big world" cover the word big, which is what gets spoken.
        moved.setFromIndex(6);
        moved.setToIndex(9);
        service.onAccessibilityEvent(moved);
        assertEquals("big", lastSpoken());
    }

    @Test
    public void focusedSeekBarSpeaksItsNewValue() {
        AccessibilityNodeInfo seekBar = add(root, "android.widget.SeekBar", null);
        // Integer range 0 to 100 with a current value of 50.
        seekBar.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(0, 0, 100, 50));
        seekBar.setAccessibilityFocused(true);
        focusEvent(seekBar);
        assertTrue(gesture(R.string.gesture_mode_action_next));
        // The seek bar steps by 5 and reports its new state.
        seekBar.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(0, 0, 100, 55));
        AccessibilityEvent changed = event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, seekBar);
        changed.setContentChangeTypes(AccessibilityEvent.CONTENT_CHANGE_TYPE_STATE_DESCRIPTION);
        // A state-description change on the focused seek bar speaks its new current value, 55.
        service.onAccessibilityEvent(changed);
        assertEquals("55", lastSpoken());
    }

    @Test
    public void unlabelledButtonSpeaksItsLabel() {
        AccessibilityNodeInfo button = add(root, "android.widget.ImageButton", null);
        button.setViewIdResourceName("com.x:id/back");
        button.setAccessibilityFocused(true);
        // The label is attached to the focused button's view id through the dialog before the
        // button is focused.
        LabelingHelper.showAddLabelDialog(service, service.getController().getFocusedNode(), true);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("返回按钮");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        focusEvent(button);
        // The control type comes first (speech order 前报, the default).
        assertEquals("按钮，返回按钮", lastSpoken());
    }

    @Test
    public void autoTranslateSpeaksTheFocusedTextTranslated() {
        add(root, "android.widget.TextView", "标题").setAccessibilityFocused(true);
        selectMode(ContextMenuItem.TRANSLATE);
        // Previous in translate mode turns auto translation on, and later focus events are spoken
        // translated; the reply is asynchronous, so it is awaited.
        gesture(R.string.gesture_mode_action_previous);
        assertEquals("自动翻译已开启", lastSpoken());
        focusEvent(add(root, "android.widget.TextView", "梨子"));
        ServerRule.await(() -> "[en] 梨子".equals(lastSpoken()));
    }

    @Test
    public void copyModeCopiesTheFocusedTextNotTheModeName() {
        AccessibilityNodeInfo apple = add(root, "android.widget.TextView", "苹果");
        apple.setAccessibilityFocused(true);
        // selectMode speaks mode names after this focus event, yet the copy must still take 苹果,
        // the focused node's text.
        focusEvent(apple);
        selectMode(ContextMenuItem.COPY);
        assertTrue(gesture(R.string.gesture_mode_action_next));
        ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("苹果", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void verticalBrowseStepsThroughTheRowsOfAList() {
        // The screen reader is on, so the list gives its rows the accessibility of list items.
        shadowOf((AccessibilityManager) service.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        // A real activity is created, started, resumed and made visible, so the views are laid out
        // before tree reads them.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(activity);
        title.setText("标题");
        layout.addView(title);
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"甲", "乙"}));
        layout.addView(list);
        Button ok = new Button(activity);
        ok.setText("确定");
        layout.addView(ok);
        activity.setContentView(layout);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, AccessibilityNodeInfo> nodes = new HashMap<>();
        // The service's root now mirrors the view hierarchy, and nodes maps 标题, 甲, 乙 and 确定 to
        // their nodes.
        shadowOf(service).setRootInActiveWindow(tree(layout, nodes));

        nodes.get("标题").setAccessibilityFocused(true);
        selectMode(ContextMenuItem.VERTICAL_BROWSE);
        // Vertical browse from 标题 focuses the first list row 甲, and once the flag has moved, 乙.
        assertTrue(gesture(R.string.gesture_mode_action_next));
        assertEquals(FOCUS, shadowOf(nodes.get("甲")).getPerformedActions());
        moveFocus(nodes.get("标题"), nodes.get("甲"));
        assertTrue(gesture(R.string.gesture_mode_action_next));
        assertEquals(FOCUS, shadowOf(nodes.get("乙")).getPerformedActions());
    }

    @Test
    public void guidepostModeGoesToTheMarkedAnswerAndClicksIt() {
        // AsyncTasks run inline, so the guidepost is stored before the window event arrives.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Marked as guidepost one, with 自动切换 (100) and the usual click mode (10001).
        service.getGuidepostStore().addGuidepost(new TextLabels(CallScreenChecker.INCALL_ACTIVITY, "来电", null),
                "接听", "com.android.incallui:id/answer", 100, 10001, CallScreenChecker.MODE_FIRST);
        shadowOf(Looper.getMainLooper()).idle();
        AccessibilityNodeInfo answer = add(root, "android.widget.Button", "接听");
        answer.setViewIdResourceName("com.android.incallui:id/answer");
        AccessibilityEvent window = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        window.setClassName(CallScreenChecker.INCALL_ACTIVITY);
        service.onAccessibilityEvent(window);

        // On the in-call page, next first focuses the marked answer button; once the button holds
        // the focus, next clicks it, so its actions are focus and then click.
        assertTrue(gesture(R.string.gesture_action_next));
        assertEquals(FOCUS, shadowOf(answer).getPerformedActions());
        answer.setAccessibilityFocused(true);
        focusEvent(answer);
        assertTrue(gesture(R.string.gesture_action_next));
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, AccessibilityNodeInfo.ACTION_CLICK),
                shadowOf(answer).getPerformedActions());
    }
}
