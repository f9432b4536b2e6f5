package com.android.talkback;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.SparseIntArray;

/**
 * The service's feedback: what it says, whether it may speak, what it said last, and its sounds
 * and vibrations.
 */
public class FeedbackController {

    private final Context context;
    private final SpeechController speechController;
    private final SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
    /** Sound ids by raw resource id, as SoundPool loaded them. */
    private final SparseIntArray soundIds = new SparseIntArray();
    private boolean speechEnabled = true;
    private RecognizedText recognizedText = new RecognizedText("");

    public FeedbackController(Context context, SpeechController speechController) {
        this.context = context;
        this.speechController = speechController;
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int soundId, int status) {
                if (status == 0) {
                    pool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
                }
            }
        });
    }

    public void speak(CharSequence text, int queueMode, int flags, Bundle params) {
        if (!speechEnabled || text == null || text.length() == 0) {
            return;
        }
        recognizedText = new RecognizedText(text);
        speechController.speak(text, queueMode, flags, params);
    }

    /** Adds the text to the queue after what is being spoken. */
    public boolean speakSequence(CharSequence text) {
        speak(text, 1, 0, null);
        return speechEnabled;
    }

    public RecognizedText getRecognizedText() {
        return recognizedText;
    }

    /** Speaks a message of the service's own, such as a mode's name, keeping the text to copy as it was. */
    public void speakMessage(CharSequence text, int queueMode) {
        RecognizedText kept = recognizedText;
        speak(text, queueMode, 0, null);
        recognizedText = kept;
    }

    public void interrupt() {
        speechController.interrupt();
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
    }

    /** Plays a raw sound; the first time, it plays once SoundPool has loaded it. */
    public void playAuditory(int rawResId, float rate, float volume) {
        int soundId = soundIds.get(rawResId);
        if (soundId == 0) {
            soundIds.put(rawResId, soundPool.load(context, rawResId, 1));
        } else {
            new SoundPlayTask(soundPool, soundId, volume, rate).execute();
        }
    }

    public void playSound(int rawResId) {
        playAuditory(rawResId, 1.0f, 1.0f);
    }

    /** Vibrates with the pattern an int array resource holds (off and on times in ms). */
    public void playHaptic(int patternResId) {
        int[] values = context.getResources().getIntArray(patternResId);
        long[] pattern = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            pattern[i] = values[i];
        }
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(pattern, -1);
    }

    public void refresh() {
        speechController.restart();
    }

    public void setSpeechEnabled(boolean enabled) {
        if (!enabled) {
            interrupt();
        }
        speechEnabled = enabled;
    }
}
