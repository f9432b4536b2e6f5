/*
 * Checks the broadcasts that drive a connected TalkBackService: stopping and starting touch
 * exploration, the service's state and speech, and that the touch-exploration actions apply only
 * to certain packages. Each step sends a broadcast through the service and lets the main looper
 * run. Only then does it read the shared AccessibilityServiceInfo, whose flags the receivers
 * change on the very object passed in.
 */
package net.evnotec.tback.receiver;

import static com.google.android.marvin.talkback.TalkBackServiceTest.connectWithInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.os.Looper;

import com.google.android.marvin.talkback.TalkBackService;

import java.time.Duration;

import net.evnotec.tback.Agency;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class InputMethodReceiversTest {

    /**
     * Shared with the connection, so touchExploration() sees the flags the service writes back.
     */
    private final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
    private TalkBackService service;

    /** Connects the service with a host connection that keeps its service info. */
    @Before
    public void connectService() {
        // stopped is static, so a value left by another test is cleared first.
        InputMethodReceiver.stopped = false;
        info.flags = AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
        service = connectWithInfo(info, 42);
    }

    private void send(String action, String packageName) {
        service.sendBroadcast(new Intent(action).putExtra(Intent.EXTRA_PACKAGE_NAME, packageName));
        // Lets work the receivers post, including anything delayed by up to 300 ms, run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private boolean touchExploration() {
        return (info.flags & AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE) != 0;
    }

    @Test
    public void inputMethodStopsAndStartsTouchExplorationAndSpeech() {
        send(InputMethodReceiver.ACTION_STOP, "ime");
        assertFalse(touchExploration());
        assertFalse(service.getStateController().isActive());
        assertFalse(Agency.getInstance().isActive());

        send(InputMethodReceiver.ACTION_START, "ime");
        assertTrue(touchExploration());
        assertTrue(InputMethodReceiver.allowSpeech);
        assertTrue(service.getStateController().isActive());

        send(InputMethodReceiver.ACTION_STOP_SPEECH, "ime");
        // After ACTION_STOP_SPEECH this speak call reaches no engine, so the last spoken text
        // stays null; after ACTION_START_SPEECH the same call is heard.
        service.getFeedbackController().speak("静音", 0, 0, null);
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        send(InputMethodReceiver.ACTION_START_SPEECH, "ime");
        service.getFeedbackController().speak("有声", 0, 0, null);
        assertEquals("有声", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void touchExplorationBroadcastActsOnlyForListedPackages() {
        // From a package outside the list the action leaves the flag set; com.czy.ui is one the
        // receiver acts on.
        send(TouchExplorationSettingReceiver.ACTION_TOUCH_EXPLORATION_STOP, "com.other.app");
        assertTrue(touchExploration());

        send(TouchExplorationSettingReceiver.ACTION_TOUCH_EXPLORATION_STOP, "com.czy.ui");
        assertFalse(touchExploration());
        assertFalse(Agency.getInstance().isActive());
        send(TouchExplorationSettingReceiver.ACTION_TOUCH_EXPLORATION_START, "com.czy.ui");
        assertTrue(touchExploration());
    }
}
