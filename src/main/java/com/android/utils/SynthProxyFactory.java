/*
 * Creates the bundled speech engine and holds a process-wide flag saying whether it is in use.
 */
package com.android.utils;

import android.content.Context;

import com.belsalor.tts.SynthProxy;

/** Makes the bundled engine; useInternalSynth says whether the app's speech uses its settings. */
public class SynthProxyFactory {

    /** False while the user has chosen a third-party engine (the system's speech settings). */
    public static boolean useInternalSynth = true;

    public static SynthProxy create(Context context) {
        // Each call builds a new instance; nothing is cached here.
        return new SynthProxy(context);
    }
}
