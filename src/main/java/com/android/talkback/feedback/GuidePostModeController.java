/*
 * Switches the feedback manager between guide-post, progress and character modes as accessibility
 * events arrive, and returns to the earlier mode when the triggering window or view is left. The
 * constructor registers for events, and setGuidePost feeds the set of window class names that
 * trigger guide-post mode. Three flags record which modes are on. savedMode is only captured while
 * none of the flags is set, so overlapping modes all return to the mode that came before the first
 * one.
 */
package com.android.talkback.feedback;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import com.android.talkback.FeedbackMode;
import com.android.utils.AccessibilityEventListener;
import com.android.utils.ClassUtils;
import com.android.utils.NodeUtils;
import com.google.android.marvin.talkback.TalkBackService;

import java.util.HashSet;
import java.util.List;

import net.evnotec.tback.FeedbackManager;
import net.evnotec.tback.guidepost.GuidePost;
import net.evnotec.tback.guidepost.GuidepostStore;

/**
 * 模式切换控制器
 */
public class GuidePostModeController implements AccessibilityEventListener {

    private TalkBackService service;
    private GuidepostStore guidePost;
    private FeedbackManager feedbackManager;
    /**
     * Window class names that switch to guide-post mode. The set is empty until a store is set and
     * reports a change, so until then no window triggers guide-post mode.
     */
    private final HashSet<CharSequence> classNames = new HashSet<>();
    /**
     * Example: in DEFAULT, a SeekBar focus saves DEFAULT and sets PROGRESS. A later guide-post
     * window leaves savedMode as DEFAULT, because progressShown is already set.
     */
    private FeedbackMode savedMode = FeedbackMode.DEFAULT;
    private boolean guidePostShown = false;
    private boolean progressShown = false;
    private boolean characterShown = false;
    /**
     * When set, the next window state change is consumed without entering or leaving guide-post
     * mode.
     */
    private boolean ignoreNextWindow = false;

    /**
     * 构造函数
     */
    public GuidePostModeController(TalkBackService service, FeedbackManager feedbackManager) {
        this.service = service;
        this.feedbackManager = feedbackManager;
        this.feedbackManager.addAccessibilityEventListener(this);
    }

    /**
     * 设置路标并监听其变化
     */
    public void setGuidePost(GuidepostStore guidePost) {
        this.guidePost = guidePost;
        this.guidePost.addListener(guidePostListener);
    }

    /**
     * GuidePost 变化监听
     */
    private GuidepostStore.OnGuidePostsChangedListener guidePostListener = new GuidepostStore.OnGuidePostsChangedListener() {

        @Override
        public void onGuidePostsChanged(List<GuidePost> guideposts) {
            // The set is cleared first so that class names of removed guideposts stop triggering.
            classNames.clear();
            for (GuidePost guidepost : guideposts) {
                // Only guideposts whose first option equals 100 contribute their class name.
                if (guidepost.getFirstOption() == 100) {
                    classNames.add(guidepost.getClassName());
                }
            }
        }
    };

    /**
     * 根据无障碍事件切换模式
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        final CharSequence className = event.getClassName();
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                // A dialog window from this package marks the following window change to be
                // skipped.
                if (TextUtils.equals(className, "android.app.AlertDialog")
                        && TextUtils.equals(event.getPackageName(), "com.android.tback")) {
                    ignoreNextWindow = true;
                } else if (ignoreNextWindow) {
                    ignoreNextWindow = false;
                } else if (classNames.contains(className)) {
                    // Moving between two guide-post windows keeps the mode, and savedMode is not
                    // overwritten.
                    if (!guidePostShown) {
                        if (!isAnyModeActive()) {
                            savedMode = feedbackManager.getMode();
                        }
                        feedbackManager.setMode(FeedbackMode.GUIDE_POST);
                        guidePostShown = true;
                    }
                } else if (guidePostShown) {
                    feedbackManager.setMode(savedMode);
                    guidePostShown = false;
                }
                break;
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                if (ClassUtils.isInstanceOf(className, SeekBar.class)) {
                    if (!progressShown) {
                        if (!isAnyModeActive()) {
                            savedMode = feedbackManager.getMode();
                        }
                        feedbackManager.setMode(FeedbackMode.PROGRESS);
                        progressShown = true;
                    }
                } else if (progressShown) {
                    feedbackManager.setMode(savedMode);
                    progressShown = false;
                }

                // This check runs after the SeekBar check on the same event and does not depend on
                // it.
                if (ClassUtils.isInstanceOf(className, EditText.class)) {
                    AccessibilityNodeInfo info = event.getSource();
                    AccessibilityNodeInfoCompat source = info == null ? null : AccessibilityNodeInfoCompat.wrap(info);
                    try {
                        // The source node must also report input focus. A missing source leaves
                        // the mode unchanged.
                        if (!characterShown && source != null && source.isFocused()) {
                            if (!isAnyModeActive()) {
                                savedMode = feedbackManager.getMode();
                            }
                            feedbackManager.setMode(FeedbackMode.CHARACTER);
                            characterShown = true;
                        }
                    } catch (Exception e) {
                        // 忽略节点访问异常
                    } finally {
                        // Runs in finally, so the wrapped node is recycled even when the focus
                        // check throws.
                        NodeUtils.recycleNodes(source);
                    }
                } else if (characterShown) {
                    // A seek bar focused straight from the edit text keeps the progress mode it
                    // has just set; the saved mode comes back when the seek bar is left.
                    if (!progressShown) {
                        feedbackManager.setMode(savedMode);
                    }
                    characterShown = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 是否已有模式处于激活状态
     */
    private boolean isAnyModeActive() {
        // Decides whether savedMode may be overwritten before a new mode is entered.
        return characterShown || guidePostShown || progressShown;
    }

    /**
     * 将所有模式标志位重置为false
     */
    public void resetModeFlags() {
        // The current mode is not restored here. The next trigger saves whatever mode is current
        // at that time.
        guidePostShown = false;
        progressShown = false;
        characterShown = false;
    }

}
