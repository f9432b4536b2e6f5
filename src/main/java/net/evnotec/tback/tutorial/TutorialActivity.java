/*
 * Shows a captured screen image and lets the user explore its recognised text by touch as part of
 * a tutorial. 500 ms after onResume, it takes the bitmap from ScreenShotService on models
 * DeviceConfig supports, or otherwise from the intent's URI with the system bars cropped off. It
 * shows the bitmap and starts an OcrRecognizer, which reports back through onOcrResult. That
 * callback lays white word boxes over the image and speaks a hint chosen by the text found. Moving
 * a finger speaks the box underneath, and a quick double tap sends message 1, which plays the end
 * sound, speaks the closing text and finishes.
 */
package net.evnotec.tback.tutorial;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.tback.R;

import java.util.ArrayList;
import java.util.Iterator;

import net.evnotec.tback.DeviceConfig;
import net.evnotec.tback.bean.ocr.Ocr;
import net.evnotec.tback.bean.ocr.baidu.BaiduOcr;
import net.evnotec.tback.bean.ocr.baidu.Char;
import net.evnotec.tback.bean.ocr.baidu.Location;
import net.evnotec.tback.bean.ocr.baidu.Word;
import net.evnotec.tback.ocr.ScreenUtils;

public class TutorialActivity extends Activity implements OcrCallback {
    /**
     * handleMessage ignores this code. Its only role is to sit in the queue as a marker that a
     * first tap is still inside the 200 ms window.
     */
    private static final int MSG_CLICK_PENDING = 6;

    /**
     * The second down must come 50 to 200 ms after the first up to count as a quick double tap.
     */
    private static final long DOUBLE_TAP_TIMEOUT_MS = 200;
    private static final long MIN_DOUBLE_TAP_GAP_MS = 50;

    private Bitmap bitmap;
    private OcrRecognizer ocrRecognizer;
    private RelativeLayout container;
    private ImageView imageView;
    /**
     * Stays 1, so recognised coordinates are used as pixels of the displayed bitmap.
     */
    private float scale = 1;

    private boolean feedbackDone = false;
    private TtsManager feedback;


    private boolean doubleTapDetected = false;
    /**
     * Holds the on-screen bounds of the box spoken last, so the same word is not repeated while
     * the finger stays on it.
     */
    private Rect touchBounds = new Rect();

    private MotionEvent lastDownEvent;
    private MotionEvent lastUpEvent;
    private boolean tapCandidate;
    private float downX;
    private float downY;
    private int touchSlopSquared;
    private int doubleTapSlopSquared;

