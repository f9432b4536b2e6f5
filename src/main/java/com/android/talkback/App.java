/*
 * Starts ACRA crash reporting for the whole process when the application is attached, and the
 * class annotation hands every report to ErrorReportSender.
 */
package com.android.talkback;

import android.app.Application;
import android.content.Context;

import net.evnotec.tback.errorreport.ErrorReportSender;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/** The application. Crash reports go to the server through {@link ErrorReportSender}. */
@ReportsCrashes(reportSenderFactoryClasses = {ErrorReportSender.class})
public class App extends Application {

    /** Set while the app's own screens are to be kept open (read by ActivityStack). */
    public static boolean keepActivities;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // ACRA starts here, right after the base context is attached and before onCreate, so
        // crashes raised later by any component are already reported.
        ACRA.init(this);
    }
}
