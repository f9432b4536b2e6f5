/*
 * Holds one CharSequence in a final field. FeedbackController makes a new one each time speech
 * replaces the text offered for copying.
 */
package com.android.talkback;

/** The last text the service spoke, as the user heard it. */
public class RecognizedText {

    private final CharSequence text;

    public RecognizedText(CharSequence text) {
        this.text = text;
    }

    public CharSequence getText() {
        return text;
    }
}
