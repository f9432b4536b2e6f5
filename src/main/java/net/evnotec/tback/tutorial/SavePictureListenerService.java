/*
 * Started service that watches for new screenshots through ScreenshotMonitor and opens an activity
 * for each one. If the screen reader is inactive and less than ten minutes have passed since
 * onCreate, the screenshot's URI goes to TutorialActivity. Otherwise the URI goes to
 * OcrRecognizeActivity, but only on systems older than Lollipop and only in the OCR navigation
 * mode. The static instance is set in onCreate; onDestroy stops the monitor and clears the
 * instance.
 */
package net.evnotec.tback.tutorial;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.android.talkback.ContextMenuItem;
import com.google.android.marvin.talkback.TalkBackService;

import net.evnotec.tback.Agency;
import net.evnotec.tback.ocr.OcrRecognizeActivity;

public class SavePictureListenerService extends Service {

    /**
     * 10 * 1000 * 60 = 600000 ms, ten minutes measured on the uptime clock from the moment
     * startTime is taken.
     */
    private static final long TIMEOUT_MS = 10 * 1000 * 60;
    protected static final String TAG = "SavePictureService";

    private ScreenshotMonitor screenObserver;
    private static SavePictureListenerService instance;

    private long startTime;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so binding returns null.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        screenObserver = ScreenshotMonitor.getInstance(this);
        startTime = SystemClock.uptimeMillis();
        // 开始监听
        screenObserver.addOnScreenshotListener(new ScreenshotMonitor.OnScreenshotListener() {
            public void onScreenshot(Uri uri) {
                // Ignore events arriving within 5 ms of the service start
                if (SystemClock.uptimeMillis() - startTime < 5) {
                    return;
                }
                int talkbackState = TalkBackService.getServiceState();
                // Example: with the reader inactive, a screenshot taken 9 minutes after start
                // opens the tutorial. The same screenshot at 11 minutes falls to the else branch,
                // which does nothing on Lollipop or later.
                if (talkbackState == TalkBackService.SERVICE_STATE_INACTIVE && SystemClock.uptimeMillis() - startTime < TIMEOUT_MS) {
                    // tutorial
                    Intent intent = new Intent(SavePictureListenerService.this, TutorialActivity.class);
                    intent.setData(uri);
                    // A Service context has no activity task of its own, so starting an activity
                    // from it needs NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    // 5.0 以下系统，采用Ocr识图模式
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        //判断是否为图像模式
                        if (Agency.getInstance().getNavigationMode() == ContextMenuItem.OCR) {
                            // OCR识图
                            Intent intent = new Intent(SavePictureListenerService.this, OcrRecognizeActivity.class);
                            intent.setData(uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                }

            }

        });
    }

    /**
     * 返回该服务的当前实例
     */
    public static SavePictureListenerService getInstance() {
        // Returns null before onCreate has run and after onDestroy.
        return instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (screenObserver != null) {
            screenObserver.stop();
        }
        instance = null;
    }
}
