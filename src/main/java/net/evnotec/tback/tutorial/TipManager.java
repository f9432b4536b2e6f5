/*
 * Speaks a tutorial tip through the text-to-speech manager, but only while no screen reader
 * service instance exists.
 */
package net.evnotec.tback.tutorial;

import android.content.Context;

import com.google.android.marvin.talkback.TalkBackService;

/**
 * Speaks the tutorial's tips while the screen reader is off.
 */
public class TipManager {
    private static TipManager instance;
    private final Context context;

    private TipManager(Context context) {
        this.context = context;
    }

    public static TipManager getInstance(Context context) {
        // Not synchronized; the first caller's context is kept for the process lifetime, and
        // contexts passed later are ignored.
        if (instance == null) {
            instance = new TipManager(context);
        }
        return instance;
    }

    public void show(String tip) {
        if (TalkBackService.getInstance() == null) {
            TtsManager.getInstance(context).speak(tip);
        }
    }
}
