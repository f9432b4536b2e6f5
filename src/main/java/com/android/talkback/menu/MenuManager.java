/*
 * Builds and shows two kinds of menu. showMenu parses a menu XML resource into TalkBackMenuItems
 * and shows the label edit and remove entries only when the focused node's view id has a stored
 * label. showShortcutMenu builds entries from comma-separated names and per-entry preference
 * flags. Both pass the finished MenuBuilder to MenuDisplay, and taps come back through a shared
 * click listener: label dialogs for the first menu, runShortcut for the second.
 */
package com.android.talkback.menu;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.util.Log;
import android.view.MenuItem;

import com.android.talkback.ContextMenuItem;
import com.android.talkback.FeedbackController;
import com.android.talkback.SpeechController;
import com.android.talkback.labeling.LabelingHelper;
import com.android.tback.R;
import com.android.utils.LogUtils;
import com.android.utils.NodeUtils;
import com.android.utils.labeling.LabelInfo;
import com.google.android.marvin.talkback.TalkBackService;

import net.evnotec.tback.Agency;
import net.evnotec.tback.activity.HomePageActivity;
import net.evnotec.tback.activity.MoreSetting.ShortcutMenuSettingActivity;
import net.evnotec.tback.activity.SpeechEngineSetting.SpeechEngineSettingActivity;
import net.evnotec.tback.util.PreferenceHelper;
import net.evnotec.tback.util.ViewLabels;

import org.xmlpull.v1.XmlPullParser;

/**
 * Shows the service's menus, read from menu resources, for the node that has accessibility
 * focus. The label entries (edit, remove) act on that node's custom label.
 */
public class MenuManager {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final TalkBackService service;

    public MenuManager(TalkBackService service) {
        this.service = service;
    }

