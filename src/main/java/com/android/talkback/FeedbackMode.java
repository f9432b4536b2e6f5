/*
 * Enum of the four feedback modes a screen can ask for, where DEFAULT means nothing special; the
 * values carry no data.
 */
package com.android.talkback;

/**
 * What the screen in front asks of the feedback: nothing special, a page marked with a guidepost,
 * a seek bar, or an edit text being typed in. Each but DEFAULT names the navigation-menu mode of the
 * same name.
 */
public enum FeedbackMode {
    DEFAULT, GUIDE_POST, PROGRESS, CHARACTER
}
