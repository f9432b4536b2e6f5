/*
 * Chooses at construction between the bundled SynthProxy engine and the platform TextToSpeech,
 * from the sp_key_engine_other_type preference. Every utterance then goes to that engine with a
 * queue mode, a volume and an optional stream. The platform engine reports readiness through
 * onInit: text asked for before then is held in pending and spoken with interrupt once the engine
 * is up. restart replaces only the platform engine, while interrupt and shutdown stop both
 * engines.
 */
package com.android.talkback;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.android.tback.R;
import com.android.utils.SharedPrefUtils;
import com.android.utils.SynthProxyFactory;
import com.belsalor.tts.SynthProxy;

import net.evnotec.tback.util.PreferenceHelper;

/**
 * Speaks through the bundled engine while it is selected, else through Android's TextToSpeech.
 * Text given before the engine is ready is kept and spoken once it is.
 */
public class SpeechController implements TextToSpeech.OnInitListener {

    /** Queue mode that drops what is being spoken; any other mode adds to the queue. */
    public static final int QUEUE_MODE_INTERRUPT = 0;

    private final Context context;
    private TextToSpeech tts;
    private final SynthProxy synthProxy;
    /**
     * Set only from onInit's status and cleared by restart. Only the platform-engine path reads
     * it.
     */
    private boolean ready;
    /**
     * Holds only the latest early text, because each early call overwrites it.
     */
    private CharSequence pending;
    /**
     * Counter that makes each utterance id unique: "tback0", "tback1" and so on.
     */
    private int utteranceId;

    public SpeechController(Context context) {
        this.context = context;
        // Engine settings are reloaded before the factory chooses and builds the engine.
        SynthProxy.reloadSettings(context);
        // Static flag: the bundled engine is used unless the other-engine preference is true.
        SynthProxyFactory.useInternalSynth =
                !PreferenceHelper.getBoolean(context, "sp_key_engine_other_type", false);
        // Created even while the bundled engine is in use, so interrupt, restart and shutdown
        // always have a platform engine to act on.
        tts = new TextToSpeech(context, this);
        synthProxy = SynthProxyFactory.create(context);
    }

    @Override
    public void onInit(int status) {
        // Any status other than SUCCESS leaves ready false.
        ready = status == TextToSpeech.SUCCESS;
        if (ready && pending != null) {
            // The held text goes out with interrupt, so it flushes the platform queue.
            speak(pending, QUEUE_MODE_INTERRUPT, 0, null);
        }
        // Cleared after the check, so a failed init drops the held text as well.
        pending = null;
    }

    public void speak(CharSequence text, int queueMode, int flags, Bundle params) {
        if (text == null || text.length() == 0) {
            return;
        }
        SharedPreferences prefs = SharedPrefUtils.getSharedPreferences(context);
        // 显示语音输出 (developer settings)
        if (SharedPrefUtils.getBooleanPref(prefs, context.getResources(), R.string.a2l, R.bool.a5)) {
            // The toast shows the text whichever engine speaks it.
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
        if (!ready && !SynthProxyFactory.useInternalSynth) {
            pending = text;
        }
        // For example, queueMode 1 from speakSequence gives QUEUE_ADD; only 0 flushes.
        int mode = queueMode == QUEUE_MODE_INTERRUPT ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
        // The caller's Bundle is copied, so adding the volume and stream keys leaves it unchanged.
        Bundle speakParams = params != null ? new Bundle(params) : new Bundle();
        // Positions 0-3 of VoiceDodgeSettingActivity: the media volume, 75 %, 50 % and 25 % of it.
        speakParams.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME,
                1f - 0.25f * prefs.getInt("sp_key_voice_dodge_type", 2));
        // While the R.string.a9x preference is on, speech goes to the accessibility stream. For
        // reference, the default dodge type 2 above gives volume 0.5.
        if (prefs.getBoolean(context.getString(R.string.a9x), false)) {
            speakParams.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_ACCESSIBILITY);
        }
        if (SynthProxyFactory.useInternalSynth) {
            // The bundled engine applies all its settings; it keeps early text itself.
            synthProxy.speak(text, mode, speakParams, "tback" + (utteranceId++));
            return;
        }
        // Reached only when the platform engine is selected.
        tts.speak(text, mode, speakParams, "tback" + (utteranceId++));
    }

    public void interrupt() {
        // Both engines are stopped, whichever one is in use.
        tts.stop();
        synthProxy.k();
    }

    /** Starts a new engine, so that changed engine settings take effect. */
    public void restart() {
        tts.shutdown();
        // With ready false, text that arrives before the new engine's onInit is held in pending.
        ready = false;
        tts = new TextToSpeech(context, this);
    }

    public void shutdown() {
        tts.shutdown();
        synthProxy.k();
    }
}
