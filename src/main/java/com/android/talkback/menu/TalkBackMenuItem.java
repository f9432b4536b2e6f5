/*
 * Stores the few MenuItem properties the menu code reads and answers the rest with fixed values:
 * the unsupported setters return this for chaining, and their getters report null, 0 or false.
 * Clicks reach the listener only through onClick, which MenuDisplay calls on a tap.
 */
package com.android.talkback.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * An entry of a {@link MenuBuilder}: id, title and click listener. Icons, shortcuts, sub menus and
 * action views are not shown by {@link MenuDisplay}, so those setters keep nothing.
 */
public class TalkBackMenuItem implements MenuItem {

    /**
     * Used only to resolve string resource ids in setTitle(int).
     */
    private final Context context;
    private final int groupId;
    private final int itemId;
    private final int order;
    private CharSequence title;
    private Intent intent;
    private boolean checkable;
    private boolean checked;
    /**
     * Entries start visible and enabled; MenuBuilder.getVisibleItems drops entries whose visible
     * flag is false.
     */
    private boolean visible = true;
    private boolean enabled = true;
    /**
     * Null until setOnMenuItemClickListener is called, and onClick returns false while it stays
     * null.
     */
    private OnMenuItemClickListener listener;

    /**
     * Package-private, so code outside this package creates entries through MenuItemFactory.
     */
    TalkBackMenuItem(Context context, int groupId, int itemId, int order, CharSequence title) {
        this.context = context;
        this.groupId = groupId;
        this.itemId = itemId;
        this.order = order;
        this.title = title;
    }

    /** Runs the click listener; false when there is none or it did not handle the click. */
    public boolean onClick() {
        // A disabled entry never reaches its listener, and the stored intent is not started here,
        // so tapping a disabled row that is still shown does nothing and reports false.
        return enabled && listener != null && listener.onMenuItemClick(this);
    }

    @Override public int getItemId() { return itemId; }
    @Override public int getGroupId() { return groupId; }
    @Override public int getOrder() { return order; }
    @Override public MenuItem setTitle(CharSequence title) { this.title = title; return this; }
    /**
     * The resource id is resolved to a string immediately and stored like any other title.
     */
    @Override public MenuItem setTitle(int title) { return setTitle(context.getString(title)); }
    @Override public CharSequence getTitle() { return title; }
    @Override public MenuItem setTitleCondensed(CharSequence title) { return this; }
    /**
     * No condensed title is kept, so the full title is returned.
     */
    @Override public CharSequence getTitleCondensed() { return title; }
    @Override public MenuItem setIcon(Drawable icon) { return this; }
    @Override public MenuItem setIcon(int iconRes) { return this; }
    @Override public Drawable getIcon() { return null; }
    @Override public MenuItem setIntent(Intent intent) { this.intent = intent; return this; }
    @Override public Intent getIntent() { return intent; }
    @Override public MenuItem setShortcut(char numericChar, char alphaChar) { return this; }
    @Override public MenuItem setNumericShortcut(char numericChar) { return this; }
    /**
     * 0 stands for no shortcut.
     */
    @Override public char getNumericShortcut() { return 0; }
    @Override public MenuItem setAlphabeticShortcut(char alphaChar) { return this; }
    @Override public char getAlphabeticShortcut() { return 0; }
    /**
     * Checkable and checked are stored and reported back, but MenuDisplay draws plain rows and
     * does not show them.
     */
    @Override public MenuItem setCheckable(boolean checkable) { this.checkable = checkable; return this; }
    @Override public boolean isCheckable() { return checkable; }
    @Override public MenuItem setChecked(boolean checked) { this.checked = checked; return this; }
    @Override public boolean isChecked() { return checked; }
    /**
     * Hiding takes effect the next time getVisibleItems is called.
     */
    @Override public MenuItem setVisible(boolean visible) { this.visible = visible; return this; }
    @Override public boolean isVisible() { return visible; }
    @Override public MenuItem setEnabled(boolean enabled) { this.enabled = enabled; return this; }
    @Override public boolean isEnabled() { return enabled; }
    /**
     * No sub menus: hasSubMenu is always false and getSubMenu is always null.
     */
    @Override public boolean hasSubMenu() { return false; }
    @Override public SubMenu getSubMenu() { return null; }
    @Override public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) { this.listener = listener; return this; }
    @Override public ContextMenu.ContextMenuInfo getMenuInfo() { return null; }
    @Override public void setShowAsAction(int actionEnum) { }
    @Override public MenuItem setShowAsActionFlags(int actionEnum) { return this; }
    @Override public MenuItem setActionView(View view) { return this; }
    @Override public MenuItem setActionView(int resId) { return this; }
    @Override public View getActionView() { return null; }
    @Override public MenuItem setActionProvider(ActionProvider actionProvider) { return this; }
    @Override public ActionProvider getActionProvider() { return null; }
    /**
     * No action view can be set, so expanding and collapsing both report false.
     */
    @Override public boolean expandActionView() { return false; }
    @Override public boolean collapseActionView() { return false; }
    @Override public boolean isActionViewExpanded() { return false; }
    @Override public MenuItem setOnActionExpandListener(OnActionExpandListener listener) { return this; }
}
