/*
 * Remembers the latest window-state change as a TextLabels made of the class name, the joined
 * title text and the package, replacing it on each new window; all other events are ignored.
 * Readers get that page, one of them only while the guidepost feature is enabled.
 */
package com.android.talkback.controller;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.android.utils.AccessibilityEventListener;
import com.android.utils.FeatureUtils;

import net.evnotec.tback.guidepost.TextLabels;

/**
 * The page in front, as guideposts name it: the window's class (the page), its title and its
 * package, taken from the window changes the service hands on.
 */
public class GuidepostController implements AccessibilityEventListener {

    private TextLabels currentPage;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events without a class name leave the previous page in place.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && event.getClassName() != null) {
            // For example, texts [Settings, Wi-Fi] give the title "Settings Wi-Fi", and an empty
            // text list gives a null title.
            CharSequence title = event.getText().isEmpty() ? null : TextUtils.join(" ", event.getText());
            currentPage = new TextLabels(event.getClassName(), title, event.getPackageName());
        }
    }

    /** The page a node on screen may be marked on, or null while guideposts cannot be used. */
    public Object getCurrentNodeLabel() {
        // The same object getCurrentTextLabels returns, typed as Object, and null while the
        // feature check fails.
        return FeatureUtils.isFeatureEnabled() ? currentPage : null;
    }

    /** The page in front: class, title and package; null before the first window change. */
    public TextLabels getCurrentTextLabels() {
        return currentPage;
    }
}
