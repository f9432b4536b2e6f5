/*
 * Registers a media provider that always reports one screenshot taken just now. It then sends a
 * change notification for image 7 and checks that a listener on ScreenshotMonitor receives that
 * URI exactly once. SavePictureListenerServiceTest reuses the Media provider.
 */
package net.evnotec.tback.tutorial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotMonitorTest {

    /** The media store with one newest image, a screenshot taken now. */
    public static class Media extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Values are matched to the projection by position, and MatrixCursor rejects a row
            // whose length differs from the column count, so the query must ask for exactly three
            // columns: id, path and time.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The time is read from the clock at each query, so the image is always recent.
            cursor.addRow(new Object[] {7, "/sdcard/Pictures/Screenshots/s.png", System.currentTimeMillis()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void newScreenshotReachesListener() {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        final List<Uri> seen = new ArrayList<>();
        ScreenshotMonitor.getInstance(RuntimeEnvironment.getApplication())
                .addOnScreenshotListener(new ScreenshotMonitor.OnScreenshotListener() {
                    @Override
                    public void onScreenshot(Uri uri) {
                        seen.add(uri);
                    }
                });
        RuntimeEnvironment.getApplication().getContentResolver()
                .notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), null);
        // Runs whatever the notification posted to the main looper before the listener's list is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, seen.size());
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), seen.get(0));
    }
}
