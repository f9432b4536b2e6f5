/*
 * Shows the dialogs and the menu through which a user marks an accessibility node as a guidepost
 * for a page and mode, moves a guidepost to the other mode, edits its two options or deletes it,
 * and opens the label dialogs. Each public static entry point rejects a null context, missing
 * input or an API level below JELLY_BEAN_MR2, then builds a fresh instance with its own
 * GuidepostStore and calls one private dialog method. The checkbox view from createOptionsView
 * writes firstChecked and secondChecked, which the OK handlers of the save and edit dialogs read
 * and then reset. Every dialog goes through showDialog and shares dismissListener, so the service
 * is told when it closes.
 */
package net.evnotec.tback.guidepost;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;

import com.android.talkback.menu.MenuBuilder;
import com.android.talkback.menu.MenuDisplay;
import com.android.talkback.menu.MenuItemFactory;
import com.android.talkback.menu.TalkBackMenuItem;
import com.android.talkback.labeling.LabelingHelper;
import com.android.tback.R;
import com.android.utils.NodeUtils;
import com.android.utils.labeling.LabelInfo;
import com.google.android.marvin.talkback.TalkBackService;
import net.evnotec.tback.util.ViewLabels;

/**
 * 对话框、菜单管理
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GuidepostDialogs {
    /**
     * Used for every inflate, string lookup and dialog builder of this instance.
     */
    private final Context context;
    /**
     * When true, showDialog gives each dialog an overlay window type and registers it with the
     * service. Dialogs opened from the menu and the buttons always pass true, whatever this flag
     * is.
     */
    private final boolean overlayMode;
    /**
     * A new store for each instance; every lookup, save and delete made by these dialogs goes
     * through it.
     */
    private final GuidepostStore pageStore;

    private GuidepostDialogs(Context context, boolean overlayMode) {
        this.context = context;
        this.overlayMode = overlayMode;
        this.pageStore = new GuidepostStore(context);
    }

    // ================ 提供的几个方法 ================

    /**
     * 最低 API Level
     */
    public static final int MIN_API_LEVEL = Build.VERSION_CODES.JELLY_BEAN_MR2;

    /**
     * Passed to the service's onDialogDismissed each time one of these dialogs closes.
     */
    private static final long DISMISS_DELAY_MS = 250;

    /**
     * 显示将节点标记为指点的对话框
     */
    public static boolean showNodeMenu(Context context, TextLabels pageLabels,
                                       AccessibilityNodeInfoCompat node, boolean overlay) {
        // Returns false without showing anything. A true result means a dialog was shown, not that
        // a guidepost was saved.
        if (context == null || node == null || Build.VERSION.SDK_INT < MIN_API_LEVEL) {
            return false;
        }
        GuidepostDialogs dialogs = new GuidepostDialogs(context, overlay);
        // A node without text gives a null hint, not the string "null".
        CharSequence hint = NodeUtils.getNodeText(node);
        dialogs.showConfirmDialog(pageLabels, hint == null ? null : hint.toString(), ViewLabels.getViewId(node));
        return true;
    }

    /**
     * 显示指点列表项的管理对话框
     */
    public static boolean showItemMenu(Context context, GuidePost item, boolean overlay) {
        // Same guard as showNodeMenu, with the guidepost in place of the node.
        if (context == null || item == null || Build.VERSION.SDK_INT < MIN_API_LEVEL) {
            return false;
        }
        new GuidepostDialogs(context, overlay).showOptionDialog(item);
        return true;
    }

    /**
     * 显示标签与指点的管理菜单
     */
    public static boolean showItemDialog(Context context, GuidePost item, TextLabels pageLabels, LabelInfo labelInfo,
                                         AccessibilityNodeInfoCompat node, boolean hasCustomLabel, boolean customLabel, boolean overlay) {
        // node is always required. item is required only when customLabel is false, and pageLabels
        // only when it is true, matching the guidepost action buildMenu will offer.
        if (context == null || node == null || (!customLabel && (item == null)) || (customLabel && pageLabels == null) || Build.VERSION.SDK_INT < MIN_API_LEVEL) {
            return false;
        }
        GuidepostDialogs dialogs = new GuidepostDialogs(context, overlay);
        // The menu gets its own copy of the node and recycles it on the first click, so the caller
        // keeps and recycles its own node.
        dialogs.buildMenu(AccessibilityNodeInfoCompat.obtain(node), pageLabels, item, labelInfo, hasCustomLabel, customLabel);
        return true;
    }

    /**
     * 构建标签与指点的管理菜单
     */
    private void buildMenu(final AccessibilityNodeInfoCompat node, final TextLabels labels, final GuidePost item, final LabelInfo labelInfo,
                           final boolean hasCustomLabel, final boolean customLabel) {
        MenuBuilder menu = new MenuBuilder(context);
        MenuItemFactory menuItemFactory = menu.getItemFactory();
        // One listener serves every item, and each branch opens its dialog in overlay mode.
        MenuItem.OnMenuItemClickListener menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean handled = true;
                switch (menuItem.getItemId()) {
                    case R.id.f:
                        showNodeMenu(context, labels, node, true);
                        break;
                    case R.id.o:
                        showItemMenu(context, item, true);
                        break;
                    case R.id.a2:
                        LabelingHelper.showAddLabelDialog(context, node, true);
                        break;
                    case R.id.a3:
                        LabelingHelper.showEditLabelDialog(context, labelInfo, true);
                        break;
                    case R.id.a4:
                        LabelingHelper.showRemoveLabelDialog(context, labelInfo, true);
                        break;
                    default:
                        handled = false;
                        break;
                }
                // Recycled after whichever item was clicked, unknown ids included, so the node
                // copy is no longer used after the first click.
                NodeUtils.recycleNodes(new AccessibilityNodeInfoCompat[]{node});
                return handled;
            }
        };
        // With hasCustomLabel true only the add-label item appears; otherwise an edit item and a
        // remove item act on labelInfo.
        if (hasCustomLabel) {
            TalkBackMenuItem menuItem = menuItemFactory.createItem(context, 0, R.id.a2, 0, context.getString(R.string.a_q));
            menuItem.setOnMenuItemClickListener(menuItemClickListener);
            menu.addItem(menuItem);
        } else {
            TalkBackMenuItem editItem = menuItemFactory.createItem(context,
                    0, R.id.a3, 0, context.getString(R.string.ew));
            TalkBackMenuItem removeItem = menuItemFactory.createItem(context,
                    0, R.id.a4, 0, context.getString(R.string.ex));
            editItem.setOnMenuItemClickListener(menuItemClickListener);
            removeItem.setOnMenuItemClickListener(menuItemClickListener);
            menu.addItem(editItem);
            menu.addItem(removeItem);
        }
        // customLabel true offers marking the node as a new guidepost, which needs labels; false
        // offers managing the existing item instead.
        if (customLabel) {
            TalkBackMenuItem menuItem = menuItemFactory.createItem(context, 0, R.id.f, 0, context.getString(R.string.xk));
            menuItem.setOnMenuItemClickListener(menuItemClickListener);
            menu.addItem(menuItem);
        } else {
            TalkBackMenuItem menuItem = menuItemFactory.createItem(context, 0, R.id.o, 0, context.getString(R.string.xu));
            menuItem.setOnMenuItemClickListener(menuItemClickListener);
            menu.addItem(menuItem);
        }
        menu.setTitle(context.getString(R.string.a19));

        // The menu is shown through the running service instance, not through context.
        MenuDisplay menuDisplay = new MenuDisplay(TalkBackService.getInstance());
        menuDisplay.show(menu);
    }

    /**
     * 显示标签与指点的操作对话框
     */
    private void showActionDialog(final AccessibilityNodeInfoCompat node, final TextLabels labels,
                                  final GuidePost item, final boolean hasCustomLabel, final boolean customLabel) {
        // This layout has a close button and two action buttons, and showConfirmDialog uses it
        // too.
        View view = LayoutInflater.from(context).inflate(R.layout.b3, null);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setTitle(R.string.a19)
                .setOnDismissListener(dismissListener)
                .setCancelable(true).create();
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button has no case here and only reaches the dismiss below.
                switch (view.getId()) {
                    case R.id.gz:
                        if (hasCustomLabel) {
                            LabelingHelper.showAddLabelDialog(context, node, true);
                        } else {
                            // Without hasCustomLabel the label button opens a menu from the
                            // service's menu manager instead of a label dialog.
                            TalkBackService.getInstance().getMenuManager().showMenu(R.menu.c);
                        }
                        break;
                    case R.id.h0:
                        if (customLabel) {
                            showNodeMenu(context, labels, node, true);
                        } else {
                            showItemMenu(context, item, true);
                        }
                        break;
                }
                // Dismissed after every click, so the dialog or menu just opened takes this one's
                // place.
                dialog.dismiss();
            }
        };
        view.findViewById(R.id.gx).setOnClickListener(clickListener);

        final Button labelButton = view.findViewById(R.id.gz);
        final Button guidepostButton = view.findViewById(R.id.h0);

        // The button texts follow the same two flags as the branches in the click listener.
        labelButton.setText(hasCustomLabel ? R.string.a_q : R.string.a2g);
        guidepostButton.setText(customLabel ? R.string.xk : R.string.xf);
        labelButton.setOnClickListener(clickListener);
        guidepostButton.setOnClickListener(clickListener);
        showDialog(dialog);
    }

    /**
     * 显示指点的管理对话框
     */
    private void showOptionDialog(final GuidePost item) {
        // Offers switching the guidepost's mode, editing its options and deleting it, while the
        // close button only dismisses.
        View view = LayoutInflater.from(context).inflate(R.layout.b1, null);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setTitle(R.string.xf)
                .setOnDismissListener(dismissListener)
                .setCancelable(true).create();
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.gu:
                        // targetMode is the mode the item is not in: a MODE_FIRST item goes to
                        // MODE_SECOND, and any other mode value goes to MODE_FIRST.
                        int targetMode = CallScreenChecker.MODE_FIRST;
                        GuidePost existingItem;
                        // 切换到另一模式，若该模式已有指点则先确认覆盖
                        if (item.getMode() == CallScreenChecker.MODE_FIRST) {
                            targetMode = CallScreenChecker.MODE_SECOND;
                            existingItem = pageStore.findGuidepost(item.getPageName(), CallScreenChecker.MODE_SECOND);
                        } else {
                            existingItem = pageStore.findGuidepost(item.getPageName(), CallScreenChecker.MODE_FIRST);
                        }
                        // Only pages outside the call activities ask before overwriting. Example:
                        // the item is in mode 1 on page P, and P already has entry E in mode 2.
                        // The prompt then copies the item's page, hint and view id into E with
                        // mode 2, saves E and deletes the item.
                        if (existingItem != null && !CallScreenChecker.CALL_ACTIVITIES.contains(item.getPageName())) {
                            showRenameDialog(existingItem, item, item.getPageName(),
                                    item.getHintText(), item.getViewId(), targetMode);
                        } else {
                            // With no conflict the item itself changes mode and is saved.
                            item.setMode(targetMode);
                            pageStore.saveGuidepost(item);
                        }
                        break;
                    case R.id.gv:
                        showEditOptionsDialog(item);
                        break;
                    case R.id.gw:
                        // The guidepost is deleted at once, without asking for confirmation.
                        pageStore.deleteGuidepost(item);
                        break;
                }
                dialog.dismiss();
            }
        };
        final View closeBtn = view.findViewById(R.id.gx);
        closeBtn.setOnClickListener(clickListener);

        final Button switchModeBtn = view.findViewById(R.id.gu);
        // The button names the target mode, the opposite of the current one, filled into the
        // button's format string.
        switchModeBtn.setText(context.getString(R.string.xe, (item.getMode() == CallScreenChecker.MODE_FIRST ? "二" : "一")));
        switchModeBtn.setOnClickListener(clickListener);

        final Button optionsBtn = view.findViewById(R.id.gv);
        optionsBtn.setText(context.getString(R.string.xc));
        optionsBtn.setOnClickListener(clickListener);

        final View deleteBtn = view.findViewById(R.id.gw);
        deleteBtn.setOnClickListener(clickListener);
        showDialog(dialog);
    }

    /**
     * 选择模式并将当前节点标记为指点的对话框
     */
    private void showConfirmDialog(final TextLabels labels, final String hintText, final String viewId) {
        // Reuses the layout of showActionDialog: gz picks MODE_FIRST and h0 picks MODE_SECOND for
        // the new guidepost, and gx only closes. labels must be non-null, because its primary text
        // is read on click as the page name.
        View view = LayoutInflater.from(context).inflate(R.layout.b3, null);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setTitle(R.string.xk)
                .setMessage(R.string.xj)
                .setOnDismissListener(dismissListener)
                .setCancelable(true).create();
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.gz:
                        GuidePost existingFirst = pageStore.findGuidepost(labels.getPrimaryText().toString(), CallScreenChecker.MODE_FIRST);
                        // An existing entry for this page and mode leads to the overwrite prompt,
                        // except on call activities, where a further guidepost is added. Otherwise
                        // the options dialog collects the two flags before the guidepost is added.
                        if (existingFirst != null && !CallScreenChecker.CALL_ACTIVITIES.contains(labels.getPrimaryText())) {
                            // oldItem is null because there is no older entry to remove after
                            // overwriting.
                            showRenameDialog(existingFirst, null, labels.getPrimaryText(), hintText, viewId, CallScreenChecker.MODE_FIRST);
                        } else {
                            showSaveDialog(labels, hintText, viewId, CallScreenChecker.MODE_FIRST);
                        }
                        break;
                    case R.id.h0:
                        GuidePost existingSecond = pageStore.findGuidepost(labels.getPrimaryText().toString(), CallScreenChecker.MODE_SECOND);
                        if (existingSecond != null && !CallScreenChecker.CALL_ACTIVITIES.contains(labels.getPrimaryText())) {
                            showRenameDialog(existingSecond, null, labels.getPrimaryText(), hintText, viewId, CallScreenChecker.MODE_SECOND);
                        } else {
                            showSaveDialog(labels, hintText, viewId, CallScreenChecker.MODE_SECOND);
                        }
                        break;
                }
                // Dismissed on every click, after the next dialog has been shown.
                dialog.dismiss();
            }
        };
        view.findViewById(R.id.gx).setOnClickListener(clickListener);
        view.findViewById(R.id.gz).setOnClickListener(clickListener);
        view.findViewById(R.id.h0).setOnClickListener(clickListener);

        showDialog(dialog);
    }

    /**
     * 保存标签页对话框
     *
     * @param pageLabels 来自哪个页面
     * @param hintText   指点文本
     * @param viewId     组件的标识
     * @param mode       模式
     */
    private void showSaveDialog(final TextLabels pageLabels, final String hintText, final String viewId, final int mode) {
        // Runs only on OK; cancelling or dismissing adds nothing to the store.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each option is stored as a number: 100 with the first box ticked and 101
                // without, 1000 with the second box ticked and 10001 without. Example: only the
                // second box ticked gives firstOption 101 and secondOption 1000.
                int firstOption = firstChecked ? 100 : 101;
                int secondOption = secondChecked ? 1000 : 10001;
                pageStore.addGuidepost(pageLabels, hintText, viewId, firstOption, secondOption, mode);
                // Reset after saving. createOptionsView sets both flags again from its own initial
                // state anyway.
                firstChecked = false;
                secondChecked = false;
            }
        };
        // A new guidepost starts with both boxes clear, and the page's secondary text fills the
        // first box's label.
        View options = createOptionsView(pageLabels.getSecondaryText(), false, false);
        final AlertDialog dialog = new AlertDialog
                .Builder(context)
                .setTitle(context.getString(R.string.xc))
                .setView(options)
                .setOnDismissListener(dismissListener)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setCancelable(true)
                .create();
        showDialog(dialog);
    }

    /**
     * 修改指点选项的对话框
     *
     * @param item 要修改的指点
     */
    private void showEditOptionsDialog(final GuidePost item) {
        // On OK the second option is replaced on this item alone, while the first option follows
        // the rule below.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int firstOption = firstChecked ? 100 : 101;
                int secondOption = secondChecked ? 1000 : 10001;
                item.setSecondOption(secondOption);
                // If the first box is unchecked, 101 is written to this item and every guidepost
                // stored for the page. If it is checked, 100 is written to this item only.
                if (firstOption == 101) {
                    item.setFirstOption(firstOption);
                    for (GuidePost post : pageStore.findAllGuideposts(item.getPageName())) {
                        post.setFirstOption(firstOption);
                        pageStore.saveGuidepost(post);
                    }
                } else {
                    item.setFirstOption(100);
                }
                pageStore.saveGuidepost(item);
                firstChecked = false;
                secondChecked = false;
            }
        };

        // The initial ticks come from the stored codes: only 100 ticks the first box and only 1000
        // ticks the second.
        boolean firstOptionChecked = false;
        if (item.getFirstOption() == 100) {
            firstOptionChecked = true;
        }
        boolean secondOptionChecked = false;
        if (1000 == item.getSecondOption()) {
            secondOptionChecked = true;
        }
        // The stored page title fills the first box's label.
        View options = createOptionsView(item.getPageTitle(), firstOptionChecked, secondOptionChecked);
        final AlertDialog dialog = new AlertDialog
                .Builder(context)
                .setTitle(context.getString(R.string.xc))
                .setView(options)
                .setOnDismissListener(dismissListener)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setCancelable(true)
                .create();
        showDialog(dialog);
    }

    /**
     * 创建带两个勾选项的选项视图
     *
     * @param title        第一个勾选项中显示的文本
     * @param isDisplay    第一个勾选项的初始状态
     * @param isLockScreen 第二个勾选项的初始状态
     */
    @NonNull
    private View createOptionsView(CharSequence title, boolean isDisplay, boolean isLockScreen) {
        // Two CheckedTextViews act as checkboxes, and their state is mirrored in firstChecked and
        // secondChecked.
        View options = View.inflate(context, R.layout.b4, null);

        final CheckedTextView isDisplayText = options.findViewById(R.id.h1);
        final CheckedTextView isLockScreenText = options.findViewById(R.id.h2);
        // A click flips the view's own checked state and copies the new value into the matching
        // field, so each field follows the last toggle.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.h1:
                        firstChecked = !isDisplayText.isChecked();
                        isDisplayText.setChecked(firstChecked);
                        break;
                    case R.id.h2:
                        secondChecked = !isLockScreenText.isChecked();
                        isLockScreenText.setChecked(secondChecked);
                        break;
                }
            }
        };
        isDisplayText.setOnClickListener(clickListener);
        isLockScreenText.setOnClickListener(clickListener);

        // Setting the state in code does not go through the click listener, so the fields are set
        // by hand just below.
        isDisplayText.setChecked(isDisplay);
        isLockScreenText.setChecked(isLockScreen);

        // Without this sync, pressing OK without touching the boxes would save values left from an
        // earlier dialog instead of the states shown.
        firstChecked = isDisplayText.isChecked();
        secondChecked = isLockScreenText.isChecked();

        // The title is formatted into the first box's text, and the second box uses a fixed
        // string.
        isDisplayText.setText(context.getString(R.string.xb, title));
        isLockScreenText.setText(context.getString(R.string.xa));
        return options;
    }


    // ================ 其他 ================
    private boolean firstChecked = false;
    /**
     * With firstChecked, holds the tick state of the options view this instance built last; the OK
     * handlers read both fields and reset them to false.
     */
    private boolean secondChecked = false;

    /**
     * 覆盖已有指点的确认对话框
     */
    private void showRenameDialog(final GuidePost existingItem, final GuidePost oldItem, final CharSequence pageName,
                                  final String hintText, final String viewId, final int mode) {
        // modeName names the mode in the title. The message shows the existing guidepost's view id,
        // or modeName when it has none.
        String modeName = mode == CallScreenChecker.MODE_FIRST ? "一" : "二";
        String text = existingItem.getViewId() == null ? modeName : existingItem.getViewId();
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK overwrites existingItem in place with the new page, view id, hint and mode
                // and saves it. Its two options are left as they were, and no new entry is added.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // 用新的信息覆盖已有指点
                    existingItem.setPageName(pageName.toString());
                    existingItem.setViewId(viewId);
                    existingItem.setHintText(hintText);
                    existingItem.setMode(mode);
                    pageStore.saveGuidepost(existingItem);
                    //清掉老的
                    if (oldItem != null) {
                        pageStore.deleteGuidepost(oldItem);
                    }
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // Cancel closes the prompt and changes nothing in the store.
                    dialog.dismiss();
                }
            }
        };

        // The title names the target mode, and the message shows the conflicting entry's view id.
        final AlertDialog dialog = new AlertDialog
                .Builder(context)
                .setTitle(context.getString(R.string.xm, modeName))
                .setMessage(context.getString(R.string.xl, text))
                .setOnDismissListener(dismissListener)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setCancelable(true)
                .create();
        showDialog(dialog);
    }

    /**
     * 显示对话框
     */
    private void showDialog(AlertDialog dialog) {
        // Overlay mode changes the window type before show(): TYPE_ACCESSIBILITY_OVERLAY from
        // LOLLIPOP_MR1 on, and TYPE_SYSTEM_ERROR on earlier levels.
        if (overlayMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY);
            } else {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            }
            // 交给服务管理该对话框
            TalkBackService service = TalkBackService.getInstance();
            // Registration is skipped when no service instance exists, and the dialog is still
            // shown.
            if (service != null) {
                service.getDialogManager().addDialog(dialog);
            }
        }
        // Without overlay mode the dialog is shown as an ordinary dialog of context.
        dialog.show();
    }

    // 对话框关闭时通知服务
    private final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Tells the service that a dialog closed, passing DISMISS_DELAY_MS, and unregisters
            // the dialog. With no service instance nothing happens, and removal also runs for
            // dialogs that were never added.
            TalkBackService service = TalkBackService.getInstance();
            if (service != null) {
                service.onDialogDismissed(DISMISS_DELAY_MS);
                service.getDialogManager().removeDialog(dialog);
            }
        }
    };

}
