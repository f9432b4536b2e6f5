/*
 * Decides whether a guidepost saved for the current activity can be reached, returning true only
 * when the controller handles or moves accessibility focus onto its node. isCallLabelActive reads
 * the activity name from the service's window tracker. It sends the three names in CALL_ACTIVITIES
 * to labelFromList, which may match any of several guideposts stored for the page and mode. Every
 * other activity goes to labelFromSingle, which uses the one guidepost the store returns. Both
 * helpers search from the window root, act on focus through the service's controller, and recycle
 * the three nodes they hold.
 */
package net.evnotec.tback.guidepost;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;

import com.android.talkback.controller.TalkBackController;
import com.android.utils.NodeUtils;
import com.android.utils.RootNodeProvider;
import com.google.android.marvin.talkback.TalkBackService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 在当前界面查找并定位指点
 */
public class CallScreenChecker {
    // 来电
    public static final String INCALL_ACTIVITY = "com.android.incallui.InCallActivity";
    public static final String OPPO_INCALL_ACTIVITY = "com.android.incallui.OppoInCallActivity";
    public static final String VIDEO_CALL_ACTIVITY = "com.tencent.mm.plugin.voip.ui.VideoActivity";

    // 要判断的通话界面
    public static final List<String> CALL_ACTIVITIES = new ArrayList<>();
    // 指点模式
    public static final int MODE_FIRST = 1;
    public static final int MODE_SECOND = 2;

    static {
        // Filled once at class load, and the list stays mutable. The dialogs read it too, so these
        // pages may hold several guideposts in one mode.
        CALL_ACTIVITIES.add(INCALL_ACTIVITY);
        CALL_ACTIVITIES.add(OPPO_INCALL_ACTIVITY);
        CALL_ACTIVITIES.add(VIDEO_CALL_ACTIVITY);
    }

