/*
 * Lists the context-menu entries, each tying a string resource label to a bit mask of flags, and
 * builds the menu list for a given request. populateList clears the caller's list, then adds web
 * entries, then each entry whose nonzero flags are all set in the requested mask, then a fixed run
 * of shortcut entries in a set order. isWebItem, isGlobalItem and fromResId classify or look up an
 * entry by comparing its label resource id.
 */
package com.android.talkback;

import com.android.tback.R;
import com.android.utils.FeatureUtils;

import java.util.Arrays;
import java.util.List;

public enum ContextMenuItem {
    DEFAULT             (R.string.granularity_default,    0x00),
    CHARACTER           (R.string.granularity_character,  0x01),
    WORD                (R.string.granularity_word,       0x02),
    LINE                (R.string.granularity_line,       0x04),
    PARAGRAPH           (R.string.granularity_paragraph,  0x08),
    SPEACK_STYLE        (R.string.shortcut_speak_style,   0x00),
    COPY                (R.string.shortcut_copy,          0x00),
    PROGRESS            (R.string.shortcut_progress,      0x00),
    LINK                (R.string.shortcut_link,          0x01),
    CLIPBOARD           (R.string.shortcut_clipboard,     0x00),
    /**
     * Its flags depend on a feature check made once when the enum is initialized; with the check
     * false the flags are nonzero, so the flag loop in populateList adds it only when the request
     * has every one of those bits.
     */
    GUIDE_POST          (R.string.shortcut_guide_post,    FeatureUtils.isFeatureEnabled() ? 0x00 : 10086),
    OCR                 (R.string.shortcut_ocr,           0x00),
    TRANSLATE           (R.string.shortcut_translate,     0x00),
    SPLIT_BROWSE        (R.string.shortcut_split_browse,  0x00),
    LIST_BROWSE         (R.string.shortcut_list_browse,   0x00),
    VERTICAL_BROWSE     (R.string.shortcut_vertical_browse, 0x00),

    WEB_SECTION         (R.string.granularity_web_section, 0x00),
    WEB_LINK            (R.string.granularity_web_link,    0x00),
    WEB_LIST            (R.string.granularity_web_list,    0x00),
    WEB_CONTROL         (R.string.granularity_web_control, 0x00);

    public final int labelResId;
    /**
     * Bit mask matched against the requested mask in populateList; zero means the entry is never
     * chosen by that loop.
     */
    public final int flags;
    private static final int defaultFlags = 0;

    private ContextMenuItem(int resId, int flags) {
        labelResId = resId;
        this.flags = flags;
    }

    /**
     * Decides by label id alone, so it is true for exactly the four web granularity entries.
     */
    public boolean isWebItem() {
        if (labelResId == R.string.granularity_web_section ||
                labelResId == R.string.granularity_web_link ||
                labelResId == R.string.granularity_web_list ||
                labelResId == R.string.granularity_web_control) {
            return true;
        }
        return false;
    }

    /**
     * Compares the label id against a set of shortcut strings; granularity entries, web entries
     * and LINK return false.
     */
    public boolean isGlobalItem() {
        if (labelResId == R.string.shortcut_speak_style ||
                labelResId == R.string.shortcut_copy ||
                labelResId == R.string.shortcut_progress ||
                labelResId == R.string.shortcut_clipboard ||
                labelResId == R.string.shortcut_guide_post ||
                labelResId == R.string.shortcut_ocr ||
                labelResId == R.string.shortcut_translate ||
                labelResId == R.string.shortcut_knowledge ||
                labelResId == R.string.shortcut_split_browse ||
                labelResId == R.string.shortcut_list_browse ||
                labelResId == R.string.shortcut_vertical_browse) {
            return true;
        }
        return false;
    }

    /**
     * Linear scan over values() that returns the first entry with that label id, or null when none
     * matches.
     */
    public static ContextMenuItem fromResId(int id) {
        for (ContextMenuItem item : ContextMenuItem.values()) {
            if (item.labelResId == id) {
                return item;
            }
        }
        return null;
    }

    public static void populateList(int flags, boolean includeWeb, String htmlElements[], List<ContextMenuItem> items,
            boolean control) {
        items.clear();
        if (includeWeb) {
            // A null element array offers a default web set that leaves out WEB_LINK.
            if (htmlElements == null) {
                items.add(WEB_SECTION);
                items.add(WEB_LIST);
                items.add(WEB_CONTROL);
            } else {
                // Only kinds named in the array add their entry; matching is exact and
                // case-sensitive, and the order follows these checks, not the array.
                List<String> webItemList = Arrays.asList(htmlElements);
                if(webItemList.contains("SECTION")) {
                    items.add(WEB_SECTION);
                }
                if(webItemList.contains("LINK")) {
                    items.add(WEB_LINK);
                }
                if (webItemList.contains("LIST")) {
                    items.add(WEB_LIST);
                }
                if (webItemList.contains("CONTROL")) {
                    items.add(WEB_CONTROL);
                }
            }
        }
        // Items whose flags are all contained in the requested flags
        for (ContextMenuItem item : ContextMenuItem.values()) {
            // Entries with zero flags are skipped here. Example: flags 0x03 keeps CHARACTER
            // (0x01), WORD (0x02) and LINK (0x01), but not LINE, since 0x04 & 0x03 is 0.
            if (item.flags != 0) {
                if ((item.flags & flags) == item.flags) {
                    items.add(item);
                }
            }
        }
        // These shortcuts are appended in this order on every call, whatever the flags, so
        // GUIDE_POST can be added here even when the loop above already added it.
        items.add(SPEACK_STYLE);
        items.add(PROGRESS);
        items.add(COPY);
        items.add(CLIPBOARD);
        items.add(GUIDE_POST);
        items.add(OCR);
        items.add(TRANSLATE);
        items.add(SPLIT_BROWSE);
        items.add(LIST_BROWSE);
        items.add(VERTICAL_BROWSE);
    }
}
