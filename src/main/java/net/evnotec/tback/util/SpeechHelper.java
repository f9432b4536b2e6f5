/*
 * Keeps the context it is constructed with in a final field; it has no other state or behaviour.
 */
package net.evnotec.tback.util;

import android.content.Context;

/**
 * Speech for the receivers; ProximitySpeakerController keeps one for its context.
 */
public class SpeechHelper {

    private final Context context;

    public SpeechHelper(Context context) {
        this.context = context;
    }
}
