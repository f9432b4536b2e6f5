/*
 * Gives other code static access to the service's context and FeedbackController for speech and
 * refresh. init stores both. Until it runs, refreshTalkback and speakWithMode log and return,
 * while speakSequence and showEmptyToast use the fields directly. copyAddressDb copies an asset
 * database into the app's files directory when no usable copy is there.
 */
package net.evnotec.tback;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.talkback.FeedbackController;
import com.android.talkback.SpeechController;
import com.google.android.marvin.talkback.TalkBackService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TalkBackBridge {
    private static Context appContext;
    private static FeedbackController feedbackController;

    public static void init(TalkBackService service, FeedbackController controller) {
        appContext = service;
        feedbackController = controller;
    }

    public static Context getContext() {
        return appContext;
    }

    public static void refreshTalkback() {
        // Logs and returns instead of refreshing when init has not stored a controller.
        if (feedbackController == null) {
            Log.i("baidu", "tb未开启");
            return;
        }
        feedbackController.refresh();
    }

    public static void showEmptyToast() {
        Toast.makeText(appContext, "", Toast.LENGTH_SHORT).show();
    }

    public static int speak(String text) {
        // Uses QUEUE_MODE_INTERRUPT and returns speakWithMode's 1 or 0.
        return speakWithMode(text, SpeechController.QUEUE_MODE_INTERRUPT);
    }


    /**
     * Returns 1 when the text was handed to the controller and 0 when init has not run.
     * queueMode is the queue mode of speak.
     */
    public static int speakWithMode(String text, int queueMode) {
        int ret;
        if (feedbackController == null) {
            Log.e("error", "Tb未打开");
            ret = 0;
        } else {
            feedbackController.speak(text, queueMode, 2, null);
            ret = 1;
        }
        return ret;
    }

    public static boolean speakSequence(CharSequence seq){
        // Has no null check, so init must have run before this is called.
        return feedbackController.speakSequence(seq);
    }
    // 从 /assets 中复制 address.db 到应用文件目录
    private static void copyAddressDb() {

        try {

            String path = TalkBackBridge.getContext().getFilesDir().getAbsolutePath() +
                    File.separator + "address.db";
            File out = new File(path);
            // Copies only when the file is absent or empty, so an existing non-empty copy is kept
            // even if the asset changes.
            if (!out.exists() || out.length() <= 0) {
                InputStream is = TalkBackBridge.getContext().getAssets()
                        .open("address.db");

                FileOutputStream fos = new FileOutputStream(out);
                // Reads in 1 KiB chunks until read returns -1. Writing only n bytes keeps the last
                // partial chunk from being padded.
                byte[] buffer = new byte[1024];
                while (true) {
                    int n = is.read(buffer);
                    if (n == -1) break;

                    fos.write(buffer, 0, n);
                }
                is.close();
                fos.close();

            }
        } catch (IOException e) {
            // An IOException is only printed; the method returns normally either way.
            e.printStackTrace();
        }

    }
}
