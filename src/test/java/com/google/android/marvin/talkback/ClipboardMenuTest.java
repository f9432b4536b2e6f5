/*
 * Exercises the navigation-menu modes that act on text: copy, link, clipboard history, translate,
 * guidepost and OCR. Each test runs on a service that MenuTestBase connects over a hand-built node
 * tree. Each test focuses a text node, picks a mode by cycling the menu with selectMode, and fires
 * the mode's next or previous action through gesture. It then checks the clipboard, the spoken
 * text, the rows of the latest dialog or the activity started. InputFocusShadow lets the service
 * find the node flagged as focused by searching the children of the shadowed tree. The translate
 * check waits through ServerRule instead of asserting once.
 */
package com.google.android.marvin.talkback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.android.talkback.ClipboardHelper;
import com.android.talkback.ContextMenuItem;
import com.android.tback.R;
import com.android.utils.SharedPrefUtils;

import net.evnotec.server.ServerRule;
import net.evnotec.tback.Agency;
import net.evnotec.tback.activity.Editor.ClipboardEditorActivity;
import net.evnotec.tback.guidepost.GuidepostManageActivity;
import net.evnotec.tback.ocr.OcrRecognizeActivity;
import net.evnotec.tback.user.UserManager;
import net.evnotec.tback.util.PreferenceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The Config installs InputFocusShadow for every AccessibilityNodeInfo in these tests, so every
 * findFocus call walks the children as written below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClipboardMenuTest.InputFocusShadow.class)
public class ClipboardMenuTest extends MenuTestBase {

    /**
     * Applied around each test as a JUnit rule; translate results are awaited through
     * ServerRule.await.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /** The host finds the input-focused node of a window; here it is searched in the test's tree. */
    @Implements(AccessibilityNodeInfo.class)
    public static class InputFocusShadow extends ShadowAccessibilityNodeInfo {
        /**
         * The node this shadow belongs to; only its children and their subtrees are searched.
         */
        @RealObject
        private AccessibilityNodeInfo real;

        @Implementation
        protected AccessibilityNodeInfo findFocus(int focus) {
            // Searches depth first, children in order: a child flagged focused is returned itself,
            // otherwise its own subtree is searched. The focus kind is passed down but never
            // compared. For root → [text, edit(focused)], text has no children and gives null,
            // then edit is returned.
            for (int i = 0; i < real.getChildCount(); i++) {
                AccessibilityNodeInfo child = real.getChild(i);
                AccessibilityNodeInfo found = child.isFocused() ? child : child.findFocus(focus);
                if (found != null) {
                    return found;
                }
            }
            // Null when no descendant is focused; the node itself is never returned, only its
            // descendants.
            return null;
        }
    }