    /**
     * 在当前界面查找指定模式的指点并尝试定位
     *
     * @param service     无障碍服务
     * @param callMode    指点模式
     * @return true:命中, false:未命中
     */
    public static boolean isCallLabelActive(TalkBackService service, int callMode) {
        boolean found = false;
        CharSequence activityName = service.getWindowTracker().getCurrentActivityName();
        // With no known activity there is nothing to look up, so the result is false.
        if (activityName == null) return false;

        // found stays false whenever this block throws, so any exception from the store, the node
        // search or the controller ends as false.
        try {
            // Only MODE_FIRST and MODE_SECOND pass through unchanged; any other callMode leaves
            // mode at 0, and the lookup goes ahead with that value.
            int mode = 0;
            switch (callMode) {
                case MODE_FIRST:
                    mode = MODE_FIRST;
                    break;
                case MODE_SECOND:
                    mode = MODE_SECOND;
                    break;
            }
            // Membership picks the search: the listed names use the multi-guidepost path, and all
            // other names use the single one.
            if (CALL_ACTIVITIES.contains(activityName)) {
                // 通话界面可能有多个指点
                found = labelFromList(service, activityName.toString(), mode);
            } else {
                found = labelFromSingle(service, activityName.toString(), mode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }

    /**
     * 列表标签检测
     */
    private static boolean labelFromList(TalkBackService service, String activityName, int mode) {
        // The result is true only when focus is handled or moved to the matched node and, for a
        // guidepost whose second option is 1000, the controller also reports locked.
        boolean found = false;
        List<GuidePost> guideposts = service.getGuidepostStore().findGuideposts(activityName, mode);
        // No guideposts for this page and mode means there is nothing to look for; returning here
        // also skips all node work.
        if (guideposts.size() == 0) {
            return false;
        }
        // Position i in hintTexts and viewIds belongs to guideposts.get(i), which is what lets the
        // reported index pick the matching guidepost.
        List<String> hintTexts = new ArrayList<>();
        List<String> viewIds = new ArrayList<>();
        for (GuidePost g : guideposts) {
            hintTexts.add(g.getHintText());
            viewIds.add(g.getViewId());
        }
        // Declared outside the try so the finally block can recycle whatever was obtained before a
        // return or an exception.
        AccessibilityNodeInfoCompat curFocusNode = null, targetNode = null, rootNode = null;
        try {
            // findMatchingNode reports the matched guidepost through the "index" key as a String.
            // The index selects from guideposts, which runs parallel to hintTexts and viewIds.
            Map<String, Object> matchInfo = new HashMap<>();
            // 在当前窗口中查找与任一指点匹配的节点
            rootNode = RootNodeProvider.getRootNode(service);
            targetNode = NodeUtils.findMatchingNode(rootNode, hintTexts, viewIds, matchInfo);
            // The finally block still runs on this return and recycles rootNode.
            if (targetNode == null) return false;

            TalkBackController controller = service.getController();
            // getFocusedNode hands over its own node (null when nothing is focused); it is recycled
            // in the finally block.
            curFocusNode = controller.getFocusedNode(); // 当前焦点节点

            // A missing index makes Integer.valueOf throw; isCallLabelActive catches that and
            // reports false.
            int index = Integer.valueOf((String) matchInfo.get("index"));
            GuidePost guidePost = guideposts.get(index); // 找到的
            // 测试搜索的是当前焦点元素
            if (targetNode.equals(curFocusNode)) {
                // When the target already has focus it is not refocused; the controller acts on
                // the current focus instead, and its result decides the outcome.
                if (controller.handleCurrentFocus()) {
                    // A second option of 1000 is stored when the second box is ticked, and such a
                    // guidepost counts only while the controller reports locked. Example: focus
                    // handled, option 1000, isLocked false, so found is false.
                    if (guidePost.getSecondOption() == 1000) {
                        if (controller.isLocked()) {
                            found = true;
                        } else {
                            found = false;
                        }
                    } else {
                        found = true;
                    }
                } else {
                    found = false;
                }
            } else {
                // Otherwise focus is moved to the target, and a failed move is a miss whatever the
                // options.
                if (!controller.focusNode(targetNode)) {
                    found = false;
                } else {
                    if (guidePost.getSecondOption() == 1000) {
                        if (controller.isLocked()) {
                            found = true;
                        } else {
                            found = false;
                        }
                    } else {
                        found = true;
                    }
                }
            }
        } finally {
            // Runs on every exit, including the early returns, so each node obtained in this
            // method is released once.
            NodeUtils.recycleNodes(new AccessibilityNodeInfoCompat[]{rootNode, targetNode, curFocusNode});
        }
        return found;
    }

    /**
     * Uses the same focus and lock rules as labelFromList, but for the single guidepost the store
     * returns for the page and mode.
     */
    private static boolean labelFromSingle(TalkBackService service, String activityName, int mode) {
        boolean found = false;
        // 普通标签
        GuidePost guidePost = service.getGuidepostStore().findGuidepost(activityName, mode);
        if (guidePost == null) {
            return false;
        }
        AccessibilityNodeInfoCompat curFocusNode = null, targetNode = null, rootNode = null;
        try {
            // 在当前窗口中查找与指点匹配的节点
            rootNode = RootNodeProvider.getRootNode(service);
            // The one hint text and view id are matched directly, so no index is needed.
            targetNode = NodeUtils.findNode(rootNode, guidePost.getHintText(), guidePost.getViewId());
            if (targetNode == null) return false;

            TalkBackController controller = service.getController();
            curFocusNode = controller.getFocusedNode(); // 当前焦点节点

            // 测试搜索的是当前焦点元素
            if (targetNode.equals(curFocusNode)) {
                if (controller.handleCurrentFocus()) {
                    if (guidePost.getSecondOption() == 1000) {
                        if (controller.isLocked()) {
                            found = true;
                        } else {
                            found = false;
                        }
                    } else {
                        found = true;
                    }

                } else {
                    found = false;
                }
            } else {
                if (!controller.focusNode(targetNode)) {
                    found = false;
                } else {
                    if (guidePost.getSecondOption() == 1000) {
                        if (controller.isLocked()) {
                            found = true;
                        } else {
                            found = false;
                        }
                    } else {
                        found = true;
                    }
                }
            }
        } finally {
            NodeUtils.recycleNodes(new AccessibilityNodeInfoCompat[]{rootNode, targetNode, curFocusNode});
        }
        return found;
    }
}
