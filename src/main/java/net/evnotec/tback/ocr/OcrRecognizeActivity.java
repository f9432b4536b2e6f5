/*
 * Gets a screen image, runs OCR on it, and lays each recognized word over the screen as a white
 * box with its text at the reported position. The image comes either from a screen capture or from
 * an image URI in the launching intent. A capture runs through these steps: the consent request,
 * onActivityResult building the reader and projection, handler messages creating the virtual
 * display and reading a frame, CaptureTask cropping it, then OcrRecognizer and onOcrResult. When
 * TalkBack is not active, moving a finger over a word speaks it and a double tap closes the
 * screen. Tapping a word closes it and then clicks the matching accessibility node in the window
 * underneath.
 */
package net.evnotec.tback.ocr;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.tback.R;
import com.android.utils.WeakHandler;
import com.android.utils.tree.NodeEntry;
import com.android.utils.tree.NodeTreeBuilder;
import com.android.utils.RootNodeProvider;
import com.android.utils.NodeUtils;
import com.android.utils.NodeFilter;
import com.android.utils.NodeActions;
import com.google.android.marvin.talkback.TalkBackService;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.evnotec.tback.TalkBackBridge;
import net.evnotec.tback.bean.ocr.Ocr;
import net.evnotec.tback.bean.ocr.baidu.BaiduOcr;
import net.evnotec.tback.bean.ocr.baidu.Char;
import net.evnotec.tback.bean.ocr.baidu.Location;
import net.evnotec.tback.bean.ocr.baidu.Word;
import net.evnotec.tback.bean.ocr.tencent.Cord;
import net.evnotec.tback.bean.ocr.tencent.TencentChar;
import net.evnotec.tback.bean.ocr.tencent.TencentOcr;
import net.evnotec.tback.bean.ocr.tencent.TencetWord;
import net.evnotec.tback.tutorial.OcrCallback;
import net.evnotec.tback.tutorial.OcrRecognizer;
import net.evnotec.tback.tutorial.TtsManager;
import net.evnotec.tback.tutorial.ImageUtils;
import net.evnotec.tback.tutorial.TutorialSoundPlayer;

public class OcrRecognizeActivity extends Activity implements View.OnClickListener, OcrCallback {
  /**
   * Bundle keys that keep the projection grant (result code and data intent) across recreation, so
   * a new capture can start without asking again.
   */
  private static final String EXTRA_RESULT_CODE = "result_code";
  private static final String EXTRA_RESULT_DATA = "result_data";
  /**
   * Intent extra: true means capture the screen, false or absent means read the image from the
   * intent's data URI.
   */
  public static final String EXTRA_REQUEST_PERMISSION = "request_permission";

  private static final int REQUEST_CODE_SCREEN_CAPTURE = 100;
  /**
   * Only used as a timer: while a message with this code is pending, a second down counts as a
   * double-tap candidate. CaptureHandler has no case for it, so it simply expires.
   */
  private static final int MSG_TAP_TIMEOUT = 6;
  /**
   * The gap from the first up to the second down must fall within 50 to 200 ms for a double tap.
   */
  private static final long DOUBLE_TAP_MAX_DELAY_MS = 200;
  private static final long DOUBLE_TAP_MIN_DELAY_MS = 50;
  private TtsManager ttsFeedback;
  private Bitmap screenshot;
  private OcrRecognizer ocrRecognizer;
  private Uri imageUri;

  private int screenWidth;
  private int screenHeight;
  private int screenDensity;

  private ImageReader imageReader;
  private VirtualDisplay virtualDisplay;
  private MediaProjection mediaProjection;
  private int projectionResultCode;
  private Intent projectionData;

  /**
   * Copies made with MotionEvent.obtain, because the framework reuses the event objects it
   * delivers.
   */
  private MotionEvent lastDownEvent;
  private MotionEvent lastUpEvent;

  /**
   * Set on each down and cleared once the finger moves beyond the touch slop, so a dragged touch
   * cannot begin a double tap.
   */
  private boolean tapPending;
  private float downX;
  private float downY;

  /**
   * Squared double-tap slop.
   */
  private int doubleTapSlopSquare;