    private ArrayList<View> wordViews;
    private Uri imageUri;
    private ScreenShotService screenShotService;

    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is sent only from ACTION_UP after a double tap has been detected.
            if (msg.what == 1) {
                new TutorialSoundPlayer(getApplicationContext()).playEndSound();
                if (!noTextFound) {
                    feedback.speak(getString(R.string.ac7));
                    if (DeviceConfig.isModelSupported()) {
                        feedback.speak(getString(R.string.abq));
                    } else {
                        feedback.speak(getString(R.string.abr));
                    }
                } else {
                    feedback.speak(getString(R.string.abt));
                }
                feedbackDone = true;
                finish();
            }
        }
    };
    /**
     * Set in onOcrResult when the recognised text contains the ac1 or ac2 string; it chooses
     * between the two closing messages.
     */
    private boolean noTextFound = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.al);
        initViews();
        // initTouchSlop also creates wordViews and the TtsManager and reads the ScreenShotService
        // instance. All of these are needed by the delayed load in onResume and by touch handling.
        initTouchSlop();
    }

    private void initTouchSlop() {
        ViewConfiguration configuration = ViewConfiguration.get(this);
        int doubleTapSlop = configuration.getScaledDoubleTapSlop();
        int touchSlop = configuration.getScaledTouchSlop();
        // The slops are stored squared so that distance checks can compare squared distances
        // without a square root.
        touchSlopSquared = touchSlop * touchSlop;
        doubleTapSlopSquared = doubleTapSlop * doubleTapSlop;
        wordViews = new ArrayList<>();
        feedback = TtsManager.getInstance(this);
        // This is read once here; onResume later takes its screenshot from this reference.
        screenShotService = ScreenShotService.getInstance();
    }

    private void initViews() {
        container = findViewById(R.id.f6);
        imageView = findViewById(R.id.f7);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The 500 ms delay lets the container be laid out, so its width and height are set before
        // the bitmap is resized to them.
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The URI is only used on unsupported models, and onDestroy deletes it on those
                // models.
                imageUri = getIntent().getData();
                if (DeviceConfig.isModelSupported()) {
                    bitmap = ImageUtils.resizeBitmap(screenShotService.getScreenshot(), container.getWidth(), container.getHeight());
                } else {
                    int statusBarHeight = ScreenUtils.getStatusBarHeight(TutorialActivity.this);
                    int navigationBarHeight = ScreenUtils.getNavigationBarHeight(TutorialActivity.this);
                    Bitmap fullScreenshot = ImageUtils.loadBitmap(imageUri, getContentResolver(), 1);
                    if (fullScreenshot == null) {
                        finish();
                        return;
                    }
                    // Example: a 1080x1920 capture with a status bar of 72 and a navigation bar of
                    // 144 keeps rows 72 to 1775, giving a height of 1704.
                    bitmap = Bitmap.createBitmap(fullScreenshot, 0, statusBarHeight, fullScreenshot.getWidth(), fullScreenshot.getHeight() - statusBarHeight - navigationBarHeight);
                }
                imageView.setImageBitmap(bitmap);
                ocrRecognizer = new OcrRecognizer(TutorialActivity.this, bitmap, TutorialActivity.this);
                // Each onResume repeats the load and starts a new recognizer, because onPause
                // stops the previous one.
                ocrRecognizer.start();
            }
        }, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (ocrRecognizer != null) {
            ocrRecognizer.stop();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning with no usable bitmap ends the activity rather than showing an empty image.
        if (bitmap == null || bitmap.isRecycled()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On unsupported models the screenshot behind the URI is deleted when the activity ends.
        if (!DeviceConfig.isModelSupported()) {
            ImageUtils.deleteImage(getContentResolver(), imageUri);
        }
        feedback.release();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        Runtime.getRuntime().gc();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX(), y = (int) event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                boolean hasDoubleTapMsg = messageHandler.hasMessages(MSG_CLICK_PENDING);
                if (hasDoubleTapMsg) {
                    messageHandler.removeMessages(MSG_CLICK_PENDING);
                }
                // A double tap needs an earlier down and up, the pending marker still queued, and
                // isQuickDoubleTap to accept the timing and position.
                if (lastDownEvent != null && lastUpEvent != null && hasDoubleTapMsg
                        && isQuickDoubleTap(lastDownEvent, lastUpEvent, event)) {
                    doubleTapDetected = true;
                } else {
                    // Otherwise this down may be a first tap, and the marker expires after 200 ms.
                    messageHandler.sendEmptyMessageDelayed(MSG_CLICK_PENDING, DOUBLE_TAP_TIMEOUT_MS);
                }
                if (lastDownEvent != null) {
                    lastDownEvent.recycle();
                }
                tapCandidate = true;
                // The system reuses event objects, so a copy is kept; the previous copy is
                // recycled above before it is replaced.
                lastDownEvent = MotionEvent.obtain(event);
                downX = x;
                downY = y;
                break;
            case MotionEvent.ACTION_UP:
                lastUpEvent = MotionEvent.obtain(event);
                // The finishing message fires on the up of the second tap, not on its down.
                if (doubleTapDetected) {
                    messageHandler.sendEmptyMessage(1);
                }
                doubleTapDetected = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // No search is made while the finger stays inside the bounds spoken last.
                if (!touchBounds.contains(x, y)) {
                    Rect bounds = new Rect();
                    int[] location = new int[2];
                    Iterator<View> iterator = wordViews.iterator();
                    while (iterator.hasNext()) {
                        View view = iterator.next();
                        view.getHitRect(bounds);
                        view.getLocationOnScreen(location);
                        // The hit rect keeps its size but is moved to the view's position on
                        // screen.
                        bounds.offsetTo(location[0], location[1]);
                        // The first matching box in the order the boxes were added wins, and it is
                        // spoken only if it differs from the last box spoken.
                        if (!touchBounds.equals(bounds) && bounds.contains(x, y)) {
                            String description = view.getContentDescription().toString();
                            feedback.speakNew(description);
                            touchBounds.set(bounds);
                            break;
                        }
                    }
                }
                int dx = (int) (x - downX);
                int dy = (int) (y - downY);
                int distance = (dx * dx) + (dy * dy);
                // Example: a touch slop of 24 gives 576 squared. A move of dx 20 and dy 20 gives
                // 800, which cancels the tap candidate and the marker, so the next down cannot
                // complete a double tap.
                if (distance > touchSlopSquared) {
                    tapCandidate = false;
                    messageHandler.removeMessages(MSG_CLICK_PENDING);
                }
            default:
                break;
        }
        return super.onTouchEvent(event);
    }


    private boolean isDoubleTap(MotionEvent first, MotionEvent second) {
        long deltaTime = second.getEventTime() - first.getEventTime();
        if (deltaTime > 1000L) {
            return false;
        } else {
            int deltaX = (int) first.getX() - (int) second.getX();
            int deltaY = (int) first.getY() - (int) second.getY();
            return (deltaX * deltaX + deltaY * deltaY < doubleTapSlopSquared);
        }
    }


    /**
     * Example: with the first up at 1000 ms and the second down at 1120 ms, the gap of 120 is
     * within 50 to 200. The downs must also lie within the double-tap slop of each other, and a
     * tap that moved beyond the touch slop never qualifies.
     */
    private boolean isQuickDoubleTap(MotionEvent firstDown, MotionEvent firstUp, MotionEvent secondDown) {
        if (!tapCandidate) {
            return false;
        }

        long deltaTime = secondDown.getEventTime() - firstUp.getEventTime();
        if (deltaTime > DOUBLE_TAP_TIMEOUT_MS || deltaTime < MIN_DOUBLE_TAP_GAP_MS) {
            return false;
        }

        int deltaX = (int) firstDown.getX() - (int) secondDown.getX();
        int deltaY = (int) firstDown.getY() - (int) secondDown.getY();
        return (deltaX * deltaX + deltaY * deltaY < doubleTapSlopSquared);
    }

    @Override
    public void onOcrResult(Ocr ocr) {
        try {
            if (ocr != null) {
                if (ocr instanceof BaiduOcr) {
                    final StringBuffer textBuffer = new StringBuffer();
                    RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams((int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale));
                    RelativeLayout overlayLayout = new RelativeLayout(TutorialActivity.this);
                    for (Word word : ((BaiduOcr) ocr).getWords_result()) {
                        RelativeLayout wordLayout = new RelativeLayout(TutorialActivity.this);
                        Location location = word.getLocation();
                        RelativeLayout.LayoutParams wordParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        wordParams.width = (int) (location.getWidth() * scale);
                        wordParams.height = (int) (location.getHeight() * scale);
                        // Word boxes are placed by margins at their recognised coordinates.
                        // Characters are placed relative to their word's top-left; for example, a
                        // word at left 100 with a character at left 130 gives a leftMargin of 30.
                        wordParams.topMargin = (int) (location.getTop() * scale);
                        wordParams.leftMargin = (int) (location.getLeft() * scale);
                        wordLayout.setBackgroundColor(Color.WHITE);
                        for (Char ch : word.getChars()) {
                            if (!TextUtils.isEmpty(ch.getChar())) {
                                TextView tv = new TextView(TutorialActivity.this);
                                Location charLocation = ch.getLocation();
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                lp.width = (int) (charLocation.getWidth() * scale);
                                lp.height = (int) (charLocation.getHeight() * scale);
                                lp.topMargin = (int) ((charLocation.getTop() - location.getTop()) * scale);
                                lp.leftMargin = (int) ((charLocation.getLeft() - location.getLeft()) * scale);
                                tv.setText(ch.getChar());
                                textBuffer.append(ch.getChar());
                                // Characters are hidden from accessibility so that only the word
                                // layout's description is exposed; the touch-move speech reads
                                // that description.
                                tv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                                tv.setGravity(Gravity.CENTER);
                                tv.setTextColor(Color.BLACK);
                                // The text size is a quarter of the character box height, for
                                // example 10 for a box 40 pixels high.
                                tv.setTextSize((float) (charLocation.getHeight() * scale * 0.25));
                                wordLayout.addView(tv, lp);
                            }
                        }
                        wordLayout.setContentDescription(word.getWords());
                        wordViews.add(wordLayout);
                        overlayLayout.addView(wordLayout, wordParams);
                    }
                    container.addView(overlayLayout, overlayParams);
                    // abz is the default hint. The checks below replace it in order, and the first
                    // one that matches wins.
                    int textResId = R.string.abz;
                    if (textBuffer.toString().contains(getString(R.string.ac1))
                            || textBuffer.toString().contains(getString(R.string.ac2))) {
                        textResId = R.string.aby;
                        noTextFound = true;
                    } else if (textBuffer.toString().contains(getString(R.string.ac3))
                            || textBuffer.toString().contains(getString(R.string.ac4))) {
                        RelativeLayout.LayoutParams navLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The extra label is placed at 80% of the container's width and 13.5% of
                        // its height. It is added to wordViews so that touching it speaks its
                        // text.
                        navLayoutParams.leftMargin = (int) (0.8 * container.getWidth());
                        navLayoutParams.topMargin = (int) (0.135 * container.getHeight());
                        TextView tv = new TextView(this);
                        tv.setGravity(Gravity.CENTER);
                        tv.setTextColor(Color.rgb(0, 0, 0));
                        tv.setLayoutParams(navLayoutParams);
                        tv.setText(R.string.ac0);
                        tv.setContentDescription(getString(R.string.ac0));
                        container.addView(tv);
                        wordViews.add(tv);
                        textResId = R.string.abx;
                    } else if (textBuffer.toString().contains(getString(R.string.a86))) {
                        textResId = R.string.abw;

                    }
                    feedback.speak(getString(textResId));
                }
            }
        } catch (Exception e) {

        }
    }
}
