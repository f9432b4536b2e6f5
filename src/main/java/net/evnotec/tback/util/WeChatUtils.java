/*
 * Static helpers that classify accessibility nodes from the apps named by WECHAT_PACKAGE_NAME and
 * QQ_PACKAGE_NAME. They check package name, content description, view id, editability and
 * position. Chat-screen detection compares view ids against the static id lists, which
 * loadResourceIds fills from a signed server request. Until that request succeeds, the lists are
 * empty and every chat-screen check returns false. Methods recycle the nodes they obtain
 * themselves, such as the window root or children. Nodes passed in normally stay with the caller,
 * with the exception noted in isVoiceDurationNode.
 */
package net.evnotec.tback.util;

import android.graphics.Rect;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.android.utils.NodeUtils;
import com.android.utils.RootNodeProvider;
import com.google.android.marvin.talkback.TalkBackService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.evnotec.http.HttpCallback;
import net.evnotec.http.ResponseResult;
import net.evnotec.http.SignUtils;
import net.evnotec.http.EvnotecHttpClient;
import net.evnotec.http.error.ErrorInfo;
import net.evnotec.tback.bean.WechatResourceId;
import net.evnotec.tback.user.util.StringUtil;

/**
 * 微信界面工具类
 */
public class WeChatUtils {

    private final static String TAG = "WeChatUtils";

    public final static String WECHAT_PACKAGE_NAME = "com.tencent.mm";

    public final static String QQ_PACKAGE_NAME = "com.tencent.mobileqq";

    /**
     * This list and the two below start empty. A successful loadResourceIds replaces each one with
     * a new list rather than changing it in place.
     */
    public static ArrayList<String> chatRootViewIds = new ArrayList<>();

    public static ArrayList<String> mainRootViewIds = new ArrayList<>();

    public static ArrayList<String> chatListViewIds = new ArrayList<>();

    /**
     * String.matches requires the whole description to fit one of the two alternatives. With a
     * voice message of 12 seconds, the text must end right after the comma in the first form, or
     * right after the trailing characters in the second. Any extra text fails the match.
     */
    private static final String VOICE_DURATION_PATTERN = "(语音\\d+秒,)|(语音\\d+秒未播放)";


    /**
     * 节点是否对用户可见
     */
    public static boolean isVisible(AccessibilityNodeInfoCompat source) {
        return source != null && source.isVisibleToUser();
    }

    /**
     * 按住说话控件
     */
    public static boolean isHoldToTalkButton(AccessibilityNodeInfoCompat source) {
        // The null guard is needed because the package and description checks below call methods
        // on source.
        return source != null && isWeChatHoldToTalkButton(source);
    }

    /**
     * 按住说话控件
     */
    private static boolean isWeChatHoldToTalkButton(AccessibilityNodeInfoCompat source) {
        return TextUtils.equals(source.getPackageName(), WECHAT_PACKAGE_NAME)
                && TextUtils.equals(source.getContentDescription(), "按住说话");
    }

    /**
     * 是不是文本为空的qq名称控件
     */
    public static boolean isQqEmptyNameView(AccessibilityNodeInfoCompat node) {
        // There is no null check, so node must not be null. All three conditions must hold:
        // package, exact view id and empty text.
        return TextUtils.equals(node.getPackageName(), QQ_PACKAGE_NAME)
                && TextUtils.equals(node.getViewIdResourceName(),
                "com.tencent.mobileqq:id/name") && TextUtils.isEmpty(NodeUtils.getNodeText(node));
    }


    /**
     * 是不是聊天主界面的元素
     */
    public static boolean isChatRootView(AccessibilityNodeInfoCompat source) {
        // Returns false for every node while chatRootViewIds has not been loaded.
        return isWeChatNode(source) && chatRootViewIds.contains(source.getViewIdResourceName());
    }


    /**
     * 判断是不是微信的节点
     */
    private static boolean isWeChatNode(AccessibilityNodeInfoCompat nodeInfo) {
        return nodeInfo != null && TextUtils.equals(nodeInfo.getPackageName(), WECHAT_PACKAGE_NAME);
    }

