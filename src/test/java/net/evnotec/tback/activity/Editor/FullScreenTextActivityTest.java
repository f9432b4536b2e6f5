/*
 * Drives FullScreenTextActivity with synthetic touch gestures while a connected TalkBackService
 * speaks. Each test checks what was said, what reached the clipboard, what was shared and which
 * intents were started. Gestures are MotionEvents fed straight to onTouchEvent, and the main
 * looper's clock is advanced by fixed amounts so gesture timeouts elapse. Speech is read back from
 * the TextToSpeech beneath the service. Every test must call open first, because tearDown destroys
 * the controller that open sets. ShareAction.SHARED is cleared so one test's shares do not show up
 * in the next.
 */
package net.evnotec.tback.activity.Editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.widget.ListView;

import com.google.android.marvin.talkback.TalkBackService;
import com.google.android.marvin.talkback.TalkBackServiceTest;
import com.umeng.socialize.ShareAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullScreenTextActivityTest {

    private TalkBackService service;
    private ActivityController<FullScreenTextActivity> controller;
    private FullScreenTextActivity activity;

    @Before
    public void setUp() {
        // The service is created and connected before any activity exists, so speech from the very
        // first gesture is captured.
        service = TalkBackServiceTest.connect(Robolectric.buildService(TalkBackService.class).create().get());
    }

    @After
    public void tearDown() {
        controller.destroy();
        service.onDestroy();
        ShareAction.SHARED.clear();
    }

    private void open(String text) {
        controller = Robolectric.buildActivity(FullScreenTextActivity.class,
                new Intent().putExtra("grabText", text)).setup();
        activity = controller.get();
        // Advances 100 ms so the opening work settles before the first gesture.
        idle(100);
    }

    private static void idle(long ms) {
        // idleFor moves the looper's clock forward and runs everything due by then, so delayed
        // gesture and speech callbacks fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** What the service said, without the pauses its reading style puts in. */
    private List<String> spoken() {
        // The service speaks through the bundled engine, itself over a TextToSpeech.
        TextToSpeech tts = ReflectionHelpers.getField(
                ReflectionHelpers.getField(service.getSpeechController(), "synthProxy"), "tts");
        List<String> texts = new ArrayList<>();
        for (String text : shadowOf(tts).getSpokenTextList()) {
            // \s strips spaces and line breaks alike, so the assertions compare bare text such as
            // "A,大写".
            texts.add(text.replaceAll("\\s", ""));
        }
        return texts;
    }

    private String lastSpoken() {
        List<String> texts = spoken();
        // Throws when nothing has been spoken yet.
        return texts.get(texts.size() - 1);
    }

    private void touch(long down, long time, int action, float x, float y) {
        activity.onTouchEvent(MotionEvent.obtain(down, time, action, x, y, 0));
    }

    /** A one-finger fling by (dx, dy). */
    private void fling(float dx, float dy) {
        // Down, two moves and up within 20 ms, starting at (200, 300) and travelling the full (dx,
        // dy), so the motion is both fast and long.
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, 200, 300);
        touch(t, t + 10, MotionEvent.ACTION_MOVE, 200 + dx / 2, 300 + dy / 2);
        touch(t, t + 20, MotionEvent.ACTION_MOVE, 200 + dx, 300 + dy);
        // UP repeats the last MOVE's time and position, so it adds no further distance.
        touch(t, t + 20, MotionEvent.ACTION_UP, 200 + dx, 300 + dy);
        // A full second passes after every gesture so callbacks timed from it have run before the
        // next one starts.
        idle(1000);
    }

    /** Two fingers swiping down. */
    private void twoFingerSwipeDown() {
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, 200, 200);
        // POINTER_DOWN with pointer index 1 shifted into the action: the second finger lands 10 ms
        // after the first.
        activity.onTouchEvent(twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));
        idle(600); // past the long-press timeout
        // Both fingers move together from y 200 to 300 and then lift at 400, a 200 px downward
        // swipe. The first finger's own UP at t + 110 ends the gesture.
        activity.onTouchEvent(twoFingers(t, t + 50, MotionEvent.ACTION_MOVE, 300));
        activity.onTouchEvent(twoFingers(t, t + 100, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400));
        touch(t, t + 110, MotionEvent.ACTION_UP, 200, 400);
        idle(1000);
    }

    /**
     * Builds a two-pointer event with ids 0 and 1 at x 200 and 300 and the same y. The trailing
     * arguments are metaState 0, buttonState 0, x and y precision 1, deviceId 0, edgeFlags 0,
     * source 0 and flags 0.
     */
    private static MotionEvent twoFingers(long down, long time, int action, float y) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            coords[i].x = 200 + 100 * i;
            coords[i].y = y;
        }
        return MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void doubleTap() {
        long t = SystemClock.uptimeMillis();
        // Two 50 ms taps at the same point, the second starting 150 ms after the first, so
        // together they form one double tap.
        touch(t, t, MotionEvent.ACTION_DOWN, 200, 300);
        touch(t, t + 50, MotionEvent.ACTION_UP, 200, 300);
        touch(t + 150, t + 150, MotionEvent.ACTION_DOWN, 200, 300);
        touch(t + 150, t + 200, MotionEvent.ACTION_UP, 200, 300);
        idle(1000);
    }

    /** Opens the read menu. */
    private void longPress() {
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, 200, 300);
        // The finger is held 1000 ms on the looper's clock before UP, which keeps the original
        // down time.
        idle(1000);
        touch(t, t + 1000, MotionEvent.ACTION_UP, 200, 300);
        idle(1000);
    }

    /** Presses a button of the menu that shows. */
    private static void press(int id) {
        // Uses the most recently shown dialog, so the menu must be the last dialog opened. It
        // throws NullPointerException when there is no dialog or no view with that id.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle(100);
    }

    /** Picks an item of the list that shows; returns what it started. */
    private Intent pick(int position) {
        ListView list = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        // No row view is passed; the list reports the click to its listener with both position and
        // id set to position.
        list.performItemClick(null, position, position);
        // getNextStartedActivity takes the intent off the queue, so each pick returns the intent
        // its own click started, or null if it started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    private String clipboard() {
        ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // With nothing copied there is no primary clip, and this throws.
        return manager.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void movesByCharacterLineAndParagraph() {
        String paragraph = "这是一个很长的段落，它在屏幕上折成好几行。这是一个很长的段落，它在屏幕上折成好几行。";
        open("A，b\n第二行\n" + paragraph + "\n末行");
        // Left and right flings move one character at a time: first the capital A, then the comma,
        // then back to A. Up and down flings move by line until the two-finger swipe changes the
        // unit, after which the long paragraph is spoken whole even though it wraps.
        fling(200, 0);
        assertEquals("A,大写", lastSpoken());
        fling(200, 0);
        assertEquals("逗号", lastSpoken());
        fling(-200, 0);
        assertEquals("A,大写", lastSpoken());
        fling(0, 200);
        assertEquals("第二行", lastSpoken());
        twoFingerSwipeDown();
        assertEquals("逐句", lastSpoken());
        assertEquals(null, ShadowDialog.getLatestDialog()); // no read menu mid-swipe
        fling(0, 200);
        assertEquals(paragraph, lastSpoken());
        fling(0, 200);
        assertEquals("末行", lastSpoken());
        fling(0, -200);
        assertEquals(paragraph, lastSpoken());
        // From the paragraph, two upward flings pass the second line and land on the first.
        fling(0, -200);
        fling(0, -200);
        assertEquals("A，b", lastSpoken());
    }

    @Test
    public void readsAllAndCopiesTheSelectionAndAll() {
        open("ABCDE");
        longPress();
        press(1005);
        assertEquals("ABCDE", lastSpoken());

        // After the read-all, two right flings reach B, where the double tap starts the selection.
        // Two more reach D, where it ends, so copying gives BCD.
        fling(200, 0);
        fling(200, 0);
        doubleTap();
        assertEquals("开始选择", lastSpoken());
        fling(200, 0);
        fling(200, 0);
        doubleTap();
        assertEquals("结束选择", lastSpoken());
        press(1001);
        assertEquals("BCD", clipboard());
        assertEquals("已复制", lastSpoken());

        longPress();
        press(1009);
        assertEquals("ABCDE", clipboard());
        // The copy-all button also closes the menu it was pressed in.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sharesTheSelection() {
        open("ABCDE");
        // One fling to A and a double tap start the selection, and one more fling to B and a
        // double tap end it. The share then records exactly "AB".
        fling(200, 0);
        doubleTap();
        fling(200, 0);
        doubleTap();
        press(1003);
        press(1015);
        assertEquals("[WEIXIN:AB]", ShareAction.SHARED.toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void opensFoundLinksAndDialsFoundNumbers() {
        open("官网 http://www.evnotec.cn/a 帮助 www.evnotec.cn/help 电话 138 1234 5678");
        longPress();
        press(1012);
        Intent view = pick(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.evnotec.cn/a", view.getDataString());
        longPress();
        press(1012);
        // Position 1 is the second link, in the order the links appear in the text.
        assertEquals("http://www.evnotec.cn/help", pick(1).getDataString());

        longPress();
        press(1013);
        Intent dial = pick(0);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13812345678", dial.getDataString());
    }

    @Test
    public void saysWhenThereIsNoLinkOrNumber() {
        open("没有链接也没有号码");
        longPress();
        // With nothing found, each finder speaks a message instead of offering a list.
        press(1012);
        assertEquals("没有找到链接", lastSpoken());
        longPress();
        press(1013);
        assertEquals("没有找到电话号码", lastSpoken());
    }
}
