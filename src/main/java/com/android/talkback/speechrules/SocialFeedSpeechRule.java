/*
 * Builds speech for nodes with role 14, returning the node's own text when it has any. Otherwise a
 * childless node that needs a label is spoken from a stored or derived label with an optional
 * hint, and in list-browse mode getFeedSpeech rebuilds a feed item's speech from collected
 * descendant text for a few specific packages. getFeedSpeech first clears the shared Agency's busy
 * flag and sets it again only when its second or third package branch returns text. The label
 * manager is fetched lazily from the running service and kept in a field.
 */
package com.android.talkback.speechrules;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.android.tback.R;
import com.android.utils.EventUtils;
import com.android.utils.LogUtils;
import com.android.utils.NodeUtils;
import com.android.utils.RoleUtils;
import com.android.utils.SpannableUtils;
import com.android.utils.labeling.LabelInfo;
import com.android.utils.labeling.LabelManager;
import com.google.android.marvin.talkback.TalkBackService;
import net.evnotec.tback.Agency;
import net.evnotec.tback.util.ViewLabels;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A rule for social network feed.
 */
public class SocialFeedSpeechRule implements SpeechRule {
    /**
     * Pattern for user description content, like: "user avatar".
     */
    private static final Pattern avatarPattern = Pattern.compile(".+头像");
    /**
     * Pattern for time format, like: "18:23".
     */
    private static final Pattern timePattern = Pattern.compile("[0-2]?[0-9]:[0-5][0-9]");
    /**
     * Pattern for voice message duration, like: "语音5秒,".
     */
    private static final Pattern voiceDurationPattern = Pattern.compile("(语音\\d+秒,)|(语音\\d+秒未播放)");
    /**
     * Pattern for emotion.
     */
    private static final Pattern emotionPattern = Pattern.compile("表情.*");
    /**
     * Stays null until loadLabelManager finds a service on API 18 or later; once set it is never
     * cleared.
     */
    private LabelManager labelManager = null;

    @Override
    public boolean matches(AccessibilityNodeInfoCompat node, AccessibilityEvent event) {
        return RoleUtils.getRole(node) == 14;
    }

    @Override
    public CharSequence getSpeech(Context context, AccessibilityNodeInfoCompat node,
                                  AccessibilityEvent event) {
        CharSequence result = null;
        final CharSequence nodeText = NodeUtils.getText(node);
        if (!TextUtils.isEmpty(nodeText)) {
            LogUtils.log(this, Log.VERBOSE, "Using node text: %s", nodeText);
            result = nodeText;
        } else {
            final Agency agency = Agency.getInstance();
            // Only childless nodes that need a label take this path; a node with children and no
            // text goes to the list-browse branch, or yields null.
            if ((node.getChildCount() == 0) && NodeUtils.needsLabel(node)) {
                // Look up a label for the unlabeled node, if labels are supported on this device.
                loadLabelManager();
                CharSequence msg = null;
                if (labelManager != null) {
                    // A label stored for the view id wins; otherwise one derived from the resource
                    // name is used and submitted to the label manager. With no manager msg stays
                    // null and only the hint, if any, is spoken.
                    final LabelInfo labelInfo = labelManager.getLabelInfo(ViewLabels.getViewId(node));
                    if (labelInfo != null) {
                        msg = labelInfo.getLabelText();
                    } else if (node.getViewIdResourceName() != null) {
                        msg = ViewLabels.getLabelText(context, node.getViewIdResourceName());
                        ViewLabels.submitTag(context, labelManager, node.getViewIdResourceName(),
                                msg.toString());
                    }
                }
                final SpannableStringBuilder speech = new SpannableStringBuilder();
                SpannableUtils.appendTextWithDescription(speech, msg, agency != null && agency.isHintEnabled() ? context.getString(R.string.s_) : null);
                result = speech;
            } else if (agency != null && agency.isListBrowse()) {
                result = getFeedSpeech(agency, node, event);
            }
        }
        return result;
    }