    /** Shows the menu resource {@code menuRes}; false when it has no entries or fails to load. */
    public boolean showMenu(int menuRes) {
        // The node, its view id and its label are read once when the menu opens, so the edit and
        // remove entries act on this label even if focus moves while the menu is open.
        final AccessibilityNodeInfoCompat node = service.getController().getFocusedNode();
        final String viewId = node == null ? null : ViewLabels.getViewId(node);
        final LabelInfo label = service.getLabelManager().getLabel(viewId);
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.a3:
                        // Overlay is true because these dialogs are shown from the service
                        // context, not from an activity.
                        return LabelingHelper.showEditLabelDialog(service, label, true);
                    case R.id.a4:
                        return LabelingHelper.showRemoveLabelDialog(service, label, true);
                    default:
                        return false;
                }
            }
        };
        MenuBuilder menu = new MenuBuilder(service);
        try (XmlResourceParser parser = service.getResources().getXml(menuRes)) {
            // Every item start tag becomes an entry wherever it sits in the document, including
            // items inside groups; other tags and text are skipped.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    // A title given as a resource reference is resolved to its string. With no
                    // reference (value 0), the literal attribute text is used, which is null when
                    // the tag has no title.
                    int titleRes = parser.getAttributeResourceValue(ANDROID_NS, "title", 0);
                    CharSequence title = titleRes != 0 ? service.getString(titleRes)
                            : parser.getAttributeValue(ANDROID_NS, "title");
                    // Group and order are always 0, and the id is the android:id resource, or 0
                    // when it is absent; entries keep document order because MenuBuilder keeps
                    // insertion order.
                    TalkBackMenuItem item = menu.getItemFactory().createItem(service, 0,
                            parser.getAttributeResourceValue(ANDROID_NS, "id", 0), 0, title);
                    item.setOnMenuItemClickListener(listener);
                    // Editing or removing needs a stored label.
                    if (item.getItemId() == R.id.a3 || item.getItemId() == R.id.a4) {
                        item.setVisible(label != null);
                    }
                    menu.addItem(item);
                }
            }
        } catch (Exception e) {
            // Any failure while parsing or building aborts the whole menu: it is logged, the
            // focused node is recycled, and false is returned.
            LogUtils.log(this, Log.ERROR, "Failed to load menu: %s", e);
            NodeUtils.recycleNodes(node);
            return false;
        }
        // A menu that has only label entries, when no label is stored, ends up empty here and is
        // not shown.
        if (menu.getVisibleItems().isEmpty()) {
            NodeUtils.recycleNodes(node);
            return false;
        }
        new MenuDisplay(service).show(menu);
        return true;
    }

    /**
     * Shows the shortcut menu: the entries ticked in ShortcutMenuSettingActivity. They act on the
     * text spoken last before the menu opened. False when no entry is ticked.
     */
    public boolean showShortcutMenu() {
        // The text is captured when the menu opens, so the entries act on it even if new speech
        // arrives while the menu is up.
        final CharSequence lastText = service.getFeedbackController().getRecognizedText().getText();
        String[] names = ShortcutMenuSettingActivity.gestureNames.split(",");
        // Flags come from PreferenceHelper.getStrings with the given key prefix, falling back to
        // the default list split on commas; they are matched to names by position.
        String[] values = PreferenceHelper.getStrings(service, "sp_key_gesture_value_",
                ShortcutMenuSettingActivity.defaultGestureValues.split(","));
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return runShortcut(item.getItemId(), lastText);
            }
        };
        MenuBuilder menu = new MenuBuilder(service);
        menu.setTitle(service.getString(R.string.shortcut_menu));
        for (int i = 0; i < names.length; i++) {
            // Item id and order are both the index i, which runShortcut uses to pick the action.
            // With names A,B,C and flags 1,0,1, entries A and C are shown, and tapping C passes 2,
            // the copy action.
            TalkBackMenuItem item = menu.getItemFactory().createItem(service, 0, i, i, names[i]);
            item.setOnMenuItemClickListener(listener);
            // Any value other than exactly "1" hides the entry.
            item.setVisible("1".equals(values[i]));
            menu.addItem(item);
        }
        if (menu.getVisibleItems().isEmpty()) {
            return false;
        }
        new MenuDisplay(service).show(menu);
        return true;
    }

    /** Runs the shortcut at the position of its name in ShortcutMenuSettingActivity. */
    private boolean runShortcut(int index, CharSequence lastText) {
        FeedbackController feedback = service.getFeedbackController();
        switch (index) {
            case 0:
                feedback.speak(lastText, SpeechController.QUEUE_MODE_INTERRUPT, 0, null);
                return true;
            case 1:
                // Spells the text by putting a space after every character: "abc" becomes "a b c
                // ", and trim drops the final space.
                StringBuilder letters = new StringBuilder();
                for (int i = 0; i < lastText.length(); i++) {
                    letters.append(lastText.charAt(i)).append(' ');
                }
                feedback.speak(letters.toString().trim(), SpeechController.QUEUE_MODE_INTERRUPT, 0, null);
                return true;
            case 2:
                ((ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText(null, lastText));
                feedback.speak(service.getString(R.string.n0, lastText), SpeechController.QUEUE_MODE_INTERRUPT, 0, null);
                return true;
            case 3:
                service.getServiceController().suspendService();
                return true;
            case 4:
                // FLAG_ACTIVITY_NEW_TASK is needed because these activities are started from a
                // service, which has no task of its own.
                service.startActivity(new Intent(service, HomePageActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            case 5:
                service.startActivity(new Intent(service, SpeechEngineSettingActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            case 6:
                // The level set under 亮度调整; while none is set the screen goes dark.
                int level = PreferenceHelper.getInt(service, "sp_key_engine_alpha_type", 0);
                // Any stored level above 0 is used as is, and 0 or less gives 100: a stored 40
                // sets 40, while an unset key sets 100.
                service.getDimScreenController().setBrightness(level > 0 ? level : 100);
                return true;
            default:
                // 简易浏览 is the navigation menu's list browse: its moves step through the items of
                // the screen's lists only, the plain content without the controls around it.
                service.getNavigationMenuController().setMode(ContextMenuItem.LIST_BROWSE);
                Agency.getInstance().setNavigationMode(ContextMenuItem.LIST_BROWSE);
                feedback.speak(service.getString(ContextMenuItem.LIST_BROWSE.labelResId),
                        SpeechController.QUEUE_MODE_INTERRUPT, 0, null);
                return true;
        }
    }
}
