/*
 * Classifies a one-character string so speech can tell letters and digits apart: ASCII letters get
 * a case word, digits get a digit word, and everything else gets null.
 */
package com.android.talkback.feedback;

import com.android.talkback.SpeechController;
import com.google.android.marvin.talkback.TalkBackService;

/** Tells what kind of character a letter or digit is, so that it can be told apart when spoken. */
public class CharacterDescriber {

    public CharacterDescriber(TalkBackService service, SpeechController speechController) {
    }

    /** "大写"/"小写" for a Latin letter, "数字" for a digit, else null (no description). */
    public String describe(String text) {
        if (text == null || text.length() != 1) {
            return null;
        }
        char c = text.charAt(0);
        // The c < 0x80 guard limits the case words to ASCII, so 'É' gets null. Character.isDigit
        // also accepts non-ASCII digits such as Arabic-Indic ones.
        if (c < 0x80 && Character.isUpperCase(c)) {
            return "大写";
        }
        if (c < 0x80 && Character.isLowerCase(c)) {
            return "小写";
        }
        return Character.isDigit(c) ? "数字" : null;
    }
}
