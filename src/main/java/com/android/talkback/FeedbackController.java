package com.android.talkback;

import android.os.Bundle;

/** The service's spoken feedback: what it says, whether it may speak, and what it said last. */
public class FeedbackController {

    private final SpeechController speechController;
    private boolean speechEnabled = true;
    private RecognizedText recognizedText = new RecognizedText("");

    public FeedbackController(SpeechController speechController) {
        this.speechController = speechController;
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

    public void interrupt() {
        speechController.interrupt();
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
