/*
 * Passes each sound request straight to the FeedbackController given at construction; it keeps no
 * state besides that reference and adds no queuing or filtering of its own.
 */
package com.android.talkback.controller;

import com.android.talkback.FeedbackController;

/** Plays the service's short sounds. */
public class SoundController {

    private final FeedbackController feedbackController;

    public SoundController(FeedbackController feedbackController) {
        this.feedbackController = feedbackController;
    }

    /** Plays a raw sound resource. */
    public void playSound(int rawResId) {
        feedbackController.playSound(rawResId);
    }
}