    /**
     * 微信聊天界面的输入框
     */
    public static boolean isChatInput(AccessibilityNodeInfoCompat source) {
        // The cheap package and editable checks run first. Only if they pass does isInWeChatChat
        // fetch and scan the window root.
        return isWeChatNode(source) && source.isEditable() && isInWeChatChat();
    }

    /**
     * 判断微信是否在聊天界面
     */
    public static boolean isInWeChatChat() {
        // The root node is obtained here and so recycled here, after the check.
        TalkBackService service = TalkBackService.getInstance();
        AccessibilityNodeInfoCompat rootNode = RootNodeProvider.getRootNode(service);
        boolean inChat = hasChatRootChild(rootNode);
        NodeUtils.recycleNodes(rootNode);
        return inChat;
    }

    /**
     * 节点的第一个子节点下是否有带聊天界面标志的子节点
     */
    public static boolean hasChatRootChild(AccessibilityNodeInfoCompat node) {
        // Only the direct children of node's first child are examined, not deeper levels. For
        // example, with root, then child 0, then children a, b and c, the result is true as soon
        // as a, b or c has an id in chatRootViewIds, and the loop stops there. node itself is left
        // for the caller to recycle.
        if (isWeChatNode(node)) {
            AccessibilityNodeInfoCompat firstChild = node.getChild(0);
            if (firstChild != null) {
                int childCount = firstChild.getChildCount();
                boolean found = false;
                for (int i = 0; i < childCount && !found; i++) {
                    AccessibilityNodeInfoCompat child = firstChild.getChild(i);
                    found = child != null && chatRootViewIds.contains(child.getViewIdResourceName());
                    NodeUtils.recycleNodes(child);
                }
                firstChild.recycle();
                return found;
            }
        }
        return false;
    }

