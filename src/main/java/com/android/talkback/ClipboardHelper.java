/*
 * Keeps a history of clipboard clips for the accessibility service and runs gesture actions on the
 * focused accessibility node. A primary-clip listener merges each new system clip in front of the
 * stored history in the clipData field. Copy, append, delete, paste and the list dialogs read or
 * rewrite that field, while the system clipboard holds only the current clip. Other methods scroll
 * or navigate from the current node, set a browse mode for one move and let the handler reset it
 * later, open label or guidepost dialogs, start OCR over the node's bounds, and post text to a
 * translation endpoint whose reply is spoken. Dialogs opened through showItemsDialog are counted,
 * so the service is notified only when the last one closes.
 */
package com.android.talkback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.talkback.controller.ServiceController;
import com.android.talkback.controller.SoundController;
import com.android.talkback.labeling.LabelingHelper;
import com.android.tback.R;
import com.android.utils.NodeActions;
import com.android.utils.NodeUtils;
import com.android.utils.traversal.ActionUtils;
import com.android.utils.traversal.NodeRecycler;
import com.android.utils.RootNodeProvider;
import com.android.utils.labeling.LabelInfo;
import com.android.utils.labeling.LabelManager;
import com.google.android.marvin.talkback.TalkBackService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.evnotec.http.ResponseResult;
import net.evnotec.http.HttpCallback;
import net.evnotec.http.SignUtils;
import net.evnotec.http.EvnotecHttpClient;
import net.evnotec.http.error.ErrorInfo;
import net.evnotec.tback.Agency;
import net.evnotec.tback.activity.Editor.ClipboardEditorActivity;
import net.evnotec.tback.guidepost.GuidePost;
import net.evnotec.tback.guidepost.GuidepostDialogs;
import net.evnotec.tback.guidepost.TextLabels;
import net.evnotec.tback.ocr.OcrRecognizePartActivity;
import net.evnotec.tback.user.UserManager;
import net.evnotec.tback.user.bean.UserInfo;
import net.evnotec.tback.user.util.StringUtil;
import net.evnotec.tback.util.AppVerifier;
import net.evnotec.tback.util.FullScreenTextReader;
import net.evnotec.tback.util.PreferenceHelper;
import net.evnotec.tback.util.ViewLabels;

/**
 * 剪切板类
 */
public class ClipboardHelper {
    /**
     * System clipboard, fetched once in the constructor; the listener and the placeholder writes
     * go through it.
     */
    private ClipboardManager clipboardManager;
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds this helper; it carries the delayed browse-mode reset and the delayed redisplay
     * of the clip list.
     */
    private ClipHandler handler;
    /**
     * Last dialog shown by showItemsDialog; item clicks dismiss it before opening the next menu,
     * and it is cleared once the open-dialog count drops to zero.
     */
    private Dialog dialog;
    /**
     * Clip history with the newest item at index 0; null means there is no history. Only the
     * listener adds to it, while removeClipItem, clearClipboard and appendAndCopy shrink or drop
     * it.
     */
    private ClipData clipData;
    private TalkBackService service;
    /**
     * Number of showItemsDialog dialogs still open: each show adds one and each dismiss subtracts
     * one.
     */
    private int dialogCount;

    private FeedbackController feedbackController;
    private ServiceController controller;
    private SoundController soundController;
    /**
     * Shared Agency instance; it holds the browse mode and the paid-translation setting that
     * several methods read.
     */
    private Agency appSettings;
    //自动翻译模式
    private static boolean autoTranslate;

    /**
     * 初始化
     *
     * @param service TalkBackService实例
     */
    public ClipboardHelper(TalkBackService service) {
        this.service = service;
        appSettings = Agency.getInstance();
        // Registers this helper with Agency so that code holding the Agency can reach it.
        appSettings.setClipboardHelper(this);
        controller = service.getServiceController();
        feedbackController = this.service.getFeedbackController();
        soundController = service.getSoundController();
        handler = new ClipHandler();
        clipboardManager = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
        // Seeds the history with whatever clip exists at startup; the listener is added after
        // this, so later changes merge onto that seed.
        clipData = clipboardManager.getPrimaryClip();
        clipboardManager.addPrimaryClipChangedListener(primaryClipListener);
        // With no clip at all, a one-space placeholder is written so the system clipboard is never
        // left empty.
        if (clipData == null)
            clipboardManager.setPrimaryClip(ClipData.newPlainText("", " "));
    }

