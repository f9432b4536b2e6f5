/*
 * Drives the guidepost dialogs shown by GuidepostDialogs on a connected service and checks the
 * results in the service's GuidepostStore for one page. Dialogs appear through posted work, so
 * latest() idles the main looper before taking the newest dialog, and ok() idles again after
 * confirming so the store write lands. AsyncTasks run in-line from setUp, which makes each store
 * change readable right after the idle.
 */
package net.evnotec.tback.guidepost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.accessibility.AccessibilityNodeInfo;

import com.android.tback.R;
import com.google.android.marvin.talkback.TalkBackService;
import com.google.android.marvin.talkback.TalkBackServiceTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GuidepostDialogsTest {
    /**
     * PAGE is the class name the guideposts are keyed by; the saved package "com.x" matches both
     * it and the view ids used.
     */
    private static final String PAGE = "com.x.MainActivity";
    private TalkBackService service;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = TalkBackServiceTest.connect(Robolectric.buildService(TalkBackService.class));
    }

    /**
     * Builds a bare node with only a view id and text, wrapped in the compat type the dialogs
     * take.
     */
    static AccessibilityNodeInfoCompat node(String viewId, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setViewIdResourceName(viewId);
        node.setText(text);
        return AccessibilityNodeInfoCompat.wrap(node);
    }

    /**
     * Idling first ensures that a dialog opened through posted work is the one returned.
     */
    private AlertDialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void ok() {
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void markFocusedNodeAsGuidepostThenOverwriteIt() {
        TextLabels labels = new TextLabels(PAGE, "主页", null);
        GuidepostDialogs.showNodeMenu(service, labels, node("com.x:id/call", "拨号"), true);
        // gz opens a second dialog. Choosing h1 in it and confirming saves the node at index 1,
        // with first option 100 and second option 10001.
        latest().findViewById(R.id.gz).performClick();
        latest().findViewById(R.id.h1).performClick();
        ok();
        GuidePost saved = service.getGuidepostStore().findGuidepost(PAGE, 1);
        assertEquals("com.x:id/call", saved.getViewId());
        assertEquals("拨号", saved.getHintText());
        assertEquals("com.x", saved.getPackageName());
        assertEquals(100, saved.getFirstOption());
        assertEquals(10001, saved.getSecondOption());

        // Marking another node on the same page with gz and the default choice replaces index 1
        // rather than adding one. There is still one guidepost, now carrying the new hint.
        GuidepostDialogs.showNodeMenu(service, labels, node("com.x:id/hang", "挂断"), true);
        latest().findViewById(R.id.gz).performClick();
        ok();
        assertEquals(1, service.getGuidepostStore().findAllGuideposts(PAGE).size());
        assertEquals("挂断", service.getGuidepostStore().findGuidepost(PAGE, 1).getHintText());
    }

    @Test
    public void itemMenuMovesEditsAndDeletes() {
        GuidepostStore store = service.getGuidepostStore();
        // The guidepost starts at index 1 with first option 100 and second option 10001.
        store.addGuidepost(new TextLabels(PAGE, "主页", null), "拨号", "com.x:id/call", 100, 10001, 1);
        shadowOf(Looper.getMainLooper()).idle();

        GuidepostDialogs.showItemMenu(service, store.findGuidepost(PAGE, 1), true);
        // gu moves the guidepost, so index 1 is empty afterwards and the item is looked up at
        // index 2 below.
        latest().findViewById(R.id.gu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(store.findGuidepost(PAGE, 1));

        GuidepostDialogs.showItemMenu(service, store.findGuidepost(PAGE, 2), true);
        // gv opens the edit dialog. With h1 and h2 chosen and confirmed, the options become 101
        // and 1000.
        latest().findViewById(R.id.gv).performClick();
        latest().findViewById(R.id.h1).performClick();
        latest().findViewById(R.id.h2).performClick();
        ok();
        assertEquals(1000, store.findGuidepost(PAGE, 2).getSecondOption());
        assertEquals(101, store.findGuidepost(PAGE, 2).getFirstOption());

        GuidepostDialogs.showItemMenu(service, store.findGuidepost(PAGE, 2), true);
        // gw deletes the guidepost, leaving the page with none.
        latest().findViewById(R.id.gw).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, store.findAllGuideposts(PAGE).size());
    }
}
