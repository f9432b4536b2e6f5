/*
 * Collects menu entries and a title in insertion order, and gives MenuDisplay a filtered list of
 * the entries that are visible when the call is made.
 */
package com.android.talkback.menu;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A titled list of menu entries for {@link MenuDisplay}.
 */
public class MenuBuilder {

    private final MenuItemFactory itemFactory = new MenuItemFactory();
    private final List<TalkBackMenuItem> items = new ArrayList<>();
    /**
     * Null until setTitle is called; MenuManager.showMenu never sets it, so those menus show no
     * title.
     */
    private CharSequence title;

    public MenuBuilder(Context context) {
        // The entries are shown by MenuDisplay in the service's context.
    }

    public MenuItemFactory getItemFactory() {
        return itemFactory;
    }

    public void addItem(TalkBackMenuItem item) {
        items.add(item);
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public CharSequence getTitle() {
        return title;
    }

    /** The visible entries, in the order they were added. */
    public List<TalkBackMenuItem> getVisibleItems() {
        // Visibility is checked anew on every call, so an entry hidden after a list was taken is
        // still in that list; the returned list cannot be modified.
        List<TalkBackMenuItem> visible = new ArrayList<>();
        for (TalkBackMenuItem item : items) {
            if (item.isVisible()) {
                visible.add(item);
            }
        }
        return Collections.unmodifiableList(visible);
    }
}