  /**
   * Squared touch slop.
   */
  private int touchSlopSquare;
  /**
   * Parent view for the word overlay layer; its size also sets the size the captured bitmap is
   * scaled to.
   */
  private RelativeLayout container;
  /**
   * Every word box created by addWordView, hit-tested on each move to choose which word to speak.
   */
  private final ArrayList<View> clickableViews = new ArrayList<View>();
  private boolean doubleTapDetected = false;
  /**
   * Screen rectangle of the word spoken last, so moving inside the same box does not repeat the
   * speech.
   */
  private Rect lastHitRect = new Rect();
  /**
   * Set once onActivityResult has run, whatever its result; after that each onPause sends the OCR
   * broadcast.
   */
  private boolean resultReceived = false;

  private CaptureHandler handler = new CaptureHandler(this);

  /**
   * Picks the image source from the intent, precomputes squared slops and resets speech output.
   * Comparing squared distances against squared slops avoids square roots; a slop of 8 px becomes
   * 64.
   */
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.ad);
    container = findViewById(R.id.ea);

    final ViewConfiguration viewConfig = ViewConfiguration.get(this);
    int touchSlop = viewConfig.getScaledTouchSlop();
    int doubleTapSlop = viewConfig.getScaledDoubleTapSlop();
    touchSlopSquare = touchSlop * touchSlop;
    doubleTapSlopSquare = doubleTapSlop * doubleTapSlop;

    Intent intent = getIntent();
    if (intent != null) {
      // After recreation the saved grant is restored and a new capture starts without prompting
      // again. Without the permission extra, the image comes from the intent's data URI.
      if (intent.getBooleanExtra(EXTRA_REQUEST_PERMISSION, false)) {
        if (savedInstanceState != null) {
          projectionResultCode = savedInstanceState.getInt(EXTRA_RESULT_CODE);
          projectionData = savedInstanceState.getParcelable(EXTRA_RESULT_DATA);
          if (projectionData != null) {
            // Feeding the saved grant back through onActivityResult rebuilds the reader and
            // projection. Passing the request code constant makes the code check succeed; a result
            // code other than RESULT_OK builds nothing.
            onActivityResult(REQUEST_CODE_SCREEN_CAPTURE, projectionResultCode, projectionData);
          }
        } else {
          requestScreenCapture();
        }
      } else {
        imageUri = intent.getData();
      }
    }

    // Shared TTS instance; reset clears its earlier state before this screen speaks.
    ttsFeedback = TtsManager.getInstance(this);
    ttsFeedback.reset();
  }

  /**
   * If super.onResume throws, the activity finishes. For the URI source, the bitmap is loaded and
   * OCR starts 500 ms later on the container's queue. This repeats on every resume while imageUri
   * is set.
   */
  @Override
  protected void onResume() {
    try {
      super.onResume();
    } catch (Exception e) {
      finish();
    }
    if (imageUri != null) {
      container.postDelayed(new Runnable() {
        @Override
        public void run() {
          screenshot = ImageUtils.loadBitmap(imageUri, getContentResolver(), 1);
          ocrRecognizer = new OcrRecognizer(OcrRecognizeActivity.this, screenshot, OcrRecognizeActivity.this);
          ocrRecognizer.start();
        }
      }, 500);
    }
  }

  /**
   * Coming back with no usable bitmap, for example before a capture produced one, closes the
   * screen.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (screenshot == null || screenshot.isRecycled()) {
      finish();
    }
  }

  /**
   * Shows the system screen-capture consent dialog, whose answer arrives in onActivityResult.
   * Where no activity handles the intent, it speaks that this device does not support automatic
   * screenshots.
   */
  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  private void requestScreenCapture() {
    MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context
    .MEDIA_PROJECTION_SERVICE);
    try {
      startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE_SCREEN_CAPTURE);
    } catch (ActivityNotFoundException e) {
      TalkBackBridge.speak("当前机型不支持自动截屏");
    }
  }

  /**
   * On consent, sizes an ImageReader to the full default display and creates the projection. It
   * then schedules the capture chain.
   */
  @Override
  @RequiresApi(api = Build.VERSION_CODES.KITKAT)
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_SCREEN_CAPTURE && resultCode == Activity.RESULT_OK) {
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      DisplayMetrics metrics = new DisplayMetrics();
      wm.getDefaultDisplay().getMetrics(metrics);
      screenDensity = metrics.densityDpi;
      screenWidth = metrics.widthPixels;
      screenHeight = metrics.heightPixels;
      // RGBA_8888 with at most one image: each frame must be closed before the reader can deliver
      // another.
      imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1);
      projectionResultCode = resultCode;
      projectionData = data;
      createMediaProjection();
      scheduleCapture();
    }

    resultReceived = true;
  }

  /**
   * Saves the grant only when one was received, so onCreate finds it only after a granted capture.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (projectionData != null) {
      outState.putInt(EXTRA_RESULT_CODE, projectionResultCode);
      outState.putParcelable(EXTRA_RESULT_DATA, projectionData);
    }
  }

  /**
   * Posts prepare at 5 ms and capture at 100 ms. Prepare posts display creation 500 ms later, so
   * the first capture finds no frame and calls this again. The retries repeat every 100 ms until a
   * frame arrives after the display exists at about 505 ms. The extra create messages do nothing
   * once virtualDisplay is set.
   */
  public void scheduleCapture() {
    handler.postPrepareCapture();
    handler.postCapture();
  }

  /**
   * A null frame means none is ready yet and schedules another try. Any exception, such as a
   * closed reader, speaks "screenshot failed" and finishes.
   */
  @TargetApi(Build.VERSION_CODES.KITKAT)
  private void captureImage() {
    try {
      final Image image = imageReader.acquireNextImage();
      if (image == null) {
        scheduleCapture();
      } else {
        AsyncTaskCompat.executeParallel(new CaptureTask(), image);
      }
    } catch (Exception e) {
      e.printStackTrace();
      if (ttsFeedback != null) {
        ttsFeedback.speak("截屏失败");
      }
      finish();
    }
  }

  /**
   * Without a projection nothing is posted, so captureImage keeps finding no frame and
   * rescheduling.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void prepareCapture() {
    if (mediaProjection != null) {
      handler.postCreateDisplay();
    }
  }

  /**
   * Mirrors the default display into the reader's surface at the same size and density; the null
   * check stops repeated create messages from making a second display.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void createVirtualDisplay() {
    if (mediaProjection != null && virtualDisplay == null) {
      virtualDisplay = mediaProjection.createVirtualDisplay("screen-mirror", screenWidth,
          screenHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
          imageReader.getSurface(), null, null);
    }
  }

  /**
   * Turns the stored result code and data intent into a projection; both must come from a granted
   * consent.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void createMediaProjection() {
    mediaProjection =
        getProjectionManager().getMediaProjection(projectionResultCode, projectionData);
  }

  public MediaProjectionManager getProjectionManager() {
    return (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
  }

  /**
   * Each release nulls its field, so a second call does nothing.
   */
  @TargetApi(Build.VERSION_CODES.KITKAT)
  private void releaseVirtualDisplay() {
    if (virtualDisplay != null) {
      virtualDisplay.release();
      virtualDisplay = null;
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void stopMediaProjection() {
    if (mediaProjection != null) {
      mediaProjection.stop();
      mediaProjection = null;
    }
  }

  /**
   * Turns a captured Image into a cropped Bitmap off the main thread; onPostExecute then runs on
   * the main thread to start OCR.
   */
  private class CaptureTask extends AsyncTask<Image, Void, Bitmap> {
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected Bitmap doInBackground(Image... params) {
      if (params == null || params.length < 1 || params[0] == null) {
        return null;
      }

      Image image = params[0];

      int width = image.getWidth();
      int height = image.getHeight();
      final Image.Plane[] planes = image.getPlanes();
      final ByteBuffer buffer = planes[0].getBuffer();

      int pixelStride = planes[0].getPixelStride();
      int rowStride = planes[0].getRowStride();
      // Rows may be longer than the visible pixels. With width 1080, pixelStride 4 and rowStride
      // 4352, padding is 32 bytes, so the bitmap gets 8 extra columns (1088) and its rows line up
      // with the buffer's rows.
      int rowPadding = rowStride - pixelStride * width;
      Bitmap bmp = Bitmap.createBitmap(width + rowPadding / pixelStride, height,
          Bitmap.Config.ARGB_4444);
      bmp.copyPixelsFromBuffer(buffer);
      // The crop drops the padding columns and the system bars. With height 2340, status bar 80
      // and navigation bar 130, it keeps 2130 rows starting at row 80.
      int statusBarHeight = ScreenUtils.getStatusBarHeight(OcrRecognizeActivity.this);
      int navigationBarHeight = ScreenUtils.getNavigationBarHeight(OcrRecognizeActivity.this);
      bmp = Bitmap.createBitmap(bmp, 0, statusBarHeight, width,
          height - statusBarHeight - navigationBarHeight);
      buffer.clear();
      // Closing the Image hands its buffer back to the reader, which holds only one image.
      image.close();
      return bmp;
    }

    /**
     * Scales the crop to the container so word coordinates match the overlay, then starts OCR. The
     * projection, display and reader are released whether or not a bitmap came back, so each grant
     * gives one capture.
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {
      super.onPostExecute(bitmap);
      if (bitmap != null) {
        screenshot = ImageUtils.resizeBitmap(bitmap, container.getWidth(), container.getHeight());
        ocrRecognizer = new OcrRecognizer(OcrRecognizeActivity.this, screenshot, OcrRecognizeActivity.this);
        OcrRecognizeActivity.this.ocrRecognizer.start();
      }
      releaseResources();
    }
  }

  /**
   * With TalkBack active, returning false leaves touches to the views. Otherwise it tracks double
   * taps, speaks words under a moving finger and cancels taps that move too far.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (TalkBackService.isServiceActive()) {
      return false;
    }

    final int action = event.getAction();
    int currentX = (int) event.getX();
    int currentY = (int) event.getY();

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        // A pending timeout means the previous down came under 200 ms ago and did not drift beyond
        // the touch slop.
        final boolean hadTapMessage = handler.hasMessages(MSG_TAP_TIMEOUT);
        if (hadTapMessage) {
          handler.removeMessages(MSG_TAP_TIMEOUT);
        }
        // Starts a new double-tap window unless this down completes a double tap; a detected
        // double tap acts on the following up.
        if ((lastDownEvent == null) || (lastUpEvent == null) || !hadTapMessage
            || !isDoubleTap(lastDownEvent, lastUpEvent, event)) {
          handler.sendEmptyMessageDelayed(MSG_TAP_TIMEOUT, DOUBLE_TAP_MAX_DELAY_MS);
        } else {
          doubleTapDetected = true;
        }

        // The old copy is recycled before it is replaced, so only one copy of the down event is
        // held.
        if (lastDownEvent != null) {
          lastDownEvent.recycle();
        }

        tapPending = true;
        lastDownEvent = MotionEvent.obtain(event);

        downX = currentX;
        downY = currentY;
        break;

      case MotionEvent.ACTION_UP:
        lastUpEvent = MotionEvent.obtain(event);

        // Closing happens on the second up, through MSG_FINISH, which plays the end sound first.
        if (doubleTapDetected) {
          handler.sendEmptyMessage(CaptureHandler.MSG_FINISH);
        }

        doubleTapDetected = false;
        break;
      case MotionEvent.ACTION_MOVE:
        // Searches the word boxes only after the finger leaves the last spoken box; each rectangle
        // is moved to the view's on-screen position before the test.
        if (!lastHitRect.contains(currentX, currentY)) {
          Rect buttonRect = new Rect();
          int[] buttonLocationOnScreen = new int[2];

          for (View view: clickableViews) {
            view.getHitRect(buttonRect);
            view.getLocationOnScreen(buttonLocationOnScreen);
            buttonRect.offsetTo(buttonLocationOnScreen[0], buttonLocationOnScreen[1]);

            // Skips the box already spoken and boxes not under the finger; the first box that
            // passes is spoken and remembered.
            if (lastHitRect.equals(buttonRect) || !buttonRect.contains(currentX, currentY)) {
              continue;
            }

            // The description is the recognized word set in addWordView.
            String desc = view.getContentDescription().toString();
            ttsFeedback.speakNew(desc);
            lastHitRect.set(buttonRect);

            break;
          }
        }

        // Moving beyond the touch slop cancels the pending tap.
        int deltaX = (int) (currentX - downX);
        int deltaY = (int) (currentY - downY);
        int distance = (deltaX * deltaX) + (deltaY * deltaY);

        if (distance > touchSlopSquare) {
          tapPending = false;
          handler.removeMessages(MSG_TAP_TIMEOUT);
        }

        break;
    }

    return super.onTouchEvent(event);
  }

  /**
   * Determines whether the events signify a double tap.
   */
  private boolean isDoubleTap(MotionEvent lastDown, MotionEvent lastUp, MotionEvent secondDown) {
    // If the previous touch moved too far, it was not a tap.
    if (!tapPending) {
      return false;
    }

    long deltaTime = secondDown.getEventTime() - lastUp.getEventTime();

    // If the time between the double tap's first up and second down is too
    // short or long, it is not a double tap.
    if ((deltaTime > DOUBLE_TAP_MAX_DELAY_MS) || (deltaTime < DOUBLE_TAP_MIN_DELAY_MS)) {
      return false;
    }

    // If the second tap's position is too different than the first tap
    // position, it is not a double tap.
    int deltaX = (int) lastDown.getX() - (int) secondDown.getX();
    int deltaY = (int) lastDown.getY() - (int) secondDown.getY();
    // With a double-tap slop of 100 px (square 10000), offsets of 60 and 80 give 3600 + 6400 =
    // 10000, which is rejected because the test uses >=.
    int distance = (deltaX * deltaX) + (deltaY * deltaY);

    if (distance >= doubleTapSlopSquare) {
      return false;
    }

    return true;
  }

  /**
   * Order: display first, then projection, then the reader whose surface the display used.
   */
  private void releaseResources() {
    releaseVirtualDisplay();
    stopMediaProjection();
    if (imageReader != null) {
      imageReader.close();
      imageReader = null;
    }
  }

  /**
   * Besides releasing capture resources, frees the bitmap and the TTS instance and deletes the
   * source image when it came from a URI.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    releaseResources();
    if (screenshot != null) {
      screenshot.recycle();
      screenshot = null;
    }
    ttsFeedback.release();
    ttsFeedback = null;
    if (imageUri != null) {
      ImageUtils.deleteImage(getContentResolver(), imageUri);
    }
    ocrRecognizer = null;
    Runtime.getRuntime().gc();
  }

  /**
   * Type 1 results are drawn as they are, and type 0 results are first converted to the same word
   * model. Other types draw nothing. Any exception while drawing, such as a failed cast, is
   * printed and ignored.
   */
  @Override
  public void onOcrResult(Ocr ocr) {
    if (ocr != null) {
      try {
        if (ocr.getOcrTyepe() == 1) {
          drawWordOverlays((BaiduOcr) ocr);
        } else if (ocr.getOcrTyepe() == 0) {
          drawWordOverlays(convertTencentResult((TencentOcr) ocr));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  // 将Tecent结果转换为百度ｏｃｒ结果以便绘制
  private BaiduOcr convertTencentResult(TencentOcr tencentOcr) {
    // Copies each item's text, box and characters; the characters carry only their text, no
    // position.
    BaiduOcr baiduOcr = new BaiduOcr();
    List<Word> wordList = new ArrayList<>();
    for (TencetWord tencentWord : tencentOcr.getItems()) {
      Word word = new Word();
      word.setWords(tencentWord.getItemstring());
      word.setLocation(convertLocation(tencentWord.getItemcoord()));

      List<Char> characterList = new ArrayList<>();
      for (TencentChar tencentChar : tencentWord.getWords()) {
        Char baiduChar = new Char();
        baiduChar.setChar(tencentChar.getCharacter());
        characterList.add(baiduChar);
      }
      word.setChars(characterList);
      wordList.add(word);
    }
    baiduOcr.setWords_result(wordList);
    return baiduOcr;
  }

  /**
   * Once a capture result has arrived, every pause sends the OCR broadcast. It also stops
   * recognition and drops the virtual display, but keeps the projection.
   */
  @Override
  protected void onPause() {
    super.onPause();
    if (resultReceived) {
      sendOcrBroadcast(true);
    }
    if (ocrRecognizer != null) {
      ocrRecognizer.stop();
    }
    releaseVirtualDisplay();
  }

  /**
   * Broadcast on a fixed action with a boolean "result" extra; the only caller passes true.
   */
  private void sendOcrBroadcast(boolean result) {
    Intent ocrIntent = new Intent("net.evnotec.tback.broadcast_ocr");
    ocrIntent.putExtra("result", result);
    sendBroadcast(ocrIntent);
  }

  /**
   * Maps x to left and y to top; width and height carry over unchanged.
   */
  private Location convertLocation(Cord cord) {
    Location location = new Location();
    location.setHeight(cord.getHeight());
    location.setWidth(cord.getWidth());
    location.setLeft(cord.getX());
    location.setTop(cord.getY());
    return location;
  }

  /**
   * Builds one layer the size of the screenshot holding a box per word at scale 1.0. The three
   * loops together cover every index: 10 words give a batch of 3, so 0–2, 3–5 and 6–9. With fewer
   * than 3 words the last loop covers all of them, and with none an empty layer is still added.
   */
  private void drawWordOverlays(BaiduOcr ocr) {
    StringBuffer stringBuffer = new StringBuffer();
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (1.0f * screenshot.getWidth()), (int) (1.0f * screenshot.getHeight()));
    RelativeLayout imageLayout = new RelativeLayout(this);
    final List<Word> wordlist = ocr.getWords_result();
    final int wordCount = wordlist.size();
    final int batchSize = wordCount / 3;
    for (int i = 0; i < batchSize; i++) {
      addWordView(stringBuffer, 1.0f, imageLayout, wordlist.get(i));
    }

    for (int i = batchSize; i < batchSize * 2; i++) {
      addWordView(stringBuffer, 1.0f, imageLayout, wordlist.get(i));
    }

    for (int i = batchSize * 2; i < wordCount; i++) {
      addWordView(stringBuffer, 1.0f, imageLayout, wordlist.get(i));
    }
    container.addView(imageLayout, lp);
  }

  /**
   * Places the box with margins taken from the word location, multiplied by scale. Text size is a
   * quarter of the box height, so a height of 80 gives 20. The text view is hidden from
   * accessibility, so only the box's description, the word itself, is read. Every box is also
   * registered for move speech and clicks.
   */
  private void addWordView(StringBuffer stringBuffer, float scale, RelativeLayout imageLayout,
      Word word) {
    RelativeLayout wordLayout = new RelativeLayout(this);
    Location location = word.getLocation();
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.width = (int) (location.getWidth() * scale);
    lp.height = (int) (location.getHeight() * scale);
    lp.topMargin = (int) (location.getTop() * scale);
    lp.leftMargin = (int) (location.getLeft() * scale);
    wordLayout.setBackgroundColor(Color.WHITE);
    TextView wordText = new TextView(this);
    RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    wordText.setText(word.getWords());
    stringBuffer.append(word.getWords());
    wordText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    wordText.setGravity(Gravity.CENTER);
    wordText.setTextColor(Color.BLACK);
    wordText.setTextSize((float) (location.getHeight() * scale * 0.25));
    wordLayout.addView(wordText, tlp);

    wordLayout.setContentDescription(word.getWords());
    clickableViews.add(wordLayout);
    wordLayout.setOnClickListener(this);
    imageLayout.addView(wordLayout, lp);
  }

  /**
   * Takes the box's screen rectangle and word before finishing, then posts the node search 300 ms
   * later, after this activity has closed.
   */
  @Override
  public void onClick(View v) {
    final Rect clickRect = new Rect();
    v.getHitRect(clickRect);
    int[] buttonLocationOnScreen = new int[2];
    v.getLocationOnScreen(buttonLocationOnScreen);
    clickRect.offsetTo(buttonLocationOnScreen[0], buttonLocationOnScreen[1]);
    final String desc = v.getContentDescription().toString();
    finish();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        clickMatchingNode(desc, clickRect);
      }
    }, 300);
  }

  /**
   * Finds a node in the active window and clicks it, trying three methods in turn. The first is a
   * text search for desc. The second is a fuzzy text match over visible nodes. The third is a
   * match on screen bounds. A node that cannot be targeted is replaced by its nearest targetable
   * ancestor.
   */
  private void clickMatchingNode(String desc, Rect clickRect) {
    AccessibilityNodeInfoCompat rootCompat = RootNodeProvider.getRootNode(TalkBackService.getInstance());
    AccessibilityNodeInfoCompat nodeInfo = null;
    NodeTreeBuilder nodeTreeBuilder = null;
    List<AccessibilityNodeInfoCompat> nodeInfos = null;
    try {
      if (rootCompat == null) {
        return;
      }
      nodeInfos = rootCompat.findAccessibilityNodeInfosByText(desc);
      Map<AccessibilityNodeInfoCompat, NodeEntry> entries = null;
      if (!nodeInfos.isEmpty()) {
        // The first hit is copied with obtain, so the search result list can be recycled in the
        // finally block.
        nodeInfo = AccessibilityNodeInfoCompat.obtain(nodeInfos.get(0));
      } else {
        nodeTreeBuilder = new NodeTreeBuilder();
        nodeTreeBuilder.build(rootCompat, true);
        entries = nodeTreeBuilder.getEntries();
        float maxSimScore = 0.0f;
        // The bar rises with the length of desc: 4 characters give 1 - 1/5 = 0.8, so a candidate
        // must score above 0.8 and beat every earlier candidate.
        float thresh = 1.0f - 1.0f / (desc.length() + 1);
        for (NodeEntry nodeEntry : entries.values()) {
          AccessibilityNodeInfoCompat node = nodeEntry.getNode();
          if (!NodeUtils.isVisible(node)) {
            continue;
          }
          CharSequence txt = NodeUtils.getNodeText(node);
          if (TextUtils.isEmpty(txt)) {
            continue;
          }
          float sim = textSimilarity(desc, txt.toString());
          // use fuzzy search if string similarity is bigger than thresh and is bigger than
          // previous maxSimScore
          if (sim > thresh && sim > maxSimScore) {
            maxSimScore = sim;
            if (nodeInfo != null) {
              nodeInfo.recycle();
            }
            nodeInfo = AccessibilityNodeInfoCompat.obtain(node);
          }
        }
      }
      // A visible node whose bounds equal the tapped box wins at once. Otherwise rect starts as
      // the root's bounds and shrinks to each node that contains the box and lies inside rect.
      // Later candidates must lie inside earlier ones, so the innermost enclosing node met wins.
      if (nodeInfo == null) {
        Rect rect = new Rect();
        rootCompat.getBoundsInScreen(rect);
        Rect tempRect = new Rect();
        // Reuses the tree when the fuzzy stage already built one.
        if (entries == null) {
          nodeTreeBuilder = new NodeTreeBuilder();
          nodeTreeBuilder.build(rootCompat, true);
          entries = nodeTreeBuilder.getEntries();
        }
        for (NodeEntry nodeEntry : entries.values()) {
          AccessibilityNodeInfoCompat node = nodeEntry.getNode();
          if (!NodeUtils.isVisible(node)) {
            continue;
          }
          node.getBoundsInScreen(tempRect);
          if (tempRect.equals(clickRect)) {
            if (nodeInfo != null) {
              nodeInfo.recycle();
            }
            nodeInfo = AccessibilityNodeInfoCompat.obtain(node);
            break;
          }
          if (tempRect.contains(clickRect) && rect.contains(tempRect)) {
            if (nodeInfo != null) {
              nodeInfo.recycle();
            }
            nodeInfo = AccessibilityNodeInfoCompat.obtain(node);
            rect.set(tempRect);
          }
        }
      }
      if (nodeInfo != null) {
        if (!NodeUtils.isTargetable(nodeInfo)) {
          nodeInfo = NodeUtils.findAncestor(nodeInfo, new NodeFilter() {
            @Override
            public boolean accept(AccessibilityNodeInfoCompat node) {
              return NodeUtils.isTargetable(node);
            }
          });
        }
        NodeActions.performAction(nodeInfo, AccessibilityNodeInfoCompat.ACTION_CLICK);
      }
    } finally {
      NodeUtils.recycleNodes(rootCompat, nodeInfo);
      if (nodeTreeBuilder != null) {
        nodeTreeBuilder.release();
      }
      if (nodeInfos != null) {
        NodeUtils.recycleNodes(nodeInfos);
      }
    }
  }

  /**
   * Edit distance by the usual table: cell [i][j] holds the fewest inserts, deletes or
   * substitutions turning the first i chars of s1 into the first j of s2. For example "kitten" to
   * "sitting" is 3. An empty string gives the other's length.
   */
  private int levenshteinDistance(String s1, String s2) {
    int m = s1.length(), n = s2.length();
    if (m == 0) {
      return n;
    } else if (n == 0) {
      return m;
    }
    int[][] dist = new int[m + 1][n + 1];
    for (int i = 0; i <= m; i++) {
      dist[i][0] = i;
    }
    for (int i = 0; i <= n; i++) {
      dist[0][i] = i;
    }
    for (int i = 1; i <= m; i++) {
      char c = s1.charAt(i - 1);
      for (int j = 1; j <= n; j++) {
        int cost = c == s2.charAt(j - 1) ? 0 : 1;
        dist[i][j] = minOfThree(dist[i - 1][j] + 1, dist[i][j - 1] + 1, dist[i - 1][j - 1] + cost);
      }
    }
    return dist[m][n];
  }

  private int minOfThree(int a, int b, int c) {
    return Math.min(Math.min(a, b), c);
  }

  /**
   * 计算两个字符串的相似度
   *
   * @param s1 字符串1
   * @param s2 字符串2
   * @return 相似度
   */
  private float textSimilarity(String s1, String s2) {
    // 1 minus the distance over the longer length: "abcd" against "abce" gives 1 - 1/4 = 0.75, and
    // equal strings give 1.0.
    int distance = levenshteinDistance(s1, s2);
    return 1.0f - (float) distance / Math.max(s1.length(), s2.length());
  }

  /**
   * Runs the capture steps and the double-tap finish on the owner activity, each by message code.
   * MSG_REQUEST_PROJECTION has no case, so such a message would do nothing.
   */
  private class CaptureHandler extends WeakHandler<OcrRecognizeActivity> {

    private static final int MSG_REQUEST_PROJECTION = 110;
    private static final int MSG_PREPARE_CAPTURE = 111;
    private static final int MSG_CAPTURE = 112;
    private static final int MSG_CREATE_DISPLAY = 113;
    private static final int MSG_FINISH = 114;

    public CaptureHandler(OcrRecognizeActivity owner) {
      super(owner);
    }

    @Override
    protected void handleMessage(Message msg, OcrRecognizeActivity owner) {
      switch (msg.what) {
        case MSG_PREPARE_CAPTURE:
          owner.prepareCapture();
          break;
        case MSG_CAPTURE:
          owner.captureImage();
          break;
        case MSG_CREATE_DISPLAY:
          owner.createVirtualDisplay();
          break;
        case MSG_FINISH:
          new TutorialSoundPlayer(getApplicationContext()).playEndSound();
          finish();
          break;
      }
    }

    public void postPrepareCapture() {
      // Delays in ms: prepare 5, capture 100, display creation 500; see scheduleCapture for how
      // they interleave.
      sendEmptyMessageDelayed(MSG_PREPARE_CAPTURE, 5);
    }

    public void postCapture() {
      sendEmptyMessageDelayed(MSG_CAPTURE, 100);
    }

    public void postCreateDisplay() {
      sendEmptyMessageDelayed(MSG_CREATE_DISPLAY, 500);
    }
  }

  /**
   * Keeps its own copy of the node, taken with obtain, so the caller may recycle its copy. run
   * clicks the copy and then recycles it.
   */
  private class ClickActionRunnable implements Runnable {
    private AccessibilityNodeInfoCompat node;

    public ClickActionRunnable(AccessibilityNodeInfoCompat node) {
      if (node != null) {
        this.node = AccessibilityNodeInfoCompat.obtain(node);
      }
    }

    @Override
    public void run() {
      if (node != null) {
        NodeActions.performAction(node, AccessibilityNodeInfoCompat.ACTION_CLICK);
        node.recycle();
      }
    }
  }
}