    /**
     * The service's clipboard, which mode actions write and assertions read.
     */
    private ClipboardManager clipboard() {
        return (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private static String clip(ClipboardManager clipboard) {
        // Text of the first item of the primary clip; this fails if no clip has been set.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Clicks a row of the list that the latest dialog shows. */
    private static void clickRow(int position) {
        // The latest dialog's content view is cast to a ListView, and performItemClick with the
        // position as its id acts as a tap on that row. Idling then lets the handlers the tap
        // posted run.
        ListView list = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<CharSequence> rows() {
        ListView list = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        // Every adapter row is read as a string, so a whole menu, including trailing rows such as
        // 取消, can be compared with one assertEquals.
        CharSequence[] rows = new CharSequence[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getAdapter().getItem(i).toString();
        }
        return Arrays.asList(rows);
    }

    private AccessibilityNodeInfo focusText(String text) {
        // Adds a text node with movement granularity 1 and accessibility focus, so modes that act
        // on the focused text have a target; it is returned for further setup.
        AccessibilityNodeInfo node = add(root, "android.widget.TextView", text);
        node.setMovementGranularities(1);
        node.setAccessibilityFocused(true);
        return node;
    }

    @Test
    public void copyAndAppendTheLastSpokenText() {
        // The focused title only gives the menu a target; the copied text comes from the later
        // focus events.
        focusText("标题");
        selectMode(ContextMenuItem.COPY);
        focusEvent(add(root, "android.widget.TextView", "你好"));
        // Next copies the text of the last focused node, replacing the clip; previous appends the
        // newly focused text, so 你好 followed by 世界 gives 你好世界.
        assertTrue(gesture(R.string.gesture_mode_action_next));
        assertEquals("你好", clip(clipboard()));
        focusEvent(add(root, "android.widget.TextView", "世界"));
        assertTrue(gesture(R.string.gesture_mode_action_previous));
        assertEquals("你好世界", clip(clipboard()));
    }

    @Test
    public void appendToAOneItemHistoryKeepsTheAppendedClip() throws Exception {
        // The helper's own clip-change listener is read by reflection so it can be taken off the
        // synchronous path.
        Field field = ClipboardHelper.class.getDeclaredField("primaryClipListener");
        field.setAccessible(true);
        ClipboardManager.OnPrimaryClipChangedListener listener =
                (ClipboardManager.OnPrimaryClipChangedListener) field.get(Agency.getInstance().getClipboardHelper());
        // On a device the clip-change listener runs later, not inside setPrimaryClip.
        clipboard().removePrimaryClipChangedListener(listener);
        // The listener is registered again behind a main-looper post, so the helper hears of each
        // change only after setPrimaryClip has returned.
        clipboard().addPrimaryClipChangedListener(
                () -> new Handler(Looper.getMainLooper()).post(listener::onPrimaryClipChanged));
        focusText("标题");
        selectMode(ContextMenuItem.COPY);
        focusEvent(add(root, "android.widget.TextView", "世界"));
        assertTrue(gesture(R.string.gesture_mode_action_previous));
        // gesture has already idled the looper, so the posted listener has run, and the clip it
        // left is " 世界", with a leading space.
        assertEquals(" 世界", clip(clipboard()));
    }

    @Test
    public void linkAndPhoneInTheFocusedTextAreOffered() {
        // The text holds one URL and one phone number; next offers the links and previous the
        // phone numbers, and each list ends with 取消.
        focusText("访问 http://www.example.com/x 或拨打 13812345678");
        selectMode(ContextMenuItem.LINK);
        assertTrue(gesture(R.string.gesture_action_next));
        // 识别成功 is the last thing spoken before the list of links is read.
        assertEquals("识别成功", lastSpoken());
        assertEquals(Arrays.asList("http://www.example.com/x", "取消"), rows());
        assertTrue(gesture(R.string.gesture_action_previous));
        assertEquals(Arrays.asList("13812345678", "取消"), rows());
    }

    @Test
    public void clipboardMenuPastesEditsAndDeletes() {
        // AsyncTasks run inline on the calling thread, so any task the menu starts finishes before
        // the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This EditText is flagged focused, so InputFocusShadow returns it and the paste action
        // lands on it.
        AccessibilityNodeInfo input = add(root, "android.widget.EditText", null);
        input.setFocused(true);
        focusText("标题");
        // Two clips are set in order; the history lists the newest first, so 乙 comes before 甲.
        clipboard().setPrimaryClip(ClipData.newPlainText(null, "甲"));
        clipboard().setPrimaryClip(ClipData.newPlainText(null, "乙"));
        selectMode(ContextMenuItem.CLIPBOARD);
        // Previous in clipboard mode speaks the current clip, 乙.
        assertTrue(gesture(R.string.gesture_mode_action_previous));
        assertEquals("乙", lastSpoken());

        gesture(R.string.gesture_mode_action_next);
        // Next opens the history list: the newest first, and a last row shown as a single space.
        assertEquals(Arrays.asList("乙", "甲", " "), rows());
        // Clicking a history row opens a second list of actions for that clip.
        clickRow(1);
        clickRow(1); // edit
        Intent edit = shadowOf(service).getNextStartedActivity();
        // The editor intent carries the chosen clip under clip_data.
        assertEquals("甲", edit.getCharSequenceExtra("clip_data").toString());
        // The editor activity is built from the started intent, so it edits the same clip the row
        // chose.
        ClipboardEditorActivity editor = Robolectric.buildActivity(ClipboardEditorActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.dc)).setText("甲改");
        editor.findViewById(R.id.df).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The edited clip moves to the front of the history, ahead of 乙.
        assertEquals(Arrays.asList("甲改", "乙", " "), Agency.getInstance().getClipboardHelper().getClipboardTexts());
        // Exactly one file is written to 安卓读屏/剪切板文件 in external storage.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "安卓读屏/剪切板文件").listFiles();
        assertEquals(1, saved.length);

        gesture(R.string.gesture_mode_action_next);
        // Row 2 is the blank entry; row 2 of its action list deletes it.
        clickRow(2);
        clickRow(2); // delete
        // The refreshed list is read only after 300 ms of looper time have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Arrays.asList("甲改", "乙"), rows());
        // Choosing 乙 and then row 0 pastes it: 乙 becomes the primary clip, moves to the front of
        // the history, and ACTION_PASTE is performed on the input-focused node.
        clickRow(1);
        clickRow(0); // paste
        assertEquals("乙", clip(clipboard()));
        assertEquals(Arrays.asList("乙", "甲改"), Agency.getInstance().getClipboardHelper().getClipboardTexts());
        assertEquals(AccessibilityNodeInfo.ACTION_PASTE, (int) shadowOf(input).getPerformedActions().get(0));
    }

    @Test
    public void translateNeedsLoginOnlyForThePaidApi() {
        // Logged out throughout. With 1 stored under R.string.a9f, the action only speaks 请先登录.
        // With 0 stored, the translation goes through without a login.
        UserManager.setLogin(false);
        focusText("标题");
        selectMode(ContextMenuItem.TRANSLATE);
        PreferenceHelper.setInt(service, service.getString(R.string.a9f), 1);
        focusEvent(add(root, "android.widget.TextView", "你好"));
        gesture(R.string.gesture_mode_action_next);
        assertEquals("请先登录", lastSpoken());

        PreferenceHelper.setInt(service, service.getString(R.string.a9f), 0);
        focusEvent(add(root, "android.widget.TextView", "你好"));
        assertTrue(gesture(R.string.gesture_mode_action_next));
        // The translated speech arrives asynchronously, so the test waits until [en] 你好 is spoken.
        ServerRule.await(() -> "[en] 你好".equals(lastSpoken()));
    }

    @Test
    public void guidepostModeManagesAndMarksFromTheMenu() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A window change to com.x.MainActivity sets the page that the guidepost is stored
        // against.
        AccessibilityEvent window = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        window.setClassName("com.x.MainActivity");
        service.onAccessibilityEvent(window);
        AccessibilityNodeInfo node = focusText("拨号");
        // The focused node carries a view id as well as its text 拨号.
        node.setViewIdResourceName("com.android.tback:id/call");
        selectMode(ContextMenuItem.GUIDE_POST);

        // Next in guidepost mode starts GuidepostManageActivity.
        assertTrue(gesture(R.string.gesture_mode_action_next));
        assertEquals(GuidepostManageActivity.class.getName(),
                shadowOf(service).getNextStartedActivity().getComponent().getClassName());
        // Previous opens a dialog. Clicking R.id.gz and then confirming stores a guidepost for the
        // page, found under number 1, with the focused text as its hint.
        assertTrue(gesture(R.string.gesture_mode_action_previous));
        ShadowDialog.getLatestDialog().findViewById(R.id.gz).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("拨号", service.getGuidepostStore().findGuidepost("com.x.MainActivity", 1).getHintText());
    }

    @Test
    public void ocrFromTheMenuNeedsLoginForThePaidVendor() {
        UserManager.setLogin(false);
        focusText("图片");
        selectMode(ContextMenuItem.OCR);
        // Looper time is advanced six seconds before each attempt, so delayed work posted by the
        // earlier steps has run first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Logged out with 1 under R.string.a8h, the action speaks 请先登录 and starts nothing. With 0,
        // it starts OcrRecognizeActivity.
        PreferenceHelper.setInt(service, service.getString(R.string.a8h), 1);
        gesture(R.string.gesture_mode_action_previous);
        assertEquals("请先登录", lastSpoken());
        assertNull(shadowOf(service).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        PreferenceHelper.setInt(service, service.getString(R.string.a8h), 0);
        assertTrue(gesture(R.string.gesture_mode_action_previous));
        Intent ocr = shadowOf(service).getNextStartedActivity();
        assertEquals(OcrRecognizeActivity.class.getName(), ocr.getComponent().getClassName());
        // The OCR intent carries request_permission set to true.
        assertTrue(ocr.getBooleanExtra("request_permission", false));
    }
}