    /**
     * 判断是否为语音
     */
    public static boolean isVoiceDurationNode(AccessibilityNodeInfoCompat node) {
        boolean isVoice = false;
        if (WeChatUtils.isWeChatNode(node)) {
            try {
                // A null description leaves isVoice false. The catch also keeps a description that
                // becomes null between the two calls from escaping.
                if (node.getContentDescription() != null) {
                    isVoice = node.getContentDescription().toString().matches(VOICE_DURATION_PATTERN);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // On a true result the passed node has been recycled, so the caller must not use it
            // afterwards. On false the caller still owns it.
            if (isVoice) {
                node.recycle();
            }
        }
        return isVoice;
    }

    /**
     * 判断是不是语音时长
     */
    public static boolean isVoiceMessageNode(AccessibilityNodeInfoCompat node) {
        boolean isVoice = false;
        if (node != null) {
            AccessibilityNodeInfoCompat parent = null;
            AccessibilityNodeInfoCompat childImage = null;
            try {
                // A node counts as a voice message when its description matches the pattern and
                // its parent's last child is an ImageView. A missing parent or a null description
                // throws NullPointerException, which is caught and leaves the result false.
                parent = node.getParent();
                childImage = parent.getChild(parent.getChildCount() - 1);
                if (node.getContentDescription().toString().matches(VOICE_DURATION_PATTERN)
                        && childImage != null && "android.widget.ImageView".equals(childImage.getClassName())) {
                    isVoice = true;
                } else {
                    isVoice = false;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } finally {
                // parent and childImage are obtained in this method and recycled even after an
                // exception, while node stays with the caller.
                NodeUtils.recycleNodes(parent, childImage);
            }
            return isVoice;
        }
        return isVoice;
    }

    /**
     * 判断是否为名片
     */
    public static boolean isContactCardPage(TalkBackService service, AccessibilityNodeInfoCompat node) {
        boolean isContactCard = false;
        if (isWeChatNode(node)) {
            AccessibilityNodeInfoCompat rootNode = null;
            AccessibilityNodeInfoCompat titleNode = null;
            try {
                // The root is fetched only to confirm a chat screen. The title then comes from
                // node's own text or, failing that, from its first child with text. Only the two
                // listed titles give true.
                rootNode = RootNodeProvider.getRootNode(service);
                if (hasChatRootChild(rootNode)) {
                    CharSequence title = getNodeText(node);
                    if (title == null) {
                        isContactCard = false;
                    } else if (TextUtils.equals(title, "名片") || TextUtils.equals(title, "我的收藏")) {
                        isContactCard = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                NodeUtils.recycleNodes(rootNode, titleNode);
            }
            return isContactCard;
        }
        return isContactCard;
    }

    /**
     * 根据坐标判断控件的位置关系
     */
    private static boolean isBelow(AccessibilityNodeInfoCompat current, AccessibilityNodeInfoCompat other){
        Rect currentNodeRect = new Rect();
        Rect otherNodeRect = new Rect();
        current.getBoundsInScreen(currentNodeRect);
        other.getBoundsInScreen(otherNodeRect);
        // Screen y grows downward, so this is true when current's bottom edge lies more than 100
        // pixels below other's. Bottoms of 900 and 780 give 120, so the result is true. Bottoms of
        // 850 and 780 give 70, so it is false.
        return currentNodeRect.bottom - otherNodeRect.bottom > 100;
    }

    private static CharSequence getNodeText(AccessibilityNodeInfoCompat source) {
        if (source == null) {
            return null;
        }
        // The node's own text wins. Otherwise children are scanned in index order, and the first
        // non-null getText is returned. The result is null when there are no children or none of
        // them has text.
        CharSequence nodeText = NodeUtils.getNodeText(source);
        if (nodeText != null) {
            return nodeText;
        }
        int childCount = source.getChildCount();
        if (childCount == 0) {
            return null;
        }
        AccessibilityNodeInfoCompat child = null;
        for (int i = 0; i < childCount; i++) {
            child = source.getChild(i);
            CharSequence text = child.getText();
            if (text != null) {
                return text;
            }
        }
        NodeUtils.recycleNodes(child);
        return null;
    }


    /**
     * 加载最新的Id
     */
    public static void loadResourceIds() {
        // getInstance returns null when the client has not been initialised, and then nothing is
        // loaded.
        EvnotecHttpClient evnotecHttpClient = EvnotecHttpClient.getInstance();
        if (evnotecHttpClient != null) {
            HashMap<String, String> params = new HashMap<>();
            // The random string makes each request's parameters, and so its signature, differ. It
            // must be put in before signing so that tsign covers it.
            params.put("str", StringUtil.randomString());
            params.put("tsign", SignUtils.sign(params));
            evnotecHttpClient.postForm("https://www.backend.example/app/rest/v1.0/service/api/wechat/widget.do",
                    params, new HttpCallback() {
                @Override
                public void onSuccess(ResponseResult responseResult) {
                    // Results are parsed only when isCode is true. Each entry goes to the list
                    // named by its key, entries with other keys are ignored, and repeated values
                    // are appended. The lists are filled locally and then assigned, so readers see
                    // either the old list or the complete new one for each field.
                    if (responseResult.isCode()) {
                        List<WechatResourceId> wechatResourceIds = JSON.parseArray(responseResult.getResult(),
                                WechatResourceId.class);
                        ArrayList<String> chatRootViewIds = new ArrayList<>();
                        ArrayList<String> mainRootViewIds = new ArrayList<>();
                        ArrayList<String> chatListViewIds = new ArrayList<>();
                        for (WechatResourceId wechatResourceId : wechatResourceIds) {
                            if (TextUtils.equals(wechatResourceId.getWidgetKey(), "chatRootViewId")){
                                chatRootViewIds.add(wechatResourceId.getWidgetValue());
                            }else if (TextUtils.equals(wechatResourceId.getWidgetKey(), "mainRootViewId")) {
                                mainRootViewIds.add(wechatResourceId.getWidgetValue());
                            } else if (TextUtils.equals(wechatResourceId.getWidgetKey(), "chatListViewId")) {
                                chatListViewIds.add(wechatResourceId.getWidgetValue());
                            }
                        }
                        WeChatUtils.chatRootViewIds = chatRootViewIds;
                        WeChatUtils.mainRootViewIds = mainRootViewIds;
                        WeChatUtils.chatListViewIds = chatListViewIds;
                    }
                }

                // On failure the previous lists stay in place, which at startup means empty lists,
                // so chat detection keeps returning false until a later call succeeds.
                @Override
                public void onError(ErrorInfo errorInfo) {

                }
            });
        }
    }

}
