package com.android.talkback.menu;

import android.content.res.XmlResourceParser;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.util.Log;
import android.view.MenuItem;

import com.android.talkback.labeling.LabelingHelper;
import com.android.tback.R;
import com.android.utils.LogUtils;
import com.android.utils.NodeUtils;
import com.android.utils.labeling.LabelInfo;
import com.google.android.marvin.talkback.TalkBackService;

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
        final AccessibilityNodeInfoCompat node = service.getController().getFocusedNode();
        final String viewId = node == null ? null : ViewLabels.getViewId(node);
        final LabelInfo label = service.getLabelManager().getLabel(viewId);
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.a3:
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
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    int titleRes = parser.getAttributeResourceValue(ANDROID_NS, "title", 0);
                    CharSequence title = titleRes != 0 ? service.getString(titleRes)
                            : parser.getAttributeValue(ANDROID_NS, "title");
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
            LogUtils.log(this, Log.ERROR, "Failed to load menu: %s", e);
            NodeUtils.recycleNodes(node);
            return false;
        }
        if (menu.getVisibleItems().isEmpty()) {
            NodeUtils.recycleNodes(node);
            return false;
        }
        new MenuDisplay(service).show(menu);
        return true;
    }
}
