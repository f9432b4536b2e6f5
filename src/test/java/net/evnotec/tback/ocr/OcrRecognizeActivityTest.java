/*
 * Runs OcrRecognizeActivity on the fixture's text screenshot with native graphics and a connected
 * service whose active window holds one clickable "WORLD" button. The recognized words come back
 * as one clickable box each, in reading order. Tapping the WORLD box finishes the activity and,
 * after a short delay, clicks the matching node on the screen below. A second case recreates the
 * capture activity from saved state and checks that it sets up screen capture again.
 */
package net.evnotec.tback.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;

import com.android.tback.R;
import com.google.android.marvin.talkback.TalkBackService;
import com.google.android.marvin.talkback.TalkBackServiceTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrRecognizeActivityTest {
    /**
     * Kept as a field so that tearDown can destroy the service after each test.
     */
    private final ServiceController<TalkBackService> service =
            Robolectric.buildService(TalkBackService.class);

    @After
    public void tearDown() {
        // The service is destroyed before the fixture stops the server and clears the property.
        service.destroy();
        OcrFixture.tearDown();
    }

    @Test
    public void drawsOneClickableBoxPerWordAndATapClicksTheNodeUnderIt() throws Exception {
        OcrFixture.setUp();
        Context context = RuntimeEnvironment.getApplication();
        TalkBackServiceTest.connect(service);
        // The screen underneath: a window with a button "WORLD".
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain(new FrameLayout(context));
        AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain(new Button(context));
        button.setText("WORLD");
        button.setClickable(true);
        button.setVisibleToUser(true);
        shadowOf(root).addChild(button);
        // Nodes reach a service sealed.
        button.setSealed(true);
        root.setSealed(true);
        // The service reads this tree as the active window when it looks for the node under a
        // tapped box.
        shadowOf(service.get()).setRootInActiveWindow(root);

        Intent intent = new Intent().setData(OcrFixture.textImageFile(context.getCacheDir()));
        ActivityController<OcrRecognizeActivity> controller =
                Robolectric.buildActivity(OcrRecognizeActivity.class, intent).setup();
        OcrRecognizeActivity activity = controller.get();
        // Advances the main looper by 500 ms so delayed work started at launch can run before the
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ViewGroup container = activity.findViewById(R.id.ea);
        OcrFixture.waitFor(() -> container.getChildCount() > 0);

        // The container's first child holds the boxes, one per recognized word.
        ViewGroup boxes = (ViewGroup) container.getChildAt(0);
        List<CharSequence> words = new ArrayList<>();
        for (int i = 0; i < boxes.getChildCount(); i++) {
            assertTrue(boxes.getChildAt(i).isClickable());
            words.add(boxes.getChildAt(i).getContentDescription());
        }
        // The words come back in reading order, line by line and left to right.
        assertEquals("[HELLO, WORLD, OPEN, 42]", words.toString());

        View world = boxes.getChildAt(1);
        world.performClick();
        // The activity finishes on the tap itself; the click on the node comes later.
        assertTrue(activity.isFinishing());
        // Advancing 300 ms of main-looper time lets the delayed click reach the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK),
                shadowOf(button).getPerformedActions());
        controller.destroy();
    }

    @Test
    public void recreatedCaptureScreenCapturesAgain() {
        Bundle saved = new Bundle();
        // A result code of -1, which is Activity.RESULT_OK, plus a result intent is what the
        // recreated activity reads from saved state.
        saved.putInt("result_code", -1);
        saved.putParcelable("result_data", new Intent());
        Intent intent = new Intent().putExtra(OcrRecognizeActivity.EXTRA_REQUEST_PERMISSION, true);
        // Only onCreate runs. A non-null imageReader shows that the capture was rebuilt from the
        // saved result without asking for permission again.
        OcrRecognizeActivity a = Robolectric.buildActivity(OcrRecognizeActivity.class, intent).create(saved).get();
        assertNotNull(ReflectionHelpers.getField(a, "imageReader"));
    }
}
