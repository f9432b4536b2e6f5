package com.baidu.mobstat;

import android.content.Context;

/**
 * Stand-in for the Baidu statistics SDK, which no package registry serves. It sends nothing
 * anywhere.
 */
public class StatService {

    public static void start(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