    private CharSequence getFeedSpeech(Agency agency,
                                       AccessibilityNodeInfoCompat node, AccessibilityEvent event) {
        final CharSequence packageName = node.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        // Cleared first so every path that returns null or the first package's event text leaves
        // the agency not busy.
        agency.setBusy(false);
        if (TextUtils.equals(packageName, "com.sina.weibo")) {
            final CharSequence eventText = EventUtils.getText(event);
            // For the first package only event text starting with the fixed prefix is spoken;
            // anything else falls through to return null.
            if (!TextUtils.isEmpty(eventText) && eventText.toString().startsWith("作者")) {
                return eventText;
            }
        } else if (TextUtils.equals(packageName, "com.tencent.mm")) {
            final List<CharSequence> texts = new ArrayList<>();
            NodeUtils.collectText(node, texts);
            if (texts.isEmpty()) {
                return null;
            }
            final SpannableStringBuilder speech = new SpannableStringBuilder();
            final List<CharSequence> sortedTexts = new ArrayList<>();
            boolean hasTime = false;
            boolean hasPost = false;
            boolean hasSpeaker = false;
            // First pass: a time found in the first text moves to the front of sortedTexts and
            // marks a post; each full avatar match is inserted just after that time, or at the
            // front, with its suffix replaced by a fixed word, and marks a post and a speaker.
            // Moved items are blanked in texts, so the second pass sees them as empty strings.
            for (final CharSequence text : texts) {
                final Matcher timeMatcher = timePattern.matcher(text);
                if (timeMatcher.find() && texts.indexOf(text) == 0) {
                    sortedTexts.add(0, text);// Add time to the first item of the list.
                    hasPost = true;
                    texts.set(0, "");// Clear the time item in original text list.
                    hasTime = true;// Later items go after the time item.
                } else {
                    final Matcher avatarMatcher = avatarPattern.matcher(text);
                    if (avatarMatcher.matches()) {
                        sortedTexts.add(hasTime ? 1 : 0, text.toString().replace("头像", "说"));
                        texts.set(texts.indexOf(text), "");// Clear the avatar item in original text list.
                        hasPost = true;
                        hasSpeaker = true;
                    }
                }
            }
            // Second pass appends every remaining text in order, blanked ones as empty strings;
            // texts of time, avatar, message give sortedTexts of time, rewritten speaker, empty,
            // empty, message, spoken back to back.
            for (final CharSequence text : texts) {
                final Matcher durationMatcher = timePattern.matcher(text);
                if (durationMatcher.matches()) {
                    // A text that fully matches the time pattern rewrites the speaker entry's verb,
                    // when there is a speaker, and appends a fixed word in place of that text.
                    if (hasSpeaker) {
                        // The speaker entry sits at index 1 after a time and at 0 otherwise, so it
                        // is removed and reinserted at that same index with its verb replaced.
                        sortedTexts.add(hasTime ? 1 : 0, sortedTexts.remove(hasTime ? 1 : 0).toString().replace("说", "发了一个"));
                    }
                    sortedTexts.add("视频");
                } else {
                    final Matcher matcher = voiceDurationPattern.matcher(text);
                    if (matcher.matches()) {
                        if (hasSpeaker) {
                            sortedTexts.add(hasTime ? 1 : 0, sortedTexts.remove(hasTime ? 1 : 0).toString().replace("说", "发来了"));
                        }
                        sortedTexts.add(text);
                    } else {
                        final Matcher emotionMatcher = emotionPattern.matcher(text);
                        if (emotionMatcher.matches()) {
                            if (hasSpeaker) {
                                sortedTexts.add(hasTime ? 1 : 0, sortedTexts.remove(hasTime ? 1 : 0).toString().replace("说", "发了一个"));
                            }
                            sortedTexts.add(text);
                        } else {
                            sortedTexts.add(text);
                        }
                    }
                }
            }
            // Without a leading time or an avatar the item is not treated as a post, nothing is
            // spoken and the agency stays not busy.
            if (!hasPost) {
                return null;
            }
            agency.setBusy(true);
            for (final CharSequence text : sortedTexts) {
                speech.append(text);
            }
            return speech;
        } else if (TextUtils.equals(packageName, "com.qzone") && TextUtils.equals(node.getViewIdResourceName(), "com.qzone:id/feed_view") || TextUtils.equals(packageName, "com.tencent.mobileqq")) {
            final List<CharSequence> texts = new ArrayList<>();
            NodeUtils.collectText(node, texts);
            if (texts.isEmpty()) {
                return null;
            }
            agency.setBusy(true);
            final SpannableStringBuilder speech = new SpannableStringBuilder();
            for (final CharSequence text : texts) {
                speech.append(text);
            }
            return speech;
        }
        return null;
    }

    /**
     * Loads the {@link LabelManager} from the service if API version >= 18.
     */
    private void loadLabelManager() {
        // Below API 18 or without a running service the field keeps its current value.
        if (Build.VERSION.SDK_INT >= 18) {
            final TalkBackService service = TalkBackService.getInstance();
            if (service != null) {
                labelManager = service.getLabelManager();
            }
        }
    }
}
