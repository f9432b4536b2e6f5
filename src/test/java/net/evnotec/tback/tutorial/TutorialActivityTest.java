/*
 * Starts TutorialActivity on OcrFixture's image, lets its speech engine initialise and waits for
 * the hint, string abz, to be spoken. It then sends two pointer moves and a double tap straight to
 * onTouchEvent. The moves must not stop speech, and the double tap must finish the activity, with
 * strings ac7 and abr spoken.
 */
package net.evnotec.tback.tutorial;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;

import com.android.tback.R;

import net.evnotec.tback.ocr.OcrFixture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialActivityTest {

    @After
    public void tearDown() {
        OcrFixture.tearDown();
    }

    /** What the tutorial's engine said, without the pauses its reading style puts in. */
    private static List<String> spoken() {
        List<String> texts = new ArrayList<>();
        for (String text : shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList()) {
            // Spaces are dropped from every utterance, so a string resource matches however the
            // engine's text was spaced.
            texts.add(text.replace(" ", ""));
        }
        return texts;
    }

    private static void touch(TutorialActivity activity, long down, long time, int action) {
        // Always at (100, 100) with no meta state, so both taps land on the same spot.
        activity.onTouchEvent(MotionEvent.obtain(down, time, action, 100, 100, 0));
    }

    @Test
    public void speaksItsHintAndEndsOnADoubleTap() throws Exception {
        OcrFixture.setUp();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setData(OcrFixture.textImageFile(context.getCacheDir()));
        ActivityController<TutorialActivity> controller =
                Robolectric.buildActivity(TutorialActivity.class, intent).setup();
        TutorialActivity activity = controller.get();
        // The engine comes up, as the host's would.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
        // Runs what initialisation posted within half a second before the wait for the hint.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        OcrFixture.waitFor(() -> spoken().contains(context.getString(R.string.abz)));

        long t = SystemClock.uptimeMillis();
        // Action 2 is ACTION_MOVE: two moves one pixel apart, which must leave speech running.
        for (int x : new int[] {60, 61}) activity.onTouchEvent(MotionEvent.obtain(t, t, 2, x, 50, 0));
        assertTrue(!shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
        touch(activity, t, t, MotionEvent.ACTION_DOWN);
        // Taps of 50 ms, their downs 150 ms apart, form the double tap.
        touch(activity, t, t + 50, MotionEvent.ACTION_UP);
        touch(activity, t + 150, t + 150, MotionEvent.ACTION_DOWN);
        touch(activity, t + 150, t + 200, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertTrue(spoken().contains(context.getString(R.string.ac7)));
        assertTrue(spoken().contains(context.getString(R.string.abr)));
        controller.destroy();
    }
}
