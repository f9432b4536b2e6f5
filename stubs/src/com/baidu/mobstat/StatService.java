// Stand-in for the Baidu statistics SDK, which no package registry serves. It records the calls
// the app makes (for a test to read) and sends nothing anywhere.
package com.baidu.mobstat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class StatService {

    /** The calls made so far, e.g. "start", "onResume:HomePageActivity". */
    public static final List<String> EVENTS = new ArrayList<>();

    public static void start(Context context) {
        EVENTS.add("start");
    }

    public static void onResume(Context context) {
        EVENTS.add("onResume:" + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        EVENTS.add("onPause:" + context.getClass().getSimpleName());
    }
}
