/*
 * Creates TalkBackMenuItem instances; because the item constructor is package-private, code
 * outside this package gets its entries here.
 */
package com.android.talkback.menu;

import android.content.Context;

/**
 * Creates the entries of a {@link MenuBuilder}.
 */
public class MenuItemFactory {

    public TalkBackMenuItem createItem(Context context, int groupId, int itemId, int order, CharSequence title) {
        return new TalkBackMenuItem(context, groupId, itemId, order, title);
    }
}
