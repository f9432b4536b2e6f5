/*
 * Checks that SavePictureListenerService, while the accessibility service is off, reacts to a new
 * image. It uses ScreenshotMonitorTest's media provider and must open TutorialActivity with that
 * image's URI. It also checks that ScreenShotService leaves nothing scheduled on the main looper
 * after a screenshot request made without a projection.
 */
package net.evnotec.tback.tutorial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.android.marvin.talkback.TalkBackServiceTest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SavePictureListenerServiceTest {

    @Test
    public void newScreenshotOpensTheTutorialWhileTheServiceIsOff() {
        TalkBackServiceTest.serviceOff();
        // The static instance is cleared so a monitor left by another test is not reused.
        ReflectionHelpers.setStaticField(ScreenshotMonitor.class, "instance", null);
        Robolectric.setupContentProvider(ScreenshotMonitorTest.Media.class, MediaStore.AUTHORITY);
        SavePictureListenerService service = Robolectric.buildService(SavePictureListenerService.class).create().get();
        // One second of main-looper time lets the service finish its start-up work before the
        // change is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Uri shot = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(shot, null);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(shot, started.getData());
    }

    @Test
    public void screenshotWithoutAProjectionStopsPolling() {
        Robolectric.buildService(ScreenShotService.class).create().get().requestScreenshot();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A next task time of zero means the queue is empty, so the polling did not reschedule
        // itself.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
