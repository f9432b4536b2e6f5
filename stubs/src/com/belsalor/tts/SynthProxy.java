package com.belsalor.tts;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import net.evnotec.tback.util.PreferenceHelper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the bundled speech engine, whose native library is not available here. It keeps the
 * engine's settings in static fields (loaded from the app's preferences by reloadSettings) and
 * speaks through Android's TextToSpeech. Speed, volume and pitch are raw values from -32768 to
 * 32767, as the settings screens store them; the middle of the range is the engine's normal.
 * Besides the engine's own members, speak takes TextToSpeech's queue mode and params, so that the
 * service's speech keeps its queue, stream and volume against media through this engine.
 */
public class SynthProxy implements TextToSpeech.OnInitListener {

    /** Told when a text has been spoken: the text, and null or the error. */
    public interface b {
        void a(String text, String error);
    }

    private static int speed = 50;
    private static int volume = 50;
    private static int pitch = 50;
    /** 1: 平铺直叙 (plain), 0: 一字一顿 (one character at a time). */
    private static int style = 1;
    private static int role = 3;
    /** 0: automatic, 1: letters and digits one by one, 2: whole words and numbers. */
    private static int mode = 0;

    private final TextToSpeech tts;
    private final List<b> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, String> texts = new ConcurrentHashMap<>();
    private boolean ready;
    private String pendingText;
    private String pendingId;
    private int pendingMode;
    private Bundle pendingParams;
    private int nextId;

    public SynthProxy(Context context) {
        reloadSettings(context);
        tts = new TextToSpeech(context, this);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                done(utteranceId, null);
            }

            @Override
            public void onError(String utteranceId) {
                done(utteranceId, "error");
            }
        });
    }

    public static void setSpeed(int raw) {
        speed = raw;
    }

    public static void setVolume(int raw) {
        volume = raw;
    }

    public static void setPitch(int raw) {
        pitch = raw;
    }

    public static void setStyle(int value) {
        style = value;
    }

    /** Sets the speaking role (voice code). */
    public static void d(int roleCode) {
        role = roleCode;
    }

    /** Sets how letters and digits are read. */
    public static void f(int readingMode) {
        mode = readingMode;
    }

    /** The speed. */
    public static int i() {
        return speed;
    }

    /** Sets the speed. */
    public static void i(int raw) {
        speed = raw;
    }

    public static void reloadSettings(Context context) {
        speed = PreferenceHelper.getInt(context, "sp_key_engine_speed_type", 50);
        volume = PreferenceHelper.getInt(context, "sp_key_engine_volume_type", 50);
        pitch = PreferenceHelper.getInt(context, "sp_key_engine_pitch_type", 50);
        style = PreferenceHelper.getInt(context, "sp_key_engine_style_type", 1);
        role = PreferenceHelper.getInt(context, "sp_key_engine_role_type", 3);
        mode = PreferenceHelper.getInt(context, "sp_key_engine_words_type", 0);
    }

    /**
     * Sets the engine's speed and pitch on tts and returns a copy of params carrying its
     * volume: 0..1 of the raw range times the volume params carry, the speed and pitch 0..2
     * times the normal.
     */
    public static Bundle applySettings(TextToSpeech tts, Bundle params) {
        tts.setSpeechRate(Math.max(0.1f, 2 * fraction(speed)));
        tts.setPitch(Math.max(0.1f, 2 * fraction(pitch)));
        Bundle result = params != null ? new Bundle(params) : new Bundle();
        float scale = params != null ? params.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f) : 1f;
        result.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, fraction(volume) * scale);
        return result;
    }

    private static float fraction(int raw) {
        return (raw + 32768f) / 65535f;
    }

    @Override
    public void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        if (ready && pendingText != null) {
            speak(pendingText, pendingMode, pendingParams, pendingId);
        }
        pendingText = null;
    }

    /** Speaks text, dropping what is being spoken; text given before the engine is ready is spoken again once it is. */
    public void b(String text, String utteranceId) {
        speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
    }

    /** Speaks text with the queue mode and params of TextToSpeech.speak, in the engine's settings. */
    public void speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        if (!ready) {
            pendingText = text.toString();
            pendingId = utteranceId;
            pendingMode = queueMode;
            pendingParams = params;
        }
        String id = utteranceId == null || utteranceId.isEmpty() ? "synth" + (nextId++) : utteranceId;
        texts.put(id, text.toString());
        String spoken = text.toString();
        if (mode == 1) {
            spoken = spoken.replaceAll("(?<=[A-Za-z0-9])(?=[A-Za-z0-9])", " ");
        }
        if (style == 0) {
            spoken = spoken.replaceAll("(?<=\\S)(?=\\S)", " ");
        }
        tts.speak(spoken, queueMode, applySettings(tts, params), id);
    }

    /** Stops speaking. */
    public void k() {
        tts.stop();
    }

    public void a(b listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void b(b listener) {
        listeners.remove(listener);
    }

    private void done(String utteranceId, String error) {
        String text = texts.remove(utteranceId);
        for (b listener : listeners) {
            listener.a(text, error);
        }
    }
}
