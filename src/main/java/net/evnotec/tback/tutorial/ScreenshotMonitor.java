/*
 * Watches the internal and external image tables and reports a newly added screenshot's content
 * Uri to one listener. Each change reruns a query for the most recently added row. The row counts
 * only if it was taken within 10 seconds of now and its path contains "screenshot" in any case.
 * addOnScreenshotListener registers both observers and must run before any change can be handled;
 * stop unregisters them and nulls the path list. The single shared instance keeps the first
 * Context it was given.
 */
package net.evnotec.tback.tutorial;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 截屏监听，通过ContentObserver监听MediaStore的ContentProvider数据库变化。
 */
public class ScreenshotMonitor {
    private static final String					tag			= "PictureSaveListen";

    private static ScreenshotMonitor			instance;
    private Uri									imagesUri	= Uri.parse("content://media/external/images/media");
    // 已识别的截屏图片路径
    private List<String>						screenshotPaths;
    /**
     * Both observers are built with this main-looper handler, so checkLatestImage runs on the main
     * thread.
     */
    private final Handler						handler		= new Handler(Looper.getMainLooper());
    /**
     * 媒体库字段
     */
    private static final String[] PROJECTION = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,};

    private ContentObserver internalObserver;
    private ContentObserver externalObserver;

    private Context context;
    private OnScreenshotListener listener;

    private long lastCheckTime;// 上次检查的时间

    private ScreenshotMonitor(Context context) {
        this.context = context;
        screenshotPaths = new ArrayList<String>();// 内存中最多只存储20条
    }

    /**
     * Later calls ignore their context and return the instance built with the first one.
     */
    public static ScreenshotMonitor getInstance(Context context){
        if(instance == null){
            instance = new ScreenshotMonitor(context);
        }
        return instance;
    }

    /**
     * Registers with notifyForDescendants true, so changes to individual rows under either table
     * also arrive; the path list is reset, forgetting screenshots seen before.
     */
    public void addOnScreenshotListener(OnScreenshotListener listener) {
        internalObserver = new ImageObserver(handler, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        externalObserver = new ImageObserver(handler, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        context.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, internalObserver);
        context.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, externalObserver);

        this.listener = listener;
        if (screenshotPaths == null) {
            screenshotPaths = new ArrayList<String>();
        } else {
            screenshotPaths.clear();
        }
    }

    /**
     * After this the path list is null, so addOnScreenshotListener must be called again before any
     * further change callback can be handled.
     */
    public void stop() {
        if (internalObserver != null) {
            context.getContentResolver().unregisterContentObserver(internalObserver);
        }
        if (externalObserver != null) {
            context.getContentResolver().unregisterContentObserver(externalObserver);
        }
        this.listener = null;
        if (screenshotPaths != null) {
            screenshotPaths.clear();
            screenshotPaths = null;
        }
    }

    private class ImageObserver extends ContentObserver {
        private Uri uri;

        public ImageObserver(Handler handler, Uri uri) {
            super(handler);
            this.uri = uri;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Either callback form queries the observer's own table Uri, never the Uri of the
            // changed row.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            checkLatestImage(this.uri);
        }
    }

    /**
     * Sorting by date_added descending with limit 1 means only the newest row is examined, and the
     * break makes the loop body run at most once. A row taken 3000 ms ago passes the 10000 ms
     * window; one taken 15 s ago is ignored. The reported Uri is the observed table with the row
     * id appended, such as ".../images/media/57".
     */
    private void checkLatestImage(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, PROJECTION, null,
                    null, "date_added desc limit 1");
            // 只检查最新添加的一张图片
            while (cursor != null && cursor.moveToFirst()) {
                long now = System.currentTimeMillis();
                lastCheckTime = now;
                long taken = cursor.getLong(2);
                if (now - taken < 10000) {
                    String path = cursor.getString(1);
                    if(isScreenshot(path)){
                        Log.w(tag, "id = " + cursor.getInt(0));
                        Uri imageUri = Uri.withAppendedPath(uri, cursor.getInt(0) + "");
                        Log.w(tag, "imageUri = " + imageUri);
                        listener.onScreenshot(imageUri);
                        screenshotPaths.add(path);
                    }
                }
                break;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Case-insensitive substring match on the path. At 20 stored entries the five oldest are
     * dropped, leaving 15, before the caller appends the new one.
     */
    private boolean isScreenshot(String path){
        boolean isFind = false;
        if(path.toLowerCase().contains("screenshot")){
            if(screenshotPaths.size() >= 20){
                for(int i = 0; i < 5; i++)
                    screenshotPaths.remove(0);
            } // 最大存储数量20
            isFind = true;
        }
        return isFind;
    }

    public interface OnScreenshotListener {
        public abstract void onScreenshot(Uri uri);
    }
}
