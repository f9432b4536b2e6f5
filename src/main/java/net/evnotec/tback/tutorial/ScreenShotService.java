/*
 * Captures the screen as a Bitmap through MediaProjection and hands it to TutorialActivity.
 * onCreate reads the display size and density, creates a one-image ImageReader of that size and
 * prepares a directory under the app's files. requestScreenshot, called by the shake listener or
 * from outside, posts two steps. After 5 ms it sets up the projection and schedules a virtual
 * display 500 ms later that mirrors the screen into the reader; after 100 ms captureImage starts
 * polling the reader every 100 ms until a frame arrives. ImageToBitmapTask converts that frame,
 * stores it in screenshot and launches TutorialActivity; capture needs setProjectionData to have
 * been given a permission result first.
 */
package net.evnotec.tback.tutorial;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.RequiresApi;
import android.support.v4.os.AsyncTaskCompat;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.marvin.talkback.TalkBackService;

import java.io.File;
import java.nio.ByteBuffer;

import net.evnotec.tback.ocr.ScreenUtils;
import net.evnotec.tback.util.ToastUtils;

public class ScreenShotService extends Service {

    private static File screenshotDir;
    private static File intentFile;
    private final String intentFileName = "data.intent";
    private WindowManager windowManager;
    private int densityDpi;
    private int width;
    private int height;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private MediaProjection mediaProjection;
    /**
     * Static, so it outlives any one service instance. createMediaProjection pairs it with
     * RESULT_OK to obtain the projection.
     */
    private static Intent projectionIntent = null;
    private static ScreenShotService instance = null;
    /**
     * Makes the shake trigger fire once: the listener sets it to false after firing, and nothing
     * in this class sets it back to true.
     */
    public static boolean enabled = true;

    /**
     * The threshold is compared with the size of the change in accelerometer values per second,
     * not with a raw reading.
     */
    private static final int SHAKE_THRESHOLD = 80;
    private static final int SHAKE_INTERVAL_MS = 500;
    private SensorEventListener shakeListener;
    private long lastShakeTime;
    private float lastX;
    private float lastY;
    private float lastZ;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Vibrator vibrator;