    /**
     * 拷贝当前文本到剪切板并且语音反馈
     */
    public boolean copyAndSpeak() {
        // The text to copy is the feedback controller's last recognized text; null means nothing
        // was recognized and nothing is copied.
        RecognizedText recognizedText = feedbackController.getRecognizedText();
        if (recognizedText == null)
            return false;

        ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the system clip; the listener later merges this new clip in front of the
        // history.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, recognizedText.getText()));
        // The clip is read back, and the spoken confirmation uses the read-back text rather than
        // the recognized text.
        ClipData clipData = clipboard.getPrimaryClip();
        if (clipData == null || clipData.getItemCount() <= 0 || clipData.getItemAt(0).getText() == null)
            return false;
        // Preference keyed by R.string.a36, default true: true plays a short sound, false speaks
        // R.string.n0 formatted with the copied text and interrupts current speech.
        boolean isManual = PreferenceHelper.getBoolean(service, service.getString(R.string.a36), true);
        if (isManual)
            soundController.playSound(R.raw.b);
        else
            feedbackController.speak(service.getString(R.string.n0,
                    clipData.getItemAt(0).getText().toString())
                    , SpeechController.QUEUE_MODE_INTERRUPT, 0, null);
        return true;
    }

    /**
     * 追加文本到剪切板
     */
    public boolean appendAndCopy() {
        // Current speech is stopped first so that the confirmation is not queued behind it.
        feedbackController.interrupt();
        //获取当前识别的文本
        RecognizedText recognizedText = feedbackController.getRecognizedText();
        if (recognizedText == null) {
            return false;
        }
        //获取剪切板内容，如果内容为空，则按照复制方式复制文本
        ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboard.getPrimaryClip();
        // With no clip, or a first item that has no text, the call falls back to a plain copy, so
        // the result matches copyAndSpeak.
        if (clipData == null)
            return copyAndSpeak();
        CharSequence clipText = clipData.getItemAt(0).getText();
        if (clipText == null)
            return copyAndSpeak();
        //将当前识别文本追加到剪切板内容后
        clipboard.setPrimaryClip(ClipData.newPlainText(null, clipText.toString() + recognizedText.getText()));
        clipData = clipboard.getPrimaryClip();
        //如果追加后非空，则语音提示
        if (clipData == null || clipData.getItemCount() <= 0 || clipData.getItemAt(0).getText() == null)
            return false;
        // Same preference as copyAndSpeak; the spoken form, R.string.abe, names only the appended
        // part, not the whole clip.
        boolean isManual = PreferenceHelper.getBoolean(service, service.getString(R.string.a36), true);
        if (isManual)
            soundController.playSound(R.raw.l);
        else
            feedbackController.speak(service.getString(R.string.abe,recognizedText.getText())
                    , SpeechController.QUEUE_MODE_INTERRUPT, 0, null);
        // The clip-change listener runs later, so the history's newest item is still the text
        // before the append. A last item goes by emptying the history: clearing would write over
        // the appended clip.
        if (this.clipData != null && this.clipData.getItemCount() == 1)
            this.clipData = null;
        else
            removeClipItem(0);
        return true;
    }

    /**
     * 清除剪切板
     */
    public void clearClipboard() {
        // Only the history is dropped here. The placeholder write that follows reaches the
        // listener, which finds no history and starts a new one from that placeholder clip.
        clipData = null;
        //此语句用于清空数据，达到完全清空老的系统剪切板内容的目的，防止老的系统剪切板数据重新出现。
        clipboardManager.setPrimaryClip(ClipData.newPlainText("", " "));
    }

