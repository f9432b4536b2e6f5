/*
 * Inserts two guideposts through GuidepostClient, then opens GuidepostManageActivity and checks
 * that its list shows both. Clicking the first row and confirming the dialog deletes it from the
 * list and from the provider. AsyncTasks run in-line and the main looper is idled after each step,
 * so loading and deletion are finished before the counts are read.
 */
package net.evnotec.tback.guidepost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.android.tback.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GuidepostManageActivityTest {

    @Test
    public void listsTheGuidepostsAndDeletesOne() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The client goes through the provider authority, so the activity reads these rows from
        // the same store.
        GuidepostClient client = new GuidepostClient(RuntimeEnvironment.getApplication(), GuidepostProvider.AUTHORITY);
        client.insertGuidepost(GuidepostProviderTest.post("p.a", "p.a.Main", "p.a:id/x", 1));
        client.insertGuidepost(GuidepostProviderTest.post("p.b", "p.b.Call", "p.b:id/z", 2));

        GuidepostManageActivity activity = Robolectric.setupActivity(GuidepostManageActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.guidepost_list);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second post. Its label joins title, text and the post's mode, which is 2.
        assertEquals("标题：文本（指点2）", list.getAdapter().getItem(1));

        // A row click opens a confirmation dialog; deletion happens only when its positive button
        // is pressed.
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        // Both the adapter and the provider drop from 2 to 1, showing that the list is refreshed
        // after the delete.
        assertEquals(1, client.getAllGuideposts().size());
    }
}
