/*
 * Takes one screenshot through MediaProjection, crops it to a rectangle given in the launching
 * intent, runs OCR on the crop and passes the joined text to OcrResultDisplayActivity. onCreate
 * asks for capture consent, and onActivityResult then builds an ImageReader the size of the
 * display. ActivityHandler then posts delayed messages that create a VirtualDisplay mirroring the
 * screen into that reader and poll it for a frame. BitmapCaptureTask converts the frame off the
 * main thread and starts OcrRecognizer, whose callback onOcrResult builds the text and finishes.
 * Projection, display and reader are released once the frame is used, and again on pause and
 * destroy.
 */
package net.evnotec.tback.ocr;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.os.AsyncTaskCompat;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.android.tback.R;
import com.android.utils.ParentHandler;

import java.nio.ByteBuffer;

import net.evnotec.tback.TalkBackBridge;
import net.evnotec.tback.bean.ocr.Ocr;
import net.evnotec.tback.bean.ocr.baidu.BaiduOcr;
import net.evnotec.tback.bean.ocr.baidu.Char;
import net.evnotec.tback.bean.ocr.baidu.Word;
import net.evnotec.tback.bean.ocr.tencent.TencentOcr;
import net.evnotec.tback.bean.ocr.tencent.TencetWord;
import net.evnotec.tback.tutorial.OcrCallback;
import net.evnotec.tback.tutorial.OcrRecognizer;
import net.evnotec.tback.tutorial.TutorialSoundPlayer;
import net.evnotec.tback.tutorial.ImageUtils;

