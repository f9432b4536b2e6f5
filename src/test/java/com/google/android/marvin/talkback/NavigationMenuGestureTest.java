/*
 * Covers how gestures map to actions and how navigation-menu modes move the focus or act on the
 * focused node. Gesture bindings come from shared preferences, and menu visibility comes from an
 * int array saved under sp_key_navigation_menu_value. Results are read back either as global
 * actions the service performed or as actions, with their argument bundles, recorded on shadowed
 * nodes. Some tests send window-state or focus events first, because the current page or the
 * focused control changes which mode the menu uses.
 */
package com.google.android.marvin.talkback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.android.talkback.ContextMenuItem;
import com.android.tback.R;
import com.android.utils.NodeInfoUtils;
import com.android.utils.SharedPrefUtils;

import net.evnotec.tback.Agency;
import net.evnotec.tback.guidepost.GuidepostManageActivity;
import net.evnotec.tback.guidepost.TextLabels;
import net.evnotec.tback.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigationMenuGestureTest extends MenuTestBase {

    private static Pair<Integer, Bundle> lastAction(AccessibilityNodeInfo node) {
        // Returns the last action recorded on the node together with its argument bundle; this
        // fails if none was performed.
        List<Pair<Integer, Bundle>> actions = shadowOf(node).getPerformedActionsWithArgs();
        return actions.get(actions.size() - 1);
    }

    @Test
    public void gestureSetInTheSettingsRunsItsGlobalAction() {
        // After gesture_back is stored under R.string.a68, a swipe left then up performs the back
        // global action.
        SharedPrefUtils.getSharedPreferences(service).edit()
                .putString(service.getString(R.string.a68), service.getString(R.string.gesture_back)).commit();
        assertTrue(service.onGesture(AccessibilityService.GESTURE_SWIPE_LEFT_AND_UP));
        // Down then right keeps its default, the notifications.
        assertTrue(service.onGesture(AccessibilityService.GESTURE_SWIPE_DOWN_AND_RIGHT));
        // With R.string.aap as the bound action, gesture returns false and adds no global action.
        assertFalse(gesture(R.string.aap));
        // Exactly two global actions, in order: back from the edited binding and notifications
        // from the default.
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS),
                shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void modesCycleAsTheMenuSettingAllowsAndMoveByGranularity() {
        AccessibilityNodeInfo text = add(root, "android.widget.TextView", "你好 世界");
        // Granularities 1, 2 and 4 are enabled; the checks below expect 1 for character and 4 for
        // line.
        text.setMovementGranularities(1 | 2 | 4);
        text.setAccessibilityFocused(true);
        // The array read from resources is indexed by ContextMenuItem ordinal; setting the WORD
        // entry to 31 and saving it leaves 词语 out of the cycle.
        int[] shown = service.getResources().getIntArray(R.array.r);
        shown[ContextMenuItem.WORD.ordinal()] = 31;
        PreferenceHelper.setInts(service, "sp_key_navigation_menu_value", shown);

        List<String> spoken = new ArrayList<>();
        // Fourteen steps are enough to pass the wrap point: the cycle starts at 字符, then 行, and
        // after 纵向浏览 it returns to 字符.
        for (int i = 0; i < 14; i++) {
            gesture(R.string.gesture_mode_next);
            spoken.add(lastSpoken());
        }
        assertEquals("字符", spoken.get(0));
        assertEquals("行", spoken.get(1));
        assertFalse(spoken.contains("词语"));
        assertEquals("字符", spoken.get(spoken.indexOf("纵向浏览") + 1));

        selectMode(ContextMenuItem.CHARACTER);
        assertTrue(gesture(R.string.gesture_action_next));
        // 256 and 512 are ACTION_NEXT_AT_MOVEMENT_GRANULARITY and
        // ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY, and the bundle carries the mode's granularity.
        assertEquals(256, (int) lastAction(text).first);
        assertEquals(1, lastAction(text).second.getInt("ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT"));
        // Stepping back from 字符 wraps round to 纵向浏览.
        gesture(R.string.gesture_mode_previous);
        assertEquals("纵向浏览", lastSpoken());
        selectMode(ContextMenuItem.LINE);
        assertTrue(gesture(R.string.gesture_action_previous));
        assertEquals(512, (int) lastAction(text).first);
        assertEquals(4, lastAction(text).second.getInt("ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT"));
    }

    @Test
    public void webElementModesMoveByHtmlElement() {
        AccessibilityNodeInfo web = add(root, "android.webkit.WebView", null);
        web.addAction(AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT);
        // The web view lists SECTION and LINK among its HTML elements, and the web modes send the
        // matching name as the element argument.
        web.getExtras().putCharSequence(NodeInfoUtils.EXTRA_HTML_ELEMENTS, "SECTION,LINK");
        web.setAccessibilityFocused(true);

        selectMode(ContextMenuItem.WEB_LINK);
        assertTrue(gesture(R.string.gesture_action_next));
        // Next in link mode sends ACTION_NEXT_HTML_ELEMENT with LINK; previous in section mode
        // sends ACTION_PREVIOUS_HTML_ELEMENT with SECTION.
        assertEquals(AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT, (int) lastAction(web).first);
        assertEquals("LINK", lastAction(web).second.getString(AccessibilityNodeInfo.ACTION_ARGUMENT_HTML_ELEMENT_STRING));
        selectMode(ContextMenuItem.WEB_SECTION);
        gesture(R.string.gesture_action_previous);
        assertEquals(AccessibilityNodeInfo.ACTION_PREVIOUS_HTML_ELEMENT, (int) lastAction(web).first);
        assertEquals("SECTION", lastAction(web).second.getString(AccessibilityNodeInfo.ACTION_ARGUMENT_HTML_ELEMENT_STRING));
    }

    @Test
    public void focusedSeekBarScrollsWithTheModeAction() {
        AccessibilityNodeInfo input = add(root, "android.widget.EditText", null);
        input.setFocused(true);
        focusEvent(input); // character mode first
        AccessibilityEvent noSource = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
        noSource.setClassName("android.widget.EditText");
        service.onAccessibilityEvent(noSource); // an edit text focus without a source
        // The seek-bar handling below must still work after the source-less event.
        AccessibilityNodeInfo seekBar = add(root, "android.widget.SeekBar", null);
        seekBar.setAccessibilityFocused(true);
        focusEvent(seekBar);

        // With the seek bar focused, mode next scrolls it forward and mode previous scrolls it
        // back; only the last two recorded actions are compared.
        assertTrue(gesture(R.string.gesture_mode_action_next));
        assertTrue(gesture(R.string.gesture_mode_action_previous));
        List<Integer> actions = shadowOf(seekBar).getPerformedActions();
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD),
                actions.subList(actions.size() - 2, actions.size()));
    }

    @Test
    public void speakingStyleSteps() {
        AccessibilityNodeInfo text = add(root, "android.widget.TextView", "文字");
        text.setAccessibilityFocused(true);
        selectMode(ContextMenuItem.SPEACK_STYLE);
        // Next stores style 0 and speaks the text in that style; previous stores style 1. Each
        // getInt default is the opposite value, so a missing write fails the check.
        gesture(R.string.gesture_mode_action_next);
        // Spoken in the style just chosen.
        assertEquals("一 字 一 顿", lastSpoken());
        assertEquals(0, PreferenceHelper.getInt(service, "sp_key_engine_style_type", 1));
        gesture(R.string.gesture_mode_action_previous);
        assertEquals("平铺直叙", lastSpoken());
        assertEquals(1, PreferenceHelper.getInt(service, "sp_key_engine_style_type", 0));
    }

    @Test
    public void browseModesMoveByItemPieceAndListItem() {
        AccessibilityNodeInfo title = add(root, "android.widget.TextView", "标题");
        AccessibilityNodeInfo list = add(root, "android.widget.ListView", null);
        // Two clickable rows sit under the list; only the first has a text child, 张三.
        AccessibilityNodeInfo row = add(list, "android.widget.LinearLayout", null);
        row.setClickable(true);
        AccessibilityNodeInfo name = add(row, "android.widget.TextView", "张三");
        AccessibilityNodeInfo row2 = add(list, "android.widget.LinearLayout", null);
        row2.setClickable(true);
        title.setAccessibilityFocused(true);

        selectMode(ContextMenuItem.VERTICAL_BROWSE);
        assertTrue(gesture(R.string.gesture_mode_action_next));
        // Vertical browse from the title focuses the first row, and a focus action is the only
        // action performed on it.
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS), shadowOf(row).getPerformedActions());
        // From vertical browse, the next browse mode is the default one.
        Agency.getInstance().setBrowseMode(Agency.BROWSE_VERTICAL);
        // After BROWSE_VERTICAL, nextBrowseModeName gives 默认.
        assertEquals("默认", Agency.getInstance().nextBrowseModeName());
        selectMode(ContextMenuItem.SPLIT_BROWSE);
        assertTrue(gesture(R.string.gesture_mode_action_next));
        // Split browse goes into the row, to its text child 张三.
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS), shadowOf(name).getPerformedActions());
        // List browse goes from item to item of the list, backward from the title wraps to the last.
        selectMode(ContextMenuItem.LIST_BROWSE);
        assertTrue(gesture(R.string.gesture_mode_action_previous));
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS), shadowOf(row2).getPerformedActions());
    }

    @Test
    public void systemUiKeyUnderTheCursorIsPressedWhenTheTouchEnds() {
        // A systemui back key that holds the accessibility focus is pressed as GLOBAL_ACTION_BACK
        // when a touch-exploration gesture ends, and it is the only global action recorded.
        AccessibilityNodeInfo back = add(root, "android.widget.ImageView", null);
        back.setPackageName("com.android.systemui");
        back.setViewIdResourceName("com.android.systemui:id/back");
        back.setAccessibilityFocused(true);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_END));
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK),
                shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void feedbackModeFollowsMarkedPageSeekBarAndEditText() {
        // AsyncTasks run inline, so the guidepost is stored before the window event arrives.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service.getGuidepostStore().addGuidepost(new TextLabels("com.x.Marked", "页", null),
                "拨号", "com.x:id/call", 100, 10001, 1);
        shadowOf(Looper.getMainLooper()).idle();
        AccessibilityEvent window = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        window.setClassName("com.x.Marked");
        service.onAccessibilityEvent(window);
        // On the marked page, the mode action opens GuidepostManageActivity.
        assertTrue(gesture(R.string.gesture_mode_action_next));
        assertEquals(GuidepostManageActivity.class.getName(),
                shadowOf(service).getNextStartedActivity().getComponent().getClassName());

        AccessibilityNodeInfo edit = add(root, "android.widget.EditText", "号码");
        edit.setMovementGranularities(1);
        edit.setFocused(true);
        edit.setAccessibilityFocused(true);
        // With the EditText focused, plain next moves by granularity 1.
        focusEvent(edit);
        assertTrue(gesture(R.string.gesture_action_next));
        assertEquals(1, lastAction(edit).second.getInt("ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT"));

        // Another page gives the menu back its own mode, which has no mode action.
        window.setClassName("com.x.Other");
        service.onAccessibilityEvent(window);
        AccessibilityNodeInfo text = add(root, "android.widget.TextView", "文字");
        focusEvent(text);
        // On the other page, with plain text focused, the mode action is not handled and starts no
        // activity.
        assertFalse(gesture(R.string.gesture_mode_action_next));
        assertNull(shadowOf(service).getNextStartedActivity());
    }
}