    /**
     * 删除指定剪切板项目
     *
     * @param index 待删除项目位置
     * @return 删除是否成功
     */
    public boolean removeClipItem(int index) {
        // Without a history there is nothing to remove, so the call reports failure.
        if (clipData == null)
            return false;
        int itemCount = clipData.getItemCount();
        // A lone item can be removed only at index 0, and doing so clears the whole clipboard,
        // including the system clip.
        if (itemCount == 1) {
            if (index == 0) {
                clearClipboard();
            } else
                return false;
        } else {
            if (index > itemCount)
                return false;
            // ClipData offers no removal, so a new one is built from the old description and the
            // first kept item, then the loop adds every later item except the removed index.
            ClipData remaining;
            int i;
            // Example with [a, b, c]: index 0 starts from b and the loop begins at 2, adding c to
            // give [b, c]; index 1 starts from a, skips b at i = 1 and adds c to give [a, c].
            if (index == 0) {
                remaining = new ClipData(clipData.getDescription(), clipData.getItemAt(1));
                i = 2;
            } else {
                remaining = new ClipData(clipData.getDescription(), clipData.getItemAt(0));
                i = 1;
            }
            for (; i < itemCount; i++) {
                if (i != index) {
                    remaining.addItem(clipData.getItemAt(i));
                }
            }
            // With several items only the history changes; the system clipboard keeps its current
            // clip.
            clipData = remaining;
        }
        return true;
    }

