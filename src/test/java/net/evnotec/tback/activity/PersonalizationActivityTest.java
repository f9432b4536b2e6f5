/*
 * Drives the screen's service switch and checks that it suspends and resumes the accessibility
 * service. A helper finds the switch row by its preference key and taps it. The test then confirms
 * that a focus event is not spoken while the service is suspended. It also checks that a resume
 * through the service controller sets the state back to active and re-enables the switch.
 */
package net.evnotec.tback.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;

import com.android.tback.R;
import com.google.android.marvin.talkback.TalkBackService;
import com.google.android.marvin.talkback.TalkBackServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class PersonalizationActivityTest {

    /**
     * Rows are searched by key rather than by position, so the switch is found wherever the list
     * places it. A missing key fails the test with an AssertionError.
     */
    private static TwoStatePreference clickSwitch(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        String key = activity.getString(R.string.a3e);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                shadowOf(list).performItemClick(i);
                // Idling the main looper runs the work the click posted, so callers see the new
                // preference and service state when this returns.
                shadowOf(Looper.getMainLooper()).idle();
                return (TwoStatePreference) item;
            }
        }
        throw new AssertionError("no switch");
    }

    @Test
    public void switchSuspendsAndResumesTheService() {
        TalkBackService service =
                TalkBackServiceTest.connect(Robolectric.buildService(TalkBackService.class));
        Activity activity = Robolectric.setupActivity(PersonalizationActivity.class);
        // Lets the screen's posted setup finish before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        TwoStatePreference serviceSwitch = clickSwitch(activity);
        assertEquals(TalkBackService.SERVICE_STATE_SUSPENDED, TalkBackService.getServiceState());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The last spoken text is cleared first, so the null check below proves that the focus
        // event itself produced no speech.
        tts.clearLastSpokenText();
        AccessibilityEvent event =
                AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
        event.getText().add("确定");
        service.onAccessibilityEvent(event);
        assertNull(tts.getLastSpokenText());

        // Suspended, the switch is off and disabled; a resume elsewhere turns it back on.
        assertFalse(serviceSwitch.isEnabled());
        service.getServiceController().resumeService();
        assertEquals(TalkBackService.SERVICE_STATE_ACTIVE, TalkBackService.getServiceState());
        // Both checked and enabled must hold, so the screen has to follow a resume that did not
        // come from its own switch.
        assertTrue(serviceSwitch.isChecked() && serviceSwitch.isEnabled());
    }
}
