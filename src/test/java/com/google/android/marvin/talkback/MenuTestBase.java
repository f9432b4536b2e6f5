/*
 * Gives each test a freshly connected service whose active-window root is an empty node that tests
 * fill with add. gesture rewrites the preference bound to the up-then-down swipe and then fires
 * that swipe, so any action string can be reached through one gesture. selectMode builds on
 * gesture, and lastSpoken reads what the last text-to-speech instance said. Each entry point idles
 * the main looper, so posted speech and dialogs are visible to the next assertion.
 */
package com.google.android.marvin.talkback;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.lang.reflect.Field;

import com.android.talkback.ContextMenuItem;
import com.android.tback.R;
import com.android.utils.SharedPrefUtils;

import net.evnotec.tback.Agency;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

/** A connected service over a node tree that the test builds; the menu is driven by gestures. */
public abstract class MenuTestBase {

    /**
     * Rebuilt before every test.
     */
    protected TalkBackService service;
    /**
     * Starts with no children; subclasses add nodes under it.
     */
    protected AccessibilityNodeInfo root;

    @Before
    public void connectService() throws Exception {
        // Agency is made once a process; each test is a fresh process here.
        Field agency = Agency.class.getDeclaredField("instance");
        agency.setAccessible(true);
        // Null is written to the static field, so the instance left by an earlier test is dropped
        // before connect runs.
        agency.set(null, null);
        service = TalkBackServiceTest.connect(Robolectric.buildService(TalkBackService.class));
        root = AccessibilityNodeInfo.obtain();
        // Until add is called, the service sees an empty window.
        shadowOf(service).setRootInActiveWindow(root);
    }

    /** Adds a visible node under parent. */
    protected static AccessibilityNodeInfo add(AccessibilityNodeInfo parent, String className, String text) {
        // Marked visible to the user so the node counts as on screen; the class and text are
        // whatever the caller passes, and the text may be null.
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName(className);
        node.setText(text);
        node.setVisibleToUser(true);
        shadowOf(parent).addChild(node);
        return node;
    }

    /** Sets the first gesture (up then down) to the action value and performs it. */
    protected boolean gesture(int valueRes) {
        // The action string is stored under R.string.a5g with commit, so it is written before
        // onGesture reads it.
        SharedPrefUtils.getSharedPreferences(service).edit()
                .putString(service.getString(R.string.a5g), service.getString(valueRes)).commit();
        // The handled flag is taken from onGesture before the looper is idled, and is returned
        // afterwards.
        boolean handled = service.onGesture(AccessibilityService.GESTURE_SWIPE_UP_AND_DOWN);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** Cycles the navigation menu until it announces the mode. */
    protected void selectMode(ContextMenuItem mode) {
        // At most 25 steps: each mode_next speaks the new mode's label, and the loop stops when
        // that label matches mode.labelResId. A mode hidden by the menu setting never matches, and
        // the test fails.
        for (int i = 0; i < 25; i++) {
            gesture(R.string.gesture_mode_next);
            if (service.getString(mode.labelResId).equals(lastSpoken())) {
                return;
            }
        }
        fail("mode not offered: " + mode);
    }

    protected void focusEvent(AccessibilityNodeInfo node) {
        // Only the type, class name and source node are set; the source is the node the service
        // reads.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
        event.setClassName(node.getClassName());
        shadowOf(event).setSourceNode(node);
        service.onAccessibilityEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String lastSpoken() {
        // Assumes a TextToSpeech instance exists; returns the last text it was asked to speak.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }
}