    private Bitmap screenshot;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public ScreenShotService() {
        super();
        // lastShakeTime starts at 0, so the first event's interval is the whole current epoch
        // time, its speed is close to 0 and it only records the starting values.
        shakeListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                long nowTime = System.currentTimeMillis();
                long intervalTime = nowTime - lastShakeTime;
                // Events are sampled at most once every 500 ms; the events in between are dropped
                // without updating the last values.
                if (intervalTime >= SHAKE_INTERVAL_MS) {
                    lastShakeTime = nowTime;
                    float[] values = sensorEvent.values;
                    float x = values[0];
                    float y = values[1];
                    float z = values[2];
                    float deltaX = x - lastX;
                    float deltaY = y - lastY;
                    float deltaZ = z - lastZ;
                    lastX = x;
                    lastY = y;
                    lastZ = z;
                    double delta = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
                    // Example: a change from (0, 0, 9.8) to (3, 4, 9.8) over 500 ms gives a delta
                    // of 5 and a speed of 5 / 500 * 1000 = 10, below 80. Reaching 80 needs a
                    // change of about 40 within the same 500 ms.
                    final double speed = delta / intervalTime * 1000.0;
                    ToastUtils.show(getApplicationContext(), speed + "");
                    if (speed >= SHAKE_THRESHOLD && enabled) {
                        vibrator.vibrate(300);
                        requestScreenshot();
                        enabled = false;
                    }
                }
            }
        };
    }

    /**
     * Must be called before a capture. Without it createMediaProjection leaves mediaProjection
     * null, no virtual display is made and captureImage stops polling.
     */
    public static void setProjectionData(Intent projectionIntent) {
        ScreenShotService.projectionIntent = projectionIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initDisplay();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The reader and every virtual display keep the width, height and density read here, because
     * nothing updates them later.
     */
    private void initDisplay() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        densityDpi = metrics.densityDpi;
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        createImageReader();
        screenshotDir = new File(getApplicationContext()
                .getFilesDir().getAbsolutePath() + "/sccreenshot");
        if (!screenshotDir.exists()) {
            screenshotDir.mkdirs();
        }

        intentFile = new File(screenshotDir, intentFileName);
    }

    public static Intent getProjectionIntent() {
        return projectionIntent;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void createImageReader() {
        // RGBA_8888 keeps 4 bytes per pixel, the same as the ARGB_8888 bitmap that convertImage
        // copies the frame into. With maxImages 1, each acquired image must be closed before the
        // reader can deliver the next one.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
    }

    public static ScreenShotService getInstance() {
        return instance;
    }

    public Bitmap getScreenshot() {
        return screenshot;
    }

    public void requestScreenshot() {
        // Does nothing while a TalkBackService instance exists; captureImage and convertImage
        // repeat this check.
        if (TalkBackService.getInstance() == null) {
            {
                Handler handler = new Handler();
                // The steps are ordered by delay: the mirror setup runs at 5 ms and the first
                // capture attempt at 100 ms. The display itself only appears about 500 ms after
                // that setup, so the first polls find no frame.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //启动屏幕录制
                        startMirrorIfReady();
                    }
                }, 5);

                //截图
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //抓取屏幕快照
                        captureImage();
                    }
                }, 100);
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void captureImage() {
        if (TalkBackService.getInstance() == null) {
            // acquireNextImage returns null while no new frame has arrived. In that case polling
            // repeats every 100 ms as long as a projection exists, and stops without a result if
            // there is none.
            Image image = imageReader.acquireNextImage();
            if (image != null) {
                AsyncTaskCompat.executeParallel(new ImageToBitmapTask(), image);
            } else if (mediaProjection != null) {
                //显示尚未出帧，稍后再抓取
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        captureImage();
                    }
                }, 100);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startMirrorIfReady() {
        // Both branches start the virtual display; the only difference is that the projection is
        // created first when missing.
        if (mediaProjection != null) {
            startVirtualDisplay();
        } else {
            createMediaProjection();
            startVirtualDisplay();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startVirtualDisplay() {
        // Every request creates a new virtual display after 500 ms. handleBitmap releases it once
        // a bitmap has been produced.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //创建VirtualDisplay对象
                if (mediaProjection != null) {
                    // AUTO_MIRROR copies the contents of the default display onto the reader's
                    // surface, which is what feeds acquireNextImage.
                    virtualDisplay = mediaProjection.createVirtualDisplay("screen-mirror",
                            width,
                            height,
                            densityDpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                            imageReader.getSurface(),
                            null,
                            null);
                }
            }
        }, 500);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void createMediaProjection() {
        if (projectionIntent != null) {
            mediaProjection = getProjectionManager().getMediaProjection(Activity.RESULT_OK, projectionIntent);
        }
    }

    public MediaProjectionManager getProjectionManager() {
        return (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void releaseVirtualDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void onDestroy() {
        // The virtual display is released before the projection that owns it is stopped, and the
        // reader is closed last.
        super.onDestroy();
        releaseVirtualDisplay();
        stopMediaProjection();
        imageReader.close();
        if (screenshot != null) {
            screenshot.recycle();
        }
        screenshot = null;
        instance = null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopMediaProjection() {
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    public class ImageToBitmapTask extends AsyncTask<Image, Object, Bitmap> {

        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        protected Bitmap doInBackground(Image... images) {
            return convertImage(images);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            handleBitmap(bitmap);
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        protected Bitmap convertImage(Image... images) {
            Bitmap bitmap = null;
            // If the screen reader started after the request, the frame is closed without
            // conversion and null is returned.
            final int talkBackState = TalkBackService.getInstance() == null ? 0 : 1;
            if (images != null && images.length >= 1 && images[0] != null && talkBackState != 1) {
                Image image = images[0];
                int width = image.getWidth();
                int height = image.getHeight();
                final Image.Plane[] planes = image.getPlanes();
                final ByteBuffer byteBuffer = planes[0].getBuffer();
                //每个像素的间距
                int pixelStride = planes[0].getPixelStride();
                //总的间距，屏幕宽度和图片的间距
                int rowStride = planes[0].getRowStride();
                int rowPadding = rowStride - pixelStride * width;
                bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(byteBuffer);
                int statusBarHeight = ScreenUtils.getStatusBarHeight(ScreenShotService.this);
                int navigationBarHeight = ScreenUtils.getNavigationBarHeight(ScreenShotService.this);
                bitmap = Bitmap.createBitmap(bitmap, 0, statusBarHeight, width, height - statusBarHeight - navigationBarHeight);
                // Closing the image frees the reader's only slot. An image left open would block
                // later acquires.
                image.close();
            } else if (images != null && images.length >= 1 && images[0] != null) {
                images[0].close();
            }
            return bitmap;
        }

        /**
         * Runs on the main thread through onPostExecute. A null bitmap launches nothing and leaves
         * the virtual display in place.
         */
        protected void handleBitmap(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                screenshot = bitmap;
                final Intent intent = new Intent(getApplicationContext(), TutorialActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                // The display is released after each screenshot, so the next request builds a new
                // one.
                releaseVirtualDisplay();
            }
        }
    }

}
