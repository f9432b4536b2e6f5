/*
 * Starts the stub server and publishes its return value in the evnotec.server system property,
 * which tearDown clears. It also gives every media source a length so sounds can be prepared. It
 * draws a fixed two-line text image and saves it as a PNG screenshot for the OCR tests to read.
 * waitFor polls the main looper until a condition holds or about 30 s have passed.
 */
package net.evnotec.tback.ocr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;

import net.evnotec.server.StubServer;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/** What the OCR tests share: the server with tesseract behind it, a screen with text, waiting. */
public class OcrFixture {

    /** Starts the server and gives the sounds a length, as the device's player would. */
    public static void setUp() throws IOException {
        System.setProperty("evnotec.server", StubServer.start(0));
        // Every source reports a 100 ms duration and no preparation delay, so preparing a sound
        // completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    public static void tearDown() {
        StubServer.stop();
        System.clearProperty("evnotec.server");
    }

    /** Two lines of dark text on white: "HELLO WORLD" and "OPEN 42". Needs native graphics. */
    public static Bitmap textImage() {
        // A 600 by 300 canvas with baselines at 90 and 200 and 56-pixel text keeps the two lines
        // well apart for recognition.
        Bitmap bitmap = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(56);
        canvas.drawText("HELLO WORLD", 30, 90, paint);
        canvas.drawText("OPEN 42", 30, 200, paint);
        return bitmap;
    }

    /** The text image saved as a screenshot file. */
    public static Uri textImageFile(File dir) throws IOException {
        // The name is fixed, so each call overwrites the same file in the given directory.
        File file = new File(dir, "Screenshot_1.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            textImage().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Runs the main looper until the condition holds (the OCR runs in the background). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 600 rounds of 50 ms. Sleeping before each idle gives the background work time to
        // post its result, which the idle then runs.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }
}
