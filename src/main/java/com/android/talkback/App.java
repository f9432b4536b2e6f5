package com.android.talkback;

import android.app.Application;

/** The application. */
public class App extends Application {

    /** Set while the app's own screens are to be kept open (read by ActivityStack). */
    public static boolean keepActivities;
}
