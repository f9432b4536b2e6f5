/*
 * Drives OcrResultDisplayActivity under Robolectric with a connected TalkBackService. The activity
 * starts with a recognised text and a view id it may label, then two of its views are clicked in
 * turn. After the first click the test expects the text on the clipboard and string vx as the
 * latest toast. After the second it expects the text stored as that id's label in the service's
 * label manager, a spoken confirmation, and the activity finishing.
 */
package net.evnotec.tback.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.android.tback.R;
import com.google.android.marvin.talkback.TalkBackService;
import com.google.android.marvin.talkback.TalkBackServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OcrResultDisplayActivityTest {

    @Test
    public void copiesTheTextAndSavesItAsTheViewsLabel() {
        ServiceController<TalkBackService> service = Robolectric.buildService(TalkBackService.class);
        // Connected before the activity starts, so the later label lookup has a running service's
        // label manager to read; the service is destroyed at the end.
        TalkBackServiceTest.connect(service);
        Context context = RuntimeEnvironment.getApplication();
        // The trailing newline is kept in every expectation, so the text must pass through
        // untouched.
        Intent intent = new Intent()
                .putExtra("ocr_result", "HELLO\nWORLD\n")
                .putExtra(OcrRecognizePartActivity.EXTRA_SUPPORT_ADD_LABEL, "com.example:id/send");
        OcrResultDisplayActivity activity =
                Robolectric.buildActivity(OcrResultDisplayActivity.class, intent).setup().get();

        activity.findViewById(R.id.ec).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("HELLO\nWORLD\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(context.getString(R.string.vx), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.ed).performClick();
        assertEquals("HELLO\nWORLD\n", service.get().getLabelManager()
                .getLabel("com.example:id/send").getLabelText().toString());
        assertEquals("添加成功",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertTrue(activity.isFinishing());
        service.destroy();
    }
}
