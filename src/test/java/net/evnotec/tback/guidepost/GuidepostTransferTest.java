/*
 * Exports the stored guideposts to a file, then imports that file back in two modes. In merge
 * mode, a deleted post is restored but an existing post keeps its local change. In replace mode,
 * the file's values overwrite local ones. Export works off the main thread and reports back, so
 * the test polls the main looper; imports finish after one idle. A shared listener records the
 * export file and counts imports and failures, so one counter can prove both the number of results
 * and the thread that delivered them.
 */
package net.evnotec.tback.guidepost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.google.android.marvin.talkback.TalkBackService;
import com.google.android.marvin.talkback.TalkBackServiceTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GuidepostTransferTest {
    private File exported;
    private int imports;

    /**
     * A null file means an import succeeded, which adds 1. A failure adds 10 on the main looper
     * and 100 elsewhere. Two imports followed by a failure on the main thread give 2 + 10 = 12;
     * the same failure on a background thread would give 102.
     */
    private final GuidepostTransfer.ExportListener listener = new GuidepostTransfer.EmptyExportListener() {
        @Override
        public void onSuccess(File file) {
            if (file != null) {
                exported = file;
            } else {
                imports++;
            }
        }

        @Override
        public void onFailure() {
            imports += Looper.myLooper() == Looper.getMainLooper() ? 10 : 100;
        }
    };

    @Test
    public void exportWritesTheFileAndImportMergesOrReplaces() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TalkBackServiceTest.connect(Robolectric.buildService(TalkBackService.class));
        Application app = RuntimeEnvironment.getApplication();
        GuidepostClient client = new GuidepostClient(app, GuidepostProvider.AUTHORITY);
        GuidePost kept = client.insertGuidepost(GuidepostProviderTest.post("p.a", "p.a.Main", "p.a:id/x", 1));
        GuidePost clickOnLock = GuidepostProviderTest.post("p.a", "p.a.Main", "p.a:id/y", 2);
        clickOnLock.setSecondOption(1000);
        GuidePost lost = client.insertGuidepost(clickOnLock);
        GuidepostTransfer transfer = new GuidepostTransfer(app);

        transfer.exportGuideposts(listener);
        // Polls for up to 200 rounds of 10 ms, about 2 s, idling the main looper each time so the
        // export's result can be delivered.
        for (int i = 0; i < 200 && exported == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The file name is tback_guideposts_ followed by eight digits and .tbg.
        assertTrue(exported.getName().matches("tback_guideposts_\\d{8}\\.tbg"));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8));
        // Entry 1 of the exported array is the second post, so the view name shows order and
        // content were both kept.
        assertEquals("p.a:id/y", json.getJSONArray("Guideposts_array").getJSONObject(1).getString("view_name"));

        // Before a merge, one post is removed and the other has its first option changed locally
        // from 101 to 100.
        client.deleteGuidepost(lost.getId());
        kept.setFirstOption(100);
        client.updateGuidepost(kept);
        transfer.importGuideposts(Uri.fromFile(exported), false, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, client.getAllGuideposts().size());
        // The merge kept the local 100 on the existing post, and restored the deleted one with its
        // auto-click of 1000.
        assertEquals(100, client.getGuidepost("p.a.Main", 1).getAutoSwitch());
        assertEquals(1000, client.getGuidepost("p.a.Main", 2).getAutoClick());

        // Replace mode brings the file's 101 back over the local 100; the count stays at 2.
        transfer.importGuideposts(Uri.fromFile(exported), true, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, client.getAllGuideposts().size());
        assertEquals(101, client.getGuidepost("p.a.Main", 1).getAutoSwitch());
        assertEquals(2, imports);

        // A failed export is reported on the main thread, as a success is.
        exported.delete();
        // A directory with the exported file's name makes the next export write fail.
        exported.mkdir();
        transfer.exportGuideposts(listener);
        // Loops until the counter moves away from 2, with the same 2 s limit as the export wait.
        for (int i = 0; i < 200 && imports == 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(12, imports);
    }
}
