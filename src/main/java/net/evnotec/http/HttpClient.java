/*
 * Performs blocking HTTP requests over HttpURLConnection, plus the form encoding they use. request
 * is the single path: it rewrites the URL through resolve and sends the optional headers and body.
 * It throws HttpStatusException for any status but 200 and otherwise returns the whole body
 * decoded as UTF-8. encodeForm builds the query or form text that EvnotecHttpClient and the post
 * overloads pass in.
 */
package net.evnotec.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Synchronous HTTP of the app (call it off the main thread). Every request honours the system
 * property "evnotec.server" (e.g. http://127.0.0.1:8765): when set, the scheme, host and port of
 * the URL are replaced by it, path and query kept.
 */
public class HttpClient {

    /**
     * Applies separately to connecting and to each read, so a slow answer can take longer than
     * this in total.
     */
    private static final int TIMEOUT_MS = 15000;

    /** Posts the bytes as the body; returns the answer's body, or null on a non-200 status. */
    public String post(String url, byte[] body) throws IOException {
        // A non-200 status reaches the caller as the HttpStatusException thrown by request.
        return request("POST", url, body, "application/octet-stream", null);
    }

    /** Posts a byte[] value as the body, or else the String values as a form. */
    public String post(String url, Map<String, Object> params) throws IOException {
        // The first byte[] value found wins and every other parameter is dropped. With several
        // byte[] values, the map's iteration order decides which one is sent.
        for (Object value : params.values()) {
            if (value instanceof byte[]) {
                return post(url, (byte[]) value);
            }
        }
        return request("POST", url, encodeForm(params).getBytes("UTF-8"),
                "application/x-www-form-urlencoded; charset=UTF-8", null);
    }

    /**
     * The connection is disconnected in the finally block on every path, success or failure.
     */
    static String request(String method, String url, byte[] body, String contentType,
                          Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(resolve(url)).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // Headers are set before the body, because request properties cannot be set once the
            // output stream is open.
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            // Content-Type is set only when there is a body, so GET requests carry none.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream os = conn.getOutputStream();
                os.write(body);
                os.close();
            }
            // getResponseCode sends the request and waits for the answer. Every status other than
            // 200, including other 2xx codes, becomes an exception here.
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpStatusException(status);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until read returns -1 at end of stream. The buffer is never zero-length, so
            // read does not return 0 before the end.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /** Points the URL at the "evnotec.server" setting when it is set. */
    public static String resolve(String url) {
        // The property is read on every call, so a change takes effect on the next request.
        String server = System.getProperty("evnotec.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        int hostStart = url.indexOf("://") + 3;
        int pathStart = url.indexOf('/', hostStart);
        String rest = pathStart < 0 ? "" : url.substring(pathStart);
        return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + rest;
    }

    /**
     * Entries whose value is not a String, including null and byte[] values, are skipped. Keys and
     * values are URL-encoded as UTF-8, so a space becomes "+". An empty map gives "".
     */
    static String encodeForm(Map<String, ?> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> e : params.entrySet()) {
            if (e.getValue() instanceof String) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode((String) e.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /** An answer with a status other than 200. */
    static class HttpStatusException extends IOException {
        /**
         * The HTTP status that was received, which EvnotecHttpClient passes on as the error code.
         */
        final int status;

        HttpStatusException(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }
}
