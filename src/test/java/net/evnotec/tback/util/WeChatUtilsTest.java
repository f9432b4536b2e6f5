/*
 * Checks that WeChatUtils.isChatInput accepts an editable node from WECHAT_PACKAGE_NAME only when
 * the active window holds a view whose id is among chatRootViewIds. Those ids are filled in from
 * the server after the service connects.
 */
package net.evnotec.tback.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.marvin.talkback.TalkBackService;
import com.google.android.marvin.talkback.TalkBackServiceTest;

import net.evnotec.server.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WeChatUtilsTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** A WeChat window whose content holds one view with the id. */
    private static AccessibilityNodeInfo window(String viewId) {
        // The id sits two levels below the root, so a search of only the root's direct children
        // would not find it.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo content = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo view = AccessibilityNodeInfo.obtain();
        root.setPackageName(WeChatUtils.WECHAT_PACKAGE_NAME);
        view.setViewIdResourceName(viewId);
        shadowOf(content).addChild(view);
        shadowOf(root).addChild(content);
        return root;
    }

    @Test
    public void chatInputKnownByTheWidgetIdsFromTheServer() {
        // A fresh list, so the await below passes only once the connected service has filled it.
        WeChatUtils.chatRootViewIds = new ArrayList<>();
        TalkBackService service = TalkBackServiceTest.connect(Robolectric.buildService(TalkBackService.class));
        ServerRule.await(() -> WeChatUtils.chatRootViewIds.contains("com.tencent.mm:id/chat_root"));

        AccessibilityNodeInfo input = AccessibilityNodeInfo.obtain();
        input.setPackageName(WeChatUtils.WECHAT_PACKAGE_NAME);
        input.setEditable(true);
        // The input node has no parent, so isChatInput must read the chat root from the service's
        // active window, not from the node's ancestors.
        shadowOf(service).setRootInActiveWindow(window("com.tencent.mm:id/chat_root"));
        assertTrue(WeChatUtils.isChatInput(AccessibilityNodeInfoCompat.wrap(input)));
        shadowOf(service).setRootInActiveWindow(window("com.tencent.mm:id/main_root"));
        assertFalse(WeChatUtils.isChatInput(AccessibilityNodeInfoCompat.wrap(input)));
        assertFalse(WeChatUtils.hasChatRootChild(AccessibilityNodeInfoCompat.wrap(input)));
    }
}
