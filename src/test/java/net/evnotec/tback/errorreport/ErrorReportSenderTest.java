/*
 * Sends crash reports through ErrorReportSender to the stub server in two ways. The first calls
 * the sender directly with a hand-built ACRA report. The second goes through ACRA's own path: a
 * silent exception starts SenderService, which the test then runs itself. Both cases wait until
 * the server's crashes list is non-empty, then read the first entry by lower-case field name.
 */
package net.evnotec.tback.errorreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import net.evnotec.server.ServerRule;
import net.evnotec.server.StubServer;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.SenderService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportSenderTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void crashReportReachesServer() throws Exception {
        // The report is filled by hand with five fields. The server entry is then checked for the
        // stack trace, the phone model and the date.
        CrashReportData report = new CrashReportData();
        report.putString(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom");
        report.putString(ReportField.PHONE_MODEL, "robolectric");
        report.putString(ReportField.APP_VERSION_NAME, "1.0");
        report.putString(ReportField.ANDROID_VERSION, "15");
        report.putString(ReportField.USER_CRASH_DATE, "2024-05-06T07:08:09.000+0000");
        // ErrorReportSender acts as the factory here. create is given a null configuration, and
        // the sender it returns posts the report.
        new ErrorReportSender().create(RuntimeEnvironment.getApplication(), null)
                .send(RuntimeEnvironment.getApplication(), report);

        ServerRule.await(() -> !StubServer.crashes.isEmpty());
        Map<String, String> crash = StubServer.crashes.get(0);
        assertEquals("java.lang.IllegalStateException: boom", crash.get("stack_trace"));
        assertEquals("robolectric", crash.get("phone_model"));
        // The 28-character crash date given above reaches the server as 14 characters, so the
        // sender reformats it rather than passing it through.
        assertEquals(14, crash.get("user_crash_date").length());
    }

    @Test
    public void silentExceptionReachesServerThroughTheDeclaredSenderService() {
        Application app = RuntimeEnvironment.getApplication();
        // ACRA keeps the first test's application for the whole run: start it on this one, as App does.
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
        // Clearing the static field first is what makes init bind to this test's application.
        ACRA.init(app);
        // The silent exception is not sent in-line. ACRA starts SenderService, which Robolectric
        // records without running.
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("silent"));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SenderService.class.getName(), start.getComponent().getClassName());
        // A non-null resolution shows that the service is declared for the app, so the real start
        // would reach it.
        assertNotNull(app.getPackageManager().resolveService(start, 0));
        // The service is created and started by hand with the recorded intent, using flags 0 and
        // start id 1, so it processes the pending report.
        Robolectric.buildService(SenderService.class, start).create().startCommand(0, 1);
        ServerRule.await(() -> !StubServer.crashes.isEmpty());
        assertTrue(StubServer.crashes.get(0).get("stack_trace").contains("IllegalStateException: silent"));
    }
}