/**
 * 部分屏识别
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class OcrRecognizePartActivity extends Activity implements OcrCallback {

    /**
     * Matches the consent result in onActivityResult to the request sent by startScreenCapture.
     */
    private static final int REQUEST_SCREEN_CAPTURE = 100;

    private MediaProjection mediaProjection;
    private int screenDensity;
    private int screenWidth;
    private int screenHeight;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private OcrRecognizer ocrRecognizer;
    private RelativeLayout captureLayout;

    /**
     * Cropped region given to OcrRecognizer; onRestart treats a missing or recycled bitmap as a
     * sign that nothing was captured.
     */
    private Bitmap screenBitmap;
    /**
     * The crop rectangle is applied to the bitmap after it has been scaled to captureLayout's
     * size, so these values are in that layout's coordinate space.
     */
    private int captureWidth;
    private int captureHeight;
    private int captureX;
    private int captureY;

    private ActivityHandler handler;
    /**
     * Passed through unchanged to OcrResultDisplayActivity; a non-empty value there shows the save
     * button and becomes the first argument of addLabel.
     */
    private String supportAddLabel;

    public static final String EXTRA_BITMAP_WIDTH = "bitmap_width";
    public static final String EXTRA_BITMAP_HEIGHT = "bitmap_height";
    public static final String EXTRA_X = "x";
    public static final String EXTRA_Y = "y";
    public static final String EXTRA_SUPPORT_ADD_LABEL = "surpport_add_label";

    public OcrRecognizePartActivity() {
        // Built in the constructor so it exists before any lifecycle callback or onActivityResult
        // schedules messages.
        handler = new ActivityHandler(OcrRecognizePartActivity.this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ad);
        captureLayout = findViewById(R.id.ea);
        // The consent answer arrives later through onActivityResult, so the extras below are
        // always read before any frame is cropped.
        startScreenCapture();
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        } else {
            // Missing extras default to 0; a zero width or height makes the later
            // Bitmap.createBitmap throw IllegalArgumentException, which startRecognition reports
            // by speech before finishing.
            captureWidth = intent.getIntExtra(EXTRA_BITMAP_WIDTH, 0);
            captureHeight = intent.getIntExtra(EXTRA_BITMAP_HEIGHT, 0);
            captureX = intent.getIntExtra(EXTRA_X, 0);
            captureY = intent.getIntExtra(EXTRA_Y, 0);
            supportAddLabel = intent.getStringExtra(EXTRA_SUPPORT_ADD_LABEL);
        }
    }

    private void startScreenCapture() {
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            // The returned intent shows the system consent dialog; its answer comes back to
            // onActivityResult with REQUEST_SCREEN_CAPTURE.
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
        } catch (ActivityNotFoundException e) {
            // Only a spoken notice is given here; the activity is not finished.
            TalkBackBridge.speak("当前机型不支持自动截屏");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any running recognition and removes the mirror display, so no frames are produced
        // while the activity is not in front.
        if (ocrRecognizer != null) {
            ocrRecognizer.stop();
        }
        releaseVirtualDisplay();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back without a cropped bitmap means there is nothing to recognize, so the
        // activity closes.
        if (screenBitmap == null || screenBitmap.isRecycled()) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A denied consent or any other request code schedules nothing, so no capture starts.
        if (requestCode == REQUEST_SCREEN_CAPTURE && resultCode == Activity.RESULT_OK) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            screenDensity = displayMetrics.densityDpi;
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
            // The reader holds at most one frame, enough for a single screenshot, and matches the
            // full display size so the mirror maps pixel for pixel.
            imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1);

            initMediaProjection(data);
            // Trace: start-capture runs at about 5 ms and queues the display for about 505 ms,
            // while the first acquire at about 100 ms usually finds no frame and calls
            // scheduleCapture again. This repeats every ~100 ms until the display exists and a
            // frame arrives.
            scheduleCapture();
        }
    }

    public void scheduleCapture() {
        handler.scheduleStartCapture();
        handler.scheduleAcquireImage();
    }

    /**
     * doInBackground turns the Image into a bitmap on a pool thread; onPostExecute then runs
     * startRecognition on the main thread.
     */
    private class BitmapCaptureTask extends AsyncTask {
        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        protected Object doInBackground(Object[] objects) {
            return convertImage((Image[]) objects);
        }

        @Override
        protected void onPostExecute(Object object) {
            startRecognition((Bitmap) object);
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        protected Bitmap convertImage(Image... images) {
            Bitmap fullBitmap = null;
            if (images != null && images.length >= 1 && images[0] != null) {
                try {
                    Image image = images[0];
                    int width = image.getWidth();
                    int height = image.getHeight();
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows may be wider than the visible pixels. Example: width 1080, pixelStride
                    // 4, rowStride 4352 gives padding 32 bytes, so the bitmap is 1088 wide and the
                    // buffer rows line up; the extra 8 columns are dropped by the crop below.
                    int rowPadding = rowStride - pixelStride * width;
                    Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_4444);
                    bitmap.copyPixelsFromBuffer(buffer);
                    int statusBarHeight = ScreenUtils.getStatusBarHeight(OcrRecognizePartActivity.this); //获取状态栏高度
                    // Removes the status bar at the top and the navigation bar at the bottom.
                    // Example: height 2340, status 80, navigation 130 gives a 2130-pixel-tall
                    // region starting at y=80.
                    fullBitmap = Bitmap.createBitmap(bitmap, 0, statusBarHeight,
                            width, height - ScreenUtils.getNavigationBarHeight(OcrRecognizePartActivity.this) - statusBarHeight);
                    buffer.clear();
                    image.close();
                } catch (Exception e) {
                    // Any failure yields null, so startRecognition skips OCR and only releases the
                    // capture resources.
                    fullBitmap = null;
                }
            }
            return fullBitmap;
        }

        protected void startRecognition(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                try {
                    // Scaling to captureLayout's size lets the crop rectangle, given in that
                    // layout's coordinates, be applied directly.
                    Bitmap scaledBitmap = ImageUtils.resizeBitmap(bitmap, captureLayout.getWidth(), captureLayout.getHeight());
                    // Throws IllegalArgumentException when the rectangle leaves the scaled bitmap
                    // or has zero size, for example captureX 1000 with captureWidth 200 on a
                    // 1080-wide layout.
                    screenBitmap = Bitmap.createBitmap(scaledBitmap, captureX, captureY, captureWidth, captureHeight);
                    // The activity is both the context and the OcrCallback, so the result returns
                    // through onOcrResult.
                    ocrRecognizer = new OcrRecognizer(OcrRecognizePartActivity.this, screenBitmap, OcrRecognizePartActivity.this);
                    ocrRecognizer.start();
                } catch (IllegalArgumentException e) {
                    TalkBackBridge.speak("识别错误，请确认焦点在屏幕内");
                    finish();
                }
            }
            // Runs whether or not recognition started, since one frame is all that is needed;
            // afterwards imageReader is null, so any queued acquire message ends in acquireImage's
            // catch.
            releaseResources();
        }
    }


    /**
     * Turns queued message codes into calls on the owner activity.
     */
    private class ActivityHandler extends ParentHandler<OcrRecognizePartActivity> {
        private static final int MSG_IDLE = 0x6e;
        private static final int MSG_START_CAPTURE = 0x6f;
        private static final int MSG_ACQUIRE_IMAGE = 0x70;
        private static final int MSG_VIRTUAL_DISPLAY = 0x71;
        private static final int MSG_FINISH = 0x72;

        public ActivityHandler(OcrRecognizePartActivity owner) {
            super(owner);
        }

        @Override
        protected void dispatchMessage(Message msg, OcrRecognizePartActivity owner) {
            switch (msg.what) {
                case MSG_START_CAPTURE:
                    owner.onProjectionReady();
                    break;
                case MSG_ACQUIRE_IMAGE:
                    owner.acquireImage();
                    break;
                case MSG_VIRTUAL_DISPLAY:
                    owner.createVirtualDisplay();
                    break;
                case MSG_FINISH:
                    // getApplicationContext and finish here resolve to the enclosing activity
                    // instance, not to owner.
                    new TutorialSoundPlayer(getApplicationContext()).playEndSound();
                    finish();
                    break;
                default:
                    break;
            }
        }

        public void scheduleStartCapture() {
            sendEmptyMessageDelayed(MSG_START_CAPTURE, 5);
        }

        public void scheduleAcquireImage() {
            sendEmptyMessageDelayed(MSG_ACQUIRE_IMAGE, 100);
        }

        public void scheduleVirtualDisplay() {
            sendEmptyMessageDelayed(MSG_VIRTUAL_DISPLAY, 500);
        }
    }

    private void acquireImage() {
        Image image;
        try {
            // acquireNextImage returns null when no new frame is ready; any exception, including a
            // null or closed reader, simply ends polling.
            image = imageReader.acquireNextImage();
        } catch (Exception e) {
            return;
        }
        if (image == null) {
            // No frame yet: both messages are queued again, so polling continues until a frame
            // appears.
            scheduleCapture();
        } else {
            // executeParallel runs the conversion on the shared thread pool instead of the serial
            // executor.
            AsyncTaskCompat.executeParallel(new BitmapCaptureTask(), new Image[]{image});
        }
    }

    private void onProjectionReady() {
        // With no projection (consent data was null) no display is queued, and acquireImage keeps
        // receiving null frames.
        if (mediaProjection != null) {
            handler.scheduleVirtualDisplay();
        }
    }

    private void createVirtualDisplay() {
        // Polling queues this message many times; the null check means only the first one creates
        // a display.
        if (mediaProjection != null && virtualDisplay == null) {
            // AUTO_MIRROR copies the default display into the reader's surface at the screen's
            // width, height and density.
            virtualDisplay = mediaProjection.createVirtualDisplay("screen-mirror",
                    screenWidth, screenHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    imageReader.getSurface(), null, null);
        }
    }

    private void releaseVirtualDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }

    private void stopProjection() {
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    /**
     * Each step nulls its field, so this can run from both startRecognition and onDestroy. The
     * display is released before the projection stops and the reader closes, so nothing still
     * writes to the reader's surface.
     */
    private void releaseResources() {
        releaseVirtualDisplay();
        stopProjection();
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    public void initMediaProjection(Intent data) {
        if (data != null) {
            // A null data intent leaves mediaProjection null, and onProjectionReady then never
            // schedules the display.
            mediaProjection = getMediaProjectionManager()
                    .getMediaProjection(Activity.RESULT_OK, data);
        }
    }

    public MediaProjectionManager getMediaProjectionManager() {
        return (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    @Override
    public void onOcrResult(Ocr ocr) {
        // A null result closes the activity without opening the result screen.
        if (ocr == null) {
            finish();
        } else {
            StringBuilder strBuilder = new StringBuilder();
            // Type 1 joins every character of each word and ends each word with a newline. Type 0
            // writes one line per item, so items "ab" and "c" become "ab\nc\n". Any other type
            // yields an empty string, which the result screen shows as no text found.
            if (ocr.getOcrTyepe() == 1) {
                BaiduOcr baiduOcr = (BaiduOcr) ocr;
                for (Word word : baiduOcr.getWords_result()) {
                    for (Char ch : word.getChars()) {
                        strBuilder.append(ch.getChar());
                    }
                    strBuilder.append("\n");
                }
            } else if (ocr.getOcrTyepe() == 0) {
                TencentOcr tencentOcr = (TencentOcr) ocr;
                for (TencetWord word : tencentOcr.getItems()) {
                    strBuilder.append(word.getItemstring());
                    strBuilder.append("\n");
                }
            }
            Intent ocrResultDisplayIntent = new Intent(this, OcrResultDisplayActivity.class);
            // The keys must match those read in OcrResultDisplayActivity.initViews.
            ocrResultDisplayIntent.putExtra(EXTRA_SUPPORT_ADD_LABEL, supportAddLabel);
            ocrResultDisplayIntent.putExtra("ocr_result", strBuilder.toString());
            startActivity(ocrResultDisplayIntent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Repeating releaseResources is harmless because each resource is nulled after release;
        // Runtime.gc only suggests a collection.
        releaseResources();
        ocrRecognizer = null;
        Runtime.getRuntime().gc();
    }
}
