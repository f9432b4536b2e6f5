/*
 * Computes the request signature described below. Only sign(params, mode) does the work; the
 * one-argument form always uses mode 0.
 */
package net.evnotec.http;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * Request signature of the app's protocol: the parameters other than "tsign" with a String
 * value, sorted by name, joined as "k1=v1&k2=v2", then "&key=" + the shared secret; the
 * lower-case hex digest of that text (mode 0: MD5, otherwise SHA-256). The server computes the
 * same over what it receives.
 */
public class SignUtils {

    /**
     * Appended last, under the name "key", after all request parameters.
     */
    public static final String SECRET = "evnotec-sign-secret";

    public static String sign(Map<String, ?> params) {
        return sign(params, 0);
    }

    public static String sign(Map<String, ?> params, int mode) {
        StringBuilder sb = new StringBuilder();
        // Copying into a TreeMap sorts the keys in natural String order, whatever order the
        // caller's map has; a null key makes the copy throw. Example: {b="2", a="1", tsign="x",
        // img=byte[]} gives "a=1&b=2&key=" followed by the secret. Values are not URL-encoded.
        for (Map.Entry<String, ?> e : new TreeMap<>(params).entrySet()) {
            if (!"tsign".equals(e.getKey()) && e.getValue() instanceof String) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        sb.append("key=").append(SECRET);
        try {
            byte[] digest = MessageDigest.getInstance(mode == 0 ? "MD5" : "SHA-256")
                    .digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // b & 0xff turns each byte into 0 to 255 so it prints as two hex digits. MD5 therefore
            // gives 32 characters and SHA-256 gives 64.
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Only getInstance can fail here; its checked exception is rethrown unchecked, so
            // callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
