/*
 * Drives the labelling flow of a connected TalkBackService under Robolectric. A one-node tree is
 * installed as the active window, with the node carrying a view id and the accessibility focus. A
 * label is added through LabelingHelper's dialog, then the menu shown from R.menu.c is used to
 * edit the label and then remove it. latest and enterAndOk drain the main looper before reading
 * the newest dialog and after pressing its positive button, because dialogs and their results are
 * posted rather than handled inline. Each step is checked through the service's label manager,
 * keyed by the view id.
 */
package com.android.talkback.labeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

import com.android.tback.R;
import com.google.android.marvin.talkback.TalkBackService;
import com.google.android.marvin.talkback.TalkBackServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LabelingHelperTest {
    /**
     * The label is stored and looked up under this id, so the node's id and every getLabel call
     * must use the same string.
     */
    private static final String VIEW_ID = "com.x:id/dial";

    /**
     * Runs all posted main-looper work first, so a dialog shown through a post is already the
     * latest one; the cast assumes the newest dialog is an AlertDialog.
     */
    private static AlertDialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Types text into the latest dialog's content view, which must be an EditText, and confirms
     * it; the final idle lets the work posted by the click run before the caller asserts.
     */
    private static void enterAndOk(String text) {
        AlertDialog dialog = latest();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addLabelThenEditAndRemoveItFromTheLabelMenu() {
        TalkBackService service = TalkBackServiceTest.connect(Robolectric.buildService(TalkBackService.class));
        // The root has one child, and that child carries both the view id and the accessibility
        // focus so that getFocusedNode finds it.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
        button.setViewIdResourceName(VIEW_ID);
        button.setAccessibilityFocused(true);
        shadowOf(root).addChild(button);
        shadowOf(service).setRootInActiveWindow(root);

        // No label exists yet, and showMenu on R.menu.c returns false.
        assertFalse(service.getMenuManager().showMenu(R.menu.c));
        // The dialog opens for the focused node found in the installed tree, with the last
        // argument passed as true.
        LabelingHelper.showAddLabelDialog(service, service.getController().getFocusedNode(), true);
        enterAndOk("拨号");
        // getLabel returns the label stored under the id, here the text just entered.
        assertEquals("拨号", service.getLabelManager().getLabel(VIEW_ID).getLabelText());

        service.getMenuManager().showMenu(R.menu.c);
        // Once the label exists, the menu lists two rows; row 0 is used to edit and row 1 to
        // remove below.
        assertEquals(2, latest().getListView().getCount());
        shadowOf(latest()).clickOnItem(0);
        // Editing opens a text dialog again, and confirming it replaces the text under the same
        // id.
        enterAndOk("打电话");
        assertEquals("打电话", service.getLabelManager().getLabel(VIEW_ID).getLabelText());

        service.getMenuManager().showMenu(R.menu.c);
        // Row 1 opens a confirmation dialog instead of removing at once, so its positive button is
        // pressed and the looper is drained.
        shadowOf(latest()).clickOnItem(1);
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After removal, getLabel returns null for the id.
        assertNull(service.getLabelManager().getLabel(VIEW_ID));
    }
}
