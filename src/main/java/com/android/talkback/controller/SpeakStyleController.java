/*
 * Cycles a stored engine style forward or back, saves the new value, applies it through
 * SynthProxy.setStyle and speaks the chosen style's name right away.
 */
package com.android.talkback.controller;

import com.android.talkback.SpeechController;
import com.belsalor.tts.SynthProxy;
import com.google.android.marvin.talkback.TalkBackService;

import net.evnotec.tback.activity.SpeechEngineSetting.StyleActivity;
import net.evnotec.tback.util.PreferenceHelper;

/**
 * Steps through the bundled engine's speaking styles (the StyleActivity setting) and says the one
 * chosen.
 */
public class SpeakStyleController {

    private static final String KEY = "sp_key_engine_style_type";
    private final TalkBackService service;

    public SpeakStyleController(TalkBackService service) {
        this.service = service;
    }

    public void nextStyle() {
        step(1);
    }

    public void previousStyle() {
        step(-1);
    }

    /** Styles in StyleActivity's order: position 0 is value 1, position 1 is value 0. */
    private void step(int direction) {
        String[] names = StyleActivity.styleNames.split(",");
        // A stored 1, or no stored value at all, maps to position 0; any other stored value maps
        // to position 1.
        int position = PreferenceHelper.getInt(service, KEY, 1) == 1 ? 0 : 1;
        // Adding names.length keeps the sum non-negative before the modulo: with two names,
        // position 0 stepping back gives (0 - 1 + 2) % 2 = 1.
        position = (position + direction + names.length) % names.length;
        int value = position == 0 ? 1 : 0;
        PreferenceHelper.setInt(service, KEY, value);
        SynthProxy.setStyle(value);
        // QUEUE_MODE_INTERRUPT cuts off current speech, so the new style's name is heard at once.
        service.getFeedbackController().speak(names[position], SpeechController.QUEUE_MODE_INTERRUPT, 0, null);
    }
}
