/*
 * Sends a six-digit SMS verification code and checks what the user types back, using one static
 * AuthCodeVerifier shared by all calls. setVerifier must come first. sendAuthCode stores the new
 * code in the verifier, which starts its three-minute window, then requests delivery and reports
 * RESULT_SUCCESS or RESULT_FAILURE to it. verifyCode later hands the typed code to the same
 * verifier. clearVerifier detaches it, so any response that arrives afterwards is dropped.
 */
package net.evnotec.tback.user.auth;

import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.evnotec.http.HttpCallback;
import net.evnotec.http.ResponseResult;
import net.evnotec.http.EvnotecHttpClient;
import net.evnotec.http.error.ErrorInfo;

public class AuthCodeSender {

    /**
     * The TYPE_ values are sent unchanged as tNum; only TYPE_WITH_USERNAME also changes the
     * message content.
     */
    public final static String TYPE_REGISTER = "T150606060601";

    public static final String TYPE_CHANGE_PASSWORD = "T150606060604";

    public final static String TYPE_WITH_USERNAME = "T150606060603";

    private static final String KEY_MOBILE = "mobile";

    private static final String KEY_CONTENT = "content";

    private static final String KEY_TNUM = "tNum";

    /**
     * Set by setVerifier and read by every other method; it is null after clearVerifier.
     */
    private static AuthCodeVerifier verifier;

    public static void sendAuthCode(String phoneNumber, String type) {
        final EvnotecHttpClient httpClient = EvnotecHttpClient.getInstance();
        // Without a client, no code is generated, stored or reported.
        if (httpClient != null) {
            Map<String, String> map = new HashMap<>();
            map.put(KEY_MOBILE, phoneNumber);
            map.put(KEY_TNUM, type);
            final String code = generateCode();
            // The code is stored before the request goes out, so the expiry clock runs from this
            // moment, not from delivery.
            verifier.storeCode(code);

            String code2Send;
            if (TYPE_WITH_USERNAME.equals(type)) {
                //当短信中需要带上用户名称时
                code2Send = "{\"userName\":\"用户\",\"code\":" + code
                        + ",\"minute\":\"3\",comName:\"安卓读屏\"}";
            } else {
                // The code is inserted unquoted as a number, and the minute value matches the
                // verifier's three-minute timeout.
                code2Send = "{\"code\":" + code + ",\"minute\":\"3\",comName:\"安卓读屏\"}";
            }
            map.put(KEY_CONTENT, code2Send);
            httpClient.getWithAppCode(map, new HttpCallback() {

                @Override
                public void onSuccess(ResponseResult responseResult) {
                    String result = responseResult == null ? null : responseResult.getResult();
                    Log.i("AuthCode", String.valueOf(result));
                    if (verifier == null) {
                        return;
                    }
                    // Success is judged only by this text appearing in the reply; any other reply,
                    // including a null one, counts as failure.
                    if (result != null && result.contains("提交成功")) {
                        verifier.onResult(AuthCodeVerifier.RESULT_SUCCESS); //发送成功
                    } else {
                        verifier.onResult(AuthCodeVerifier.RESULT_FAILURE); //发送失败
                    }
                }

                @Override
                public void onError(ErrorInfo error) {
                    if (verifier != null) {
                        verifier.onResult(AuthCodeVerifier.RESULT_FAILURE); //发送失败
                    }
                }
            });
        }
    }

    public static void verifyCode(String codeFromUser) {
        verifier.verify(codeFromUser);
    }

    public static void setVerifier(AuthCodeVerifier verifier) {
        AuthCodeSender.verifier = verifier;
    }

    public static void clearVerifier() {
        AuthCodeSender.verifier = null;
    }

    /**
     * 随机生成6位数字的验证码，第一位不为0
     */
    private static String generateCode() {
        StringBuilder sb = new StringBuilder();
        Random r = new SecureRandom();
        sb.append(r.nextInt(9) + 1);
        for (int i = 0; i < 5; i++) {
            sb.append(r.nextInt(10));
        }
        return sb.toString();
    }
}
