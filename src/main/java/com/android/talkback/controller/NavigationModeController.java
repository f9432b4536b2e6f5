/*
 * Holds one ContextMenuItem for other code to set and read, starting at DEFAULT rather than null.
 */
package com.android.talkback.controller;

import com.android.talkback.ContextMenuItem;

/** The navigation-menu mode the user last chose. */
public class NavigationModeController {

    private ContextMenuItem navigationMode = ContextMenuItem.DEFAULT;

    public void setNavigationMode(ContextMenuItem navigationMode) {
        this.navigationMode = navigationMode;
    }

    public ContextMenuItem getNavigationMode() {
        return navigationMode;
    }
}
