/*
 * Checks when notification events are spoken, and what the shortcut menu offers and does.
 * notification clears the last spoken text, sends a notification-state event for a package and
 * reports whether exactly its text was then spoken, so each call is judged on its own. The
 * shortcut menu is opened through gesture and read as the latest dialog's list. Which rows it
 * shows follows the comma-separated tick list saved under sp_key_gesture_value_.
 */
package com.google.android.marvin.talkback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.talkback.ContextMenuItem;
import com.android.tback.R;

import net.evnotec.tback.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class NotificationAndShortcutMenuTest extends MenuTestBase {

    /** Posts a notification of the app, as the host reports it, and tells whether it was spoken. */
    private boolean notification(String packageName, String text) {
        // Cleared first, so text spoken for an earlier notification cannot make this call look
        // spoken.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(packageName);
        event.getText().add(text);
        service.onAccessibilityEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
        return text.equals(lastSpoken());
    }

    @Test
    public void notificationsAreReadAsTheModeAndTheAppSwitchesAllow() {
        // With sp_key_auto_speaking_weichat false, the com.tencent.mm message is not heard in any
        // mode.
        PreferenceHelper.setBoolean(service, "sp_key_auto_speaking_weichat", false);
        KeyguardManager keyguard = (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);
        StringBuilder heard = new StringBuilder();
        // Modes 0..3: only with the screen on, only when locked, always, never; unlocked, then locked.
        for (int mode = 0; mode < 4; mode++) {
            PreferenceHelper.setInt(service, "sp_key_speaking_notification_speaking_type", mode);
            for (int locked = 0; locked < 2; locked++) {
                shadowOf(keyguard).setKeyguardLocked(locked == 1);
                heard.append(notification("com.tencent.mobileqq", "QQ消息") ? "Q" : "");
                heard.append(notification("com.tencent.mm", "微信消息") ? "W" : "");
                heard.append(notification("com.android.systemui", "电量低") ? "S" : "");
                heard.append('/');
            }
        }
        // Segments pair each mode, unlocked then locked. Mode 0 gives QS then Q, mode 1 gives Q
        // then QS, mode 2 gives QS twice and mode 3 gives Q twice. Only the systemui notification
        // follows the mode.
        assertEquals("QS/Q/Q/QS/QS/QS/Q/Q/", heard.toString());
    }

    private ListView openMenu() {
        // Fails unless the gesture is handled, then returns the list of the dialog it opened.
        assertTrue(gesture(R.string.gesture_shortcut_menu));
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void shortcutMenuShowsTheTickedItemsAndRunsThem() {
        // 暂停语音反馈功能 and 调暗屏幕 are unticked.
        PreferenceHelper.setStrings(service, "sp_key_gesture_value_", "1,1,1,0,1,1,0,1".split(","));
        // The focused 确定 gives the menu's reading row a text to speak.
        focusEvent(add(root, "android.widget.TextView", "确定"));
        ListView list = openMenu();
        ListAdapter rows = list.getAdapter();
        // Eight ticks with two off leave six rows, so the positions shift: 安卓读屏设置 is at 3 and 简易浏览
        // at 5.
        assertEquals(6, rows.getCount());
        assertEquals("安卓读屏设置", rows.getItem(3).toString());
        assertEquals("简易浏览", rows.getItem(5).toString());

        // Row 1 speaks the focused text spelled out as 确 定 and closes the dialog.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("确 定", lastSpoken());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Row 5 switches the navigation menu to LIST_BROWSE and announces shortcut_list_browse.
        openMenu().performItemClick(null, 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ContextMenuItem.LIST_BROWSE, service.getNavigationMenuController().getCurrentMode());
        assertEquals(service.getString(R.string.shortcut_list_browse), lastSpoken());

        PreferenceHelper.setStrings(service, "sp_key_gesture_value_", "0,0,0,0,0,0,0,0".split(","));
        // With every item unticked, the gesture returns false.
        assertFalse(gesture(R.string.gesture_shortcut_menu));
    }
}
