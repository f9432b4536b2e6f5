package com.android.talkback;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.android.utils.SynthProxyFactory;
import com.belsalor.tts.SynthProxy;

import net.evnotec.tback.util.PreferenceHelper;

/**
 * Speaks through Android's TextToSpeech. Text given before the engine is ready is kept and spoken
 * once it is.
 */
public class SpeechController implements TextToSpeech.OnInitListener {

    /** Queue mode that drops what is being spoken; any other mode adds to the queue. */
    public static final int QUEUE_MODE_INTERRUPT = 0;

    private final Context context;
    private TextToSpeech tts;
    private boolean ready;
    private CharSequence pending;
    private int utteranceId;

    public SpeechController(Context context) {
        this.context = context;
        SynthProxy.reloadSettings(context);
        SynthProxyFactory.useInternalSynth =
                !PreferenceHelper.getBoolean(context, "sp_key_engine_other_type", false);
        tts = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        if (ready && pending != null) {
            speak(pending, QUEUE_MODE_INTERRUPT, 0, null);
        }
        pending = null;
    }

    public void speak(CharSequence text, int queueMode, int flags, Bundle params) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (!ready) {
            pending = text;
        }
        int mode = queueMode == QUEUE_MODE_INTERRUPT ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
        // The bundled engine's speed, pitch and volume, unless a third-party engine is chosen.
        Bundle speakParams = SynthProxyFactory.useInternalSynth ? SynthProxy.applySettings(tts, params) : params;
        tts.speak(text, mode, speakParams, "tback" + (utteranceId++));
    }

    public void interrupt() {
        tts.stop();
    }

    /** Starts a new engine, so that changed engine settings take effect. */
    public void restart() {
        tts.shutdown();
        ready = false;
        tts = new TextToSpeech(context, this);
    }

    public void shutdown() {
        tts.shutdown();
    }
}
