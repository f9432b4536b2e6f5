/*
 * Runs the app's HTTP calls off the main thread and reports each outcome back on it. Each public
 * request method only builds a Call that performs one synchronous HttpClient.request. execute runs
 * that Call on the pooled executor. It turns the body into a ResponseResult or the failure into an
 * ErrorInfo, then posts exactly one callback through the main-looper handler. The client is a
 * process-wide singleton, and getInstance returns it only after init has created it.
 */
package net.evnotec.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.evnotec.http.error.ErrorInfo;

/**
 * The app's asynchronous HTTP client: requests run on a worker thread, the callback runs on the
 * main thread. Answers are the JSON envelope {@link ResponseResult}; the SMS gateway's plain
 * answer comes as its result. Honours the "evnotec.server" setting (see {@link HttpClient}).
 */
public class EvnotecHttpClient {

    /** The SMS gateway and the app code it is called with. */
    private static final String SMS_URL = "https://sms.gateway.example/sms/send";
    /**
     * Sent after the "APPCODE " prefix in the Authorization header of every SMS request.
     */
    private static final String SMS_APP_CODE = "YOUR_SMS_APP_CODE";

    /**
     * Set once by init and never replaced, so later init calls keep the first client.
     */
    private static EvnotecHttpClient instance;

    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread called init.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool starts threads as needed and reuses idle ones, so concurrent requests do not
     * queue behind each other.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private EvnotecHttpClient() {
    }

    /**
     * The context is neither stored nor used, and calling init more than once is harmless.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new EvnotecHttpClient();
        }
    }

    /** Null before {@link #init(Context)}. */
    public static EvnotecHttpClient getInstance() {
        return instance;
    }

    public void getForm(final String url, final Map<String, String> params, HttpCallback callback) {
        execute(callback, false, new Call() {
            @Override
            public String run() throws Exception {
                // A map that is empty, or that holds no String values, encodes to "". In that case
                // the URL is used as is, without a dangling "?".
                String query = HttpClient.encodeForm(params);
                return HttpClient.request("GET", query.isEmpty() ? url : url + "?" + query,
                        null, null, null);
            }
        });
    }

    public void postForm(final String url, final Map<String, String> params, HttpCallback callback) {
        execute(callback, false, new Call() {
            @Override
            public String run() throws Exception {
                // Even an empty map posts a body, a zero-length one, so the request always carries
                // the form content type.
                return HttpClient.request("POST", url, HttpClient.encodeForm(params).getBytes("UTF-8"),
                        "application/x-www-form-urlencoded; charset=UTF-8", null);
            }
        });
    }

    /** Sends a text message through the SMS gateway; the gateway's answer is the result. */
    public void getWithAppCode(final Map<String, String> params, HttpCallback callback) {
        execute(callback, true, new Call() {
            @Override
            public String run() throws Exception {
                // The "?" is always appended, so an empty map ends the URL with a bare "?".
                return HttpClient.request("GET", SMS_URL + "?" + HttpClient.encodeForm(params), null, null,
                        Collections.singletonMap("Authorization", "APPCODE " + SMS_APP_CODE));
            }
        });
    }

    private interface Call {
        String run() throws Exception;
    }

    /**
     * With raw true the body is not parsed; it is wrapped as a successful envelope with no
     * message. With raw false the body must be the server's JSON envelope.
     */
    private void execute(final HttpCallback callback, final boolean raw, final Call call) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ResponseResult result = null;
                ErrorInfo error = null;
                try {
                    String body = call.run();
                    result = raw ? new ResponseResult(true, body, null)
                            : JSON.parseObject(body, ResponseResult.class);
                } catch (HttpClient.HttpStatusException e) {
                    // A non-200 answer keeps its status as the error code, e.g. a 404 becomes code
                    // 404 with message "HTTP 404".
                    error = new ErrorInfo(e.status, e.getMessage());
                } catch (Exception e) {
                    // Every other failure gets code 0, such as a timeout, no connection or a body
                    // that is not valid JSON. String.valueOf turns a null message into the text
                    // "null".
                    error = new ErrorInfo(0, String.valueOf(e.getMessage()));
                }
                // Copied into final locals so the main-thread Runnable can read them.
                final ResponseResult r = result;
                final ErrorInfo err = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The request has already run by now; a null callback only discards the
                        // outcome.
                        if (callback == null) {
                            return;
                        }
                        if (err != null) {
                            callback.onError(err);
                        } else {
                            callback.onSuccess(r);
                        }
                    }
                });
            }
        });
    }
}
