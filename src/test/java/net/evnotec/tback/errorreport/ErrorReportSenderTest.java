package net.evnotec.tback.errorreport;

import static org.junit.Assert.assertEquals;

import net.evnotec.server.ServerRule;
import net.evnotec.server.StubServer;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportSenderTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void crashReportReachesServer() throws Exception {
        CrashReportData report = new CrashReportData();
        report.putString(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom");
        report.putString(ReportField.PHONE_MODEL, "robolectric");
        report.putString(ReportField.APP_VERSION_NAME, "1.0");
        report.putString(ReportField.ANDROID_VERSION, "15");
        report.putString(ReportField.USER_CRASH_DATE, "2024-05-06T07:08:09.000+0000");
        new ErrorReportSender().create(RuntimeEnvironment.getApplication(), null)
                .send(RuntimeEnvironment.getApplication(), report);

        ServerRule.await(() -> !StubServer.crashes.isEmpty());
        Map<String, String> crash = StubServer.crashes.get(0);
        assertEquals("java.lang.IllegalStateException: boom", crash.get("stack_trace"));
        assertEquals("robolectric", crash.get("phone_model"));
        assertEquals(14, crash.get("user_crash_date").length());
    }
}
