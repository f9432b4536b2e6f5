/*
 * Sends crash reports collected by ACRA to a backend as a signed form post. ACRA calls the
 * factory's create method to get a CrashReportSender, then calls its send method with the
 * collected report fields. send logs every field and copies five of them into a parameter map. It
 * reformats the crash date, adds a signature over the map and posts it asynchronously. The HTTP
 * callback only logs the outcome.
 */
package net.evnotec.tback.errorreport;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.evnotec.http.HttpCallback;
import net.evnotec.http.ResponseResult;
import net.evnotec.http.SignUtils;
import net.evnotec.http.EvnotecHttpClient;
import net.evnotec.http.error.ErrorInfo;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.sender.ReportSenderFactory;

public class ErrorReportSender implements ReportSenderFactory {

    @NonNull
    @Override
    public ReportSender create(@NonNull Context context, @NonNull ACRAConfiguration acraConfiguration) {
        // A new sender is built on each call. It is a non-static inner class, so it keeps a
        // reference to this factory.
        return new CrashReportSender();
    }

    private class CrashReportSender implements ReportSender {
        private static final String phoneModelKey = "phone_model";
        private static final String androidVersionKey = "android_version";
        private static final String stackTraceKey = "stack_trace";
        private static final String userCrashDateKey = "user_crash_date";
        private static final String appVersionNameKey = "app_version_name";

        @Override
        public void send(@NonNull Context context, @NonNull CrashReportData errorContent) throws ReportSenderException {
            // Every collected field, the full stack trace included, is written to the info log
            // before anything is sent.
            for (ReportField reportField : errorContent.keySet()) {
                Log.i("ErrorReportSender", reportField.name() + " : " + errorContent.getProperty(reportField));
            }
            // The client must be initialised with a context before getInstance at the post below
            // can be used.
            EvnotecHttpClient.init(context);
            Map<String, String> params = new HashMap<>();
            params.put(appVersionNameKey, errorContent.getProperty(ReportField.APP_VERSION_NAME));
            params.put(phoneModelKey, errorContent.getProperty(ReportField.PHONE_MODEL));
            params.put(androidVersionKey, errorContent.getProperty(ReportField.ANDROID_VERSION));
            params.put(stackTraceKey, errorContent.getProperty(ReportField.STACK_TRACE));
            String crashDate = formatCrashDate(errorContent.getProperty(ReportField.USER_CRASH_DATE));
            Log.i("ErrorReportSender", crashDate);
            params.put(userCrashDateKey, crashDate);
            // The signature is computed over the five fields already in the map, before tsign
            // itself is inserted. Any field added after this line would not be covered by it.
            params.put("tsign", SignUtils.sign(params));
            // postForm reports its result through the callback, so send returns without waiting. A
            // failed upload is only logged, and send itself throws no ReportSenderException.
            EvnotecHttpClient.getInstance().postForm("https://www.backend.example/app/rest/v1.0/service/api/" +
                    "system/crash.do", params, new HttpCallback() {
                @Override
                public void onSuccess(ResponseResult responseResult) {
                    Log.i("ErrorReportSender", "succeed");
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    Log.e("ErrorReportSender", "failed : " + errorInfo.getMessage());
                }
            });
        }

        private String formatCrashDate(String dateStr) {
            String formattedDate;
            // Gives 14 digits with no separators, milliseconds or zone, for example year, month,
            // day, hour, minute and second run together. The result is rendered in the default
            // time zone.
            SimpleDateFormat targetSdf = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                // 解析失败时使用当前时间
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                // A null or malformed dateStr makes parse throw. The broad catch below turns
                // either case into the current time.
                Date date = sdf.parse(dateStr);
                formattedDate = targetSdf.format(date);
            } catch (Exception e) {
                e.printStackTrace();
                formattedDate = targetSdf.format(new Date());
            }
            return formattedDate;
        }
    }
}
