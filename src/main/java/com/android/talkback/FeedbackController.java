/*
 * Sits between the service and SpeechController. Every spoken text passes through speak, which
 * drops it while speech is off and otherwise records it as the RecognizedText to copy. The
 * variants either keep the copy text apart from its spoken form or leave the recorded text
 * untouched. Raw sounds load lazily into one SoundPool: the first request plays from the
 * load-complete callback at a stored volume, and later requests go through SoundPlayTask.
 * Vibration patterns come from int array resources, and interrupt stops both speech and vibration.
 */
package com.android.talkback;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.android.tback.R;
import com.android.utils.SharedPrefUtils;

import net.evnotec.tback.util.PreferenceHelper;

/**
 * The service's feedback: what it says, whether it may speak, what it said last, and its sounds
 * and vibrations.
 */
public class FeedbackController {

    private final Context context;
    private final SpeechController speechController;
    /**
     * Up to four sounds play at once, on the music stream.
     */
    private final SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
    /** Sound ids by raw resource id, as SoundPool loaded them. */
    private final SparseIntArray soundIds = new SparseIntArray();
    /** The volume of each sound's first play, by sound id, for when it has loaded. */
    private final SparseArray<Float> loadVolumes = new SparseArray<>();
    /**
     * While false, speak returns at once and the last RecognizedText is kept.
     */
    private boolean speechEnabled = true;
    /**
     * Starts as empty text, so getRecognizedText never returns null.
     */
    private RecognizedText recognizedText = new RecognizedText("");

    public FeedbackController(Context context, SpeechController speechController) {
        this.context = context;
        this.speechController = speechController;
        // playAuditory calls load only for a resource with no id yet, so this listener plays only
        // the first request of each sound.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int soundId, int status) {
                // Status 0 means the load succeeded. Any other status plays nothing.
                if (status == 0) {
                    // Falls back to full volume when no volume was stored for this id.
                    float volume = loadVolumes.get(soundId, 1.0f);
                    pool.play(soundId, volume, volume, 0, 0, 1.0f);
                }
            }
        });
    }

    public void speak(CharSequence text, int queueMode, int flags, Bundle params) {
        // Null or empty text neither speaks nor replaces the recorded text.
        if (!speechEnabled || text == null || text.length() == 0) {
            return;
        }
        // Recorded just before speaking, so copying offers exactly what was sent to the engine.
        recognizedText = new RecognizedText(text);
        speechController.speak(text, queueMode, flags, params);
    }

    /** Adds the text to the queue after what is being spoken. */
    public boolean speakSequence(CharSequence text) {
        // Queue mode 1 is not QUEUE_MODE_INTERRUPT, so SpeechController turns it into QUEUE_ADD.
        speak(text, 1, 0, null);
        // Returns whether speech was on, which is whether the text could be spoken at all.
        return speechEnabled;
    }

    public RecognizedText getRecognizedText() {
        return recognizedText;
    }

    /** Speaks {@code spoken}, a form of {@code text} such as text with its control's type, and keeps text to copy. */
    public void speak(CharSequence text, CharSequence spoken, int queueMode) {
        // speak first records the spoken form. When speech is on, that record is then replaced by
        // the plain text, so copying leaves out the control type.
        speak(spoken, queueMode, 0, null);
        if (speechEnabled) {
            recognizedText = new RecognizedText(text);
        }
    }

    /** Speaks a message of the service's own, such as a mode's name, keeping the text to copy as it was. */
    public void speakMessage(CharSequence text, int queueMode) {
        // The record made inside speak is undone by restoring this, so a message of the service
        // never becomes the text to copy.
        RecognizedText kept = recognizedText;
        speak(text, queueMode, 0, null);
        recognizedText = kept;
    }

    public void interrupt() {
        speechController.interrupt();
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
    }

    /**
     * Plays a raw sound; the first time, it plays once SoundPool has loaded it. 音效方案
     * ("sp_key_volume_effects_type") 3 is 无, the other schemes share the one sound set; 音效音量
     * ("sp_key_sound_scheme") 0, 1, 2 plays it at a third, two thirds or all of the volume.
     */
    public void playAuditory(int rawResId, float rate, float volume) {
        // Scheme 3 silences every sound before anything is loaded.
        if (PreferenceHelper.getInt(context, "sp_key_volume_effects_type", 0) == 3) {
            return;
        }
        // For example, a caller volume of 1.0 gives 1/3 at level 0, 2/3 at level 1 and 1.0 at the
        // default level 2.
        volume = volume * (PreferenceHelper.getInt(context, "sp_key_sound_scheme", 2) + 1) / 3f;
        // SparseIntArray returns 0 for a missing key, so 0 here means the sound has not been
        // loaded yet.
        int soundId = soundIds.get(rawResId);
        if (soundId == 0) {
            soundId = soundPool.load(context, rawResId, 1);
            soundIds.put(rawResId, soundId);
            // The load listener reads this volume. The first play always uses rate 1.0, whatever
            // rate was asked for.
            loadVolumes.put(soundId, volume);
        } else {
            // Already loaded: the play goes to SoundPlayTask with the caller's rate.
            new SoundPlayTask(soundPool, soundId, volume, rate).execute();
        }
    }

    public void playSound(int rawResId) {
        playAuditory(rawResId, 1.0f, 1.0f);
    }

    /** Vibrates with the pattern an int array resource holds (off and on times in ms). */
    public void playHaptic(int patternResId) {
        // 音效设置's 震动反馈.
        if (!SharedPrefUtils.getBooleanPref(SharedPrefUtils.getSharedPreferences(context), context.getResources(),
                R.string.a_0, R.bool.j)) {
            return;
        }
        int[] values = context.getResources().getIntArray(patternResId);
        // Resources hold ints but Vibrator.vibrate takes longs, so the pattern is widened one
        // element at a time.
        long[] pattern = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            pattern[i] = values[i];
        }
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(pattern, -1);
    }

    public void refresh() {
        // Replaces the TTS engine so that changed engine settings apply.
        speechController.restart();
    }

    public void setSpeechEnabled(boolean enabled) {
        // Turning speech off also cuts off what is being said now. Turning it on replays nothing.
        if (!enabled) {
            interrupt();
        }
        speechEnabled = enabled;
    }
}