    /**
     * 向前滚动
     *
     * @return 是否执行有效操作
     */
    public boolean scrollForward() {
        AccessibilityNodeInfoCompat node = null;
        NodeRecycler recycler = null;
        try {
            // The node comes from the service controller and is recycled in the finally block on
            // every path, including the early returns.
            node = controller.getCurrentNode();
            if (node == null)
                return false;
            // Seek bars take the raw scroll action; other nodes go through the direction mapping.
            if (FullScreenTextReader.isSeekBar(node))
                return node.performAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD);
            // ActionUtils maps the focus-search direction to a scroll action, and the controller
            // performs it on the node.
            return performScrollAction(node, ActionUtils.SEARCH_FOCUS_FORWARD);
        } finally {
            NodeUtils.recycleNodes(node, null);
            if (recycler != null)
                recycler.recycle();
        }
    }

    /**
     * 向后滚动
     *
     * @return 是否执行有效操作
     */
    public boolean scrollBackward() {
        AccessibilityNodeInfoCompat node = null;
        NodeRecycler recycler = null;
        try {
            node = controller.getCurrentNode();
            if (node == null)
                return false;
            if (FullScreenTextReader.isSeekBar(node))
                return node.performAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD);
            return performScrollAction(node, ActionUtils.SEARCH_FOCUS_BACKWARD);
        } finally {
            NodeUtils.recycleNodes(node, null);
            if (recycler != null)
                recycler.recycle();
        }
    }

    /**
     * Converts a focus-search direction into an accessibility action and lets the controller run
     * it on the node, passing the third argument through unchanged.
     */
    private boolean performScrollAction(AccessibilityNodeInfoCompat node, int direction) {
        int action = ActionUtils.getActionForDirection(direction);
        return controller.performNodeAction(node, action, true);
    }

    /**
     * 朗读当前剪切板内容
     */
    public boolean speakClipboard() {
        CharSequence text;
        ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboard.getPrimaryClip();
        // Reads the system clip, not the history, and speaks only its first item; a missing clip
        // or a non-text first item returns false with no speech.
        if (clipData == null || (text = clipData.getItemAt(0).getText()) == null)
            return false;
        speakText(text);
        return true;
    }

    /**
     * 识别当前焦点窗体内容
     *
     * @param isRecognizeUrl 是否识别出URL,如果为false则只识别手机号
     */
    public boolean recognizeFocusedText(boolean isRecognizeUrl) {
        AccessibilityNodeInfoCompat node = null;
        try {
            node = controller.getCurrentNode();
            if (node == null)
                return false;
            // A node without text is announced with a spoken message and reported as failure.
            CharSequence text = NodeUtils.getNodeText(node);
            if (text == null) {
                speakText("焦点无文字");
                return false;
            }
            // The extracted string is treated as comma-separated. The cancel label is appended to
            // it directly, so it becomes its own entry only when the extracted text ends with a
            // comma, e.g. "a,b," + "取消" splits into [a, b, 取消].
            String extracted = isRecognizeUrl ? StringUtil.extractUrls(text.toString()) : StringUtil.extractPhoneNumbers(text.toString());
            if (TextUtils.isEmpty(extracted)) {
                speakText(isRecognizeUrl ? "未识别到网址" : "未识别到电话");
                return false;
            }
            // The dialog is shown before the success message is spoken, so the message is heard
            // while the list is on screen.
            showChoiceDialog((extracted + "取消").split(","), isRecognizeUrl);
            speakText("识别成功");
        } finally {
            // The node is recycled on every path, including the early returns that speak a
            // failure.
            NodeUtils.recycleNodes(node);
        }
        return true;
    }

    private void showChoiceDialog(final String[] items, final boolean isRecognizeUrl) {
        final Context context = service;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog cannot be cancelled with back, so it closes only through a list tap.
        builder.setCancelable(false);
        ArrayAdapter adapter = new ArrayAdapter<>(context, R.layout.b2, R.id.gy, items);
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        builder.setView(listView);
        final AlertDialog dialog = builder.create();
        // A system-alert window type is set because the context is a service, not an activity, and
        // a plain dialog window needs an activity token.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                String item = items[pos];
                // An entry equal to R.string.vo just closes the dialog and starts nothing.
                if (item.equals(context.getString(R.string.vo))) {
                    dialog.dismiss();
                    return;
                }
                Intent intent;
                // Phone numbers open the dialer through a tel: URI, and URLs open ACTION_VIEW on
                // the parsed text.
                if (!isRecognizeUrl) {
                    intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + item));
                    // NEW_TASK is required when an activity is started from a non-activity context
                    // such as a service.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(item));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // The intent is resolved first, so nothing launches when no app can handle it; the
                // dialog is dismissed either way.
                if (context.getPackageManager().resolveActivity(intent,
                        PackageManager.MATCH_DEFAULT_ONLY) != null)
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 显示剪切板菜单
     */
    public void openClipboardMenu() {
        showClipboardItems();
    }

    private void showClipboardItems() {
        // With no history, R.string.xw is spoken and no dialog is shown.
        if (clipData == null) {
            speakText(service.getString(R.string.xw));
            return;
        }
        int itemCount = clipData.getItemCount();
        final CharSequence[] items = new CharSequence[itemCount];
        for (int i = 0; i < itemCount; i++) {
            // coerceToText turns items that are not text, such as URIs or intents, into
            // displayable text.
            items[i] = clipData.getItemAt(i).coerceToText(service);
        }
        showItemsDialog(service.getString(R.string.a0c), items, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clip list is dismissed before the per-item menu opens, so only one of these
                // dialogs is up at a time.
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                showClipItemMenu(service.getString(R.string.a1t), items[position], position);
            }
        });
    }

    private void showClipItemMenu(CharSequence title, final CharSequence clipText, final int index) {
        // Options come from R.array.s and act by position: 0 pastes, 1 opens the editor, 2
        // deletes; any other position only closes the menu.
        showItemsDialog(title, service.getResources().getStringArray(R.array.s), new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                if (position == 0)
                    pasteClipItem(index);
                else if (position == 1) {
                    Intent intent = new Intent(service, ClipboardEditorActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The editor receives the item text and its history index, so it can tell
                    // which entry it is editing.
                    intent.putExtra("clip_data", clipText);
                    intent.putExtra(ClipboardEditorActivity.EXTRA_CLIP_INDEX, index);
                    service.startActivity(intent);
                } else if (position == 2) {
                    removeClipItem(index);
                    // After a delete, the clip list is rebuilt 200 ms later from the shortened
                    // history.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showClipboardItems();
                        }
                    }, 200);
                }
            }
        });
    }

    /**
     * 粘贴剪切板条目
     */
    private void pasteClipItem(int index) {
        // Index 0 is already the system clip, so only other items are moved. They are removed from
        // the history and written as the primary clip, and the listener merges them back in front.
        // Example: [a, b, c] with index 2 gives history [a, b] and system clip c, which the
        // listener turns into [c, a, b].
        if (index > clipData.getItemCount())
            return;
        if (index != 0) {
            ClipData.Item item = clipData.getItemAt(index);
            //删除该项
            removeClipItem(index);
            // The item is read before removal, and the label comes from the history description
            // after removal.
            clipboardManager.setPrimaryClip(ClipData.newPlainText(this.clipData.getDescription().getLabel(), item.getText()));
        }
        // ACTION_PASTE pastes the system clip, which is why the chosen item must become the
        // primary clip first.
        AccessibilityNodeInfoCompat rootNode = RootNodeProvider.getRootNode(service);
        if (rootNode == null)
            return;
        AccessibilityNodeInfoCompat inputFocusedNode = null;
        try {
            // Missing input focus and a failed paste both speak R.string.a1m.
            inputFocusedNode = rootNode.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
            if (inputFocusedNode == null)
                speakText(service.getString(R.string.a1m));
            else if (!NodeActions.performAction(inputFocusedNode, AccessibilityNodeInfoCompat.ACTION_PASTE))
                speakText(service.getString(R.string.a1m));
        } finally {
            // The root node and the focused node are both recycled here, even when the paste
            // fails.
            rootNode.recycle();
            if (inputFocusedNode != null)
                inputFocusedNode.recycle();
        }
    }

    private void showItemsDialog(CharSequence title, CharSequence[] items, AdapterView.OnItemClickListener onItemClickListener) {
        // Open service menus are closed first so that they do not sit over this dialog.
        service.closeMenus();
        AlertDialog.Builder builder = new AlertDialog.Builder(service);
        builder.setTitle(title);
        builder.setView(createItemListView(items, onItemClickListener));
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Only the main clipboard list, recognized by its title equal to R.string.a0c, gets the
        // extra button that clears the clipboard.
        if (TextUtils.equals(title, service.getString(R.string.a0c)))
            builder.setPositiveButton(R.string.vr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearClipboard();
                    dialog.dismiss();
                }
            });
        AlertDialog alertDialog = builder.create();
        // Each dismiss lowers the count, and only the last dismiss notifies the service and clears
        // the dialog field, so nested menus do not trigger the notification early.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogCount--;
                if (dialogCount == 0) {
                    service.onDialogDismissed(50);
                    ClipboardHelper.this.dialog = null;
                }
            }
        });
        // API 22 and up use the accessibility overlay window type; older versions fall back to the
        // system error type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY);
        else
            alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        alertDialog.show();
        // The count rises only after show, matching the decrement done in the dismiss listener.
        dialogCount++;
        dialog = alertDialog;
    }

    /**
     * Builds a plain list with no divider or background; the caller's listener handles the taps.
     */
    private View createItemListView(CharSequence[] items, AdapterView.OnItemClickListener onItemClickListener) {
        final ListView list = new ListView(service);
        list.setDivider(null);
        list.setBackground(null);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(service, android.R.layout.simple_list_item_1, android.R.id.text1,
                items);

        list.setAdapter(adapter);
        list.setOnItemClickListener(onItemClickListener);
        return list;
    }

    /**
     * 播报下一个或上一个浏览模式名称
     *
     * @param next 为true时播报下一个，否则播报上一个
     */
    public void announceBrowseMode(boolean next) {
        // Speaks the name Agency returns for the next or previous browse mode; a null Agency makes
        // this do nothing.
        Agency agency = Agency.getInstance();
        if (agency != null) {
            speakText(next ? agency.nextBrowseModeName()
                    : agency.previousBrowseModeName());
        }
    }

    /**
     * 根据当前焦点打开地点指引或标签菜单
     *
     * @return 是否成功处理
     */
    public boolean handleLabelAction() {
        AccessibilityNodeInfoCompat node = null;
        try {
            node = service.getServiceController().getCurrentNode();
            if (node == null)
                return false;
            // hasLabel needs a label pair whose package is installed and a node without text.
            // hasLabelPackage needs a current guidepost node label plus a label pair whose package
            // is installed.
            boolean hasLabel = isLabelPackageInstalled(service, node)
                    && TextUtils.isEmpty(NodeUtils.getNodeText(node));
            boolean hasLabelPackage = hasLabelPackage(service, node);
            if (hasLabel || hasLabelPackage) {
                // Only the guidepost side applies: the node menu opens when no guidepost matches
                // the view id, primary text and node text, and the item menu opens when one does.
                if (hasLabelPackage && !hasLabel) {
                    TextLabels labels = service.getGuidepostController().getCurrentTextLabels();
                    if (labels == null)
                        return false;
                    String viewId = ViewLabels.getViewId(node);
                    CharSequence nodeText = NodeUtils.getNodeText(node);
                    GuidePost itemGuidePost = service.getGuidepostStore().findGuidepostForView(viewId,
                            labels.getPrimaryText(), nodeText == null ? null : nodeText.toString());
                    if (itemGuidePost == null) {
                        return GuidepostDialogs.showNodeMenu(service, labels, node, true);
                    }
                    return GuidepostDialogs.showItemMenu(service, itemGuidePost, true);
                } else if (!hasLabelPackage && hasLabel) {
                    LabelManager labelManager = service.getLabelManager();
                    if (labelManager == null)
                        return false;
                    if (labelManager.getLabel(ViewLabels.getViewId(node)) == null) {
                        LabelingHelper.showAddLabelDialog(service, node, true);
                    } else {
                        service.getMenuManager().showMenu(R.menu.c);
                    }
                    return true;
                }
                // Both apply: one combined dialog opens, with flags that say whether the label and
                // the guidepost are missing.
                TextLabels labels = service.getGuidepostController().getCurrentTextLabels();
                if (labels == null)
                    return false;
                String viewId = ViewLabels.getViewId(node);
                CharSequence nodeText = NodeUtils.getNodeText(node);
                GuidePost itemGuidePost = service.getGuidepostStore().findGuidepostForView(viewId,
                        labels.getPrimaryText(), nodeText == null ? null : nodeText.toString());
                LabelManager labelManager = service.getLabelManager();
                LabelInfo labelInfo = labelManager != null ? labelManager.getLabel(ViewLabels.getViewId(node)) : null;
                return GuidepostDialogs.showItemDialog(service, itemGuidePost, labels, labelInfo, node,
                        labelInfo == null, itemGuidePost == null, true);
            }
            return false;
        } catch (Exception ignored) {
            return false;
        } finally {
            // The node is recycled on every path, including the caught-exception path.
            NodeUtils.recycleNodes(node);
        }
    }

    /**
     * 地点指引可用时，节点对应的标签包是否已安装
     *
     * @param node 待判断的节点
     * @return 是否存在
     */
    private boolean hasLabelPackage(TalkBackService service, AccessibilityNodeInfoCompat node) {
        // This check runs only when the guidepost controller has a current node label; otherwise
        // it is false.
        if (service.getGuidepostController().getCurrentNodeLabel() != null) {
            String viewId = ViewLabels.getViewId(node);
            Pair pair = LabelManager.getLabelPair(viewId);
            boolean hasLabel = pair != null;
            // Starts as true and is cleared only when the package lookup fails, which also logs
            // the installed apps; the result is true only with a pair and a found package.
            boolean hasScreenLabelPackage = true;
            if (hasLabel) {
                try {
                    service.getPackageManager().getPackageInfo((String) pair.first, 0);
                } catch (PackageManager.NameNotFoundException exception) {
                    AppVerifier.logInstalledApps(service);
                    hasScreenLabelPackage = false;
                }
            }
            return hasLabel && hasScreenLabelPackage;
        }
        return false;
    }

    /**
     * 节点对应的标签包是否已安装
     *
     * @param node 待判断的节点
     * @return 是否存在
     */
    private boolean isLabelPackageInstalled(Context service, AccessibilityNodeInfoCompat node) {
        if (node != null) {
            String viewId = ViewLabels.getViewId(node);
            Pair pair = LabelManager.getLabelPair(viewId);
            boolean hasLabel = pair != null;
            // Starts as false and is set only after the package lookup succeeds. It gives the same
            // result as hasLabelPackage, but without the guidepost condition and without logging.
            boolean hasScreenLabelPackage = false;
            if (hasLabel) {
                try {
                    service.getPackageManager().getPackageInfo((String) pair.first, 0);
                    hasScreenLabelPackage = true;
                } catch (PackageManager.NameNotFoundException exception) {
                }
            }
            return hasLabel && hasScreenLabelPackage;
        }
        return false;
    }

    /**
     * Passes the node's screen bounds to the OCR activity: bounds (10, 20)-(110, 70) give x 10, y
     * 20, width 100 and height 50.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean startOcrRecognition() {
        AccessibilityNodeInfoCompat nodeInfo = controller.getCurrentNode();
        if (nodeInfo != null) {
            Intent intent = new Intent(service, OcrRecognizePartActivity.class);
            Rect rect = new Rect();
            nodeInfo.getBoundsInScreen(rect);
            intent.putExtra("x", rect.left);
            intent.putExtra("y", rect.top);
            intent.putExtra("bitmap_width", rect.right - rect.left);
            intent.putExtra("bitmap_height", rect.bottom - rect.top);
            //是否支持添加标签
            boolean canAddLabel = NodeUtils.getNodeText(nodeInfo) == null && NodeUtils.isUnlabeled(nodeInfo);
            if (canAddLabel)
                intent.putExtra("surpport_add_label", ViewLabels.getViewId(nodeInfo));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
            // The node is recycled only after the activity has been started; a null node has
            // nothing to recycle.
            NodeUtils.recycleNodes(nodeInfo);
            return true;
        }
        return false;
    }

    private ClipboardManager.OnPrimaryClipChangedListener primaryClipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            ClipData clipData = ClipboardHelper.this.clipboardManager.getPrimaryClip();
            // A change that leaves no primary clip keeps the history as it is.
            if (clipData == null)
                return;
            // Without a history, the new clip becomes the whole history.
            if (ClipboardHelper.this.clipData == null)
                ClipboardHelper.this.clipData = clipData;
            else {
                // 合二为一
                int itemCount = clipData.getItemCount();
                // Old items are appended after the new clip's items, so the newest stays at index
                // 0. Example: old [a, b], new [c] gives itemCount 1 and total 3, and i = 1 then i
                // = 2 add a and b, giving [c, a, b].
                int totalItemCount = itemCount + ClipboardHelper.this.clipData.getItemCount();
                for (int i = itemCount; i < totalItemCount; i++) {
                    clipData.addItem(ClipboardHelper.this.clipData.getItemAt(i - itemCount));
                }
                // The system's ClipData object, with the old items added to it, becomes the
                // history. Equal texts are not merged, so copying the same text twice gives two
                // entries.
                ClipboardHelper.this.clipData = clipData;
            }
        }
    };

    /**
     * 翻译光标下选中的文本
     */
    public boolean translateFocusedText() {
        boolean useKedaAPI = appSettings.isPaidTranslateApi();
        UserInfo profile = UserManager.getUserInfo();
        // Being logged in is required only when the translation setting selects the user-based service,
        // since its request carries the userId.
        if ((profile == null || !UserManager.isLogin()) && useKedaAPI) {
            speakText(service.getString(R.string.acc));
            return false;
        }
        // The same recognized text that copyAndSpeak uses is the text sent for translation.
        RecognizedText recognizedText = feedbackController.getRecognizedText();
        if (recognizedText == null)
            return false;
        CharSequence origin = recognizedText.getText();
        if (origin == null)
            return false;
        // Without an HTTP client the call returns false without speaking anything.
        if (EvnotecHttpClient.getInstance() == null) {
            return false;
        }
        // The method returns true once the request is handed off; the translation is spoken later
        // by the callback.
        translateText(origin, new ResultCallback() {
            @Override
            public void onResult(String result) {
                speakText(result);
            }
        });
        return true;
    }

    /**
     * 垂直浏览：移到下一个或上一个节点
     */
    public boolean browseVertically(boolean forward) {
        // Vertical browsing goes straight to the controller's forward or backward navigation with
        // fixed arguments and does not change the browse mode.
        return forward ? controller.navigateForward(true, true, true, 0)
                : controller.navigateBackward(true, true, true, 0);
    }

    /**
     * 拆分浏览：移到下一个或上一个节点
     *
     * @param forward 为true时前进，否则后退
     */
    public boolean browseSplit(boolean forward) {
        // The browse mode is set before navigating so that the navigation sees it, and the handler
        // sets it back to the default about 500 ms later.
        appSettings.setBrowseMode(Agency.BROWSE_SPLIT);
        // Forward uses the five-argument navigate overload and backward the four-argument one.
        boolean moved = forward ? controller.navigate(true, true, true,
                0, false) : controller.navigate(true, true, true, 0);
        handler.scheduleReset();
        return moved;
    }

    /**
     * 列表浏览：移到下一个或上一个节点
     *
     * @param forward 为true时前进，否则后退
     */
    public boolean browseList(boolean forward) {
        // Same pattern as browseSplit, but with the list browse mode.
        appSettings.setBrowseMode(Agency.BROWSE_LIST);
        boolean moved = forward ? controller.navigate(true, true, true,
                0, false) : controller.navigate(true, true, true, 0);
        handler.scheduleReset();
        return moved;
    }

    /**
     * 设置自动翻译模式
     */
    public void switchAutoTranslate(boolean enabled) {
        UserInfo profile = UserManager.getUserInfo();
        // Uses the same login rule as translateFocusedText; on failure it speaks R.string.acc and
        // leaves the mode unchanged.
        if (appSettings.isPaidTranslateApi() && (profile == null || !UserManager.isLogin())) {
            speakText(service.getString(R.string.acc));
            return;
        }
        setAutoTranslate(enabled);
        speakText(enabled ? "自动翻译已开启" : "自动翻译已关闭");
    }

    /**
     * 设置自动翻译模式
     */
    public void setAutoTranslate(boolean autoTranslate) {
        // The flag is static, so every instance shares it; isAutoTranslate reads it.
        ClipboardHelper.autoTranslate = autoTranslate;
    }

    /**
     * Receives the text to speak from translateText once the HTTP reply arrives.
     */
    public interface ResultCallback {
        void onResult(String result);
    }

    /**
     * 网络翻译文本
     */
    public static void translateText(CharSequence text, final ResultCallback callback) {
        EvnotecHttpClient client = EvnotecHttpClient.getInstance();
        if (client == null) {
            return;
        }
        boolean useKedaAPI = Agency.getInstance().isPaidTranslateApi();
        UserInfo profile = UserManager.getUserInfo();
        // A paid-translation setting without a login returns silently; translateFocusedText checks
        // the same rule first so that it can speak a message.
        if (useKedaAPI && (profile == null || !UserManager.isLogin())) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        if (useKedaAPI)
            params.put("userId", String.valueOf(profile.getUserId()));
        // Text is treated as Latin when no character falls outside 0x00 to 0xff. "hello" is sent
        // as is with type 1, while "你好" is URL-encoded as UTF-8 with type 2.
        boolean latin = !Pattern.compile("[^\\x00-\\xff]").matcher(text).find();
        try {
            params.put("query", latin ? text.toString() : URLEncoder.encode(text.toString(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            return;
        }
        params.put("type", String.valueOf(latin ? 1 : 2));
        // The signature is computed over userId, query and type before tsign is added, so tsign is
        // not part of its own input.
        String sign = SignUtils.sign(params);
        params.put("tsign", sign);
        // The setting picks one of two endpoint paths under the same base address.
        client.postForm("https://www.translator.example/api/rest/v1.0" + (useKedaAPI
                ? "/service/api/trans/trans.do" : "/service/api/trans/baiduTrans.do"), params, new HttpCallback() {
            @Override
            public void onSuccess(ResponseResult responseResult) {
                // A successful response gives the result; any other response its message string.
                if (responseResult.isCode()) {
                    callback.onResult(responseResult.getResult());
                } else {
                    callback.onResult(responseResult.getStr());
                }
            }

            @Override
            public void onError(ErrorInfo errorInfo) {

            }
        });
    }

    /**
     * @return 自动翻译模式是否开启
     */
    public static boolean isAutoTranslate() {
        return autoTranslate;
    }

    /**
     * 语音播报文本
     *
     * @param text 待播报的文本
     */
    private void speakText(CharSequence text) {
        feedbackController.speak(text, SpeechController.QUEUE_MODE_INTERRUPT, 2, null);
    }

    private class ClipHandler extends Handler {
        private static final int MSG_RESET = 1;

        /**
         * 状态切换命令
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RESET:
                    // Restores the default browse mode after a split or list move.
                    appSettings.setBrowseMode(Agency.BROWSE_DEFAULT);
                    break;
            }
        }

        /**
         * Called after each split or list move to queue the delayed reset.
         */
        public void scheduleReset() {
            // Each call queues another reset, and a reset already queued is not removed. Any
            // pending reset still sets the browse mode to the default when it fires.
            sendEmptyMessageDelayed(MSG_RESET, 500);
        }
    }

    /**
     * 获取剪切板内容
     *
     * @return 剪切板内容
     */
    public List<String> getClipboardTexts() {
        // Returns the history as strings, newest first; with no history the list is empty.
        List<String> contents = new ArrayList<>();

        if (clipData != null) {
            // The loop reads one ClipData through a local reference, so every item comes from the
            // same history object.
            ClipData clipData = this.clipData;
            int itemCount = clipData.getItemCount();
            for (int i = 0; i < itemCount; i++) {
                contents.add(clipData.getItemAt(i).coerceToText(service).toString());
            }
        }
        return contents;
    }
}
