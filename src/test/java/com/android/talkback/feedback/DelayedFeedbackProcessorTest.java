/*
 * Drives a connected TalkBackService under Robolectric with gesture start and end events. It
 * checks the feedback through shadows: the vibration pattern, the sound played and whether speech
 * has stopped. The sound pool is read from the feedback controller by field name, so renaming that
 * field breaks the check at run time rather than at compile time.
 */
package com.android.talkback.feedback;

import static com.google.android.marvin.talkback.TalkBackServiceTest.connect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.view.accessibility.AccessibilityEvent;

import com.android.tback.R;
import com.google.android.marvin.talkback.TalkBackService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DelayedFeedbackProcessorTest {

    @Test
    public void longGestureVibratesAndSoundsAndItsEndInterrupts() {
        TalkBackService service = connect(Robolectric.buildService(TalkBackService.class));
        ShadowVibrator vibrator = shadowOf((Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE));
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(service.getFeedbackController(), "soundPool"));

        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_GESTURE_DETECTION_START));
        // Advancing the main looper 150 ms runs any feedback posted with a delay of up to that
        // long after the start event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // Reports R.raw.s as loaded to the pool's load listener, so the sound can count as played.
        sounds.notifyResourceLoaded(R.raw.s, true);

        // The resource holds ints while the vibrator shadow records long timings, so each element
        // is widened before comparing; the pattern must match element for element.
        int[] pattern = service.getResources().getIntArray(R.array.l);
        long[] expected = new long[pattern.length];
        for (int i = 0; i < pattern.length; i++) {
            expected[i] = pattern[i];
        }
        assertArrayEquals(expected, vibrator.getPattern());
        assertTrue(sounds.wasResourcePlayed(R.raw.s));
        // Speech is started only so the end event has something to interrupt; isStopped must be
        // false before that event.
        service.getFeedbackController().speak("手势", 0, 0, null);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertFalse(tts.isStopped());

        // The gesture end alone must stop the speech, with no looper idling in between.
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_GESTURE_DETECTION_END));
        assertTrue(tts.isStopped());
    }
}
