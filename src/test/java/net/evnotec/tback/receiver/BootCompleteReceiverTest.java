/*
 * Sends a boot-completed broadcast to BootCompleteReceiver and checks which activity it starts.
 * While the accessibility service is off it must be HomePageActivity. Once a TalkBackService is
 * connected and the manufacturer is set, it must be KeepLiveActivity.
 */
package net.evnotec.tback.receiver;

import static com.google.android.marvin.talkback.TalkBackServiceTest.connect;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.marvin.talkback.TalkBackService;
import com.google.android.marvin.talkback.TalkBackServiceTest;

import net.evnotec.tback.activity.HomePageActivity;
import net.evnotec.tback.activity.KeepLiveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class BootCompleteReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String bootAndGetStartedActivity() {
        // launched is static and outlives a test, so it is cleared before each broadcast;
        // otherwise a value left by an earlier test could change what the receiver does.
        BootCompleteReceiver.launched = false;
        new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // getNextStartedActivity takes the activity off the shadow's queue; it is null, and this
        // line throws, if the receiver started nothing.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void bootOpensTheHomeScreenWhileTheServiceIsOff() {
        TalkBackServiceTest.serviceOff();
        assertEquals(HomePageActivity.class.getName(), bootAndGetStartedActivity());
    }

    @Test
    public void bootKeepsTheAppAliveWhileTheServiceRuns() {
        ShadowBuild.setManufacturer("Xiaomi");
        connect(Robolectric.buildService(TalkBackService.class));
        assertEquals(KeepLiveActivity.class.getName(), bootAndGetStartedActivity());
    }
}
